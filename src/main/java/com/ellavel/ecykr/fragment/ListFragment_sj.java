/*
 * Shows a web page in the shared main_list layout, with its list sections hidden and its WebView
 * shown. On view creation a worker thread calls MyJsonDao.getSjzbUrl with the sjzb_url resource,
 * then posts a message to the handler. On success the handler configures the WebView and loads an
 * address that PerfHelper stores under a key picked by the part type. Load errors either step back
 * in history or show a bundled error page, and the back key walks the WebView history.
 */
package com.ellavel.ecykr.fragment;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.ellavel.ecykr.R;
import com.ellavel.ecykr.dao.MyJsonDao;
import com.utils.cache.PerfHelper;

public class ListFragment_sj extends BaseFragment {
	private static final String KEY_CONTENT = "ListFragment_sj:parttype";
	private String parttype;
	private LinearLayout container;
	private View main_view;
	private Activity context;
	private boolean isBack = false;
	private WebView webview;
	private View loading;
	private boolean hasError = false;
	private String url;

	public static ListFragment_sj newInstance(String type) {
		ListFragment_sj tf = new ListFragment_sj();
		tf.init(type);
		return tf;
	}

	public void init(String type) {
		parttype = type;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup containers, Bundle savedInstanceState) {
		if (savedInstanceState != null && savedInstanceState.containsKey(KEY_CONTENT)) {
			parttype = savedInstanceState.getString(KEY_CONTENT);
		}
		if (main_view == null) {
			container = new LinearLayout(getActivity());
			main_view = inflater.inflate(R.layout.main_list, null);
			initListFragment(getActivity(), main_view);
			container.addView(main_view);
		} else {
			container.removeAllViews();// 得到之前的containerview
			container = new LinearLayout(getActivity());// 再new一个，不然会报已经有了parent
			container.addView(main_view);// root
		}
		return container;
	}

	/**
	 * Hides the list sections of main_list, reveals the WebView and starts the address fetch.
	 */
	public void initListFragment(Activity ac, View main_view) {
		context = ac;
		this.main_view = main_view;
		this.main_view.findViewById(R.id.second_layout).setVisibility(
				View.GONE);
		this.main_view.findViewById(R.id.infomationlist).setVisibility(
				View.GONE);

		webview = (WebView) main_view.findViewById(R.id.main_webview);
		webview.setVisibility(View.VISIBLE);
		loading = main_view.findViewById(R.id.loading);
		getUrl();

	}

	/**
	 * new Handler() binds to the looper of the thread constructing the fragment, so view work here
	 * runs there. what 1 means the fetch succeeded; 99, sent on an exception, only hides the
	 * loading view.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				loadUrl();
			} else {
				loading.setVisibility(View.GONE);
			}
		};
	};

	/**
	 * The loading view stays visible until either handler branch or onPageFinished hides it.
	 */
	private void getUrl() {
		loading.setVisibility(View.VISIBLE);
		new Thread() {
			public void run() {
				try {
					MyJsonDao.getSjzbUrl(getString(R.string.sjzb_url));
					handler.sendEmptyMessage(1);
				} catch (Exception e) {
					e.printStackTrace();
					handler.sendEmptyMessage(99);
				}
			}
		}.start();
	}

	private void loadUrl() {
		WebSettings setting = webview.getSettings();
		setting.setJavaScriptEnabled(true);
		setting.setLoadsImagesAutomatically(true);

		webview.setWebViewClient(new WebViewClient() {

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				// A newly started page clears the error flag, which lets the back key walk history
				// again.
				hasError = false;
				super.onPageStarted(view, url, favicon);
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				isBack = false;
				view.loadUrl(url);
				return true;
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				loading.setVisibility(View.GONE);
				if ("file:///android_asset/errorzh.html".equals(url)) {

				}
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				hasError = true;
				if (isBack) {
					webview.goBack();
				} else {
					webview.loadUrl("file:///android_asset/errorzh.html");
				}
			}

		});
		webview.clearHistory();
		// Any part type other than "shuji" reads the shenghuo_zhoubian_url key.
		if(parttype.equals("shuji")){
			url=PerfHelper.getStringData("shenghuo_shuji_url"); 
		}else{
			url=PerfHelper.getStringData("shenghuo_zhoubian_url");
		}
		
		// With an empty stored address nothing is loaded, so onPageFinished never runs to hide the
		// loading view.
		if(!"".equals(url)){
			webview.loadUrl(url); 
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webview.canGoBack() && (!hasError)) {
			isBack = true;
			webview.goBack();
		} else {
			return false;
		}
		return true;
	}

}
