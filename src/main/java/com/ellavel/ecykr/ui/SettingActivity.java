/*
 * A settings screen whose onCreate wires only the back button. onClick also routes other ids to
 * the TextSize, FavoritesActivity, WeiboGuanliActivity, FeedBack and Version screens, and to a
 * cache clear. Clearing asks for confirmation and shows a progress dialog. A worker thread then
 * empties the database, deletes files under FileUtils.sdPath and clears the image caches. Finally
 * it messages the handler, which closes the dialog and shows a toast.
 */
package com.ellavel.ecykr.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.Toast;

import com.ellavel.app.ShareApplication;
import com.ellavel.ecykr.R;
import com.ellavel.ecykr.setting.FeedBack;
import com.ellavel.ecykr.setting.TextSize;
import com.ellavel.ecykr.setting.Version;
import com.ellavel.ecykr.weibo.WeiboGuanliActivity;
import com.utils.BaseActivity;
import com.utils.FileUtils;
import com.utils.FinalVariable;
import com.utils.Utils;
import com.utils.cache.DBHelper;
import com.utils.cache.PerfHelper;

import java.io.File;

public class SettingActivity extends Activity implements View.OnClickListener {
	Intent intent;
	SharedPreferences sp;
	String uid = "";
	boolean login = false;
	BaseActivity ba = null;
	private AlertDialog ad;
	Vibrator vibrator;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.setting);
		sp = getSharedPreferences("sharebind", Context.MODE_PRIVATE);
		// PerfHelper is given this context before the set_user value is read from it into uid.
		PerfHelper.getPreferences(this);
		uid = PerfHelper.getStringData("set_user");
		ImageView set_back = (ImageView) findViewById(R.id.set_back);

		set_back.setOnClickListener(this);

	}

	int size;

	/**
	 * Resets size to zero before summing, since getFilesInfo only adds to it.
	 */
	private void initCacheText() {
		size = 0;
		getFilesInfo(FileUtils.sdPath);
	}

	/**
	 * Walks the tree depth first and deletes every file, while directories are kept. Entries whose
	 * path contains /html/, meaning anything inside a directory named html, are also deleted, so
	 * subdirectories there are removed once emptied.
	 */
	private void deleteFilesInfo(String path) {
		File dir = new File(path);
		if (dir.listFiles() != null) {
			for (File file : dir.listFiles()) {
				if (file.isDirectory()) {
					deleteFilesInfo(file.getAbsolutePath());
				} else {
					file.delete();
				}
				if (file.getAbsolutePath().indexOf("/html/") != -1) {
					file.delete();
				}
			}
		}
	}

	/**
	 * Adds each entry's length to size and recurses into subdirectories; a directory entry also
	 * adds its own reported length.
	 */
	private void getFilesInfo(String path) {
		File dir = new File(path);
		if (dir.listFiles() != null) {
			for (File file : dir.listFiles()) {
				if (file.isDirectory()) {
					getFilesInfo(file.getAbsolutePath());
				}
				size += (file.length());
			}
		}
	}

	@Override
	protected void onResume() {

		super.onResume();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.set_back:
			finish();
			break;
		case R.id.setting_txt_size:
			intent = new Intent();
			intent.setClass(this, TextSize.class);
			startActivity(intent);

			break;
		case R.id.setting_collect:
			intent = new Intent();
			intent.setClass(this, FavoritesActivity.class);
			startActivity(intent);

			break;
		case R.id.setting_cancel:
			intent = new Intent();
			intent.setClass(this, WeiboGuanliActivity.class);
			startActivity(intent);

			break;

		case R.id.setting_suggest:
			intent = new Intent();
			intent.setClass(this, FeedBack.class);
			startActivity(intent);

			break;
		case R.id.setting_version:
			intent = new Intent();
			intent.setClass(this, Version.class);
			startActivity(intent);
			break;
		case R.id.setting_clear:
			// The negative button does nothing beyond closing the dialog.
			new AlertDialog.Builder(this)
					.setMessage(
							this.getResources().getString(R.string.is_clearing))
					.setNegativeButton(R.string.cancel,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
								}
							})
					.setPositiveButton(R.string.done,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									Utils.showProgressDialog(
											SettingActivity.this,
											getResources()
													.getString(
															R.string.clear_cache_load_toast));
									// Deletion runs off the UI thread; the message sent at the end
									// lets the handler close the progress dialog on the UI thread.
									new Thread() {
										public void run() {
											DBHelper db = DBHelper
													.getDBHelper();
											db.deleteall();
											deleteFilesInfo(FileUtils.sdPath);
											ShareApplication.mImageWorker.mImageCache
													.clearCaches();
											handler.sendEmptyMessage(1);
										};
									}.start();
								}
							}).show();

			break;
		default:
			break;
		}

	}

	Toast t;

	/**
	 * Any key vibrates, then either dismisses the dialog held in ad or finishes the activity;
	 * returning false leaves the event to default handling too.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// 监听系统按钮
		vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
		vibrator.vibrate(FinalVariable.timer);
		if (ad != null && ad.isShowing()) {
			ad.dismiss();
		} else {
			finish();
		}
		return false;
	}

	WebView wv;

	/**
	 * Every message, whatever its what value, dismisses the progress dialog and shows the cleanup
	 * toast.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			Utils.dismissProgressDialog();
			Utils.showToast(R.string.setting_cleanup);
		};
	};

	public void clearup(View v) {
	};

}
