/*
 * Account management screen. findview sets the title and gives the WeiboGuanliAdapter this
 * screen's handler, so bind results come back here. Message 1 means a bind was stored: the list
 * redraws and a success toast shows. Any other message shows the network error toast.
 */
package com.ellavel.weibo;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.ListView;
import android.widget.TextView;

import com.ellavel.R;
import com.utils.Utils;

/** Lists the "sina" and "qq" accounts: bind and unbind. */
public class WeiboGuanliActivity extends Activity {
	WeiboGuanliAdapter adapter;
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				adapter.notifyDataSetChanged();
				Utils.showToast(R.string.wb_bind_ok);
			} else {
				Utils.showToast(R.string.network_error);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.weibo_guanli);
		findview();
	}

	public void findview() {
		((TextView) findViewById(R.id.common_title_text)).setText(R.string.wb_accounts);
		adapter = new WeiboGuanliAdapter(this, handler);
		((ListView) findViewById(R.id.wb_account_list)).setAdapter(adapter);
	}
}
