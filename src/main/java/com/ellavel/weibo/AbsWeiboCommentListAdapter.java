/*
 * List adapter over a list of comments. Count, item and id come from the list position, so item
 * ids change whenever the list changes. Each row view is built by the subclass's getnoView, which
 * receives no parent.
 */
package com.ellavel.weibo;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

public abstract class AbsWeiboCommentListAdapter extends BaseAdapter {
	private List<WeiboContent> list;

	public AbsWeiboCommentListAdapter(Activity act, List<WeiboContent> list) {
		this.list = list;
	}

	public abstract View getnoView(int position, View convertView);

	public int getCount() {
		return list.size();
	}

	public Object getItem(int position) {
		return list.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		return getnoView(position, convertView);
	}
}
