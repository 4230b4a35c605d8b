/*
 * Loads a paged list for the part oldtype. load runs on a worker thread and sends the cached first
 * page, then the network page, as handler messages. The handler applies them on the main thread
 * through update, which builds or extends ListAdapter. isloading acts as a gate: the header
 * (reload page 0) and the footer (next page) clear it before calling load, and the end of a load
 * sets it again. Subclasses supply network fetching, row and head views, and click handling.
 */
package com.ellavel.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ellavel.R;
import com.ellavel.ad.ClientShowAd;
import com.ellavel.entity.Data;
import com.ellavel.entity.Listitem;
import com.ellavel.entity.part;
import com.utils.Urls;
import com.utils.Utils;
import com.utils.cache.DBHelper;
import com.utils.cache.PerfHelper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * A paged list of one part (layout main_list): the cached page first, then the network page. The one header
 * view reloads page 0, the footer loads the next page; a row whose ishead is "true" shows getListHeadview.
 */
@SuppressWarnings({ "rawtypes", "unchecked" })
public abstract class ListFragment<T> extends Fragment {
	public String parttype, oldtype;
	public ListView listview;
	public ListAdapter list_adapter;
	public Data data;
	public int page, count = 10;
	/** true while no page is loading, so the header or footer may start one */
	public boolean isloading;
	public View loading, list_footer;
	public TextView footer_text;
	public ProgressBar footer_pb;
	public Activity context;
	public boolean hasADshow;
	public ClientShowAd cad;
	public int adType;
	public String adkeyword = "";
	public int nodatatoast = R.string.no_data;
	View main_view;
	TextView list_header;

