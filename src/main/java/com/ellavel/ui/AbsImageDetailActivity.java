/*
 * Base for the picture-group viewer. onCreate reads the PicItem and index, creates the database
 * helper, the WeChat API and an ImageFetcher sized to the stored phone width, and finds the views.
 * It then lets the subclass size the drawer and starts initData. initData runs getDataFromNet on a
 * worker thread; back on the UI thread it stores the list in pics and calls update, and every
 * later page selection calls changeIndex. sendToWeixin downloads a picture, and wxHandler builds
 * the share message from the drawer's caption text.
 */
package com.ellavel.ui;

import android.app.Activity;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.SlidingDrawer;
import android.widget.TextView;

import com.ellavel.R;
import com.ellavel.entity.DataTransport;
import com.ellavel.entity.PicItem;
import com.ellavel.entity.PicListItem;
import com.ellavel.view.ImageDetailViewPager;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXMediaMessage;
import com.tencent.mm.sdk.openapi.WXWebpageObject;
import com.utils.Urls;
import com.utils.Utils;
import com.utils.cache.DBHelper;
import com.utils.cache.ImageFetcher;
import com.utils.cache.ImageLoadUtils;
import com.utils.cache.ImageWorker;
import com.utils.cache.PerfHelper;

import java.util.List;

/**
 * Pictures of one group (extra "content", a PicItem) in a pager, with index, title and caption in a drawer.
 * The subclass loads the pictures (getDataFromNet), builds the pager (update) and fills the captions (changeIndex).
 */
public abstract class AbsImageDetailActivity extends FragmentActivity {
	public SlidingDrawer drawdes;
	public ImageView showdes_image, favorite_image;
	public DBHelper db;
	public PicItem current_item;
	public int current_index, currents;
	public List<PicListItem> pics;
	public PicListItem current_image;
	public TextView itemindex, des_title, des_content;
	public View load;
	public ImageWorker mImageWorker;
	public ImageDetailViewPager mPager;
	public Activity mActivity;
	public IWXAPI api;
	View head;
	/**
	 * Hands the image worker full addresses: an icon "/p/1.jpg" becomes Urls.main + "/p/1.jpg".
	 * pics is null until a load succeeds, so this adapter is usable only after update.
	 */
	public ImageWorker.ImageWorkerAdapter imageWorkerUrlsAdapter = new ImageWorker.ImageWorkerAdapter() {
		@Override
		public Object getItem(int position) {
			return Urls.main + pics.get(position).icon;
		}

		@Override
		public int getSize() {
			return pics.size();
		}
	};

	public abstract void update();

	public abstract void changeIndex(int index);

	public abstract void setDrawdesLayoutParam();

	public abstract List getDataFromNet(String id) throws Exception;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mActivity = this;
		// Window features must be requested before setContentView, so onBeginCreate runs first; an
		// override should keep to that rule.
		onBeginCreate();
		setContentView(R.layout.image_detail);
		Intent it = getIntent();
		current_item = (PicItem) it.getSerializableExtra("content");
		current_index = it.getIntExtra("current_index", 0);
		db = DBHelper.getDBHelper();
		api = WXAPIFactory.createWXAPI(this, null);
		// The fetcher is sized by the phone width kept in PerfHelper.
		mImageWorker = new ImageFetcher(this, PerfHelper.getIntData(PerfHelper.phone_w));
		findview();
		// Runs after findview so the subclass can reach drawdes.
		setDrawdesLayoutParam();
		initData();
	}

	public void onBeginCreate() {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
	}

	public void findview() {
		head = findViewById(R.id.detail_head);
		load = findViewById(R.id.loading);
		itemindex = (TextView) findViewById(R.id.itemindex);
		drawdes = (SlidingDrawer) findViewById(R.id.drawdes);
		showdes_image = (ImageView) findViewById(R.id.showdes_image);
		des_title = (TextView) findViewById(R.id.des_title);
		des_content = (TextView) findViewById(R.id.des_content);
		favorite_image = (ImageView) findViewById(R.id.draw_fav);
		// Any row in listitempicfa with this nid marks the group as a favourite and picks the
		// filled icon.
		boolean fav = DatabaseUtils.queryNumEntries(db.getReadableDatabase(), "listitempicfa", "nid=?",
				new String[] { current_item.nid }) > 0;
		favorite_image.setImageResource(fav ? R.drawable.pic_faved_btn : R.drawable.pic_favorites_btn);
		mPager = (ImageDetailViewPager) findViewById(R.id.pager);
		// changeIndex is driven only by page-selection events.
		mPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				changeIndex(position);
			}
		});
	}

	/** Loads pics off the main thread, then update(); none or a failure leave a note on the loading view. */
	public void initData() {
		// The id is read on the UI thread before the worker starts.
		final String id = current_item.nid;
		new Thread() {
			@Override
			public void run() {
				List l = null;
				try {
					l = getDataFromNet(id);
				} catch (Exception e) {
					e.printStackTrace();
				}
				// A non-empty list goes to pics and update. An empty list shows pic_none. A null
				// list, from an exception or a null return, shows network_error. In both failure
				// cases the progress bar is hidden.
				final List got = l;
				runOnUiThread(new Runnable() {
					public void run() {
						if (got != null && got.size() > 0) {
							pics = got;
							update();
						} else {
							findViewById(R.id.processbar).setVisibility(View.GONE);
							((TextView) findViewById(R.id.loading_text))
									.setText(got == null ? R.string.network_error : R.string.pic_none);
						}
					}
				});
			}
		}.start();
	}

	/** Shows or hides the title bar and the drawer. */
	public void hidetitle() {
		// The drawer takes the head's new state, so both end up matching even if they differed
		// before.
		int v = head.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE;
		head.setVisibility(v);
		drawdes.setVisibility(v);
	}

	/** Shares the picture's address to WeChat with the picture as thumbnail. */
	public void sendToWeixin(String icon) {
		final String url = Urls.main + icon;
		new Thread() {
			@Override
			public void run() {
				try {
					// downloadFile reports to wxHandler. An exception here sends message 4, which
					// ends in the network error toast.
					ImageLoadUtils.downloadFile(url, wxHandler);
				} catch (Exception e) {
					e.printStackTrace();
					wxHandler.sendEmptyMessage(4);
				}
			}
		}.start();
	}

	Handler wxHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Every message hides the loading view, but only 10005 shares; any other shows the
			// network error.
			load.setVisibility(View.GONE);
			if (msg.what != 10005) {
				Utils.showToast(R.string.network_error);
				return;
			}
			DataTransport dt = (DataTransport) msg.obj;
			WXWebpageObject page = new WXWebpageObject();
			page.webpageUrl = dt.url;
			WXMediaMessage m = new WXMediaMessage(page);
			// The title falls back to the group title when the caption title is empty. A thumbnail
			// is attached only when the download produced a BitmapDrawable.
			m.title = des_title.getText().length() > 0 ? des_title.getText().toString() : current_item.title;
			m.description = des_content.getText().toString();
			if (dt.bit instanceof BitmapDrawable)
				m.setThumbImage(((BitmapDrawable) dt.bit).getBitmap());
			SendMessageToWX.Req req = new SendMessageToWX.Req();
			// The current time in milliseconds tags the request.
			req.transaction = String.valueOf(System.currentTimeMillis());
			req.message = m;
			api.sendReq(req);
		}
	};
}
