/*
 * Each row reads its account with select_one(sname) on every getView, so notifyDataSetChanged
 * always shows the database's current state. An account counts as unbound when its userid is null.
 * Unbinding deletes the weibouser row at once and redraws. Binding opens OAuthDialog; on
 * completion it fetches the user on a worker thread, inserts the row and sends hand message 1, or
 * 4 on failure.
 */
package com.ellavel.weibo;

import android.app.Activity;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.ellavel.R;
import com.ellavel.weibo.oauth.OAuthDialog;
import com.utils.cache.DBHelper;

/** One row per account kind of article_wb_list_name_a ("sina", "qq"): its state and a bind/unbind button. */
public class WeiboGuanliAdapter extends BaseAdapter {
	Activity context;
	Handler hand;
	String[] names, snames;

	public WeiboGuanliAdapter(Activity context, Handler hand) {
		this.context = context;
		this.hand = hand;
		names = context.getResources().getStringArray(R.array.article_wb_list_name);
		snames = context.getResources().getStringArray(R.array.article_wb_list_name_a);
	}

	public int getCount() {
		// Fixed at two rows, so both string arrays need at least two entries.
		return 2;
	}

	public Object getItem(int position) {
		return snames[position];
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View v, ViewGroup parent) {
		if (v == null) {
			v = context.getLayoutInflater().inflate(R.layout.weibo_guanli_item, parent, false);
		}
		final String sname = snames[position];
		// select_one must return an object even when no row exists, because userid is read from it
		// directly.
		final WeiboUserInfor info = DBHelper.getDBHelper().select_one(sname);
		((TextView) v.findViewById(R.id.wb_account_name)).setText(names[position]);
		((TextView) v.findViewById(R.id.wb_account_state))
				.setText(info.userid == null ? context.getString(R.string.wb_unbound) : info.username);
		Button b = (Button) v.findViewById(R.id.wb_account_btn);
		b.setText(info.userid == null ? R.string.wb_bind : R.string.wb_unbind);
		b.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				if (info.userid != null) {
					DBHelper.getDBHelper().delete_fav("weibouser", "sname=?", new String[] { sname });
					notifyDataSetChanged();
					return;
				}
				// getUser reads the network, so it runs on a new thread, and the list refresh is
				// left to the handler that receives message 1.
				OAuthDialog.show(context, sname, new OAuthDialog.Listener() {
					public void onComplete(final String token, final String uid) {
						new Thread() {
							public void run() {
								try {
									DBHelper.getDBHelper().insertObject(WeiboDao.getUser(sname, token, uid), "weibouser");
									hand.sendEmptyMessage(1);
								} catch (Exception e) {
									hand.sendEmptyMessage(4);
								}
							}
						}.start();
					}
				});
			}
		});
		return v;
	}
}
