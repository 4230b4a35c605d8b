/*
 * Shows a horizontal cover gallery of books or magazines chosen by parttype, with the selected
 * item's author, date, title and description shown below it. The first onCreateView inflates the
 * layout and sizes the cover frame from the stored screen width. It then sets up the image fetcher
 * and listeners and starts initData; later calls only re-parent the same view. initData runs a
 * background thread that posts up to 8 cached rows from the database and then the network rows,
 * each as message 1. The handler stores that result in data and calls update to rebuild the
 * adapter. Tapping a cover or its text opens the chapter screen, and load-more opens the full book
 * list.
 */
package com.ellavel.ecykr.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ellavel.ecykr.R;
import com.ellavel.ecykr.dao.Listitem_xs;
import com.ellavel.ecykr.dao.MyJsonDao;
import com.ellavel.ecykr.ui.BookListActivity;
import com.ellavel.ecykr.ui.ZhangjieActivity;
import com.ellavel.ecykr.view.MyHomeGallery;
import com.ellavel.entity.Data;
import com.ellavel.entity.DataTransport;
import com.utils.Urls;
import com.utils.Utils;
import com.utils.cache.DBHelper;
import com.utils.cache.ImageCache;
import com.utils.cache.ImageFetcher;
import com.utils.cache.ImageWorker;
import com.utils.cache.PerfHelper;

import java.util.List;
import java.util.Timer;

import org.json.JSONException;

