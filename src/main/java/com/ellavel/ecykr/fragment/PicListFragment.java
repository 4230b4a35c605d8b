/*
 * Shows pictures in a list with two cells per row, where each list entry is a Pictorial holding
 * the PicItems of one row. getDataFromDB and getDataFromNet load items from local tables, the
 * favorites table or the network and pack them into rows with PictorialOperate.packing; for the
 * "manhua" type the raw Listitem_xs rows are also gathered in xsList. getListItemview builds or
 * reuses a horizontal row of cells using the sizes and placeholder set up in onfindView, and tags
 * each image with its PicItem. clickListener then reads that tag to open the chapter screen or the
 * image detail screen.
 */
package com.ellavel.ecykr.fragment;

import android.content.Intent;
import android.content.res.Resources;
import android.database.DatabaseUtils;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ellavel.ad.ClientShowAd;
import com.ellavel.app.ShareApplication;
import com.ellavel.dao.DataSource;
import com.ellavel.ecykr.R;
import com.ellavel.ecykr.dao.Listitem_xs;
import com.ellavel.ecykr.dao.MyDataSource;
import com.ellavel.ecykr.dao.MyJsonDao;
import com.ellavel.ecykr.ui.ImageDetailActivity;
import com.ellavel.ecykr.ui.ManhuaZhangjieActivity;
import com.ellavel.entity.Data;
import com.ellavel.entity.Listitem;
import com.ellavel.entity.PicItem;
import com.ellavel.entity.Pictorial;
import com.ellavel.entity.part;
import com.ellavel.fragment.ListFragment;
import com.utils.Urls;
import com.utils.cache.DBHelper;
import com.utils.cache.PerfHelper;
import com.utils.cache.PictorialOperate;

import java.util.ArrayList;
import java.util.List;

/**
 * 图片列表
 */
public class PicListFragment extends ListFragment<Pictorial> {
	private static final String KEY_CONTENT = "PicListFragment:parttype";
	/**
	 * Cells per row; it also scales every page request, so a page of count rows asks for size *
	 * count items.
	 */
	private int size = 2;//每行显示个数
	LinearLayout.LayoutParams lin_param;
	Drawable defaultimage;
	LinearLayout.LayoutParams left_param;
	LinearLayout.LayoutParams right_param;
	View listhead;
	List<Listitem_xs> xsList;

