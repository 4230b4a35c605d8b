/*
 * Shows a paged list of comments for one article. Each page request builds a commentlist query
 * from the stored id, with offset curpage*length and count length, then fetches the JSON and maps
 * every "list" entry's name, content and adddate into an Items title, des and other. The
 * response's "totals" value is carried in Data.date. After the base class updates, onUpdate hands
 * the current data to an optional OnReflashTotal listener so a host can show that count.
 */
package com.ellavel.ecykr.fragment;

import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.ellavel.dao.JsonDao;
import com.ellavel.ecykr.R;
import com.ellavel.entity.Data;
import com.ellavel.entity.Items;
import com.ellavel.fragment.ListFragment;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class CommentListFragment extends ListFragment<Items> {

	Drawable defaultimage;
	private String mId;
	View listhead;
	private OnReflashTotal mOnReflashTotal;

	public void setOnReflashTotal(OnReflashTotal mOnReflashTotal) {
		this.mOnReflashTotal = mOnReflashTotal;
	}

	public OnReflashTotal getOnReflashTotal() {
		return mOnReflashTotal;
	}

	public static CommentListFragment newInstance(String id) {
		CommentListFragment mFragment = new CommentListFragment();
		// Each instance keeps its own article id for its requests.
		mFragment.mId = id;
		mFragment.init(id);
		return mFragment;
	}
	@Override
	public void onUpdate() {
		super.onUpdate();
		// The listener is optional; with none set, the update only refreshes the list.
		if(mOnReflashTotal != null){
			mOnReflashTotal.onReflash(data);
		}
	}

	@Override
	public void onfindView(View rootView) {
		setSecond(false);
		setNoDataToast(R.string.no_data_comments);
		listview.setDivider(null);
		listview.setDividerHeight(0);
	}

	@Override
	public View getListItemview(View convertView, Items item, final int position) {
		if (convertView == null) {
			convertView = LayoutInflater.from(getActivity()).inflate(R.layout.article_comment_items, null);
		}
		View mView_bg = convertView.findViewById(R.id.review_list_view);
		TextView titleView = (TextView) convertView.findViewById(R.id.article_comment_title);
		TextView des = (TextView) convertView.findViewById(R.id.article_comment_des);
		TextView time = (TextView) convertView.findViewById(R.id.article_comment_time);
		String desc = item.des;
		// A literal "null" string from the server is shown as an empty description rather than the
		// word itself.
		if (desc != null && "null".equals(desc)) {
			desc = "";
		}
		des.setText(desc);
		titleView.setText(item.title);
		time.setText(item.other);
		// Rows alternate backgrounds: positions 0, 2, 4 get bg1 and 1, 3, 5 get bg2.
		if (position % 2 == 0) {
			mView_bg.setBackgroundResource(R.drawable.comment_frame_bg1);
		} else {
			mView_bg.setBackgroundResource(R.drawable.comment_frame_bg2);
		}
		return convertView;
	}

	@Override
	public View getListHeadview(Items mItems) {
		// Returning null means the list has no header row.
		return null;
	}

	@Override
	public Data getDataFromNet(String parttype, String ad_key, int curpage, int length, boolean shouldCache,String part) throws Exception {
		// Pages are zero-based, so curpage 2 with length 10 asks for offset=20&count=10.
		String url = getResources().getString(R.string.main_url) + "/api_v2.php?action=commentlist&id=" + mId + "&offset=" + (curpage * length) + "&count=" + length;
		return getJsonStringAbreast(url);
	}

	/**
	 * Static and stateless. A missing "list", "totals", "name", "content" or "adddate" key makes
	 * the org.json getters throw, so the whole page fails rather than returning partial rows.
	 */
	public static Data getJsonStringAbreast(String url) throws Exception {
		Data mData = new Data();
		String JSON = JsonDao.getInfo(url);
		JSONObject obj = new JSONObject(JSON);
		JSONArray json = obj.getJSONArray("list");
		String totals = obj.getString("totals");
		ArrayList<Items> list_item = new ArrayList<Items>();
		int length = json.length();
		for (int i = 0; i < length; i++) {
			JSONObject juso = json.getJSONObject(i);
			Items item = new Items();
			item.title = juso.getString("name");
			item.des = juso.getString("content");
			item.other = juso.getString("adddate");
			list_item.add(item);
		}
		mData.list = list_item;
		// the total comment count travels in the date field
		mData.date = totals;
		return mData;
	}

	@Override
	public Data getDataFromDB(String lastTime, int page, int perPageNum) throws Exception {
		// Comments have no local cache, so the base class gets no stored page.
		return null;
	}

	@Override
	public void itemClick(Items object, int position) {

	}
	
	/**
	 * Implemented by the host to receive each refreshed Data, whose date field holds the comment
	 * total.
	 */
	public interface OnReflashTotal{
		public void onReflash(Data data);
	}

}
