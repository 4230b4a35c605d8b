/*
 * Lets the user write and post a comment on the article whose id arrives as an intent extra. A
 * text watcher weighs the text, with wide characters counting twice. It shows half the remaining
 * allowance and trims input past 280 units. On send, the code checks the network, empty text and
 * length, then chooses a poster name: a bound sina account, else qq, else android客户端 when binding
 * is not required; otherwise it opens the binding screen. send runs on a worker thread and reports
 * what 1 (success) or what 2 (failure) to mHandler.
 */
package com.ellavel.ecykr.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.ellavel.dao.ClientInfo;
import com.ellavel.ecykr.R;
import com.ellavel.weibo.WeiboGuanliActivity;
import com.ellavel.weibo.WeiboUserInfor;
import com.utils.Urls;
import com.utils.Utils;
import com.utils.cache.DBHelper;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * 评论界面
 */
public class CommentActivity extends Activity implements View.OnClickListener {
	public static final String TAG = "CommentActivity";
	public String mArticleId;
	public DBHelper db;
	WeiboUserInfor info;
	public EditText mEditText;
	public ImageView mBtnSend;
	public TextView zishu_textView;
	/**
	 * The limit is in weighted units: 280 units equal 140 two-unit characters, and the displayed
	 * counts divide by 2.
	 */
	public int num = 280;
	/**
	 * Read from the comment_need_bind resource in onCreate. When false, users with no bound
	 * account post under the client name.
	 */
	private boolean mCommentNeedBind = true;

