/*
 * Lets the user pick one of three text sizes and previews the choice on a sample TextView. The
 * choice is stored under the preference key set_text as s, m or b. onCreate reads the stored code,
 * highlights the matching button with its _h drawable and the others with _n, and sets the preview
 * to 14, 16 or 18. onClick saves the new code and repeats the same display update, so the two
 * places must stay in step.
 */
package com.ellavel.ecykr.setting;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.ellavel.ecykr.R;
import com.utils.cache.PerfHelper;

/**
 * 字体设置
 * 
 */
public class TextSize extends Activity implements View.OnClickListener {
	ImageView back, big, middle, small;
	TextView tvContent;

	@Override
	protected void onCreate(Bundle arg0) {
		super.onCreate(arg0);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.st_textsize);
		back = (ImageView) findViewById(R.id.back);
		back.setOnClickListener(this);
		big = (ImageView) findViewById(R.id.big);
		middle = (ImageView) findViewById(R.id.middle);
		// The small button's id is spelled samll, and onClick matches on that same id.
		small = (ImageView) findViewById(R.id.samll);
		tvContent = (TextView) findViewById(R.id.text);
		big.setOnClickListener(this);
		middle.setOnClickListener(this);
		small.setOnClickListener(this);
		// The middle size (16) is the default, so an unrecognised stored value still shows a
		// selection; a matching branch below overrides it.
		middle.setBackgroundResource(R.drawable.middle_h);
		tvContent.setTextSize(16);
		/**
		 * 直接取出偏好设置中的字体设置，修改文字显示大小，按钮选择状态。
		 */
		String tex = PerfHelper.getStringData("set_text");
		if (tex.equals("s")) {
			big.setBackgroundResource(R.drawable.big_n);
			middle.setBackgroundResource(R.drawable.middle_n);
			small.setBackgroundResource(R.drawable.small_h);
			tvContent.setTextSize(14);
		} else if (tex.equals("m")) {
			big.setBackgroundResource(R.drawable.big_n);
			small.setBackgroundResource(R.drawable.small_n);
			middle.setBackgroundResource(R.drawable.middle_h);
			tvContent.setTextSize(16);
		} else if (tex.equals("b")) {
			big.setBackgroundResource(R.drawable.big_h);
			middle.setBackgroundResource(R.drawable.middle_n);
			small.setBackgroundResource(R.drawable.small_n);
			tvContent.setTextSize(18);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back finishes the screen directly and consumes the key.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onClick(View arg0) {
		if (arg0.getId() == R.id.back) {
			finish();
		} else if (arg0.getId() == R.id.big) {
			// onCreate reads this stored code on the next visit, so the sizes set here must match
			// its branches.
			PerfHelper.setInfo("set_text", "b");
			big.setBackgroundResource(R.drawable.big_h);
			small.setBackgroundResource(R.drawable.small_n);
			middle.setBackgroundResource(R.drawable.middle_n);
			tvContent.setTextSize(18);
		} else if (arg0.getId() == R.id.middle) {
			PerfHelper.setInfo("set_text", "m");
			middle.setBackgroundResource(R.drawable.middle_h);
			big.setBackgroundResource(R.drawable.big_n);
			small.setBackgroundResource(R.drawable.small_n);
			tvContent.setTextSize(16);
		} else if (arg0.getId() == R.id.samll) {
			PerfHelper.setInfo("set_text", "s");
			big.setBackgroundResource(R.drawable.big_n);
			middle.setBackgroundResource(R.drawable.middle_n);
			small.setBackgroundResource(R.drawable.small_h);
			tvContent.setTextSize(14);
		}
	}
}
