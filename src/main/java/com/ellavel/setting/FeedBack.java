/*
 * Collects the feedback text and a contact, then posts them as a form through ClientInfo.getinfo
 * on a worker thread. The result is reported on the UI thread.
 */
package com.ellavel.setting;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;
import android.widget.EditText;

import com.ellavel.R;
import com.ellavel.dao.ClientInfo;
import com.utils.Utils;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/** Feedback screen: the text in feedback_content and the contact in qq, posted by send(). */
public class FeedBack extends Activity {
	static final String URL = "http://api.example/api_v2.php?action=feedback";
	public EditText qq;
	EditText content;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.feedback);
		content = (EditText) findViewById(R.id.feedback_content);
		qq = (EditText) findViewById(R.id.qq);
	}

	/** Posts off the main thread; toasts the server's message and closes, or toasts the failure. */
	public void send() {
		final List<NameValuePair> params = new ArrayList<NameValuePair>();
		// The fields are read on the calling thread before the worker starts, because views belong
		// to the main thread.
		params.add(new BasicNameValuePair("content", content.getText().toString()));
		params.add(new BasicNameValuePair("contact", qq.getText().toString().trim()));
		new Thread() {
			public void run() {
				String msg = null;
				try {
					JSONObject o = new JSONObject(ClientInfo.getinfo(URL, params));
					// Only a JSON reply whose code is "1" counts as success. Any other code, bad
					// JSON or a network error leaves msg null and shows send_failure. A reply with
					// no msg falls back to send_success.
					if ("1".equals(o.optString("code"))) {
						msg = o.optString("msg", getString(R.string.send_success));
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				final String shown = msg;
				runOnUiThread(new Runnable() {
					public void run() {
						if (shown == null) {
							Utils.showToast(R.string.send_failure);
						} else {
							Utils.showToast(shown);
							// The screen closes only after success, so the typed text stays for a
							// retry.
							finish();
						}
					}
				});
			}
		}.start();
	}
}
