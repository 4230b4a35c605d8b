/*
 * Share screen for posting a status. onCreate sets the page title from the account key, fills the
 * editor with the short text or else the title, and shows the picture. onClick checks the text,
 * the network and that an account is bound, then posts on a new thread. The handler reports back
 * on the main thread and closes the screen only after success.
 */
package com.ellavel.weibo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.ellavel.R;
import com.ellavel.app.ShareApplication;
import com.utils.Urls;
import com.utils.Utils;
import com.utils.cache.DBHelper;

/** Edits and posts a status with the bound account of extra "sname" ("sina"/"qq"). */
public class WeibofenxiangActivity extends Activity implements View.OnClickListener {
	String sname, pic;
	EditText edit;
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				Utils.showToast(R.string.wb_share_ok);
				finish();
			} else {
				Utils.showToast(R.string.wb_share_fail);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.weibo_fenxiang);
		Intent it = getIntent();
		sname = it.getStringExtra("sname");
		// The two arrays run in parallel: the index where the key matches in the second picks the
		// display name from the first; with no match the title stays as the layout has it.
		String[] names = getResources().getStringArray(R.array.article_wb_list_name);
		String[] snames = getResources().getStringArray(R.array.article_wb_list_name_a);
		for (int i = 0; i < snames.length; i++) {
			if (snames[i].equals(sname)) {
				((TextView) findViewById(R.id.common_title_text)).setText(names[i]);
			}
		}
		String text = it.getStringExtra("shortID");
		edit = (EditText) findViewById(R.id.wb_share_edit);
		edit.setText(TextUtils.isEmpty(text) ? it.getStringExtra("title") : text.trim());
		String img = it.getStringExtra("shareURL");
		ImageView iv = (ImageView) findViewById(R.id.wb_share_img);
		if (TextUtils.isEmpty(img)) {
			iv.setVisibility(View.GONE);
		} else {
			// Relative paths from the server get Urls.main in front; with no image, pic stays null
			// and that null is what gets posted.
			pic = img.startsWith("http") ? img : Urls.main + img;
			ShareApplication.mImageWorker.loadImage(pic, iv);
		}
		findViewById(R.id.wb_share_send).setOnClickListener(this);
	}

	public void onClick(View v) {
		final String text = edit.getText().toString().trim();
		if (text.length() == 0) {
			Utils.showToast(R.string.data_not_null);
			return;
		}
		if (!Utils.isNetworkAvailable(this)) {
			Utils.showToast(R.string.network_error);
			return;
		}
		final WeiboUserInfor u = DBHelper.getDBHelper().select_one(sname);
		// select_one never returns null; an account that was never bound comes back with userid
		// null, which sends the user to the binding screen instead.
		if (u.userid == null) {
			Utils.showToast(R.string.wb_need_bind);
			startActivity(new Intent(this, WeiboGuanliActivity.class));
			return;
		}
		new Thread() {
			public void run() {
				try {
					WeiboDao.send(u, text, pic);
					handler.sendEmptyMessage(1);
				} catch (Exception e) {
					// Any failure posts 4, which the handler treats like every value other than 1.
					handler.sendEmptyMessage(4);
				}
			}
		}.start();
	}
}