	public static ListFragment<Pictorial> newInstance(String type){
		PicListFragment tf = new PicListFragment();
		tf.init(type);
		return tf;
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup containers, Bundle savedInstanceState) {
		// The saved value replaces parttype only when a type was already set.
		if (parttype != null && savedInstanceState != null && savedInstanceState.containsKey(KEY_CONTENT)) {
			parttype = savedInstanceState.getString(KEY_CONTENT);
        }
		return super.onCreateView(inflater,containers, savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Stored under KEY_CONTENT so onCreateView can read it back after the fragment is
		// recreated.
		outState.putString(KEY_CONTENT, parttype);
	}
	@Override
	public void onfindView(View view) {
		// Cell width is 196/480 of the stored screen width: 480 px gives 196, 720 px gives 294.
		// Height keeps a 196:288 ratio for manhua and 196:210 otherwise, so a 196-wide cell is 288
		// or 210 high; integer division truncates.
		int width = PerfHelper.getIntData(PerfHelper.phone_w) * 196 /480;
		int height;
		if (parttype.equals("manhua")) {
			height = width * 288/196;
		}else {
			height = width * 210/196;
		}
		lin_param = new LinearLayout.LayoutParams(width, height);
		listview.setDividerHeight(0);
		listview.setDivider(null);

		left_param = new LinearLayout.LayoutParams(width, height);
		// Splits the spare space in each half-screen into thirds. At 480 px: (240 - 196) / 3 = 14,
		// so the left cell gets 28 left and 14 right, and the right cell gets 14 left and 28
		// right; truncation leaves the 2 px remainder unused.
		int margin = (PerfHelper.getIntData(PerfHelper.phone_w)/2 - width)/3;
		left_param.leftMargin = margin*2;
		left_param.rightMargin = margin;
		left_param.topMargin = 12;
		left_param.bottomMargin = 8;
		left_param.gravity = Gravity.CENTER;

		right_param = new LinearLayout.LayoutParams(width, height);
		right_param.leftMargin = margin;
		right_param.rightMargin = margin*2;
		right_param.topMargin = 12;
		right_param.bottomMargin = 8;
		right_param.gravity = Gravity.CENTER;

		Resources resource =getResources();
		if (parttype.equals("manhua")) 
			defaultimage = resource.getDrawable(R.drawable.yuedu_default_bg);
		else {
			defaultimage = resource.getDrawable(R.drawable.list_item_default);
		}
		setSecond(false);
		// count is the number of rows per page, so with size 2 each load asks for 10 items.
		count = 5;
		setHasADshow(false);
	}

	@Override
	public View addSecondViewItem(part partItem,int position) {
		TextView v = (TextView) LayoutInflater.from(getActivity()).inflate(R.layout.second_text, null);
		v.setText(partItem.part_name);
		return v;
	}

	@Override
	public void onSecondChange(View current, View oldview, View move) {
		// Only TextView tabs are highlighted; the previous tab loses its background before the new
		// one gets the moving-bar drawable.
		if (current instanceof TextView) {
			if (oldview != null) {
				((TextView) oldview).setBackgroundDrawable(null);
			}
			((TextView) current).setBackgroundResource(R.drawable.list_second_move);
		}
	}
	@Override
	public View getListHeadview(Pictorial item) {
		return null;
	}

	@Override
	public void itemClick(Pictorial item, int position) {
	}

	@Override
	public View getListItemview(View itemView, Pictorial allPictorial, int position) {
		// Number of cells in this row; it may differ from size, and the loops below use it rather
		// than size.
		int count = allPictorial.piclist.size();
		hold holder = null;
		if(itemView != null){
			holder = (hold)itemView.getTag();
		}
		// A new row is built when there is no holder to reuse, when the holder's cell count is not
		// size, or when this row is not full. A row whose count differs from size is therefore
		// never reused and never fed a holder with the wrong length.
		if(holder == null || holder.vs.length != size || count != size) {
			itemView = new LinearLayout(getActivity());
			((LinearLayout)itemView).setOrientation(LinearLayout.HORIZONTAL);
			holder = new hold();
			holder.vs = new Viewitem[count];
			for (int i = 0; i < count; i++) {
				final Viewitem vi = new Viewitem();
				View item = LayoutInflater.from(getActivity()).inflate(R.layout.listitem_pic, null);
				vi.image = (ImageView) item.findViewById(R.id.image_icon);
				vi.text =(TextView) item.findViewById(R.id.image_text);
				vi.image_bg = (RelativeLayout) item.findViewById(R.id.image_background);
				vi.image_bg.setLayoutParams(lin_param);
				holder.vs[i] = vi;
				vi.image.setTag(allPictorial.piclist.get(i));
				// The first cell takes the left margins and every later cell takes the right
				// margins, which mirror them.
				if (i==0) {
					((LinearLayout)itemView).addView(item,left_param);	
				}else {
					((LinearLayout)itemView).addView(item,right_param);
				}
				vi.image.setBackgroundDrawable(defaultimage);
				vi.image.setOnClickListener(clickListener);
			}
			itemView.setTag(holder);
		}
		for (int i = 0; i <count; i++) {
			PicItem pic = allPictorial.piclist.get(i);
			Viewitem iv = holder.vs[i];
			// Favorites rows keep their default text colour; other rows turn grey when the
			// readitem table has a row whose nid matches the item's n_mark, escaped with
			// sqlEscapeString.
			if(!parttype.startsWith("AbsFavoritesActivity")){
				//已读新闻变色
				if (DataSource.count("readitem", "nid=" + DatabaseUtils.sqlEscapeString(String.valueOf(pic.n_mark))) > 0) {
					iv.text.setTextColor(getResources().getColor(R.color.listpic_title_r));
				} else {
					iv.text.setTextColor(getResources().getColor(R.color.listpic_title_n));
				}
			}
			iv.text.setText(pic.title);
			iv.image.setTag(R.id.image_background, pic);
			// The image carries two tags: the PicItem under image_background and the flat item
			// index under image_text. For row 3, cell 1 the index is 2 * 3 + 1 = 7. The click
			// listener reads the PicItem.
			iv.image.setTag(R.id.image_text, size * position + i);
			// The placeholder goes in first, so a reused cell shows it rather than the previous
			// item's picture until the image worker sets the one at Urls.main plus pic.icon.
			iv.image.setImageDrawable(defaultimage);
			ShareApplication.mImageWorker.loadImage(Urls.main+pic.icon, iv.image);
		}
		return itemView;
	}

	@Override
	public Data getDataFromDB(String oldtype, int page, int count) throws Exception {
		// Manhua rows come from book_list as Listitem_xs; all other types come from listitempic as
		// PicItem.
		String tablename = "listitempic";
		Class itemClass = PicItem.class;
		if(oldtype.equals("manhua")){
			tablename = "book_list";
			itemClass = Listitem_xs.class;
		}
		Data result = DataSource.getPicListDataByDB(tablename,oldtype, page, size * count, itemClass);
		if (result != null && result.list != null && result.list.size() > 0) {
			if(oldtype.equals("manhua")){
				// xsList starts again on page 0 or when it is empty, and grows on later pages. The
				// Listitem_xs rows are then converted to PicItem so packing sees one item type.
				if(page==0 || xsList == null){
					xsList = result.list;
				}else{
					xsList.addAll(result.list);
				}
				result = MyDataSource.parseToPicitem(result);
			}
			result.list = PictorialOperate.packing(result.list, size);
			// With obj cleared, no header row is inserted when update() handles this result.
			result.obj = null;
		}
		return result;
	}

	@Override
	public Data getDataFromNet(String url, String oldtype, int page,int count, boolean isfirst, String parttype) throws Exception {
		Data d;
		// The offset counts items, not pages: page 2 with count 5 and size 2 gives offset 20 and
		// asks for 10 items.
		if(oldtype.equals("manhua")){
			String request_url = "http://api.example/api_v2.php?action=cartoon_list&offset="+page*count*size+"&count="+size*count;
			d = MyJsonDao.getJsonPicManhua(request_url, oldtype, isfirst);
		} else if(oldtype.startsWith("AbsFavoritesActivity")){//收藏
			DBHelper db = DBHelper.getDBHelper();
			ArrayList items = db.select("listitempicfa", PicItem.class, null, page, count * size);
			d = new Data();
			d.list = items;
		}else{
			String request_url = "http://api.example/api_v2.php?action=piclist&sa="+oldtype+"&offset="+page*count*size+"&count="+size*count;
			d = MyJsonDao.getJsonPic(request_url, oldtype, isfirst);
		}
		if (d != null && d.list != null && d.list.size() > 0) {
			d.list = PictorialOperate.packing(d.list, size);
			if (oldtype.equals("manhua")) {
				// For manhua, d.obj must be a Data whose list holds the raw rows. A first load
				// replaces xsList and later loads append to it, before obj is cleared.
				if(isfirst || xsList == null){
					xsList = ((Data)d.obj).list;
				}else{
					xsList.addAll(((Data)d.obj).list);
				}
			}
			d.obj = null;
		}
		return d;
	}

	@Override
	public void update() {
		initfooter();
		loading.setVisibility(View.GONE);
		// When no adapter exists yet, one is built from data.list with an optional header from
		// data.obj and optional fixed ads; otherwise the new rows are appended to the existing
		// adapter.
		if (data != null) {
			listview.setTag(oldtype);
			isloading=true;
			//适配器为null时新建一个
			if (list_adapter == null) {
				onUpdate();
				if(data.obj!=null){
					((Listitem)data.obj).ishead="true";//标记为头部
					data.list.add(0, ((Listitem)data.obj));//并插入到第一个位置
				}
				list_adapter=new ListFragment.ListAdapter(data.list, parttype);
				if(hasADshow){
					if(cad==null) cad=new ClientShowAd();
					cad.showAdFIXED(context, adType, list_adapter, adkeyword);
				}
				listview.setAdapter(list_adapter);
				// Rows are unpacked back into PicItems to count items, not rows. Fewer than count
				// * size (for example 7 of 10) sends message 2 to the handler, and a full page
				// sends message 6.
				List<PicItem> list = PictorialOperate.unboxing(data.list);
				if(list.size()<count*size){
					handler.sendEmptyMessage(2);
				}else{
					handler.sendEmptyMessage(6);
				}
			}else{
				// After the adapter exists, a header is inserted only for page 0, so later pages
				// never repeat it.
				if(page==0&&data.obj!=null){//第一页时标记为头部
					((Listitem)data.obj).ishead="true";
					data.list.add(0, (Listitem)data.obj);//头部只插入在第一页
				}
				list_adapter.addDatas(data.list);
				List<PicItem> list = PictorialOperate.unboxing(data.list);
				if(list.size()<count*size){
					handler.sendEmptyMessage(2);
				}else{
					handler.sendEmptyMessage(6);
				}
			}
		}
	}

	/**
	 * 图片单击事件
	 */
	View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Reads the PicItem stored under image_background in getListItemview. A cid of
			// "manhua" opens the chapter list with extra "parent"; anything else opens the image
			// detail with extra "content".
			PicItem pic = (PicItem) v.getTag(R.id.image_background);
			Intent it = new Intent();
			if("manhua".equals(pic.cid)){//漫画
				it.setClass(context, ManhuaZhangjieActivity.class);
				it.putExtra("parent", pic);
			}else{
				it.setClass(context, ImageDetailActivity.class);
				it.putExtra("content", pic);
			}
			startActivity(it);
		}
	};

	/**
	 * Holds the cells of one row and is stored as that row view's tag for reuse.
	 */
	static class hold {
		public Viewitem[] vs;
	}
	static class Viewitem {
		ImageView image;
		TextView text;
		RelativeLayout image_bg;
	}
}
