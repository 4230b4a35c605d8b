/*
 * Shows one article in the inherited WebView and handles its favourite, comment, share and
 * day/night controls. initData picks the source: a cached html/<nid>.html file under
 * FileUtils.sdPath, or the server URL built in mHandler once a user id is stored (fetching one
 * first if needed). For the "zazi" and "xiaoshuo" types it also keeps reading state. The book,
 * chapter and section ids are split from list_type and shared by the mark methods. Scroll
 * positions are written on fling and onPause and restored in onPageFinished, and a book mark is
 * written on back. Swipes switch articles only after a page has finished loading.
 */
package com.ellavel.ecykr.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.ellavel.ad.ClientShowAd;
import com.ellavel.app.ShareApplication;
import com.ellavel.apptime.SetApptime;
import com.ellavel.dao.ClientInfo;
import com.ellavel.dao.DataSource;
import com.ellavel.ecykr.R;
import com.ellavel.ecykr.dao.ArticleMark;
import com.ellavel.ecykr.dao.Book_mark;
import com.ellavel.ecykr.dao.Listitem_xs;
import com.ellavel.entity.Listitem;
import com.ellavel.entity.PicItem;
import com.ellavel.entity.ShareURL;
import com.ellavel.ui.AbsArticleActivity;
import com.ellavel.ui.ShowWebInfo;
import com.ellavel.weibo.WeiboDao;
import com.ellavel.weibo.WeibofenxiangActivity;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXMediaMessage;
import com.tencent.mm.sdk.openapi.WXWebpageObject;
import com.utils.FileUtils;
import com.utils.FinalVariable;
import com.utils.JniUtils;
import com.utils.Urls;
import com.utils.Utils;
import com.utils.cache.DBHelper;
import com.utils.cache.ImageLoadUtils;
import com.utils.cache.PerfHelper;

import java.io.File;
import java.net.URLEncoder;
import java.util.Date;

/*
 * 新闻详情
 */
