/*
 * Adds a send button to the inherited feedback screen: a click reads and trims the inherited qq
 * field, then shows a toast if it is empty and otherwise calls the inherited send().
 */
package com.ellavel.ecykr.setting;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.ellavel.ecykr.R;
import com.utils.Utils;

/**
 * 意见反馈，邮箱为空时提示，否则发送
 * 
 */
public class FeedBack extends com.ellavel.setting.FeedBack {
	ImageView send;
	ImageView titleimg;
	private View.OnClickListener listener=new View.OnClickListener() {
		
		@Override
		public void onClick(View arg0) {
			String email=qq.getText().toString().trim();
			// An entry of only spaces counts as empty because of the trim above.
			if("".equals(email)){
				Utils.showToast(R.string.email_data_not_null);
			}else{
			send();}
		}
	};
	@Override
	protected void onCreate(Bundle arg0) {
		super.onCreate(arg0);
		send=(ImageView) findViewById(R.id.send);
		send.setOnClickListener(listener);
	}
}
