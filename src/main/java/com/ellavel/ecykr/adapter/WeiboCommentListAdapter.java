/*
 * Builds the rows of a comment list from a list of WeiboContent that is shared with the
 * superclass. Each new row inflates the comment layout once and caches its three text views in a
 * holder stored in the view's tag. A recycled row reuses that holder, so only the text and
 * background change on each call.
 */
package com.ellavel.ecykr.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.ellavel.ecykr.R;
import com.ellavel.weibo.AbsWeiboCommentListAdapter;
import com.ellavel.weibo.WeiboContent;

import java.util.List;

public class WeiboCommentListAdapter extends AbsWeiboCommentListAdapter {
	private List<WeiboContent> list;
	Activity activity;

	public WeiboCommentListAdapter(Activity act, List<WeiboContent> list) {
		super(act, list);
		this.activity = act;
		this.list = list;
	}

	/**
	 * The position indexes the same list passed to the constructor. A null item leaves the texts
	 * unchanged, so a recycled row keeps showing the previous item's name, time and comment.
	 */
	@Override
	public View getnoView(int position, View convertView) {
		ViewHolder holder = null;
		if (convertView == null) {
			convertView = LayoutInflater.from(activity).inflate(
					R.layout.wb_comment_items, null);
			holder = new ViewHolder();
			holder.user_name = (TextView) convertView
					.findViewById(R.id.wb_commenter_name);
			holder.create_time = (TextView) convertView
					.findViewById(R.id.wb_comment_time);
			holder.text = (TextView) convertView.findViewById(R.id.wb_comment);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		convertView.setBackgroundColor(activity.getResources().getColor(
				R.color.huise));

		WeiboContent content = list.get(position);
		if (content != null) {
			holder.user_name.setText(content.getUname());
			holder.create_time.setText(content.getDate());
			holder.text.setText(content.getContent());
		}
		return convertView;
	}

	/**
	 * Keeps the looked-up child views, so a recycled row skips findViewById.
	 */
	class ViewHolder {
		TextView user_name;
		TextView create_time;
		TextView text;
	}

}