public class ArticleActivity extends AbsArticleActivity {
	TextView titleView;// 文章的标题
	TextView comment_number;// 评论数
	View content;// 白色背景
	/**
	 * list_type keeps the last current_item.list_type that was split; the three ids below are its
	 * underscore parts, e.g. "12_3_7" gives book_id "12", zhang_id "3", jie_id "7".
	 */
	String list_type = "";// 书籍_章_节 组合id
	String parttype = "", book_id = "", zhang_id = "", jie_id = "";
	PopupWindow pop = null;
	private DBHelper db;// 公共的数据库访问类
	//// 当前文章的信息
	private Listitem_xs bookItem;// 当前文章属于的book
	private PicItem picItem;// 详情页图片信息
	/**
	 * Both flags are set only in onfindView from the "type" extra, so in this class they are true
	 * together only for "zazi" and "xiaoshuo" and jiyi_mark otherwise keeps its false default.
	 */
	private boolean jiyi_mark = false, isZazhiXiaoshuo = false;// 当前分类的是否需要记阅读记录，如果是杂志推荐与我爱小说需要记忆是否在顶部和记住阅读过某一位置文章
	/**
	 * Feeds every WebView touch to the gesture detector and returns false, so the WebView still
	 * scrolls and follows links as usual.
	 */
	private View.OnTouchListener touchListener = new View.OnTouchListener() {
		public boolean onTouch(View v, MotionEvent event) {
			myGestureDetector.onTouchEvent(event);// 手势事件
			return false;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Assigned before super.onCreate, so db is already set for any hook the base class runs
		// while it is being created.
		db = DBHelper.getDBHelper();
		super.onCreate(savedInstanceState);
	}

	/*
	 * 初始化页面上的控件等 (non-Javadoc)
	 * 
	 * @see com.ellavel.ui.AbsArticleActivity#onfindView()
	 */
	@Override
	public void onfindView() {
		titleView = (TextView) findViewById(R.id.article_title);
		// *****标题
		titleView.setText(MainActivity.titlemap.get(current_item.cid));
		// 白色背景
		content = findViewById(R.id.article_content);
		// Resets the stored night flag each time the screen opens, so onPageFinished picks the day
		// branch unless "isdate" is changed later.
		PerfHelper.setInfo("isdate", false);// 初始化为非夜间模式
		// Transparent, so the background view shows through until the page sets its own colour.
		wv.setBackgroundColor(Color.TRANSPARENT);
		comment_number = (TextView) findViewById(R.id.comment_number);
		Intent it = getIntent();
		// A missing "type" leaves parttype as "", which matches neither magazine nor novel;
		// bookItem stays null then and is read only when isZazhiXiaoshuo is true.
		if (it.hasExtra("type")) {
			parttype = it.getStringExtra("type");
		}
		if (it.hasExtra("book")) {
			bookItem = (Listitem_xs) it.getSerializableExtra("book");
		}
		// ****确定文章分类类型 是否是杂志与小说是为了确定如何获取收藏 记住最后阅读位置等
		if (parttype.equals("zazi") || parttype.equals("xiaoshuo")) {
			isZazhiXiaoshuo = true;
			jiyi_mark = true;// ******是否需要记阅读记录
		} else {
			isZazhiXiaoshuo = false;
		}
		// The same "set_text" value is later sent as the fontsize query parameter; any value other
		// than "s" or "b" shows both size buttons as unselected.
		String text = PerfHelper.getStringData("set_text");
		// *********设置阅读字体
		if ("s".equals(text)) {// 小字体
			sma_btn.setImageResource(R.drawable.article_small_h);
		} else if ("b".equals(text)) {// big 大字体
			big_btn.setImageResource(R.drawable.article_add_h);
		} else {
			sma_btn.setImageResource(R.drawable.article_small_n);
			big_btn.setImageResource(R.drawable.article_add_n);
		}
		// **********发送微信分享的线程
		wxHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == 1) {
					WXWebpageObject webpage = new WXWebpageObject();
					// ***从短地址文本中去掉标题 只保留链接
					String url = shortID.replace(current_item.title, " ");
					webpage.webpageUrl = url.trim();
					WXMediaMessage msg2 = new WXMediaMessage(webpage);
					if (isZazhiXiaoshuo) {
						msg2.title = bookItem.title + " > "
								+ current_item.title;
					} else {
						msg2.title = current_item.title;
					}
					msg2.description = current_item.des;
					if (msg.obj != null) {
						msg2.setThumbImage((Bitmap) msg.obj);
					}
					SendMessageToWX.Req req = new SendMessageToWX.Req();
					req.transaction = buildTransaction("webpage");
					req.message = msg2;
					api.sendReq(req);
				} else if (msg.what == 10014) {
					shortID = String.valueOf(msg.obj);
					shortID = "  " + current_item.title + " " + shortID;
					sendToWeixin();
				} else if (msg.what == 10002) {
					Utils.showToast("资源获取失败！");
				}
				load.setVisibility(View.GONE);
			}
		};
	}

	/**
	 * Parses current_item.other as the count: 1500 shows "999+", 0 to 999 show as digits, and a
	 * negative, null or non-numeric value shows blank.
	 */
	private void setCommentNum() {
		try {
			// *******设置评论数目
			int num = Integer.parseInt(current_item.other);
			if (num > 999) {
				comment_number.setText("999+");
			} else if (num >= 0) {
				comment_number.setText(num + "");
			} else {
				comment_number.setText("");
			}
		} catch (Exception e) {
			comment_number.setText("");
		}
	}

	/*
	 * 给控件添加监听事件
	 * 
	 * @see com.ellavel.ui.AbsArticleActivity#addListener()
	 */
	@Override
	public void addListener() {
		super.addListener();
		findViewById(R.id.content_return).setOnClickListener(listener);
		findViewById(R.id.article_favorite_btn).setOnClickListener(listener);
		findViewById(R.id.article_comment_btn).setOnClickListener(listener);
		findViewById(R.id.article_share_btn).setOnClickListener(listener);
		ivPrev = (ImageView) findViewById(R.id.article_preve_btn);
		ivNext = (ImageView) findViewById(R.id.article_next_btn);
		if (isZazhiXiaoshuo) {// *****左右滑动切换前后文章
			wv.setOnTouchListener(touchListener);
		}
		// Checks run in a fixed order: inherited onClickLink, then image links, then touch
		// signals, then media, then http. Returning true means this code handled the URL and the
		// WebView does not load it.
		wv.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				boolean open = true;
				if (onClickLink(url)) {
					return open;
				} else if (url.endsWith(".jpg") || url.endsWith(".png")) {
					Intent it = new Intent();
					it.setClass(ArticleActivity.this,
							ImageDetailActivity.class);
					it.putExtra("type", "article");
					it.putExtra("content", picItem);
					startActivity(it);
					return open;
				}
				// These URLs are signals raised by the page script, not pages, so they are
				// consumed here to stop the WebView from navigating.
				if ("ellavel:touch:start".equals(url)
						|| "ellavel:touch:move".equals(url)
						|| "ellavel:touch:end".equals(url)) {
					return open;
				}
				StringBuilder sb = new StringBuilder();
				if (url.startsWith("file")) {
					sb.append(url.replace("file://", Urls.main));
				} else {
					sb.append(url);
				}
				if (sb.toString().endsWith(".mp3")) {
					Intent it = new Intent(Intent.ACTION_VIEW);
					Uri uri = Uri.parse(sb.toString());
					it.setDataAndType(uri, "audio/mp3");
					startActivity(it);

				} else if (sb.toString().endsWith(".mp4")) {
					Intent it = new Intent(Intent.ACTION_VIEW);
					it.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					Uri uri = Uri.parse(sb.toString());
					String type = "video/mp4";
					it.setType(type);
					it.setDataAndType(uri, type);
					startActivity(it);
				} else {
					if (sb.toString().startsWith("http")) {
						Intent it = new Intent();
						it.setClass(ArticleActivity.this, ShowWebInfo.class);
						it.putExtra("url", sb.toString());
						startActivity(it);
						return open;
					}
					// Anything else not handled as media returns false, so the WebView goes on to
					// load it itself. http links open in ShowWebInfo only.
					open = false;
				}
				return open;
			}

			@Override
			public void onLoadResource(WebView view, String url) {
				// Local file resources only notify handler and skip super. Remote png or jpg
				// resources are mapped to a local image path in urls and fetched in the background
				// when not yet on disk.
				if (url.startsWith("file")) {// 获取手机本地资源路径
					handler.sendEmptyMessage(1);
				} else {
					if (url.endsWith("png") || url.endsWith("jpg")) {
						handler.sendEmptyMessage(1);
						final String imagename = FileUtils.convertPathToName(url);
						urls.put(
								url.replace(Urls.main, "").replaceAll(
										"file://", ""), "file://"
										+ FileUtils.sdPath + "image/"
										+ imagename);
						// WebViewClient callbacks run on the UI thread, so the download runs on
						// its own thread and only logs failures.
						new Thread() {
							@Override
							public void run() {
								try {
									if (!FileUtils.isFileExist("image/"
											+ imagename)) {
										ImageLoadUtils.downloadFile(url, null);
									}
								} catch (Exception e) {
									e.printStackTrace();
								}

							}
						}.start();
					}
					super.onLoadResource(view, url);
				}
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				// data: URLs and the bundled error page skip all post-load work, so no ads, read
				// mark, caching or position restore happen for them.
				if (!url.startsWith("data")) {
					handler.sendEmptyMessage(1);// ***********网页加载完毕后更新UI
					if ("file:///android_asset/errorzh.html".equals(url)) {// 加载错误时不做操作
					} else {
						onPageFinish();
						// Calls the page's own nightMode or dayMode script function and sets the
						// matching WebView background, loading text colour and toggle icon.
						if (PerfHelper.getBooleanData("isdate")) {// 不同模式的js输出 以及颜色变化
							wv.loadUrl("javascript:nightMode()");
							date_image
									.setImageResource(R.drawable.article_date_btn_h);
							wv.setBackgroundColor(getResources().getColor(
									R.color.black));
							loadtext.setTextColor(getResources().getColor(
									R.color.white));
						} else {
							wv.loadUrl("javascript:dayMode()");
							date_image
									.setImageResource(R.drawable.article_date_btn_n);
							wv.setBackgroundColor(getResources().getColor(
									R.color.white));
							loadtext.setTextColor(getResources().getColor(
									R.color.black));
						}
						// 弹框广告
						new ClientShowAd().showAdPOP_UP(ArticleActivity.this,
								6, "");
						// 沉底、固定区广告
						new ClientShowAd().showAdFIXED_Out(
								ArticleActivity.this, 5,
								findViewById(R.id.adcontent), "");
						// Records the article as read by n_mark, while the cache file is keyed by
						// nid.
						DataSource.insertRead(current_item.n_mark);
						super.onPageFinished(view, url);

						File file = new File(FileUtils.sdPath + "html/"
								+ current_item.nid + ".html");
						// When the cache file is absent, passes nid, n_mark and the page's
						// rendered markup to showHTML on the page's loadhtml object. initData
						// loads this same html/<nid>.html path directly on later opens when the
						// file exists.
						if (!file.exists()) {// 文件不存在 则将当前文章内容缓存到手机中
							wv.loadUrl("javascript:window.loadhtml.showHTML('"
									+ current_item.nid
									+ "', '"
									+ current_item.n_mark
									+ "', '<head>'+document.getElementsByTagName('html')[0].innerHTML+'</head>');");
						}
						// ***如果当前分类记忆阅读位置
						if (isZazhiXiaoshuo) {
							// Swipe and prev/next were disabled when loading began in initData or
							// mHandler; they are re-enabled only here, so an article cannot be
							// switched mid-load.
							setClick(true);
						}
						if (jiyi_mark) {
							// After 800 ms, scrolls to the stored mark for this exact book,
							// chapter, section and type; a missing row or empty mark scrolls to
							// the top.
							handler.postDelayed(new Runnable() {

								@Override
								public void run() {

									ArticleMark am = selectArticleMark();
									if (am != null && !"".equals(am.mark)) {
										wv.scrollTo(0, Integer
												.parseInt(am.mark));// 滚动到最后阅读位置
									} else {
										wv.scrollTo(0, 0);
									}

								}
							}, 800);

						}
					}
				}
			}
		});

	}

	/*
	 * 初始化数据
	 * 
	 * @see com.ellavel.ui.AbsArticleActivity#initData()
	 */
	@Override
	public void initData() {
		Object item = null;
		ShareURL share_item = null;
		try {
			// For magazines and novels the favourite is the whole book (keyed by bookItem.nid);
			// for other types it is the single article.
			if (isZazhiXiaoshuo) {
				list_type = current_item.list_type;
				// A list_type with fewer than three parts throws here; the catch leaves item null,
				// so the icon shows as not favourited.
				String xx[] = list_type.split("_");
				book_id = xx[0];
				zhang_id = xx[1];
				jie_id = xx[2];
				item = db.select_Obj_1("book_list_fav", Listitem_xs.class,
						"nid=" + quote(bookItem.nid));
			} else {
				item = db.select_Obj_1("listitemfa", Listitem.class, "nid="
						+ quote(current_item.nid));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (item == null) {// *******收藏图标是否是被收藏图标
			favorite_image.setImageResource(R.drawable.article_favorites_btn);
		} else {
			favorite_image.setImageResource(R.drawable.article_faved_btn);
		}
		setCommentNum();
		picItem = new PicItem();
		picItem.nid = current_item.nid;
		// e.g. parttype "zazi" and nid "55" give "zazi_55_article".
		picItem.cid = parttype + "_" + current_item.nid + "_article";
		try {// ********选择当前文章的缓存内容分享字段
			share_item = db
					.select_Obj("readitem", ShareURL.class, "nid="
							+ quote(current_item.n_mark));
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (share_item != null) {
			shareURL = share_item.share_image;
		}
		try {
			// This reply goes to the inherited handler; wxHandler is used only when the share
			// dialog has to fetch the short link itself.
			WeiboDao.weibo_get_shortid(current_item.nid, handler);
		} catch (Exception e) {
			e.printStackTrace();
		}

		File file = new File(FileUtils.sdPath + "html/" + current_item.nid
				+ ".html");
		// 记录开始瞬间
		start_time = new Date();
		if (file.exists()) {// 判断当前文章是否下载了缓存 如果则就直接载入缓存
			// The timing record is tagged "cache" or "net" depending on which branch loads the
			// page.
			time = new SetApptime(start_time, "article", current_item.nid,
					"cache");
			if (isZazhiXiaoshuo) {
				setClick(false);
			}

			wv.loadUrl("file://" + file.getAbsolutePath() + "?fontsize="
					+ PerfHelper.getStringData("set_text"));
		} else {
			time = new SetApptime(start_time, "article", current_item.nid,
					"net");
			// With no stored user id, the client info and initparts run off the UI thread before
			// message 1 loads the page; if they fail, message 4 shows a network error and no page
			// is loaded.
			if ("".equals(PerfHelper.getStringData("set_user"))) {
				new Thread(new Runnable() {

					@Override
					public void run() {
						try {// 取用户
							ClientInfo.sendClient_UserInfo(FinalVariable.pid,
									ArticleActivity.this);
							mHandler.sendEmptyMessage(1);
							db.initparts();
						} catch (Exception e) {
							mHandler.sendEmptyMessage(4);// 用户统计失败
							e.printStackTrace();
						}
					}
				}).start();
			} else {
				mHandler.sendEmptyMessage(1);// ***已有用户信息 直接加载
			}
		}
	}

	// **加载文章网页
	public Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:// 开始加载
				if (isZazhiXiaoshuo) {
					setClick(false);
				}
				// Builds the shared query tail (user id, key from JniUtils, platform, pid,
				// URL-encoded device model) and appends it to the article URL after nid and
				// fontsize.
				ShareApplication.mainurl = "&uid="
						+ PerfHelper.getStringData("set_user") + "&e="
						+ JniUtils.getkey() + "&platform=a&pid="
						+ FinalVariable.pid + "&mobile="
						+ URLEncoder.encode(Build.MODEL);
				wv.loadUrl(getResources().getString(R.string.article_url)
						+ current_item.nid + "&fontsize="
						+ PerfHelper.getStringData("set_text")
						+ ShareApplication.mainurl);
				break;
			case 4:// 加载失败
				Utils.showToast(R.string.network_error);
				break;
			}
		}
	};
	/*
	 * 给控件设置监听
	 */
	private View.OnClickListener listener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.content_return:// 返回上层菜单
				// The back key, passed with no KeyEvent.
				onKeyDown(KeyEvent.KEYCODE_BACK, null);
				break;
			case R.id.article_comment_btn:// 评论菜单 转到评论页面
				Intent it = new Intent(ArticleActivity.this,
						ArticleCommentsActivity.class);
				it.putExtra("id", current_item.nid);
				it.putExtra("type", "article");
				startActivity(it);
				break;
			// Re-queries the database instead of trusting the icon. If no row exists it inserts
			// one, otherwise it deletes it. A failed lookup counts as "not favourited", and the
			// icon is changed before the insert, even if the insert then fails.
			case R.id.article_favorite_btn:// 收藏 将当前按钮收藏数据库或者删除数据库
				Object item = null;
				try {
					if (isZazhiXiaoshuo) {
						item = db.select_Obj_1("book_list_fav",
								Listitem_xs.class, "nid=" + quote(bookItem.nid));
					} else {
						item = db.select_Obj_1("listitemfa", Listitem.class,
								"nid=" + quote(current_item.nid));
					}
				} catch (Exception e1) {
					e1.printStackTrace();
				}
				if (item == null) {// 如果执行收藏操作
											// *****收藏图标是否是被收藏图标
					favorite_image
							.setImageResource(R.drawable.article_faved_btn);
					try {
						// 收藏该新闻到数据库
						if (isZazhiXiaoshuo) {
							db.insertObject(bookItem, "book_list_fav");
						} else {
							db.insertObject(current_item, "listitemfa");
						}
						Utils.showToast(R.string.collect_success);// 收藏成功！
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				if (item != null) {// 取消收藏 删除数据库
					favorite_image
							.setImageResource(R.drawable.article_favorites_btn);
					if (isZazhiXiaoshuo) {
						db.delete_fav("book_list_fav", "nid=?",
								new String[] { bookItem.nid });
					} else {
						db.delete_fav("listitemfa", "nid=?",
								new String[] { current_item.nid });
					}
					Utils.showToast(R.string.cancel_collect);// 取消收藏！
				}
				break;
			case R.id.article_share_btn:// 分享弹出框
				// 判断是否有网络
				if (!Utils.isNetworkAvailable(ArticleActivity.this)) {
					Utils.showToast(R.string.network_error);
					return;
				}
				new AlertDialog.Builder(ArticleActivity.this)
						.setTitle("分享方式")
						.setItems(
								getResources().getStringArray(
										R.array.article_wb_list_name),
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int which) {

										// The internal names array is read at the same index as
										// the displayed names array, so the two resource arrays
										// must stay in the same order.
										String sname = getResources()
												.getStringArray(
														R.array.article_wb_list_name_a)[which];
										if (sname.equals("wx")) {// 微信分享
											if (!api.isWXAppInstalled()) {
												Utils.showToast("尚未安装“微信”，无法使用此功能。");
											} else {
												load.setVisibility(View.VISIBLE);// 加载圈圈显示
												// An empty shortID means no link has arrived yet.
												// The fetch replies to wxHandler, whose 10014 case
												// then sends, and the spinner stays visible until a
												// message comes back.
												if ("".equals(shortID)) {// 当前分享未获取数据 则去服务器获取
													try {
														// 根据文章id从服务器获取短地址
														WeiboDao.weibo_get_shortid(
																current_item.nid,
																wxHandler);
													} catch (Exception e) {
														e.printStackTrace();
													}
												} else {
													sendToWeixin();
												}
											}
										} else {
											Intent i = new Intent();
											i.setClass(ArticleActivity.this,
													WeibofenxiangActivity.class);
											i.putExtra("sname", sname);
											String sids = shortID;
											String title = current_item.title;
											// For magazines and novels the book title is put in
											// front, e.g. "Book > Chapter 3", both inside the
											// short-link text and in the title extra.
											if (isZazhiXiaoshuo) {
												sids = sids
														.replace(
																current_item.title,
																bookItem.title
																		+ " > "
																		+ current_item.title);
												title = bookItem.title + " > "
														+ current_item.title;
											}
											i.putExtra("shortID", sids);
											i.putExtra("aid", current_item.nid);
											i.putExtra("title", title);
											i.putExtra("shareURL", shareURL);
											i.putExtra("comment",current_item.des);
											startActivity(i);
										}

									}
								}).setNegativeButton("取消", null).show();
				break;
			}

		}
	};

	/**
	 * Wraps the value as an SQL string literal with inner quotes doubled, e.g. O'K becomes 'O''K';
	 * a null value becomes the text 'null'.
	 */
	private static String quote(String value) {
		return DatabaseUtils.sqlEscapeString(String.valueOf(value));
	}

	/**
	 * e.g. "webpage" followed by the current milliseconds, so each WeChat request gets a different
	 * transaction id.
	 */
	private String buildTransaction(final String type) {
		return (type == null) ? String.valueOf(System.currentTimeMillis())
				: type + System.currentTimeMillis();
	}

	/**
	 * Every fling first saves the current scroll position. It counts as a page switch only when
	 * vertical drift is under 150 px and horizontal travel is over 150 px. For example, x going
	 * from 400 to 200 with 30 px of vertical drift opens the next article, and the reverse opens
	 * the previous one.
	 */
	public final GestureDetector myGestureDetector = new GestureDetector(
			new GestureDetector.SimpleOnGestureListener() {
				public boolean onFling(MotionEvent e1, MotionEvent e2,
						float velocityX, float velocityY) {
					try {
						updateArticleMark(String.valueOf(wv.getScrollY()));// ****滑动
																			// 记录滑动位置
						if (Math.abs(e2.getY() - e1.getY()) < 150) {// *****由于滑动距离水平大于垂直 则执行左右滑动操作
							if ((e2.getX() - e1.getX()) > 150) {
								onArticle_MenuClick(findViewById(R.id.article_preve_btn));
								return true;
							} else if ((e1.getX() - e2.getX()) > 150) {
								onArticle_MenuClick(findViewById(R.id.article_next_btn));
								return true;
							}
						}

					} catch (Exception e3) {
						e3.printStackTrace();
					}
					return false;
				}

				@Override
				public boolean onDoubleTap(MotionEvent e) {
					// The head bar's visibility decides the direction for both bars; each bar is
					// animated only when its showhead or showbottom flag allows it.
					if (head.getVisibility() == View.VISIBLE) {
						if (showhead) {
							head.startAnimation(up_ta_out);
							head.setVisibility(View.GONE);
						}
						if (showbottom) {
							bottom.startAnimation(down_ta_out);
							bottom.setVisibility(View.GONE);
						}
					} else {
						if (showhead) {
							head.startAnimation(up_ta);
							head.setVisibility(View.VISIBLE);
						}
						if (showbottom) {
							bottom.startAnimation(down_ta);
							bottom.setVisibility(View.VISIBLE);
						}
					}

					return super.onDoubleTapEvent(e);
				}
			});

	/**
	 * Detaching the touch listener turns off swipe detection along with the prev/next buttons, so
	 * nothing can switch articles while this is false.
	 */
	private void setClick(boolean isclick) {
		if (isclick) {
			wv.setOnTouchListener(touchListener);
		} else {
			wv.setOnTouchListener(null);
		}
		wv.setClickable(isclick);
		ivPrev.setClickable(isclick);
		ivNext.setClickable(isclick);
	}

	/**
	 * A first back press only closes an open popup and returns false. Otherwise magazines and
	 * novels save the book mark before the base class handles the return.
	 */
	public boolean onKeyReturn() {
		boolean open = true;
		if (pop != null) {
			pop.dismiss();
			pop = null;
			open = false;
		} else {
			if (isZazhiXiaoshuo) {// 退出保存
				updateBookMark();
			}
			return super.onKeyReturn();

		}
		return open;
	}

	/**
	 * Keeps one row per book and type: any existing row is deleted and a new one inserted with the
	 * current chapter, section and scroll offset.
	 */
	private void updateArticleMark(String web_y) {
		if (!list_type.equals(current_item.list_type)) {
			list_type = current_item.list_type;
			String xx[] = list_type.split("_");
			book_id = xx[0];
			zhang_id = xx[1];
			jie_id = xx[2];
		}

		if (DataSource.count("article_mark", "book_id=" + quote(book_id)
				+ " and type=" + quote(parttype)) > 0) {
			db.delete_fav("article_mark", "book_id=? and type=?", new String[] {
					book_id, parttype });
		}
		try {
			ArticleMark am = new ArticleMark(book_id, zhang_id, jie_id,
					parttype, web_y);
			db.insertObject(am, "article_mark");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Matches on chapter and section too, so a saved offset is restored only when the same section
	 * is reopened.
	 */
	private ArticleMark selectArticleMark() {
		if (!list_type.equals(current_item.list_type)) {
			list_type = current_item.list_type;
			String xx[] = list_type.split("_");
			book_id = xx[0];
			zhang_id = xx[1];
			jie_id = xx[2];
		}

		ArticleMark item = null;
		try {
			item = db.select_Obj_1("article_mark", ArticleMark.class,
					"book_id=" + quote(book_id) + " and zhang_id=" + quote(zhang_id)
							+ " and jie_id=" + quote(jie_id) + " and type="
							+ quote(parttype));
		} catch (Exception e) {
			e.printStackTrace();
		}

		return item;
	}

	/**
	 * 保存书籍记忆位置
	 */
	private void updateBookMark() {
		if (!list_type.equals(current_item.list_type)) {
			list_type = current_item.list_type;
			String xx[] = list_type.split("_");
			book_id = xx[0];
			zhang_id = xx[1];
			jie_id = xx[2];
		}

		// Same replace-one-row rule as article_mark, but stores only the chapter and section
		// reached, with no scroll offset.
		if (DataSource.count("book_mark", "book_id=" + quote(book_id) + " and type="
				+ quote(parttype)) > 0) {
			db.delete_fav("book_mark", "book_id=? and type=?", new String[] {
					book_id, parttype });
		}
		try {
			Book_mark bm = new Book_mark(book_id, zhang_id, jie_id, parttype);
			db.insertObject(bm, "book_mark");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onPause() {
		// Only magazine and novel screens save the offset and clear the WebView history and cache
		// on pause.
		if (jiyi_mark) {// 记录滑动位置
			updateArticleMark(String.valueOf(wv.getScrollY()));
			wv.clearHistory();
			wv.clearCache(true);
		}
		super.onPause();
	}
}
