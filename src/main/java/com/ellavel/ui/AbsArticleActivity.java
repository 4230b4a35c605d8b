/*
 * Base for the article screen. onCreate reads the item and its index from the intent, sets up the
 * WebView with a JavaScript bridge named loadhtml and finds the shared views. It then calls
 * onfindView, addListener and initData in that order. The menu buttons go to onArticle_MenuClick,
 * which moves through ShareApplication.items, steps the stored font size or flips night mode, and
 * reloads through initData. The page script hands its HTML to LoadHtml.showHTML, and handler hides
 * the loading view once the page shows. sendToWeixin posts its thumbnail to wxHandler, a field
 * this class never assigns.
 */
package com.ellavel.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.ellavel.R;
import com.ellavel.app.ShareApplication;
import com.ellavel.apptime.SetApptime;
import com.ellavel.entity.Listitem;
import com.ellavel.entity.ShareURL;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.utils.FileUtils;
import com.utils.Urls;
import com.utils.cache.DBHelper;
import com.utils.cache.PerfHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Article screen: the page in a WebView, head and bottom bars, previous/next, font size, night mode. */
public abstract class AbsArticleActivity extends Activity {
	public WebView wv;
	public Handler wxHandler;
	public IWXAPI api;
	/**
	 * Only message 10014 fills shortID, and only showHTML fills shareURL. Both are cleared on
	 * previous/next so that a share never carries the last article's link or picture.
	 */
	public String shortID = "", shareURL = "";
	/** image path in the page → file:// of its downloaded copy */
	public Map<String, String> urls = new ConcurrentHashMap<String, String>();
	public View load, head, bottom;
	public TextView loadtext;
	/**
	 * onPageFinish restores a hidden bar only while its flag is true.
	 */
	public boolean showhead = true, showbottom = true;
	public Animation up_ta, up_ta_out, down_ta, down_ta_out;
	public ImageView sma_btn, big_btn, date_image, favorite_image, ivPrev, ivNext;
	public Listitem current_item;
	public int current_index;
	public Date start_time;
	public SetApptime time;

