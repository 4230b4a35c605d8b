/*
 * Builds the status as a non-selectable header above the comment list, with the retweeted status
 * when there is one, then fetches the comments on a worker thread. The result of WeiboDao.comments
 * arrives as message 1 and is appended to the list the adapter shares, so notifyDataSetChanged
 * shows it. A failure arrives as message 4 and shows a toast.
 */
package com.ellavel.weibo;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ellavel.R;
import com.ellavel.app.ShareApplication;
import com.ellavel.ecykr.adapter.WeiboCommentListAdapter;
import com.utils.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

/** One status (extra "weoboInfo") above its comments. */
public class WeiboInfoActivity extends Activity {
	List<WeiboContent> comments = new ArrayList<WeiboContent>();
	WeiboCommentListAdapter adapter;
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				comments.addAll((List<WeiboContent>) msg.obj);
				adapter.notifyDataSetChanged();
			} else {
				Utils.showToast(R.string.network_error);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.weibo_info);
		final WeiboItemInfor item = (WeiboItemInfor) getIntent().getSerializableExtra("weoboInfo");
		ListView lv = (ListView) findViewById(R.id.wb_comment_list);
		View head = getLayoutInflater().inflate(R.layout.wb_list_items, lv, false);
		((TextView) head.findViewById(R.id.wb_user_name)).setText(item.getName());
		((TextView) head.findViewById(R.id.wb_create_time))
				.setText(new SimpleDateFormat("yyyy-MM-dd HH:mm").format(item.getCreated_at()));
		((TextView) head.findViewById(R.id.wb_text)).setText(item.getText());
		((TextView) head.findViewById(R.id.wb_source)).setText("来自" + Html.fromHtml(item.getSource()));
		((TextView) head.findViewById(R.id.wb_pinglun_count)).setText(item.getcCount());
		((TextView) head.findViewById(R.id.wb_zhuanfa_count)).setText(item.getrCount());
		ShareApplication.mImageWorker.loadImage(item.getProfile_image_url(), (ImageView) head.findViewById(R.id.wb_user_img));
		picture((WeiboImageView) head.findViewById(R.id.myimageview), item);
		WeiboItemInfor r = item.getRetweeted();
		if (r == null) {
			head.findViewById(R.id.wv_retweeted).setVisibility(View.GONE);
		} else {
			((TextView) head.findViewById(R.id.wb_zf_username)).setText(r.getName());
			((TextView) head.findViewById(R.id.wb_status)).setText(r.getText());
			picture((WeiboImageView) head.findViewById(R.id.wb_img), r);
		}
		// The header goes in before setAdapter, which older platform versions require. Passing
		// false keeps the header from being selected.
		lv.addHeaderView(head, null, false);
		adapter = new WeiboCommentListAdapter(this, comments);
		lv.setAdapter(adapter);
		// The comments come from the network, so they are fetched on a worker thread and handed
		// back through handler.
		new Thread() {
			public void run() {
				try {
					handler.obtainMessage(1, WeiboDao.comments(item.getId())).sendToTarget();
				} catch (Exception e) {
					handler.sendEmptyMessage(4);
				}
			}
		}.start();
	}

	/**
	 * Hides the view when there is no thumbnail. Otherwise it stores both addresses and loads the
	 * thumbnail, which matches WeiboImageView starting with isThumb true.
	 */
	private void picture(WeiboImageView v, WeiboItemInfor s) {
		if (TextUtils.isEmpty(s.getThumbnail_pic())) {
			v.setVisibility(View.GONE);
		} else {
			v.setImg(s.getThumbnail_pic(), s.getBmiddle_pic());
			ShareApplication.mImageWorker.loadImage(s.getThumbnail_pic(), v.img_view);
		}
	}
}
