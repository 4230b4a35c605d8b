/*
 * Shows a paged list of articles on top of the generic ListFragment, or a list of saved favorites
 * when the part type starts with "AbsFavoritesActivity". getDataFromNet loads each page either
 * from the network feed or from a local database table named by the rest of the part type.
 * getListItemview binds each entry to its row view, and getListHeadview binds the header. The part
 * type survives recreation through the saved-instance bundle. Favorite rows can be deleted with a
 * long press, and a tap hands the loaded list to ArticleActivity.
 */
package com.ellavel.ecykr.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ellavel.app.ShareApplication;
import com.ellavel.dao.DataSource;
import com.ellavel.ecykr.R;
import com.ellavel.ecykr.dao.MyJsonDao;
import com.ellavel.ecykr.ui.ArticleActivity;
import com.ellavel.entity.Data;
import com.ellavel.entity.Listitem;
import com.ellavel.fragment.ListFragment;
import com.utils.Urls;
import com.utils.Utils;
import com.utils.cache.DBHelper;
import com.utils.cache.PerfHelper;

import java.util.ArrayList;

public class ListFragment_cmn extends ListFragment<Listitem> {
	View listhead;
	/**
	 * Header image size, computed once in onfindView and applied on every header bind.
	 */
	FrameLayout.LayoutParams thum_param;
	ColorStateList csl_r, csl_n;
	Drawable defaultimage;
	/**
	 * Bundle key under which the part type survives recreation.
	 */
	private static final String KEY_CONTENT = "ListFragment_cmn:parttype";