	/** 1: the page is shown; 10014: the short link (obj) for sharing. */
	public Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				load.setVisibility(View.GONE);
			} else if (msg.what == 10014) {
				shortID = "  " + current_item.title + " " + msg.obj;
			}
		}
	};

	public abstract void onfindView();

	public abstract void initData();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.article_detail);
		// getSerializableExtra gives null when no "item" extra was sent, and current_index falls
		// back to 0.
		current_item = (Listitem) getIntent().getSerializableExtra("item");
		current_index = getIntent().getIntExtra("current_index", 0);
		api = WXAPIFactory.createWXAPI(this, null);
		wv = (WebView) findViewById(R.id.article_webview);
		// JavaScript must be on for the page script to call the bridge; the script reaches it
		// through the name "loadhtml".
		wv.getSettings().setJavaScriptEnabled(true);
		wv.getSettings().setDefaultTextEncodingName("utf-8");
		wv.addJavascriptInterface(new LoadHtml(), "loadhtml");
		load = findViewById(R.id.article_load);
		loadtext = (TextView) findViewById(R.id.article_loadtext);
		head = findViewById(R.id.article_head);
		bottom = findViewById(R.id.article_bottom);
		sma_btn = (ImageView) findViewById(R.id.article_small_btn);
		big_btn = (ImageView) findViewById(R.id.article_big_btn);
		date_image = (ImageView) findViewById(R.id.article_date_btn);
		favorite_image = (ImageView) findViewById(R.id.article_favorite_btn);
		// Offsets are fractions of the view's own height over 300 ms. For example, -1 to 0 slides
		// the head in from above and 1 to 0 slides the bottom bar in from below; the _out pair
		// runs the other way.
		up_ta = slide(-1, 0);
		up_ta_out = slide(0, -1);
		down_ta = slide(1, 0);
		down_ta_out = slide(0, 1);
		// The subclass hooks run after the shared views are found, and initData comes last, once
		// the click listeners are attached.
		onfindView();
		addListener();
		initData();
	}

	private static Animation slide(float from, float to) {
		Animation a = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
				Animation.RELATIVE_TO_SELF, from, Animation.RELATIVE_TO_SELF, to);
		a.setDuration(300);
		return a;
	}

	public void addListener() {
		View.OnClickListener l = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onArticle_MenuClick(v);
			}
		};
		for (int id : new int[] { R.id.article_preve_btn, R.id.article_next_btn, R.id.article_small_btn,
				R.id.article_big_btn, R.id.article_date_btn }) {
			findViewById(id).setOnClickListener(l);
		}
	}

	/** Previous/next article in ShareApplication.items, font size, night mode. */
	public void onArticle_MenuClick(View v) {
		int id = v.getId();
		if (id == R.id.article_preve_btn || id == R.id.article_next_btn) {
			// The target is the index plus or minus one. With 10 items at index 9, next gives 10
			// and is ignored; a null item list is ignored too.
			int to = current_index + (id == R.id.article_next_btn ? 1 : -1);
			if (ShareApplication.items == null || to < 0 || to >= ShareApplication.items.size())
				return;
			current_index = to;
			current_item = (Listitem) ShareApplication.items.get(to);
			shortID = "";
			shareURL = "";
			reload();
		} else if (id == R.id.article_small_btn || id == R.id.article_big_btn) {
			String now = PerfHelper.getStringData("set_text");
			// The stored size maps s to 0, b to 2 and anything else to 1, then steps by one and is
			// clamped to 0..2. For example, "m" with the small button gives 0, which is "s"; "b"
			// with the big button gives 3, which clamps to 2 and stays "b".
			int i = ("s".equals(now) ? 0 : "b".equals(now) ? 2 : 1) + (id == R.id.article_big_btn ? 1 : -1);
			i = Math.max(0, Math.min(2, i));
			String size = "smb".substring(i, i + 1);
			PerfHelper.setInfo("set_text", size);
			// A button shows its highlighted icon only at its own extreme size.
			sma_btn.setImageResource("s".equals(size) ? R.drawable.article_small_h : R.drawable.article_small_n);
			big_btn.setImageResource("b".equals(size) ? R.drawable.article_add_h : R.drawable.article_add_n);
			reload();
		} else if (id == R.id.article_date_btn) {
			// isdate holds the night flag, and each tap inverts it. The page's nightMode or
			// dayMode script is called, and the WebView background and loading text colours swap
			// to match.
			boolean night = !PerfHelper.getBooleanData("isdate");
			PerfHelper.setInfo("isdate", night);
			wv.loadUrl(night ? "javascript:nightMode()" : "javascript:dayMode()");
			date_image.setImageResource(night ? R.drawable.article_date_btn_h : R.drawable.article_date_btn_n);
			wv.setBackgroundColor(getResources().getColor(night ? R.color.black : R.color.white));
			loadtext.setTextColor(getResources().getColor(night ? R.color.white : R.color.black));
		}
	}

	/**
	 * Shows the loading view again before initData; message 1 on handler hides it.
	 */
	private void reload() {
		load.setVisibility(View.VISIBLE);
		initData();
	}

	/** Links the article page leaves for: web pages open in ShowWebInfo, the article stays. */
	public boolean onClickLink(String url) {
		String u = url.toLowerCase();
		if (!u.startsWith("http") || u.matches(".*\\.(jpg|png|mp3|mp4)$"))
			return false;
		startActivity(new Intent(this, ShowWebInfo.class).putExtra("url", url));
		return true;
	}

	/** The page is shown: the bars come back if they were hidden. */
	public void onPageFinish() {
		// Checking visibility first keeps repeated calls from replaying the slide-in.
		if (showhead && head.getVisibility() != View.VISIBLE) {
			head.setVisibility(View.VISIBLE);
			head.startAnimation(up_ta);
		}
		if (showbottom && bottom.getVisibility() != View.VISIBLE) {
			bottom.setVisibility(View.VISIBLE);
			bottom.startAnimation(down_ta);
		}
	}

	/** Fetches the share picture as thumbnail, then wxHandler (1) sends the page to WeChat. */
	public void sendToWeixin() {
		// Runs on a worker thread because the picture is downloaded. The thumbnail is scaled to
		// 100x100 whatever its proportions. When shareURL is empty, or the download or decode
		// fails, message 1 still goes out with a null thumbnail.
		new Thread() {
			@Override
			public void run() {
				Bitmap thumb = null;
				try {
					if (shareURL != null && shareURL.length() > 0) {
						Bitmap b = BitmapFactory.decodeStream(new URL(shareURL).openStream());
						thumb = Bitmap.createScaledBitmap(b, 100, 100, true);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				wxHandler.obtainMessage(1, thumb).sendToTarget();
			}
		}.start();
	}

	/**
	 * The back key always ends here and is consumed, so subclasses change back behaviour by
	 * overriding this.
	 */
	public boolean onKeyReturn() {
		finish();
		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			onKeyReturn();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Called by the page's script with its HTML: kept as sdPath/html/nid.html, images pointing at their copies;
	 * the first picture becomes the share picture of the readitem row n_mark.
	 */
	public class LoadHtml {
		@JavascriptInterface
		public void showHTML(String nid, String n_mark, String html) {
			// Only the first double-quoted img src counts. A src starting with "/" gets Urls.main
			// in front, so "/up/a.jpg" becomes Urls.main + "/up/a.jpg"; any other src is kept as
			// is.
			Matcher m = Pattern.compile("<img[^>]+src=\"([^\"]+)\"").matcher(html);
			if (m.find()) {
				ShareURL s = new ShareURL();
				s.nid = n_mark;
				s.share_image = m.group(1).startsWith("/") ? Urls.main + m.group(1) : m.group(1);
				try {
					// Deleting before inserting leaves one readitem row per n_mark. shareURL
					// changes only when both steps succeed.
					DBHelper.getDBHelper().delete_fav("readitem", "nid=?", new String[] { n_mark });
					DBHelper.getDBHelper().insertObject(s, "readitem");
					shareURL = s.share_image;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			// Quotes are included in the match so that only whole attribute values are swapped for
			// their local copies. This runs after the share picture is taken, so the share keeps
			// the web address.
			for (Map.Entry<String, String> e : urls.entrySet())
				html = html.replace("\"" + e.getKey() + "\"", "\"" + e.getValue() + "\"");
			// mkdirs creates the folder on first use. The file for a nid is overwritten each time,
			// written as UTF-8 inside an html wrapper, and closed by try-with-resources.
			File dir = new File(FileUtils.sdPath + "html/");
			dir.mkdirs();
			try (FileOutputStream out = new FileOutputStream(new File(dir, nid + ".html"))) {
				out.write(("<html>" + html + "</html>").getBytes("UTF-8"));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