	/**
	 * handler对发送的结果进行处理
	 */
	public Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				// Only success closes the screen; on failure the text stays so the user can try
				// again.
				mEditText.setText("");
				Utils.showToast(R.string.send_success);
				finish();
				break;
			case 2:
				Utils.showToast(R.string.send_failure);
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_comment);
		mCommentNeedBind = getResources().getBoolean(R.bool.comment_need_bind);
		init();
	}

	public void init() {
		mArticleId = getIntent().getStringExtra("id");
		db = DBHelper.getDBHelper();
		initLayout();
	}

	public void initLayout() {
		mEditText = (EditText) findViewById(R.id.comment_article);
		mBtnSend = (ImageView) findViewById(R.id.send_btn);
		zishu_textView = (TextView) findViewById(R.id.zishu_textView);
		mEditText.addTextChangedListener(new TextWatcher() {
			public int selectionStart;
			public int selectionEnd;
			public CharSequence temp;

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				temp = s;
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Example: 10 Chinese characters weigh 20 units, leaving 260, which shows as 130;
				// an odd remainder such as 259 shows as 129.
				int num_edit = num - getCharacterNum(mEditText.getText().toString());
				zishu_textView.setText("" + num_edit / 2);
				// The count turns red at 0 or below; with num_edit at 1 the shown value is already
				// 0.
				if (num_edit / 2 <= 0) {
					zishu_textView.setTextColor(getResources().getColor(R.color.red));
				} else {
					zishu_textView.setTextColor(getResources().getColor(R.color.white));
				}
				selectionStart = mEditText.getSelectionStart();
				selectionEnd = mEditText.getSelectionEnd();
				// Trims one character before the cursor only at 281 units, because -1/2 is 0 in
				// Java; 280 units (140 Chinese characters) fit. More is left for the send check.
				if (getCharacterNum(mEditText.getText().toString()) > num) {
					if (num_edit / 2 >= 0) {
						s.delete(selectionStart - 1, selectionEnd);
						int tempSelection = selectionEnd;
						mEditText.setText(s);
						mEditText.setSelection(tempSelection);
					}
				}
			}
		});
		mBtnSend.setOnClickListener(this);
	}

	@Override
	public void onClick(View view) {
		int id = view.getId();
		switch (id) {
		case R.id.comment_back:
			finish();
			break;
		case R.id.send_btn:
			hideInput();
			// 首先判断网络是否可用
			if (!Utils.isNetworkAvailable(this)) {
				Utils.showToast(R.string.network_error);
				return;
			}
			final String content = mEditText.getText().toString();
			// 如果editText输入为空，则提示用户文本不能为空
			if (TextUtils.isEmpty(content)) {
				Utils.showToast(R.string.data_not_null);
				return;
			}
			// 如果超过最大字数，提示用户，并不让用户发送
			int num_edit = num - getCharacterNum(content);
			// This catches text that got past the watcher. At 281 units num_edit is -1 and -1/2 is
			// 0, so that passes; only 282 units or more are refused here.
			if (num_edit / 2 < 0) {
				Utils.showToast("字数不能超过140个字，请编辑后再发送");
				return;
			}
			// 判断是否绑定

			info = db.select_one("sina");
			if(info.userid == null || "null".equals(info.userid)){
				info=db.select_one("qq");
			}
			if (info != null && info.userid != null && !"null".equals(info.userid)) {
				new Thread() {
					@Override
					public void run() {
						send(mArticleId, info.username, content, mHandler);
					}
				}.start();
				Utils.showToast(R.string.setting_account_load);
			} else if (mCommentNeedBind) {
				// 评论需要绑定，跳转到微博绑定界面
				Intent intent = new Intent();
				intent.setClass(this, WeiboGuanliActivity.class);
				startActivity(intent);
				Utils.showToast("请先绑定新浪或者腾讯微博，再进行评论");
			} else {
				// 评论不需要绑定，以客户端名义提交
				new Thread() {
					@Override
					public void run() {
						send(mArticleId, "android客户端", content, mHandler);
					}
				}.start();
			}

			break;
		default:
			break;
		}
	}

	/**
	 * 访问接口，发布评论到网站
	 * 
	 * @param id
	 * @param name
	 * @param content
	 * @param mHandler
	 */
	public void send(String id, String name, String content, Handler mHandler) {
		// Form fields sent to api_v2.php: action wzpl, plus the article id, poster name and text.
		List<NameValuePair> param = new ArrayList<NameValuePair>();
		param.add(new BasicNameValuePair("action", "wzpl"));
		param.add(new BasicNameValuePair("id", id));
		param.add(new BasicNameValuePair("name", name));
		param.add(new BasicNameValuePair("content", content));
		Message msg = new Message();
		String message = "";
		try {
			String path = Urls.main + "/api_v2.php";
			JSONObject jo = new JSONObject(ClientInfo.getinfo(path, param));
			// A code of 1 means success. Any other code, a JSON error or a network exception ends
			// as what 2. The server's msg goes into obj, which the handler does not read.
			if (jo.getString("code").equals("1")) {
				message = jo.getString("msg");
				msg.what = 1;
			} else {
				message = jo.getString("msg");
				msg.what = 2;
			}
		} catch (Exception e) {
			message = "";
			msg.what = 2;
		}
		msg.obj = message;
		// send is called from a worker thread; mHandler delivers the result to the main thread,
		// where the views are changed.
		mHandler.sendMessage(msg);
	}

	/**
	 * 取出出来string其中汉字的个数,用来判断字数
	 * 
	 * @param content
	 * @return
	 */
	public static int getCharacterNum(String content) {
		// Null or empty input gives 0; otherwise the result is the length plus one per wide char,
		// so 你好ab gives 4 + 2 = 6.
		int result = 0;
		if (content != null && !"".equals(content)) {
			int chinese = getChineseNum(content);
			result = content.length() + chinese;
		}
		return result;
	}

	public static int getChineseNum(String s) {
		int num = 0;
		char[] myChar = s.toCharArray();
		for (int i = 0; i < myChar.length; i++) {
			// A char counts when the round trip through byte changes it. Values 0–127 and
			// 0xFF80–0xFFFF come back unchanged and count 0; every other char counts 1.
			if ((char) (byte) myChar[i] != myChar[i]) {
				num++;
			}
		}
		return num;
	}

	/**
	 * 收起软键盘
	 */
	private void hideInput() {
		mEditText.requestFocus();
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);
	}
}