	public static ListFragment<Listitem> newInstance(String type) {
		ListFragment_cmn tf = new ListFragment_cmn();
		tf.init(type);
		return tf;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup containers, Bundle savedInstanceState) {
		// Restores the part type before the base view is built, because the base class and
		// onfindView both read it.
		if (savedInstanceState != null && savedInstanceState.containsKey(KEY_CONTENT)) {
			parttype = savedInstanceState.getString(KEY_CONTENT);
		}
		return super.onCreateView(inflater, containers, savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString(KEY_CONTENT, parttype);
	}

	@Override
	public void onfindView(View view) {
		Resources resource = getResources();
		int ivWidth = PerfHelper.getIntData(PerfHelper.phone_w);
		// Header images keep a 480:210 ratio; a 480-pixel-wide screen gives 210 pixels.
		int ivHeight = ivWidth * 210 / 480;
		thum_param = new FrameLayout.LayoutParams(ivWidth, ivHeight);
		csl_r = resource.getColorStateList(R.color.list_item_title_r);
		csl_n = resource.getColorStateList(R.color.list_item_title_n);
		defaultimage = resource.getDrawable(R.drawable.list_item_default);
		// Only favorites lists get long-press deletion.
		if (parttype.startsWith("AbsFavoritesActivity")) {
			listview.setLongClickable(true);
			listview.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
				@Override
				public boolean onItemLongClick(AdapterView<?> parent, View itemView, final int position, long id) {
					new AlertDialog.Builder(getActivity()).setMessage("您确认要删除本条记录吗？").setPositiveButton("确定", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							DBHelper db = DBHelper.getDBHelper();
							// Subtracts one from the list position to reach the adapter index,
							// which matches one header row above the items. The record is removed
							// from the table by nid before the in-memory copy is removed.
							db.delete_fav("listitemfa", "nid=?", new String[] { ((Listitem) list_adapter.datas.get(position - 1)).nid });
							list_adapter.datas.remove(position - 1);
							// Removing the entry from the adapter data and notifying refreshes the
							// list without a reload.
							list_adapter.notifyDataSetChanged();
							Utils.showToast(R.string.cancel_collect);
						}
					}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
						} 
					}).show();
					// Returning true consumes the long press, so no normal click follows it.
					return true;
				}
			});
		}
		setSecond(false);
		if (parttype.startsWith("AbsFavoritesActivity")) {
			setSecond(false);
		}
		super.onfindView(view);
	}

	@Override
	public void itemClick(Listitem item, int position) {
		// Shares the whole loaded list, so ArticleActivity can page through neighbouring entries
		// from current_index.
		ShareApplication.items = list_adapter.datas;
		Intent i = new Intent();
		if (item != null) {
			// Subtracts the header rows so the index matches the shared list.
			i.putExtra("current_index", position - listview.getHeaderViewsCount());
			i.setClass(context, ArticleActivity.class);
			i.putExtra("item", item);
			context.startActivity(i);
		}
	}

	@Override
	public View getListItemview(View itemView, Listitem item, int position) {
		if (itemView == null) {
			itemView = LayoutInflater.from(getActivity()).inflate(R.layout.listitem, null);
		}
		TextView title = (TextView) itemView.findViewById(R.id.item_title);
		TextView content = (TextView) itemView.findViewById(R.id.item_des);
		TextView author = (TextView) itemView.findViewById(R.id.item_author);
		TextView datetime = (TextView) itemView.findViewById(R.id.item_time);

		title.setText(item.title);
		String des = item.des;
		// The feed may send the text "null"; it is shown as empty.
		if (des != null && "null".equals(des)) {
			des = "";
		} 
		content.setText("" + des);
		String time_text = item.u_date;
		String str_author = "未知";

		// Falls back to the unknown-author label when author is null, empty or "null".
		if (item.author != null && !"".equals(item.author) && !"null".equals(item.author)) {
			str_author = item.author;
		}
		String author_text = "";
		// The cid picks the label: provider for youhui, place for huodong, and author for
		// everything else.
		if ("youhui".equals(item.cid)) {
			author_text = "提供商：" + str_author;
		} else if ("huodong".equals(item.cid)) {
			author_text = "地点：" + str_author;
			// Activities show the first 11 characters of u_date as their start time, so u_date
			// must be at least that long.
			time_text = "开始时间：" + item.u_date.substring(0, 11);
		} else {
			author_text = "作者：" + str_author;
		}
		author.setText(author_text);
		datetime.setText(time_text);
		content.setText(des);

		// Read state is checked only for feed lists; favorites rows keep the colors the view
		// already has.
		if (!parttype.startsWith("AbsFavoritesActivity")) {
			// quotes doubled so the mark cannot break out of the SQL literal
			String mark = String.valueOf(item.n_mark).replace("'", "''");
			// An entry counts as read when readitem holds a row whose nid equals the item's
			// n_mark; read rows are drawn in the read color.
			if (DataSource.count("readitem", "nid='" + mark + "'") > 0) {
				title.setTextColor(getResources().getColor(R.color.list_item_title_color_r));
				content.setTextColor(getResources().getColor(R.color.list_item_title_color_r));
			} else {
				title.setTextColor(getResources().getColor(R.color.list_item_title_color));
				content.setTextColor(getResources().getColor(R.color.list_item_title_color));
			}
		}
		String icon = item.icon;
		ImageView iv = (ImageView) itemView.findViewById(R.id.list_item_type);

		RelativeLayout list_item_image = (RelativeLayout) itemView.findViewById(R.id.list_item_image);

		// Resets the recycled image to the default before any load, so an old picture does not
		// linger.
		iv.setImageDrawable(defaultimage);

		// Icons of ten characters or less hide the whole image area.
		if (icon != null && icon.trim().length() > 10) {
			list_item_image.setVisibility(View.VISIBLE);
			iv.setVisibility(View.VISIBLE);
			ShareApplication.mImageWorker.loadImage(Urls.main + icon, iv);
		} else {
			list_item_image.setVisibility(View.GONE);
		}
		return itemView;
	}

	@Override
	public View getListHeadview(Listitem item) {
		// A single header view is inflated once and then rebound on each call.
		if (listhead == null) {
			listhead = LayoutInflater.from(getActivity()).inflate(R.layout.headlist, null);
		}
		ImageView list_head_image = (ImageView) listhead.findViewById(R.id.head_image);
		TextView list_head_view = (TextView) listhead.findViewById(R.id.head_text);
		list_head_image.setLayoutParams(thum_param);
		list_head_view.setText(item.title);
		ShareApplication.mImageWorker.loadImage(Urls.main + item.icon, list_head_image);
		return listhead;
	}

	@Override
	public Data getDataFromNet(String url, String oldtype, int page, int count, boolean isfirst, String parttype) throws Exception {
		Data data = null;
		// Favorites read a page from the local table whose name is left after the prefix is
		// removed; for example, "AbsFavoritesActivitylistitemfa" reads listitemfa.
		if (oldtype.startsWith("AbsFavoritesActivity")) {
			DBHelper db = DBHelper.getDBHelper();
			ArrayList al = db.select(oldtype.replace("AbsFavoritesActivity", ""), Listitem.class, null, page, count);
			data = new Data();
			data.list = al;
		} else {
			// Network pages use offset page * count: page 3 with 20 per page requests offset 60.
			data = MyJsonDao.getJsonString(url + oldtype + "&offset=" + (page * count) + "&count=" + count, oldtype, isfirst);
		}
		return data;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Refreshes the rows on return, so read colors reflect articles opened in the meantime.
		if (list_adapter != null)
			list_adapter.notifyDataSetChanged();
	}
}
