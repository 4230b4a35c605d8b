/*
 * Reuses the shared account-management activity unchanged, except that after the parent's findview
 * it sets the common title bar text to this app's account-management string.
 */
package com.ellavel.ecykr.weibo;

import android.os.Bundle;
import android.widget.TextView;

import com.ellavel.ecykr.R;

public class WeiboGuanliActivity extends com.ellavel.weibo.WeiboGuanliActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void findview() {
		super.findview();
		((TextView) findViewById(R.id.common_title_text))
				.setText(R.string.setting_list_zhanghaoguanli);
	}
}
