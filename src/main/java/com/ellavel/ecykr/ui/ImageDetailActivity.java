/*
 * Shows a swipeable pager of images with a caption drawer, a comment count, favorite toggling and
 * share actions. For the "manhua" type, the pager walks through a series of groups kept in
 * ShareApplication.draw_items, and swiping past either end loads the next or previous group.
 * Reading progress is saved in two tables, keyed by book_id and type: article_mark holds the last
 * page mark and is updated on each page change, and book_mark holds the book position and is
 * written on pause. Both tables are kept at one row per key by deleting before inserting. The ids
 * come from underscore-separated fields 1 to 3 of current_item.other, and favorites live in
 * listitempicfa keyed by nid.
 */
package com.ellavel.ecykr.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.DatabaseUtils;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SlidingDrawer;
import android.widget.TextView;

import com.ellavel.app.ShareApplication;
import com.ellavel.dao.DataSource;
import com.ellavel.ecykr.R;
import com.ellavel.ecykr.dao.ArticleMark;
import com.ellavel.ecykr.dao.Book_mark;
import com.ellavel.ecykr.dao.MyDataSource;
import com.ellavel.entity.PicItem;
import com.ellavel.entity.PicListItem;
import com.ellavel.fragment.ImageDetailFragment;
import com.ellavel.ui.AbsImageDetailActivity;
import com.ellavel.view.ImageDetailViewPager;
import com.ellavel.weibo.WeibofenxiangActivity;
import com.utils.Urls;
import com.utils.Utils;
import com.utils.cache.DBHelper;
import com.utils.cache.PerfHelper;

import java.util.ArrayList;
import java.util.List;

public class ImageDetailActivity extends AbsImageDetailActivity {
	TextView comment_number;
	ImageView img;
	TextView load_text;
	String parttype = "";
	String mid = "";
	/**
	 * Filled from fields 1, 2 and 3 of current_item.other split on "_". The field is re-parsed
	 * whenever that string differs from list_type.
	 */
	String book_id = "", zhang_id = "", jie_id = "";
	PicItem parent;
	/**
	 * The group list for this screen. It falls back to a one-element list holding current_item.
	 */
	public List<PicItem> items = null;
	/**
	 * Blocks a second group load while one is running. It is set when an edge swipe starts a load
	 * and cleared 500 ms after update finishes.
	 */
	private boolean isRefreshGroup = false;
	private int min = 0, max = 0;
	Handler myHandler = new Handler();

