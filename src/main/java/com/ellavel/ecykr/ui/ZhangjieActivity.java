/*
 * Shows one novel's or magazine's details and its table of contents as sections that expand into
 * chapters, and marks the saved bookmark. onCreate fills the header from the intent's item, wires
 * the list, reads the bookmark from the local database and starts a loader thread. The loader
 * posts the cached table of contents first and then the network copy through the shared data
 * field, and the handler rebuilds a flat chapter list and the adapter each time. A chapter click
 * opens ArticleActivity for a result, and on return the bookmark is read again and the list
 * redrawn.
 */
package com.ellavel.ecykr.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.OnChildClickListener;
import android.widget.ExpandableListView.OnGroupClickListener;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ellavel.app.ShareApplication;
import com.ellavel.ecykr.R;
import com.ellavel.ecykr.dao.BookItems;
import com.ellavel.ecykr.dao.Book_mark;
import com.ellavel.ecykr.dao.Listitem_xs;
import com.ellavel.ecykr.dao.MyDataSource;
import com.ellavel.ecykr.dao.MyJsonDao;
import com.ellavel.entity.Data;
import com.ellavel.entity.Listitem;
import com.utils.Urls;
import com.utils.cache.DBHelper;

import java.util.ArrayList;

import org.json.JSONException;

public class ZhangjieActivity extends Activity implements OnClickListener {
	private ExpandableListView listview;
	private ArrayList<BookItems> group;
	/**
	 * Parallel to group: child.get(i) holds the chapters of section i, and the adapter indexes
	 * both by the same groupPosition.
	 */
	private ArrayList<ArrayList<BookItems>> child;
	private ListExpandAdapter list_adapter;
	/**
	 * Written by the loader thread just before it sends message 1; the handler reads obj as the
	 * chapter lists and list as the sections.
	 */
	private Data data;
	private ImageView imageIcon;
	private TextView title, status, update_time, author, type, keyword, des;// 图书的Item的几个属性值
	private String parttype;
	private Listitem_xs item;
	private Activity context;

	// 加载提示所需的控件view
	private TextView reload;
	private ProgressBar processbar;

