/*
 * Shows a self-advancing gallery of home items. onCreateView inflates once and starts load, which
 * fetches on a worker thread and falls back to the cache. It then hands the result to the main
 * thread, where subclasses render it through update and getItemView. One Handler carries both that
 * hand-over and the timer runnable next, which onResume schedules and onPause removes. Clicks are
 * turned, through mps, into the item's index within its own source list before they reach the
 * ItemClick callback.
 */
package com.ellavel.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import com.ellavel.R;
import com.ellavel.app.ShareApplication;
import com.ellavel.entity.Data;
import com.ellavel.entity.Listitem;
import com.ellavel.entity.PicItem;
import com.utils.Urls;
import com.utils.cache.DBHelper;
import com.utils.cache.ImageWorker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The home gallery (layout home_gallery): the home items from the network, or the cached ones when it
 * cannot be reached; it moves on by itself every visible_time ms.
 */
@SuppressWarnings("rawtypes")
public abstract class HomeGalleryFragment extends Fragment {
	public interface ItemClick {
		/** index: the item's place in list, the list mps holds for its gallery position (null for none) */
		void itemClick(Listitem li, int index, List list);
	}

	public Activity context;
	public Gallery home_gallery;
	public HomeGalleryAdapter home_gallery_adapter;
	public View loading;
	public Data data;
	public int visible_time = 5000;
	public ArrayList all_items = new ArrayList();
	/** gallery position -> the list (article_items or picture_items) holding that item */
	public HashMap<Integer, List> mps = new HashMap<Integer, List>();
	public ArrayList<Listitem> article_items = new ArrayList<Listitem>();
	public ArrayList<PicItem> picture_items = new ArrayList<PicItem>();
	View main_view;
	ItemClick itemClick;
	final Handler handler = new Handler();
	/**
	 * Moves one item on and wraps after the last one, so with 4 items position 3 goes to 0. It
	 * then reschedules itself, so it runs every visible_time ms until onPause removes it.
	 */
	final Runnable next = new Runnable() {
		public void run() {
			int n = home_gallery.getCount();
			if (n > 1)
				home_gallery.setSelection((home_gallery.getSelectedItemPosition() + 1) % n, true);
			handler.postDelayed(this, visible_time);
		}
	};

	public void setItemClick(ItemClick click) {
		itemClick = click;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The built view is kept across view recreations. Detaching it from its old parent lets
		// the new container add it, and skips a second load.
		if (main_view != null) {
			if (main_view.getParent() != null)
				((ViewGroup) main_view.getParent()).removeView(main_view);
		} else {
			context = getActivity();
			main_view = inflater.inflate(R.layout.home_gallery, null);
			findView();
			load();
		}
		return main_view;
	}

	/** The home items off the main thread: from the network, else from the cache. */
	void load() {
		new Thread() {
			public void run() {
				Data d = null;
				try {
					d = getHomeDataByNet(Urls.home_url, 0, 10, true, 0);
				} catch (Exception e) {
					e.printStackTrace();
				}
				// A network failure or an empty result falls back to the cached listitemhome rows.
				// If both fail, update receives null data.
				try {
					if (d == null || d.list == null || d.list.isEmpty())
						d = getHomeDataByDB(0, 10);
				} catch (Exception e) {
					e.printStackTrace();
				}
				final Data got = d;
				// Views may only be touched on the main thread, so the result crosses over through
				// handler.
				handler.post(() -> {
					data = got;
					loading.setVisibility(View.GONE);
					update();
				});
			}
		}.start();
	}

	public void findView() {
		home_gallery = (Gallery) main_view.findViewById(R.id.home_gallery);
		loading = main_view.findViewById(R.id.loading);
		// Counts the earlier positions that map to the same list to find the item's index in it.
		// With mps {0:A, 1:P, 2:A}, position 2 gets index 1 in A. With no entry, l is null and
		// index counts the earlier unmapped positions.
		home_gallery.setOnItemClickListener((parent, view, position, id) -> {
			List l = mps.get(position);
			int index = 0;
			for (int i = 0; i < position; i++)
				if (mps.get(i) == l)
					index++;
			if (itemClick != null)
				itemClick.itemClick((Listitem) all_items.get(position), index, l);
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		// Paired with the removal in onPause, so only one timer chain runs while the fragment is
		// visible.
		handler.postDelayed(next, visible_time);
	}

	@Override
	public void onPause() {
		super.onPause();
		handler.removeCallbacks(next);
	}

	/** yyyy-MM-dd of a server date. */
	public String formatDate(String date) {
		// Returns the first ten characters; a null or shorter string gives an empty string.
		return date == null || date.length() < 10 ? "" : date.substring(0, 10);
	}

	/** The cached home items. */
	public Data getHomeDataByDB(int page, int length) throws Exception {
		Data d = new Data();
		// Reads with no cid filter; page and length go straight to DBHelper.select.
		d.list = DBHelper.getDBHelper().select("listitemhome", Listitem.class, null, page, length);
		return d;
	}

	public abstract Data getHomeDataByNet(String url, int page, int length, boolean isfirst, int adcount)
			throws Exception;

	/** Shows data in the gallery. */
	public abstract void update();

	public abstract void setLayoutParams(ImageView img);

	public abstract View getItemView(int position, Listitem li, View v, ViewGroup parent, int count,
			ImageWorker imageLoader);

	public class HomeGalleryAdapter extends ArrayAdapter<Listitem> {
		public HomeGalleryAdapter(List list) {
			super(context, 0, list);
		}

		@Override
		public View getView(int position, View v, ViewGroup parent) {
			// Each view comes from the subclass's getItemView, which also receives the total count
			// and the shared image loader.
			return getItemView(position, getItem(position), v, parent, getCount(), ShareApplication.mImageWorker);
		}
	}
}
