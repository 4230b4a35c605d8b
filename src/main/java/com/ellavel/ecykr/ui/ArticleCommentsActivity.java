/*
 * Shows the comments of one article and keeps a count label up to date; the article id and type
 * arrive as intent extras. A background thread requests the comment list and posts the returned
 * data.date to the handler, which shows it followed by 条, or 0条 when it is null. The embedded
 * CommentListFragment reports later totals through OnReflashTotal, using the same handler. The
 * comment icon opens CommentActivity with the same id and type.
 */
package com.ellavel.ecykr.ui;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.ellavel.ecykr.R;
import com.ellavel.ecykr.fragment.CommentListFragment;
import com.ellavel.entity.Data;

/**
 * 查看评论activity
 * 
 */
public class ArticleCommentsActivity extends FragmentActivity implements View.OnClickListener {
	public ImageView comment_view;
	public FragmentManager fragmentManager = null;
	private String mId, parttype;
	public TextView how_text;

	@Override
	protected void onCreate(Bundle arg0) {
		super.onCreate(arg0);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		mId = this.getIntent().getStringExtra("id");
		parttype=this.getIntent().getStringExtra("type");
		setContentView(R.layout.article_comments);
		findViewById(R.id.back_btn).setOnClickListener(this);
		comment_view = (ImageView) findViewById(R.id.article_comment_img);
		how_text = (TextView) findViewById(R.id.how_comments);
		how_text.setText("0条");
		
		/*
		 * 获取评论数并显示到界面上
		 */
		new Thread() {
			@Override
			public void run() {
				try {
					// Only one item is requested (offset 0, count 1), because just the total
					// carried in data.date is used here.
					String url = getResources().getString(R.string.main_url) + "/api_v2.php?action=commentlist"+"&id="+mId+"&offset=0&count=1";
					Data data = CommentListFragment.getJsonStringAbreast(url);
					if (data != null) {
						// The request runs off the main thread, so the result goes through the
						// handler before it touches how_text.
						Message msg = new Message();
						msg.obj =data.date;
						handler.sendMessage(msg);
					}
				} catch (Resources.NotFoundException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
		/*
		 * 跳转到发评论界面，继续传过去文章的ID
		 */
		comment_view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.putExtra("id", mId);
				intent.putExtra("type", parttype);
				intent.setClass(ArticleCommentsActivity.this, CommentActivity.class);
				startActivity(intent);
			}
		});
		fragmentManager = getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		CommentListFragment fragment = CommentListFragment.newInstance(mId);
		fragment.setOnReflashTotal(new CommentListFragment.OnReflashTotal() {
			@Override
			public void onReflash(Data data) {
				// obtainMessage(0, ...) sets what to 0; the handler ignores what and reads only
				// obj.
				handler.sendMessage(handler.obtainMessage(0, data.date));
			}
		});
		
		// Added once on create. A recreated activity replaces the fragment restored by the
		// manager, at once, before the restored one loads.
		fragmentTransaction.replace(R.id.content, fragment);
		fragmentTransaction.commit();
		fragmentManager.executePendingTransactions();
		
	}
	/**
	 * The handler is created as a field while the activity is built on the main thread. Both the
	 * loader thread and the fragment callback can therefore update the label through it.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.obj == null) {
				how_text.setText("0条");
			} else {
				how_text.setText(String.valueOf(msg.obj)+"条");
			}
		}
	};

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.back_btn:
			finish();
			break;
		}
	}
	
}
