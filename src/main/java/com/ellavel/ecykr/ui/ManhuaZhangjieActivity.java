/*
 * Shows a comic's details and its chapters, each chapter an expandable group whose single child
 * row is a GridView of that chapter's section thumbnails. onCreate resolves the book item from the
 * intent or the book_list table, fills the header and reads the saved bookmark. initData then
 * loads chapters on a worker thread, first from the local cache and then from the network. Each
 * result reaches the handler through the shared data field and message 1, and the handler builds a
 * ListExpandAdapter on the UI thread. Tapping a thumbnail opens ImageDetailActivity at that
 * section's place in the flat picItems list, and returning re-reads the bookmark so the markers
 * move.
 */
package com.ellavel.ecykr.ui;

import android.app.Activity;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ellavel.app.ShareApplication;
import com.ellavel.ecykr.R;
import com.ellavel.ecykr.dao.BookItems;
import com.ellavel.ecykr.dao.Book_mark;
import com.ellavel.ecykr.dao.Listitem_xs;
import com.ellavel.ecykr.dao.MyDataSource;
import com.ellavel.ecykr.dao.MyJsonDao;
import com.ellavel.ecykr.utils.FormatUtils;
import com.ellavel.entity.Data;
import com.ellavel.entity.Listitem;
import com.ellavel.entity.PicItem;
import com.utils.Urls;
import com.utils.cache.DBHelper;
import com.utils.cache.PerfHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public class ManhuaZhangjieActivity extends Activity implements View.OnClickListener{

	
	private Activity context;
	private ImageView imageIcon;
	
	
	/**
	 * Bookmarked section and chapter ids set by getMark; while no bookmark row has been found they
	 * stay empty, so no marker matches.
	 */
	private String markJie = "";
	private String markZhang = "";
	
	private ExpandableListView listview;
	
	private View loading; 
	private TextView reload;      //重新加载按钮
	private ProgressBar processbar;   //进度条

	/**
	 * Latest chapter result, written by the loader thread before it sends message 1 and read by
	 * the handler: list holds the groups, obj the per-group items, obj1 the flat picture list.
	 */
	private Data data;
	private ArrayList<Listitem> article_list;
	private Listitem_xs item;
	
	private PicItem picItem;
	
	private ArrayList<BookItems> group;    //第几章
	
	private ArrayList<ArrayList<BookItems>> child;
	
	private ArrayList<PicItem> picItems;
	
	/**
	 * Content type used for the bookmark query, for both loaders and as the type extra passed to
	 * the picture viewer.
	 */
	private String parttype = "manhua";
	
	private TextView title,author,status,update_time,type,keyword,des;
	private static final int REQUEST_CODE_CONTENT = 99;
	
	
	
	
	/**
	 * Any message hides the loading view; only what == 1 installs a new adapter, while the 4 and
	 * 10004 codes just stop the spinner.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			loading.setVisibility(View.GONE);
			if (msg.what == 1) {
				child = (ArrayList<ArrayList<BookItems>>) data.obj;
				group=(ArrayList<BookItems>) data.list;
				article_list = new ArrayList<Listitem>();
				picItems=(ArrayList<PicItem>) data.obj1;
				listview.setGroupIndicator(null);
				// A fresh adapter is built for each result, so a network result replaces the
				// cached one shown before it; group 0 is expanded so the first chapter's strip is
				// visible.
				list_adapter = new ListExpandAdapter(context, item.nid,group, child);
				listview.setAdapter(list_adapter);
				listview.setDivider(null);
				listview.expandGroup(0);
			}
		}
	};

	
	
	/**
	 * Each group is a chapter with exactly one child row, and that row holds a grid of every item
	 * in the chapter, so getChild returns the whole chapter list rather than one item.
	 */
	public class ListExpandAdapter extends BaseExpandableListAdapter {

		ArrayList<ArrayList<BookItems>> child;
		ArrayList<BookItems>group;
		public boolean isedit = false;
		String bookid;
		Activity ac;

		public ListExpandAdapter(Activity ac,String bookid, ArrayList<BookItems> group,ArrayList<ArrayList<BookItems>> child) {
			this.bookid = bookid;
			this.child = child;
			this.group = group;
			this.ac = ac;
		}

		@Override
		public Object getChild(int groupPosition, int childPosition) {

			return child.get(groupPosition);
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {

			return childPosition;
		}
		
		@Override
		public View getChildView(final int groupPosition, final int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent) {

			if (convertView == null) {
				convertView = LayoutInflater.from(ac).inflate(R.layout.listitem_child_comic, null);
			}
			BookItems lc = child.get(groupPosition).get(childPosition);
			BookItems lg = group.get(groupPosition);
			
			// The row is rebuilt from the whole chapter list and the chapter's nid; childPosition
			// is always 0 because getChildrenCount returns 1.
			setChildAdapter(convertView, child.get(groupPosition), lg.nid,groupPosition);	
			convertView.setTag(lc);
			return convertView;
		}


		@Override
		public int getChildrenCount(int groupPosition) {

			return 1;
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
		public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
				ViewGroup parent) {

			if (convertView == null) {
				convertView = LayoutInflater.from(ac).inflate(R.layout.listitem_group, null);
			}
			// The arrow shows only while the group is expanded; the bookmark icon shows only on
			// the chapter whose nid equals markZhang.
			View itemTitle = convertView.findViewById(R.id.arrow_down);
			if(isExpanded)
				itemTitle.setVisibility(View.VISIBLE);
			else
				itemTitle.setVisibility(View.GONE);
			BookItems lg = group.get(groupPosition);
			TextView title = (TextView) convertView.findViewById(R.id.title_text);
			title.setText(lg.title);
			ImageView iv = (ImageView) convertView.findViewById(R.id.book_mark);
			if(markZhang.equals(lg.nid)){
				iv.setVisibility(View.VISIBLE);
			}else{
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
	
	
	/**
	 * Tapping the reload text disables it, shows the progress bar and restarts initData with the
	 * current type.
	 */
	public void initloadprocess(){
		reload = (TextView) findViewById(R.id.loading_text);
		processbar = (ProgressBar) findViewById(R.id.processbar);
		reload.setOnClickListener(new View.OnClickListener() {
          @Override
			public void onClick(View arg0) {
  			  reload.setClickable(false);
  			  processbar.setVisibility(View.VISIBLE);
  			  reload.setText(context.getResources().getString(R.string.loading));
  			  initData(parttype);
			}
		});
	}
	
	
	
	
	
	private ListExpandAdapter list_adapter; 
	private int columnWidth;
	LinearLayout.LayoutParams layout_param;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.main_yuedu_zhangjie);
		context = this;
		Intent intent = getIntent();
		picItem = (PicItem) intent.getSerializableExtra("parent");
		if (intent.hasExtra("content")) {
			item = (Listitem_xs) intent.getSerializableExtra("content");
		}else{
			// Without a content extra the book is looked up in book_list by the parent's n_mark,
			// escaped for SQL; if the lookup throws, item stays null.
			DBHelper db = DBHelper.getDBHelper();
			try {
				item = db.select_Obj_1("book_list", Listitem_xs.class, "n_mark="+DatabaseUtils.sqlEscapeString(String.valueOf(picItem.n_mark)));
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
		article_list = new ArrayList<Listitem>();
		
		// findViews reads item and getMark uses item.nid, so both must follow the lookup above;
		// initData comes last because its handler uses the views found here.
		findViews();
		setListener();
		getMark();
		initData(parttype);
	}
	
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The picture viewer may have moved the bookmark, so it is re-read and the list redrawn to
		// move the markers.
		if(requestCode==REQUEST_CODE_CONTENT){
			getMark();
			if (list_adapter != null){
				list_adapter.notifyDataSetChanged();
			}
        }
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back: 
			finish();
			break;
		default:break;
		}
	}
	
	

	private void findViews(){
		imageIcon=(ImageView) findViewById(R.id.book_picture);
		title=(TextView) findViewById(R.id.book_name);
		author=(TextView) findViewById(R.id.author);
		status=(TextView) findViewById(R.id.status);
		update_time=(TextView) findViewById(R.id.update_time);
		type=(TextView) findViewById(R.id.type);
		keyword=(TextView) findViewById(R.id.keyword);
		des=(TextView) findViewById(R.id.des);
		listview=(ExpandableListView) findViewById(R.id.infomationlist);
		loading=findViewById(R.id.loading);
		
		TextView title_text=(TextView) findViewById(R.id.title_text);
		
		
		String icon=item.icon;
		// An icon path of ten characters or fewer after trimming counts as absent, and no image is
		// loaded.
		if(icon!=null&&icon.trim().length()>10){
			ShareApplication.mImageWorker.loadImage(Urls.main+icon, imageIcon);
		}	
		
		title.setText(item.title);
		// null, an empty string or the literal text null all show the placeholder; the same rule
		// holds for type, keyword and description.
		if(item.author==null||"".equals(item.author)||"null".equals(item.author)){
			author.setText("作者："+"未知");
		}else{
			author.setText("作者："+item.author);
		}
		title_text.setText("漫画");
		status.setText("状态："+item.status);
		update_time.setText("更新时间："+item.u_date);
		if(item.type==null||"".equals(item.type)||"null".equals(item.type)){
			type.setText("类别："+"暂无");
		}else{
			type.setText("类别："+item.type);
		}
		
		if(item.keyword==null||"".equals(item.keyword)||"null".equals(item.keyword)){
			keyword.setText("关键字："+"暂无");
		}else{
			keyword.setText("关键字："+item.keyword);
		}	
		if(item.des==null||"".equals(item.des)||"null".equals(item.des)){
			des.setText("简介："+"暂无");
		}else{
			des.setText("简介："+item.des);
		}
		
		// Thumbnails keep a 134 by 181 shape scaled to a 480-wide screen, using integer division.
		// For a width of 720 this gives 720*134/480 = 201 wide and 201*181/134 = 271 high. Each of
		// three equal columns is then 720/3 = 240 wide, so each side margin is (240 - 201) / 2 =
		// 19.
		int windowWidth = PerfHelper.getIntData(PerfHelper.phone_w);
		int width = windowWidth*134/480;
		int high = width*181/134;
	
		layout_param = new LinearLayout.LayoutParams(width, high);
		int margin = (PerfHelper.getIntData(PerfHelper.phone_w)/3 - width) / 2;
		layout_param.leftMargin = margin;
		layout_param.rightMargin = margin;
		columnWidth=windowWidth/3;
	}
	
	
	
	private void setListener(){
		// Returning true replaces the default click handling; expanding also selects the group,
		// while collapsing does not.
		listview.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {

			@Override
			public boolean onGroupClick(ExpandableListView parent, View v,
					int groupPosition, long id) {
				if (listview.isGroupExpanded(groupPosition)) {
					listview.collapseGroup(groupPosition);
				} else {
					listview.expandGroup(groupPosition);
					listview.setSelectedGroup(groupPosition);
				}
				return true;
			}
		});
		
		initloadprocess();
	}

	 /**
	  * The worker resets the list fields, then shows cached chapters first so something appears
	  * quickly, then asks the network. A non-empty network result clears the list and replaces
	  * data. An empty one keeps any cached chapters and clears the list only when nothing was ever
	  * loaded.
	  */
	 private void initData(String type){
		 loading.setVisibility(View.VISIBLE);
			this.parttype = type;
			new Thread() {
				public void run() {
					try {
						group=new ArrayList<BookItems>();
						child=new ArrayList<ArrayList<BookItems>>();
						picItems=new ArrayList<PicItem>();
						// 先去缓存里面取数据
						try {
							// Cache errors are only printed, so the network fetch still runs.
							Data d = MyDataSource.listBooksByDB(parttype, item.nid);
							if (d != null && d.list != null && d.list.size() > 0) {
								data = d;
								handler.sendEmptyMessage(1);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
						String url = "http://comics.example/api_v2.php?action=cartoon_section_list&id=";
						Data d = MyJsonDao.listBooksByNet(url, parttype, item.nid);
						if (d != null && d.list != null && d.list.size() > 0) {
							clearAdapter();
							data = d;
							handler.sendEmptyMessage(1);
						} else {
							// cached chapters already shown stay
							if (data == null)
								clearAdapter();
							handler.sendEmptyMessage(10004);
						}
					} catch (Exception e) {
						e.printStackTrace();
						// A JSON parse error is reported as 10004, the same as an empty result;
						// any other exception is reported as 4.
						if (e instanceof JSONException) {
							handler.sendEmptyMessage(10004);
						} else {
							handler.sendEmptyMessage(4);
						}
					}
				};
			}.start();
		}
	    
	    
	    private void getMark(){
	    	DBHelper db=DBHelper.getDBHelper();
			Book_mark mark;
			try {
				// The bookmark row must match both the book id and the content type; with no
				// matching row the previous marks are kept.
				mark = db.select_Obj_1("book_mark", Book_mark.class, "book_id="+DatabaseUtils.sqlEscapeString(String.valueOf(item.nid))+" and type="+DatabaseUtils.sqlEscapeString(String.valueOf(parttype)));
				if(mark!=null){
					markJie=mark.jie_id;
					markZhang=mark.zhang_id;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
	    }
	    
	    /**
	     * Posting to the handler queues the clear on the UI thread ahead of the message 1 sent
	     * right after it, so the old rows are emptied before the new adapter is set.
	     */
	    public void clearAdapter(){
	    	// Runs on the UI thread, before the loader's next message, and tells the list.
	    	handler.post(new Runnable() {
	    		public void run() {
	    			if(list_adapter!=null){
	    				list_adapter.group = new ArrayList<BookItems>();
	    				list_adapter.child = new ArrayList<ArrayList<BookItems>>();
	    				list_adapter.notifyDataSetChanged();
	    			}
	    		}
	    	});
	    }
	    
	    /**
	     * The grid gets one column per item and a width of columnWidth times the item count, so
	     * each item takes a third of the screen; for example, 5 items on a 720-wide screen make a
	     * 1200-wide grid.
	     */
	    private void setChildAdapter(View view, List<BookItems> list,String zhangId,int group_position) {
			GridView gridView = (GridView) view.findViewById(R.id.comic_listview);
			// 动态指定item的个数
			gridView.setNumColumns(list.size());
			// 动态指定GridView控件的高和宽
			gridView.setLayoutParams(new LinearLayout.LayoutParams(columnWidth * list.size(), LinearLayout.LayoutParams.WRAP_CONTENT));
			// 设置GridView列的宽度
			gridView.setColumnWidth(columnWidth);
			// 设置GridView拉伸模式,不拉伸
			gridView.setStretchMode(GridView.NO_STRETCH);

			// 当存在更多的图片时，显示更多的标记的控件
			ImageView image_mark = (ImageView) view.findViewById(R.id.gridview_mark);
			// 当超过三个时显示标记
			if (list.size() > 3) {
				image_mark.setVisibility(View.VISIBLE);
			} else {
				image_mark.setVisibility(View.GONE);
			}
			final PicListAdapter adapter = new PicListAdapter(list,zhangId);
			gridView.setAdapter(adapter);

			// 点击打开图片浏览
			gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					Intent it = new Intent();
					it.setClass(context, ImageDetailActivity.class);
					it.putExtra("type", parttype);
					// 计算在全部图片中的位置
					int current_index=position;
					// The flat index is the tapped position plus the sizes of all earlier
					// chapters. With chapters of 5 and 4 items, a tap on position 2 of the second
					// gives 5 + 2 = 7. It indexes picItems, so that list must hold every chapter's
					// pictures in the same order.
					for(int i=0;i<group_position;i++){
					    current_index+=list_adapter.child.get(i).size();
					}
					it.putExtra("current_index",current_index);
					it.putExtra("content", picItems.get(current_index));
					it.putExtra("items", picItems);
					it.putExtra("parent", picItem);
					// Started for a result so that onActivityResult can refresh the bookmark
					// markers when the viewer closes.
					startActivityForResult(it,REQUEST_CODE_CONTENT);
				}
			});
		}
	    
	    
	    /**
	     * Feeds one chapter's grid; zhangId is that chapter's nid and is checked against markZhang
	     * for the bookmark badge.
	     */
	    public class PicListAdapter extends BaseAdapter{
			public List<BookItems> datas;
			private String zhangId;
			public PicListAdapter(List datas,String zhangId){
				this.datas = datas;
				this.zhangId = zhangId;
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
			public View getView(int position, View v, ViewGroup parent) {
				if (v == null) {
					v = LayoutInflater.from(context).inflate(R.layout.listitem_book_pic, null);
				}
				BookItems li = datas.get(position);
				ImageView img = (ImageView) v.findViewById(R.id.image_icon);
				ImageView mark = (ImageView) v
						.findViewById(R.id.image_bookmark);
				RelativeLayout layout = (RelativeLayout) v.findViewById(R.id.image_background);
				// Every cell shares the layout_param computed in findViews, so findViews must run
				// before any grid is drawn.
				layout.setLayoutParams(layout_param);
				TextView text = (TextView) v.findViewById(R.id.image_text);
				// The badge needs both matches: the item nid equal to markJie and this chapter's
				// id equal to markZhang.
				if(markJie.equals(datas.get(position).nid)&&markZhang.equals(zhangId)){
					mark.setVisibility(View.VISIBLE);
				}else{
					mark.setVisibility(View.INVISIBLE);
				}
				text.setText(FormatUtils.getString(li.section, FormatUtils.FORMAT_MANHUA_JIE));
				ShareApplication.mImageWorker.loadImage(getResources().getString(R.string.main_url)+li.icon, img);
				v.setTag(li);
				return v;
			}
	}
	
}