	/**
	 * The drawer takes one third of the stored screen width in landscape, and one third of the
	 * stored height otherwise. For example, phone_h 1920 gives 640.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			drawdes.setLayoutParams(new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, PerfHelper
							.getIntData(PerfHelper.phone_w) / 3));
		} else {
			drawdes.setLayoutParams(new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, PerfHelper
							.getIntData(PerfHelper.phone_h) / 3));
		}
	}

	@Override
	public void onBeginCreate() {
		super.onBeginCreate();
	}

	@Override
	public void findview() {
		super.findview();
		Intent it = getIntent();
		if (it.hasExtra("items"))
			items = (List) it.getSerializableExtra("items");
		// A missing or empty list becomes [current_item], so draw_items always has at least one
		// entry for the edge-swipe index checks.
		if (items == null || items.size() == 0) {
			items = new ArrayList<PicItem>();
			items.add(current_item);
		}
		ShareApplication.draw_items = items;
		max = current_index;
		min = current_index;
		if (it.hasExtra("type"))
			parttype = it.getStringExtra("type");
		String other = "";
		// Article images hide the comment, favorite and forward buttons.
		if (parttype.equals("article")) {
			findViewById(R.id.comment_btn).setVisibility(View.GONE);
			findViewById(R.id.draw_fav).setVisibility(View.GONE);
			findViewById(R.id.draw_forward).setVisibility(View.GONE);
		}
		if (parttype.equals("manhua")) {
			if (it.hasExtra("parent"))
				parent = (PicItem) it.getSerializableExtra("parent");
			// In manhua mode the favorite key is the parent's nid, so the whole series is
			// favorited. The comment count is the fifth "_" field of other: "a_1_2_3_57" yields
			// "57".
			mid = parent.nid;
			other = current_item.other.split("_")[4];
		} else {
			mid = current_item.nid;
			other = current_item.other;
		}
		comment_number = (TextView) findViewById(R.id.comment_number);
		// The count is blank for null, empty, "null", negative or unparseable text. Values above
		// 999 show "999+": 1500 shows "999+", while 42 shows "42".
		if (other != null && !"".equals(other) && !"null".equals(other)) {
			try {
				int number = Integer.parseInt(other);
				if (number > 999) {
					comment_number.setText("999+");
				} else if (number >= 0) {
					comment_number.setText(number + "");
				} else {
					comment_number.setText("");
				}
			} catch (Exception e) {
				e.printStackTrace();
				comment_number.setText("");
			}
		} else {
			comment_number.setText("");
		}
		findViewById(R.id.back_btn).setOnClickListener(listener);
		findViewById(R.id.comment_btn).setOnClickListener(listener);
		findViewById(R.id.draw_fav).setOnClickListener(listener);
		findViewById(R.id.draw_forward).setOnClickListener(listener);

		load_text = (TextView) findViewById(R.id.loading_text);
		drawdes.setOnDrawerOpenListener(new SlidingDrawer.OnDrawerOpenListener() {
			@Override
			public void onDrawerOpened() {
				showdes_image.setImageResource(R.drawable.draw_exend_btn);
			}
		});

		drawdes.setOnDrawerCloseListener(new SlidingDrawer.OnDrawerCloseListener() {
			@Override
			public void onDrawerClosed() {
				showdes_image.setImageResource(R.drawable.draw_expend_btn1);
			}
		});

		// 是否收藏
		if (parttype.equals("manhua")) {
			// Only manhua sets the initial favorite icon. The nid is quoted through sqlLiteral
			// before it goes into the where clause.
			Object favob = null;
			try {
				favob = db.select_Obj_1("listitempicfa", PicItem.class,
						"nid=" + sqlLiteral(mid));
			} catch (Exception e1) {
				e1.printStackTrace();
			}
			if (favob == null)
				favorite_image.setImageResource(R.drawable.pic_favorites_btn);
			else
				favorite_image.setImageResource(R.drawable.pic_faved_btn);
		}
	}

	// 详情页面按钮事件监听
	private View.OnClickListener listener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (v.getId() == R.id.back_btn) {
				finish();
			} else if (v.getId() == R.id.comment_btn) {
				Intent it = new Intent(ImageDetailActivity.this,
						ArticleCommentsActivity.class);
				it.putExtra("id", current_item.nid);
				it.putExtra("type", "image");
				startActivity(it);
			} else if (v.getId() == R.id.draw_fav) {
				// Toggles the favorite. With no row for mid, it inserts the parent (manhua) or the
				// current item and shows the filled icon. Otherwise it deletes by nid and shows
				// the empty icon.
				Object favob = null;
				try {
					favob = db.select_Obj_1("listitempicfa", PicItem.class,
							"nid=" + sqlLiteral(mid));
				} catch (Exception e1) {
					e1.printStackTrace();
				}
				if (favob == null) {
					favorite_image.setImageResource(R.drawable.pic_faved_btn);
					try {
						// 漫画单独添加
						if (parttype.equals("manhua")) {
							db.insertObject(parent, "listitempicfa");
						} else {
							db.insertObject(current_item, "listitempicfa");
						}
						Utils.showToast(R.string.collect_success);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				if (favob != null) {
					favorite_image.setImageResource(R.drawable.pic_favorites_btn);
					db.delete_fav("listitempicfa", "nid=?",
							new String[] { mid });
					Utils.showToast(R.string.cancel_collect);
				}
			} else if (v.getId() == R.id.draw_forward) {// 转发
				// The network is checked before the dialog opens and again when a target is
				// picked, since it may drop in between.
				if (!Utils.isNetworkAvailable(ImageDetailActivity.this)) {
					Utils.showToast(R.string.network_error);
				} else {
					if (pics != null && pics.get(currents) != null) {
						String[] mylist = getResources().getStringArray(
								R.array.article_wb_list_name);
						new AlertDialog.Builder(ImageDetailActivity.this)
								.setTitle(
										getResources().getString(
												R.string.share_ways))
								.setItems(mylist,
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int which) {

												if (!Utils
														.isNetworkAvailable(ImageDetailActivity.this)) {
													Utils.showToast(R.string.network_error);
												} else {
													// For manhua the share title is the parent title,
													// plus " > " and the caption title when a caption
													// exists. Parent "X" with caption "Ch 2" gives "X >
													// Ch 2"; other types use the item title.
													String shortID = des_title.getText()
															.toString().trim();
													if (parttype
															.equals("manhua")) {
														if ("".equals(shortID)) {
															shortID = parent.title;
														} else {
															shortID = parent.title + " > "
																	+ shortID;
														}
													} else {
														shortID = current_item.title;
													}
													// The pick index reads the parallel key array
													// article_wb_list_name_a. Key "wx" goes to
													// sendToWeixin with the current image URL; every
													// other key opens WeibofenxiangActivity.
													String sname = getResources()
															.getStringArray(R.array.article_wb_list_name_a)[which];
													if (sname.equals("wx")) {
														if (!api.isWXAppInstalled()) {
															Utils.showToast("尚未安装“微信”，无法使用此功能。");
														} else {
															load.setVisibility(View.VISIBLE);
															sendToWeixin(pics
																			.get(currents).icon);
														}
													} else {
														Intent i = new Intent();
														i.setClass(ImageDetailActivity.this, WeibofenxiangActivity.class);
														i.putExtra("sname", sname);
														i.putExtra("aid",current_item.nid);
														
														i.putExtra("title",shortID);
														i.putExtra("shortID", shortID);
														i.putExtra("shareURL",pics.get(currents).icon);
														startActivity(i);
													}
												}
											}
										})
								.setNegativeButton(
										getResources()
												.getString(R.string.cancel),
										null).show();
					}
				}
			}
		}
	};

	@Override
	public void update() {
		// A new adapter is built on each load, so the page count follows the group now loaded.
		mImageWorker.setAdapter(imageWorkerUrlsAdapter);
		mAdapter = new ImagePagerAdapter(getSupportFragmentManager(),
				mImageWorker.getAdapter().getSize());
		mPager = (ImageDetailViewPager) findViewById(R.id.pager);
		mPager.setOnViewListener(new ImageDetailViewPager.OnViewListener() {
			@Override
			public void onSingleTapConfirmed() {
				hidetitle();
			}

			@Override
			public void onDoubleTap() {
			}

			@Override
			public void onLongPress() {
			}

			@Override
			public void onLeftOption(boolean atEnd) {
				if (atEnd) {
					// This fires only on the last page of a manhua group, when a later group
					// exists and no load is running.
					if (parttype.equals("manhua") && mAdapter.mSize - 1 == currents
							&& current_index < ShareApplication.draw_items.size() - 1 && !isRefreshGroup) {
						isRefreshGroup = true;
						current_index++;
						// This runs before current_item advances, so the mark saved belongs to the
						// group being left and points at its first page.
						updateArticleMark(pics.get(0).n_mark);
						current_item = ShareApplication.draw_items.get(current_index);
						myHandler.post(new Runnable() {
							public void run() {
								load_text.setText("正在加载下一组...");
								initLoad();
							}
						});
					}
				}

			}

			@Override
			public void onRightOption(boolean atStart) {
				if (atStart) {
					// Mirrors the left case for the first page and an earlier group, but saves no
					// mark.
					if (parttype.equals("manhua") && currents == 0 && current_index > 0 && !isRefreshGroup) {
						isRefreshGroup = true;
						current_index--;
						current_item = ShareApplication.draw_items.get(current_index);
						myHandler.post(new Runnable() {
							public void run() {
								load_text.setText("正在加载上一组...");
								initLoad();
							}
						});
					}
				}
			}
		});
		mPager.setAdapter(mAdapter);
		mPager.setPageMargin(0);
		final int ind;
		int index = 0;
		// Restores the saved position: it picks the first page whose n_mark equals the stored
		// mark, and falls back to page 0.
		if(parttype.equals("manhua")){
			ArticleMark ams = selectArticleMark();
			if(ams!=null&&!"".equals(ams)){
				for(int i=0;i<pics.size();i++){
					if(ams.mark.equals(pics.get(i).n_mark)){
						index=i;
						break;
					}
				}
			}
		}
		ind = index;
		mPager.setCurrentItem(ind, false);
		// The caption update waits 500 ms after setCurrentItem.
		myHandler.postDelayed(new Runnable() {
			public void run() {
				changeIndex(ind);
			}
		}, 500);
		// This second delayed task reveals the pager and clears isRefreshGroup, which allows
		// another edge load.
		myHandler.postDelayed(new Runnable() {
			public void run() {
				load_text.setText("");
				load_text.setVisibility(View.GONE);
				load.setVisibility(View.GONE);
				mPager.setVisibility(View.VISIBLE);
				isRefreshGroup = false;
			}
		}, 500);
	}

	String list_type = "";

	/**
	 * other needs at least four "_" fields, or the indexing below throws. Resetting currents to 0
	 * makes the new group start on its first page before initData reloads.
	 */
	private void initLoad() {
		list_type = current_item.other;
		String[] item = list_type.split("_");
		book_id = item[1];
		zhang_id = item[2];
		jie_id = item[3];
		load_text.setVisibility(View.VISIBLE);
		load.setVisibility(View.VISIBLE);
		mPager.setVisibility(View.INVISIBLE);
		currents = 0;
		initData();
	}