public class GalleryFragment_zz extends BaseFragment{
	private LinearLayout container;
	private ImageWorker mImageWorker;
	private long currentIndex;
	private TextView author,datetime,title,des;
	private Activity context;
	private MyHomeGallery home_gallery;
	private MyGalleryAdapter gallery_adapter;
	private ImageView yuedu_frame,loadmore;
	private View main_view;
	private Gallery.LayoutParams lin_param;
	private FrameLayout.LayoutParams pic_param,frame_param;
	public static final String IMAGE_CACHE_DIR = "images";
	/**
	 * Page size passed to the network request; the database query uses its own limit of 8.
	 */
	private int length=8;
	private int height,maxLine;
	private double x;
	private TextView tvLoading;
	private ProgressBar progressbar;
	private View loading;
	private Timer t;
	private Data data=null;
	private String parttype;
	/**
	 * Bundle key from which parttype is restored when saved state contains it.
	 */
	private static final String KEY_CONTENT = "GalleryFragment_zz:parttype";
	public GalleryFragment_zz(){
	}
	public GalleryFragment_zz(String parttype){
		this.parttype = parttype;
	}
	public static GalleryFragment_zz newInstance(String parttype) {
		return new GalleryFragment_zz(parttype);
	}
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			if (savedInstanceState.containsKey(KEY_CONTENT)) {
				parttype = savedInstanceState.getString(KEY_CONTENT);
			}
		}
			// main_view lives as long as the fragment instance, so only the first call inflates
			// and initialises it; later calls reuse it and keep the loaded gallery.
			if (main_view == null) {
				this.container=new LinearLayout(getActivity());
				main_view = inflater.inflate(R.layout.main_yuedu, null);
				initListFragment(getActivity(),main_view);
				this.container.addView(main_view);
			}else{
				// Detaching main_view from the old container is needed because a view can have
				// only one parent, and addView would throw if it still had one.
				this.container.removeAllViews();
				this.container=new LinearLayout(getActivity());
				this.container.addView(main_view);
			}
		return this.container;
	}
	public void initListFragment(Activity context,View main_view) {
		this.context = context;
		this.main_view = main_view;
		gallery_adapter=null;
		findView();
	}
	public void findView() {
		home_gallery = (MyHomeGallery) main_view.findViewById(R.id.gallery);
		author = (TextView) main_view.findViewById(R.id.author);
		datetime = (TextView) main_view.findViewById(R.id.date_time);
		title = (TextView) main_view.findViewById(R.id.title);
		des = (TextView) main_view.findViewById(R.id.des);
		loadmore = (ImageView) main_view.findViewById(R.id.load_more);
		yuedu_frame = (ImageView) main_view.findViewById(R.id.yuedu_frame);
		loading = main_view.findViewById(R.id.loading);
		tvLoading = (TextView) main_view.findViewById(R.id.loading_text);
		progressbar = (ProgressBar) main_view.findViewById(R.id.processbar);
		int phone_w = PerfHelper.getIntData(PerfHelper.phone_w);
		int phone_h = PerfHelper.getIntData(PerfHelper.phone_h);
		// Sizes scale from a 480-pixel-wide design. For phone_w 720, frame_w is 322 and height is
		// 422; pic_w is 303 and pic_h is 402. The margins then come to 7, 9, 12 and 15, with top
		// and bottom taken from the frame height rather than pic_h.
		int frame_w=phone_w*215/480;
		int height=frame_w*282/215;
		frame_param = new FrameLayout.LayoutParams(frame_w, height);	
        frame_param.gravity = Gravity.CENTER;
        int pic_w=phone_w*202/480;
        int pic_h=(pic_w*268/202);
        pic_param = new FrameLayout.LayoutParams(pic_w, pic_h);
        pic_param.setMargins(pic_w*5/201, height*6/268, pic_w*8/201, height*10/268);
        pic_param.gravity = Gravity.CENTER;
        yuedu_frame.setLayoutParams(frame_param);
        // The frame stays hidden until update has rows to show.
        yuedu_frame.setVisibility(View.GONE);
        loading.setLayoutParams(new FrameLayout.LayoutParams(phone_w,phone_h-180));
        // init must run before initData, because the adapter's getView loads images through
        // mImageWorker.
        init();
		addListener();
		initData(parttype);
	}
	private void init() {
		int mImageThumbSize = context.getResources().getDimensionPixelSize(R.dimen.image_home_size);
		ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(IMAGE_CACHE_DIR);
		mImageWorker = new ImageFetcher(getActivity(), mImageThumbSize);
		mImageWorker.setImageCache(ImageCache.findOrCreateCache(getActivity(), cacheParams));
	}
	public void addListener() {
		// A click listener makes the overlay clickable, so taps on it are consumed instead of
		// reaching views beneath it.
		loading.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});
		tvLoading.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Retry is disabled until showError makes the text clickable again, so repeated
				// taps cannot start overlapping loads.
				tvLoading.setClickable(false);
				progressbar.setVisibility(View.VISIBLE);
				tvLoading.setText(context.getResources().getString(R.string.loading));
				initData(parttype);
			}
		});
		home_gallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,long arg3) {
				Listitem_xs li=(Listitem_xs) arg0.getItemAtPosition(arg2);
				Intent it =new Intent(context,ZhangjieActivity.class);
				it.putExtra("type", parttype);
				it.putExtra("content",li);
				startActivity(it);
			}
		});
		home_gallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,	int position, long id) {
				// The adapter's getItemId returns the position, so id equals the selected
				// position.
				currentIndex = id;
				Listitem_xs item=(Listitem_xs) home_gallery.getItemAtPosition((int) currentIndex);
				author.setText("作者："+item.author);
				datetime.setText(item.u_date);
				title.setText(item.title);
				des.setText(item.des);
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {}
		});
		loadmore.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent it =new Intent(context,BookListActivity.class);
				it.putExtra("type", parttype);
				startActivity(it);
			}
		});
		des.setOnClickListener(listener);
		title.setOnClickListener(listener);
	}
	private OnClickListener listener=new OnClickListener() {
		@Override
		public void onClick(View v) {
				// Uses the index from the last selection event; before any selection currentIndex
				// is 0.
				Listitem_xs item=(Listitem_xs) home_gallery.getItemAtPosition((int) currentIndex);
				Intent it =new Intent(context,ZhangjieActivity.class);
				it.putExtra("type", parttype);
				it.putExtra("bookid", item.nid);
				it.putExtra("content",item);
				startActivity(it);
		}
	};
	public void initData(String type) {
		// The adapter holds the same list object as data.list, so clearing it empties the
		// previously shown rows too.
		if(gallery_adapter!=null){
			gallery_adapter.datas.clear();
			gallery_adapter.notifyDataSetChanged();
		}
		// With no adapter, the handler's error cases treat the screen as empty and offer a retry.
		gallery_adapter=null;
		showLoading(context.getResources().getString(R.string.loading));
		handler.sendEmptyMessage(10006);
		// show cached books first, then replace them with the network result
		new Thread(){
			private String old;
			@Override
			public void run() {
				try {
					gallery_adapter=null;
					// Message 1 is sent once for cached rows and once for network rows, each
					// carrying its own Data, which update() builds the adapter from.
					Data d=getHomeDataByDB(parttype, 0, length);
					if(d!=null&&d.list!=null&&d.list.size()>0)
					handler.obtainMessage(1, d).sendToTarget();
					// The network result replaces the cached rows when it is non-empty. An empty
					// or null result leaves the cached rows on screen.
					d=getHomeDataByNet(parttype, 0, length,true);
					if(d!=null&&d.list!=null&&d.list.size()>0)
					handler.obtainMessage(1, d).sendToTarget();
				} catch (Exception e) {
					e.printStackTrace();
					// JSON errors go out as 10006 carrying the exception; any other failure
					// becomes message 4.
					if(e instanceof JSONException){
					handler.obtainMessage(10006, e).sendToTarget();
					}
					else handler.sendEmptyMessage(4);
				}
			}
		}.start();
	}
	/**
	 * Reads at most 8 book_head rows whose cid equals type. On a database exception it returns
	 * null, which initData skips.
	 */
	private Data getHomeDataByDB(String type, int curpage, int length) {
		DBHelper mDBHelper = DBHelper.getDBHelper();
		Data mData;
		try {
			mData = new Data();
			mData.list = mDBHelper.select("book_head", Listitem_xs.class, "cid='"+type+"'", 0, 8);
		} catch (Exception e) {
			e.printStackTrace();
			mData = null;
		}
		return mData;
	}
	private Data getHomeDataByNet(String type, int curpage, int length, boolean flush) throws Exception {
		String url ;
		// The endpoint is chosen by the parttype field: "zazi" requests the magazine list, and
		// anything else requests the novel list. type is passed on to the parser.
		if(parttype.equals("zazi"))
			url = "http://cms.example/api_v2.php?action=mags_list";
		else	
			url = "http://cms.example/api_v2.php?action=novel_list";
		return MyJsonDao.getZazhiJsonString(url, type, flush,true);
	}

	public void update() {
		// A null result or list is ignored, which leaves the loading overlay as it was.
		if(data!=null&&data.list!=null){
			loading.setVisibility(View.GONE);
			yuedu_frame.setVisibility(View.VISIBLE);
			gallery_adapter=new MyGalleryAdapter(data.list);
		home_gallery.setAdapter(gallery_adapter);
		// With more than two items the gallery starts on index 1, and that selection fills the
		// text fields through onItemSelected; with 3 items the middle one is selected.
		if(data.list.size()>2){
			home_gallery.setSelection(1);
		}
		}
	}
	
	/**
	 * Messages: 1 rebuilds the gallery, 4 reports a network error, 10006 a JSON error, 9 reports no
	 * more data, and 10005 delivers a loaded image.
	 */
	public Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				data = (Data) msg.obj;
				update();
				break;
			case 4:
				Utils.showToast(context.getResources().getString(R.string.network_error));
				// If cached rows are already shown, the error only hides the overlay; otherwise
				// the overlay turns into a retry prompt.
				if (gallery_adapter != null) {
					loading.setVisibility(View.GONE);
				} else {
					showError(context.getResources().getString(R.string.loadAgain));
				}
				break;
			case 10006:
				// A JSON error (obj) offers the retry without the network toast; initData's own
				// 10006 carries none.
				if (msg.obj != null && gallery_adapter == null) {
					showError(context.getResources().getString(R.string.loadAgain));
				}
				break;
			case 9:
				loading.setVisibility(View.GONE);
				Utils.showToast("无更多数据");
				break;
			case 10005:
				DataTransport dt1 = (DataTransport) msg.obj;
				// Image views are found by their url tag, so an image for a view no longer on
				// screen is dropped.
				View convertView = home_gallery.findViewWithTag(dt1.url);
				if (convertView != null) {
					ImageView img = (ImageView) convertView;
					img.setImageDrawable(dt1.bit);
					img.setVisibility(View.VISIBLE);
				}
				break;
			default:
				break;
			}
		}
	};
	
	private void showLoading(String tip) {
		loading.setVisibility(View.VISIBLE);
		progressbar.setVisibility(View.VISIBLE);
		tvLoading.setText(tip);
	}

	private void showError(String tip) {
		// Re-enables the retry tap and underlines the tip through HTML to mark it as tappable.
		tvLoading.setClickable(true);
		progressbar.setVisibility(View.GONE);
		tvLoading.setText(Html.fromHtml("<u>" + tip + "</u>"));
		loading.setVisibility(View.VISIBLE);
	}
	/**
	 * Wraps the given list without copying it, and item ids are positions.
	 */
	private class MyGalleryAdapter extends BaseAdapter{
		public List<Listitem_xs> datas;
		
		public MyGalleryAdapter(List<Listitem_xs> datas){
			this.datas = datas;
		}
		@Override
		public int getCount() {
			return datas.size();
		}
		@Override
		public Object getItem(int position) {
			return datas.get(position);
		}
		@Override
		public long getItemId(int position) {
			return position;
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(context).inflate(R.layout.yuedu_gallery_item, null);
			}		
			ImageView img = (ImageView) convertView.findViewById(R.id.item_image);
			img.setLayoutParams(pic_param);
			 ImageView frame = (ImageView) convertView.findViewById(R.id.item_frame);
			frame.setLayoutParams(frame_param);
			frame.setVisibility(View.VISIBLE);
			Listitem_xs item = datas.get(position);
			String url = item.icon;
			// Only icons with more than one non-blank character are loaded, prefixed with
			// Urls.main; a recycled view otherwise keeps its earlier image.
			if (url != null && url.trim().length() > 1) {
				mImageWorker.loadImage(Urls.main + url, img);
			}
			return convertView;
		}
	}

	
}
