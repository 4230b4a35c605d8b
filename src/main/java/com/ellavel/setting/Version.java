/*
 * Fills the version screen from the package manager. The application label goes into version_app,
 * and the package's versionName goes into version_name. If the lookup of the package fails, the
 * stack trace is printed and version_name keeps its layout text.
 */
package com.ellavel.setting;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Window;
import android.widget.TextView;

import com.ellavel.R;

/** Shows the app's name and its versionName from the package. */
public class Version extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.version);
		PackageManager pm = getPackageManager();
		((TextView) findViewById(R.id.version_app)).setText(getApplicationInfo().loadLabel(pm));
		try {
			((TextView) findViewById(R.id.version_name)).setText(pm.getPackageInfo(getPackageName(), 0).versionName);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}
}