	@Override
	public void changeIndex(int index) {
		try {
			if (pics != null) {
				itemindex.setText((index + 1) + "/" + pics.size());
				PicListItem pic = pics.get(index);
				current_image = pic;
				String title = "";
				String des = "";
				for (int i = index; i >= 0; i--) {
					PicListItem p = pics.get(i);
					if (p.title != null && !p.title.equals("")
							&& !p.title.equals("null"))
						title = p.title;
					if (p.des != null && !p.des.equals("")
							&& !p.des.equals("null"))
						des = p.des;
					if (!title.equals("") || !des.equals("")) {
						break;
					}
				}
				des_title.setText(title);
				if (!des.equals(""))
					des_content.setText(des);
				else
					des_content.setText("暂无图说");
				updateArticleMark(pic.n_mark);
			}
			// currents is updated even when pics is null.
			currents = index;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void setDrawdesLayoutParam() {
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
			drawdes.setLayoutParams(new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, PerfHelper
							.getIntData(PerfHelper.phone_w) / 3));
		else
			drawdes.setLayoutParams(new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, PerfHelper
							.getIntData(PerfHelper.phone_h) / 3));
	}

	@Override
	public List getDataFromNet(String id) throws Exception {
		// Records the item as read: the parent's n_mark for manhua, the item's own mark for other
		// types, and nothing for "article".
		List list = MyDataSource.getXmlPicDataByNet(Urls.draw_content_url, id, 0, 100);
		if (parttype.equals("manhua")) {
			DataSource.insertRead(parent.n_mark);
		} else if (!parttype.equals("article")) {
			DataSource.insertRead(current_item.n_mark);
		}
		return list;
	}