	private View loading;
	private static final int REQUEST_CODE_CONTENT = 99;
	/**
	 * Every chapter of every section in list order, so a chapter's flat index is the count of
	 * chapters in earlier sections plus its own position.
	 */
	private ArrayList<Listitem> article_list;
	/**
	 * Ids of the bookmarked chapter and its section, filled by getMark and compared against nids
	 * when rows are drawn.
	 */
	private String markJie = "";
	private String markZhang = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Android requires window features to be requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.main_yuedu_zhangjie);
		context = this;
		Intent intent = getIntent();
		parttype = intent.getStringExtra("type");
		if (intent.hasExtra("content")) {
			item = (Listitem_xs) intent.getSerializableExtra("content");
		}
		article_list = new ArrayList<Listitem>();
		// Order matters: findViews reads fields of item, setListener needs the list view found by
		// findViews, and getMark runs before initData so the first render already shows the
		// bookmark.
		findViews();
		setListener();
		getMark();
		initData(parttype);

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The reader may have moved the bookmark, so it is read again and the rows redrawn without
		// reloading the list.
		if (requestCode == REQUEST_CODE_CONTENT) {
			getMark();
			if (list_adapter != null)
				list_adapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onClick(View v) {

		if (v.getId() == R.id.back) {
			this.finish();
		}
	}

	public void initloadprocess() {
		reload = (TextView) findViewById(R.id.loading_text);
		processbar = (ProgressBar) findViewById(R.id.processbar);
		// The loading text doubles as a retry button; it stops taking clicks and shows the
		// progress bar while initData runs again.
		reload.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				reload.setClickable(false);
				processbar.setVisibility(View.VISIBLE);
				reload.setText(context.getResources().getString(R.string.loading));
				initData(parttype);
			}
		});
	}

	private void findViews() {
		imageIcon = (ImageView) findViewById(R.id.book_picture);
		title = (TextView) findViewById(R.id.book_name);
		author = (TextView) findViewById(R.id.author);
		status = (TextView) findViewById(R.id.status);
		update_time = (TextView) findViewById(R.id.update_time);
		type = (TextView) findViewById(R.id.type);
		keyword = (TextView) findViewById(R.id.keyword);
		des = (TextView) findViewById(R.id.des);
		listview = (ExpandableListView) findViewById(R.id.infomationlist);
		loading = findViewById(R.id.loading);
		TextView title_text = (TextView) findViewById(R.id.title_text);
		String icon = item.icon;
		// A path is loaded only when its trimmed length exceeds 10, and it is resolved against
		// Urls.main.
		if (icon != null && icon.trim().length() > 10)
			ShareApplication.mImageWorker.loadImage(Urls.main + icon, imageIcon);
		title.setText(item.title);
		// Null, empty and the literal text "null" are treated alike, so an author of "null" shows
		// the unknown-author placeholder.
		if (item.author != null && !"".equals(item.author) && !"null".equals(item.author))
			author.setText("作者：" + item.author);
		else
			author.setText("作者：未知");
		// "zazi" gets the magazine title and a published-in label; any other type gets the novel
		// labels.
		if (parttype.equals("zazi")) {
			title_text.setText("杂志");
			status.setText("刊登于：" + item.status);
		} else {
			title_text.setText("小说");
			status.setText("状态：" + item.status);
		}
		update_time.setText("更新时间：" + item.u_date);
		if (item.type != null && !"".equals(item.type) && !"null".equals(item.type))
			type.setText("类别：" + item.type);
		else
			type.setText("类别：暂无");
		if (item.keyword != null && !"".equals(item.keyword) && !"null".equals(item.keyword))
			keyword.setText("关键字：" + item.keyword);
		else
			keyword.setText("关键字：暂无");
		if (item.des != null && !"".equals(item.des) && !"null".equals(item.des))
			des.setText("简介：" + item.des);
		else
			des.setText("简介：暂无");
	}

	private void setListener() {
		listview.setOnGroupClickListener(new OnGroupClickListener() {

			@Override
			public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
				// Expanding and collapsing are done here and true is returned, so the list's
				// default toggle does not run as well; setSelectedGroup scrolls the opened section
				// to the top.
				if (listview.isGroupExpanded(groupPosition)) {
					listview.collapseGroup(groupPosition);
				} else {
					listview.expandGroup(groupPosition);
					listview.setSelectedGroup(groupPosition);
				}
				return true;
			}
		});
		listview.setOnChildClickListener(new OnChildClickListener() {

			@Override
			public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
				// Publishes the full flat chapter list through the application-wide field before
				// the reader starts.
				ShareApplication.items = article_list;
				BookItems tag = (BookItems) v.getTag();
				// 计算该章节在全部章节列表中的位置
				int current_index = childPosition;
				for (int i = 0; i < groupPosition; i++) {
					current_index += list_adapter.child.get(i).size();
				}
				Intent it = new Intent();
				it.setClass(context, ArticleActivity.class);
				it.putExtra("type", parttype);
				it.putExtra("current_index", current_index);
				it.putExtra("item", article_list.get(current_index));
				it.putExtra("book", item);
				startActivityForResult(it, REQUEST_CODE_CONTENT);
				return false;
			}
		});
		initloadprocess();
	}

	/**
	 * Created while the activity is constructed on the main thread, so handleMessage runs there;
	 * every message hides the loading view, but only what 1 rebuilds the list.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			loading.setVisibility(View.GONE);
			if (msg.what == 1) {
				child = (ArrayList<ArrayList<BookItems>>) data.obj;
				group = (ArrayList<BookItems>) data.list;
				article_list = new ArrayList<Listitem>();
				for (int i = 0; i < child.size(); i++) {
					// Each section is converted with the book's nid and appended in order, keeping
					// flat indices in line with the adapter's positions.
					article_list.addAll(MyDataSource.parseToListitem(child.get(i),item.nid));
				}
				listview.setGroupIndicator(null);
				list_adapter = new ListExpandAdapter(context, item.nid, group, child);
				listview.setAdapter(list_adapter);
				listview.setDivider(null);
				// Opens the first section after each rebuild.
				listview.expandGroup(0);
			}
		}
	};

	/**
	 * Loads in two phases on a background thread: local cache first, then the network, each
	 * successful phase posting message 1.
	 */
	private void initData(final String type) {
		loading.setVisibility(View.VISIBLE);
		parttype = type;
		new Thread() {
			@Override
			public void run() {
				try {
					group = new ArrayList<BookItems>();
					child = new ArrayList<ArrayList<BookItems>>();
					// 先显示本地缓存，再从网络刷新
					try {
						Data d = MyDataSource.listBooksByDB(parttype, item.nid);
						if (d != null && d.list != null && d.list.size() > 0) {
							data = d;
							handler.sendEmptyMessage(1);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					String url ;
					// "xiaoshuo" picks the novel endpoint; every other type picks the magazine
					// endpoint.
					if(parttype.equals("xiaoshuo")){
						url = "http://books.example/api_v2.php?action=novel_section_list&id=";
					}else{
						url = "http://books.example/api_v2.php?action=mag_section_list&id=";
					}
					Data d1 = MyJsonDao.listBooksByNet(url, parttype, item.nid);
					if (d1 != null && d1.list != null && d1.list.size() > 0) {
						// The adapter is emptied on the UI thread before data is replaced, so the
						// list is not drawn from the old lists once the new ones arrive.
						clearAdapter();
						data = d1;
						handler.sendEmptyMessage(1);
					} else {
						// cached chapters already shown stay
						if (data == null)
							clearAdapter();
						// Message 10004 only hides the loading view in the handler shown.
						handler.sendEmptyMessage(10004);
					}
				} catch (Exception e) {
					e.printStackTrace();
					// Parse errors send 10004 and all other errors send 4; the handler treats both
					// the same way.
					if (e instanceof JSONException) {
						handler.sendEmptyMessage(10004);
					} else {
						handler.sendEmptyMessage(4);
					}
				}
			}

		}.start();
	}

	/**
	 * Reads one row of book_mark matching this book's id and type; when no row is found the
	 * previous ids are kept.
	 */
	private void getMark() {
		DBHelper db = DBHelper.getDBHelper();
		try {
			// 转义单引号，避免拼接的条件被破坏
			String bookId = String.valueOf(item.nid).replace("'", "''");
			String kind = String.valueOf(parttype).replace("'", "''");
			Book_mark mark = db.select_Obj_1("book_mark", Book_mark.class, "book_id=" + "'" + bookId + "'" + " and type=" + "'" + kind + "'");
			if (mark != null) {
				markJie = mark.jie_id;
				markZhang = mark.zhang_id;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void clearAdapter() {
		// Runs on the UI thread, before the loader's next message, and tells the list.
		handler.post(new Runnable() {
			public void run() {
				// The adapter gets fresh empty lists instead of having the shared ones cleared, so
				// lists still held in data or the activity's fields are left intact.
				if (list_adapter != null) {
					list_adapter.group = new ArrayList<BookItems>();
					list_adapter.child = new ArrayList<ArrayList<BookItems>>();
					list_adapter.notifyDataSetChanged();
				}
			}
		});
	}

	/**
	 * Reads markJie and markZhang from the enclosing activity, so getMark followed by
	 * notifyDataSetChanged is enough to move the bookmark icons.
	 */
	public class ListExpandAdapter extends BaseExpandableListAdapter {

		ArrayList<BookItems> group;
		ArrayList<ArrayList<BookItems>> child;
		public boolean isedit = false;
		Activity ac;
		String bookid;

		public ListExpandAdapter(Activity ac, String bookid, ArrayList<BookItems> group, ArrayList<ArrayList<BookItems>> child) {
			this.bookid = bookid;
			this.child = child;
			this.group = group;
			this.ac = ac;
		}

		@Override
		public Object getChild(int groupPosition, int childPosition) {
			return child.get(groupPosition).get(childPosition);
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			// Ids are just positions, consistent with hasStableIds returning false.
			return childPosition;
		}

		@Override
		public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
			// Rows are recycled, so each call sets every view, including both visibility branches,
			// to avoid a stale bookmark icon.
			if (convertView == null) {
				convertView = LayoutInflater.from(ac).inflate(R.layout.listitem_child_book, null);
			}
			BookItems lc = child.get(groupPosition).get(childPosition);
			BookItems lg = group.get(groupPosition);
			TextView title = (TextView) convertView.findViewById(R.id.zj_title_text);
			title.setText(lc.title);
			ImageView iv = (ImageView) convertView.findViewById(R.id.zj_book_mark);
			// Both ids must match, so a chapter with the bookmarked id in another section stays
			// unmarked.
			if (markJie.equals(lc.nid) && markZhang.equals(lg.nid)) {
				iv.setVisibility(View.VISIBLE);
			} else {
				iv.setVisibility(View.INVISIBLE);
			}
			// The row carries its chapter for the click listener to read back.
			convertView.setTag(lc);
			return convertView;
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			return child.get(groupPosition).size();
		}

		@Override
		public Object getGroup(int groupPosition) {
			return group.get(groupPosition);
		}

		@Override
		public int getGroupCount() {
			return group.size();
		}

		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(ac).inflate(R.layout.listitem_group, null);
			}

			View itemTitle = convertView.findViewById(R.id.arrow_down);
			// The arrow is shown only while the section is expanded, since the group indicator was
			// turned off.
			if (isExpanded) {
				itemTitle.setVisibility(View.VISIBLE);
			} else {
				itemTitle.setVisibility(View.GONE);
			}

			BookItems lg = group.get(groupPosition);
			TextView title = (TextView) convertView.findViewById(R.id.title_text);
			title.setText(lg.title);
			ImageView iv = (ImageView) convertView.findViewById(R.id.book_mark);
			// A section is marked when it contains the bookmarked chapter, whether or not it is
			// expanded.
			if (markZhang.equals(lg.nid)) {
				iv.setVisibility(View.VISIBLE);
			} else {
				iv.setVisibility(View.INVISIBLE);
			}
			return convertView;
		}

		@Override
		public boolean hasStableIds() {
			return false;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}

	}
}