	/** 1 shows a loaded page (obj Data, arg1 page), 2 no more pages, 4 network error, 6 more pages, 10004 no data. */
	public Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			loading.setVisibility(View.GONE);
			switch (msg.what) {
			case 1:
				Data d = (Data) msg.obj;
				// A null result, or an empty page 0 while a list is already shown, keeps the
				// current rows and only resets the header time and footer. A refresh that returns
				// nothing therefore leaves the cached page visible.
				if (d == null || d.list == null || msg.arg1 == 0 && d.list.isEmpty() && list_adapter != null) {
					isloading = true;
					showUpdateTime();
					initfooter();
					return;
				}
				// A page 0 result replaces the list: clearing the adapter makes update build a new
				// one instead of appending. The cached page and then the network page each start
				// from scratch.
				if (msg.arg1 == 0)
					list_adapter = null;
				page = msg.arg1;
				data = d;
				update();
				onDataLoadComplete(d);
				break;
			case 2:
				if (listview.getFooterViewsCount() > 0)
					listview.removeFooterView(list_footer);
				initfooter();
				break;
			case 4:
				Utils.showToast(R.string.network_error);
				// Reopens the gate so the header or footer can retry.
				isloading = true;
				showUpdateTime();
				initfooter();
				break;
			case 6:
				if (listview.getFooterViewsCount() == 0)
					listview.addFooterView(list_footer);
				break;
			case 10004:
				Utils.showToast(nodatatoast);
				initfooter();
				break;
			}
		}
	};

	public void init(String type) {
		parttype = oldtype = type;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (main_view != null) {
			if (main_view.getParent() != null)
				((ViewGroup) main_view.getParent()).removeView(main_view);
			return main_view;
		}
		context = getActivity();
		main_view = inflater.inflate(R.layout.main_list, null);
		listview = (ListView) main_view.findViewById(R.id.infomationlist);
		loading = main_view.findViewById(R.id.loading);
		list_header = new TextView(context);
		list_header.setGravity(Gravity.CENTER);
		list_header.setPadding(0, 12, 0, 12);
		// The header and footer load only while isloading is true, and clear it first, so repeated
		// taps start at most one load.
		list_header.setOnClickListener(v -> {
			if (isloading) {
				isloading = false;
				list_header.setText(R.string.loading);
				load(0, false);
			}
		});
		listview.addHeaderView(list_header);
		LinearLayout footer = new LinearLayout(context);
		footer.setGravity(Gravity.CENTER);
		footer.setPadding(0, 12, 0, 12);
		footer_pb = new ProgressBar(context);
		footer.addView(footer_pb, 40, 40);
		footer_text = new TextView(context);
		footer.addView(footer_text);
		footer.setOnClickListener(v -> {
			if (isloading) {
				isloading = false;
				footer_text.setText(R.string.loading);
				footer_pb.setVisibility(View.VISIBLE);
				// Asks for the page after the last one shown; page only moves forward when the
				// handler receives that page.
				load(page + 1, false);
			}
		});
		list_footer = footer;
		listview.setOnItemClickListener((parent, view, position, id) -> {
			// Positions include the header view, so the header count is subtracted. Taps on the
			// header or footer fall outside datas and are ignored.
			int i = position - listview.getHeaderViewsCount();
			if (list_adapter != null && i >= 0 && i < list_adapter.datas.size())
				itemClick((T) list_adapter.datas.get(i), position);
		});
		onfindView(main_view);
		load(0, true);
		return main_view;
	}

	/** Loads page p off the main thread, the cached page 0 first when cache is set. */
	void load(final int p, final boolean cache) {
		new Thread() {
			public void run() {
				try {
					if (cache) {
						// The cache always returns page 0 whatever p is; cache is true only on the
						// first load, from onCreateView.
						Data d = getDataFromDB(oldtype, 0, count);
						if (d != null && d.list != null && !d.list.isEmpty())
							handler.obtainMessage(1, 0, 0, d).sendToTarget();
					}
					Data d = getDataFromNet(Urls.list_url, oldtype, p, count, p == 0, parttype);
					// Stores the refresh time only for a first page, keyed per part, for
					// showUpdateTime to show in the header.
					if (p == 0)
						PerfHelper.setInfo("pull_update_time" + oldtype,
								new SimpleDateFormat("MM-dd HH:mm").format(new Date()));
					handler.obtainMessage(1, p, 0, d).sendToTarget();
				} catch (Exception e) {
					e.printStackTrace();
					// Any failure, whether from the cache read or the network, becomes message 4.
					handler.sendEmptyMessage(4);
				}
			}
		}.start();
	}

	/** Sets the parts bar above the list visible or not. */
	public void setSecond(boolean show) {
		main_view.findViewById(R.id.second_layout).setVisibility(show ? View.VISIBLE : View.GONE);
	}

	public void setNoDataToast(int res) {
		nodatatoast = res;
	}

	public void setHasADshow(boolean show) {
		hasADshow = show;
	}

	public void initfooter() {
		footer_text.setText(R.string.loading_n);
		footer_pb.setVisibility(View.GONE);
	}

	/** A new first page is shown: the header tells when the list was last fetched. */
	public void onUpdate() {
		showUpdateTime();
	}

	void showUpdateTime() {
		if (listview.getAdapter() == null) // a list shows its header only with an adapter
			listview.setAdapter(new ArrayAdapter(context, 0));
		list_header.setText(context.getString(R.string.list_update_time, PerfHelper.getStringData("pull_update_time" + oldtype)));
	}

	/** Shows data (page `page`); a short page drops the footer. */
	public void update() {
		initfooter();
		loading.setVisibility(View.GONE);
		if (data == null)
			return;
		isloading = true;
		// n is taken before the head row is inserted, so the head does not count toward a full
		// page.
		int n = data.list.size();
		if (page == 0 && data.obj != null) {
			((Listitem) data.obj).ishead = "true";
			data.list.add(0, data.obj);
		}
		if (list_adapter == null) {
			onUpdate();
			list_adapter = new ListAdapter(data.list, parttype);
			listview.setAdapter(list_adapter);
		} else {
			list_adapter.addDatas(data.list);
		}
		// Fewer than count rows means the last page: message 2 removes the footer, while a full
		// page adds it back. With count 10 and 7 rows, message 2 is sent.
		handler.sendEmptyMessage(n < count ? 2 : 6);
	}

	/** A first page with nothing in it shows nodatatoast. */
	public void onDataLoadComplete(Data d) {
		// Runs after update, which may already have added the head to d.list. A page holding only
		// a head row therefore does not count as empty.
		if (page == 0 && d.list.isEmpty())
			handler.sendEmptyMessage(10004);
	}

	public void onfindView(View view) {
	}

	public View addSecondViewItem(part p, int position) {
		return null;
	}

	public void onSecondChange(View current, View oldview, View move) {
	}

	/** The cached list rows and head of cid oldtype. */
	public Data getDataFromDB(String oldtype, int page, int count) throws Exception {
		DBHelper db = DBHelper.getDBHelper();
		Data d = new Data();
		// Both the rows and the head are filtered by cid equal to the part key.
		d.list = db.select("listitemarticle", Listitem.class, "cid=?", page, count, oldtype);
		d.obj = db.select_Obj("listitemhead", Listitem.class, "cid=?", oldtype);
		return d;
	}

	public abstract void itemClick(T item, int position);

	public abstract View getListItemview(View itemView, T item, int position);

	public abstract View getListHeadview(T item);

	public abstract Data getDataFromNet(String url, String oldtype, int page, int count, boolean isfirst,
			String parttype) throws Exception;

	public class ListAdapter extends ArrayAdapter {
		public List datas;

		public ListAdapter(List datas, String parttype) {
			super(context, 0, datas);
			this.datas = datas;
		}

		public void addDatas(List l) {
			datas.addAll(l);
			notifyDataSetChanged();
		}

		boolean isHead(int i) {
			Object o = datas.get(i);
			return o instanceof Listitem && "true".equals(((Listitem) o).ishead);
		}

		@Override
		public int getViewTypeCount() {
			return 2;
		}

		@Override
		public int getItemViewType(int i) {
			// Type 1 keeps head views apart from normal rows, so getListItemview is never handed a
			// head's view to reuse.
			return isHead(i) ? 1 : 0;
		}

		@Override
		public View getView(int i, View v, ViewGroup parent) {
			T item = (T) datas.get(i);
			return isHead(i) ? getListHeadview(item) : getListItemview(v, item, i);
		}
	}
}