	@Override
	public void onPause() {
		// Book progress is saved before the base pause runs.
		if (parttype.equals("manhua")) {
			updateBookMark();
		}
		super.onPause();
	}

	/**
	 * 更新漫画一级层次的阅读进度
	 */
	private void updateBookMark() {
		if (!list_type.equals(current_item.other)) {
			list_type = current_item.other;
			String[] item = list_type.split("_");
			book_id = item[1];
			zhang_id = item[2];
			jie_id = item[3];
		}
		DBHelper db = DBHelper.getDBHelper();
		// Deleting the existing row first keeps one book_mark row per book_id and type.
		if (DataSource.count("book_mark", "book_id=" + sqlLiteral(book_id) + " and type=" + sqlLiteral(parttype)) > 0)
			db.delete_fav("book_mark", "book_id=? and type=?", new String[] {
					book_id, parttype });
		try {
			Book_mark mark = new Book_mark(book_id, zhang_id, jie_id, parttype);
			db.insertObject(mark, "book_mark");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 记录本章节阅读的最后标识
	 * 
	 * @param mark
	 */
	private void updateArticleMark(String mark) {
		// Only manhua keeps page marks. A row is replaced by delete and then insert, just like
		// book_mark.
		if (parttype.equals("manhua")) {
			if (!list_type.equals(current_item.other)) {
				list_type = current_item.other;
				String[] item = list_type.split("_");
				book_id = item[1];
				zhang_id = item[2];
				jie_id = item[3];
			}
			if (DataSource.count("article_mark", "book_id=" + sqlLiteral(book_id) + " and type=" + sqlLiteral(parttype)) > 0)
				db.delete_fav("article_mark", "book_id=? and type=?", new String[] {book_id, parttype });
			try {
				ArticleMark articleMark = new ArticleMark(book_id, zhang_id, jie_id, parttype, mark);
				db.insertObject(articleMark, "article_mark");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Returns null when there is no row or the query throws.
	 */
	private ArticleMark selectArticleMark(){
		if (!list_type.equals(current_item.other)) {
			list_type = current_item.other;
			String[] item = list_type.split("_");
			book_id = item[1];
			zhang_id = item[2];
			jie_id = item[3];
		}
		ArticleMark articleMark = null;
		try {
			articleMark = db.select_Obj_1("article_mark",
					ArticleMark.class, "book_id=" + sqlLiteral(book_id) + " and type="
							+ sqlLiteral(parttype));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return articleMark;
	}

	/**
	 * String.valueOf turns null into the text "null". sqlEscapeString then wraps the value in
	 * single quotes and doubles inner quotes, so O'Neil becomes 'O''Neil'.
	 */
	private static String sqlLiteral(String value) {
		return DatabaseUtils.sqlEscapeString(String.valueOf(value));
	}
	
	public ImagePagerAdapter mAdapter;

	private class ImagePagerAdapter extends FragmentStatePagerAdapter {
		/**
		 * The size is fixed when the adapter is built and never changes afterward.
		 */
		private final int mSize;

		public ImagePagerAdapter(FragmentManager fm, int size) {
			super(fm);
			mSize = size;
		}

		@Override
		public int getCount() {
			return mSize;
		}

		@Override
		public Fragment getItem(int position) {
			return ImageDetailFragment.newInstance(position, mPager, mActivity);
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// The fragment's pending image work is cancelled before the base class removes the
			// page.
			ImageDetailFragment fragment = (ImageDetailFragment) object;
			fragment.cancelWork();
			super.destroyItem(container, position, object);
		}
	}

}
