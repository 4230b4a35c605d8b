/*
 * Shows books as a grid of cover images, three to a row, inside the shared list fragment, and
 * opens the chapter screen when a cover is tapped. Each page is loaded from the local database or
 * the network as a flat list of books. That list is kept in xsList, and a packed copy with three
 * items per entry is handed back for display. getListItemview draws one packed entry as a
 * horizontal row and tags each cover with its flat index. The click listener uses that index to
 * look the book up in xsList. Favourites mode is chosen when parttype starts with
 * "AbsFavoritesActivity".
 */
package com.ellavel.ecykr.fragment;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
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
import com.ellavel.ecykr.ui.ZhangjieActivity;
import com.ellavel.entity.Data;
import com.ellavel.entity.Listitem;
import com.ellavel.entity.PicItem;
import com.ellavel.entity.Pictorial;
import com.ellavel.entity.part;
import com.ellavel.fragment.ListFragment;
import com.utils.Urls;
import com.utils.cache.PerfHelper;
import com.utils.cache.PictorialOperate;

import java.util.List;

public class PicListFragment_xs extends ListFragment<Pictorial> {

	/**
	 * Bundle key for saving parttype across recreation.
	 */
	private static final String KEY_CONTENT = "PicListFragment_xs:parttype";
	/**
	 * Number of covers per row. It multiplies the rows-per-page count into item counts and turns a
	 * row position into a flat index (position * size + i).
	 */
	private int size = 3;// 图片列数
	Drawable defaultimage;
	LinearLayout.LayoutParams layout_param,lin_param;
	View listhead;
	/**
	 * Every book loaded so far, in display order. The first page replaces it and later pages
	 * append to it, so a flat cover index points at the right book.
	 */
	List<Listitem_xs> xsList;

	public static ListFragment<Pictorial> newInstance(String type) {
		PicListFragment_xs tf = new PicListFragment_xs();
		tf.init(type);
		return tf;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup containers, Bundle savedInstanceState) {
		// The saved value is restored only when init has already set parttype.
		if (parttype != null) {
			if (savedInstanceState != null && savedInstanceState.containsKey(KEY_CONTENT)) {
				parttype = savedInstanceState.getString(KEY_CONTENT);
			}
		}
		return super.onCreateView(inflater, containers, savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString(KEY_CONTENT, parttype);
	}

	@Override
	public void onfindView(View view) {
		
		// The cover size scales from a 134x181 design on a 480-wide screen. For example, phone_w
		// 720 gives width 720*134/480 = 201 and height 201*181/134 = 271 in integer division.
		int width=PerfHelper.getIntData(PerfHelper.phone_w)*134/480;
		int height=width*181/134;
		
		lin_param=new LinearLayout.LayoutParams(width, height);
		
		listview.setDividerHeight(0);
		listview.setDivider(null);

		layout_param = new LinearLayout.LayoutParams(width,height);
		// This centres each cover in a third of the screen. With phone_w 720 the margin is (240 -
		// 201) / 2 = 19 on each side.
		int margin=(PerfHelper.getIntData(PerfHelper.phone_w)/3-width)/2;
		layout_param.leftMargin = margin;
		layout_param.rightMargin = margin;
		layout_param.topMargin = 20;
		defaultimage = getResources().getDrawable(R.drawable.list_item_default);
		
		setSecond(false);
		
		if (parttype.startsWith("AbsFavoritesActivity")) {
			setSecond(false);
		}
		// Rows per page. With three covers per row, each request asks for 18 books.
		count = 6;
		listview.setBackgroundResource(R.drawable.bg_repeated);
		
		setHasADshow(false);
	}

	@Override
	public View addSecondViewItem(part p, int position) {
		TextView v = (TextView)LayoutInflater.from(getActivity()).inflate(R.layout.second_text, null);
		v.setText(p.part_name);
		return v;
	}

	@Override
	public void onSecondChange(View current, View oldview, View move) {
		if(current instanceof TextView){
			if(oldview!=null){
				((TextView)oldview).setBackgroundDrawable(null);
			}
			((TextView)current).setBackgroundResource(R.drawable.list_second_move);
		}
	}
	@Override
	public void onDataLoadComplete(Data d) {
		// An empty or missing page sends message 10004 to the inherited handler.
		if (d == null || d.list == null || d.list.size() == 0) {
			handler.sendEmptyMessage(10004);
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
		int count = allPictorial.piclist.size();
		hold h = null;
		if (itemView != null) {
			h = (hold) itemView.getTag();
		}
		// The row is rebuilt when there is no holder, when the holder's cell count differs, or
		// when this entry has fewer than three books. A short last row therefore gets its own
		// view, and the next full row that reuses it is rebuilt.
		if (h == null || h.vs.length != size || count != size) {
			itemView = new LinearLayout(getActivity());
			((LinearLayout) itemView).setOrientation(LinearLayout.HORIZONTAL);
			h = new hold();
			h.vs = new Viewitem[count];
			for (int i = 0; i < count; i++) {
				Viewitem vi = new Viewitem();
				View item = LayoutInflater.from(getActivity()).inflate(R.layout.listitem_book_pic, null);
				vi.image = (ImageView)item.findViewById(R.id.image_icon);
				vi.text = (TextView)item.findViewById(R.id.image_text);
				vi.image_bg = (RelativeLayout)item.findViewById(R.id.image_background);
				vi.image_bg.setLayoutParams(lin_param);
				// 隐藏收藏星星
				item.findViewById(R.id.image_bookmark).setVisibility(View.GONE);
				h.vs[i] = vi;
				vi.image.setTag(allPictorial.piclist.get(i));
				((LinearLayout) itemView).addView(item, layout_param);
				vi.image.setOnClickListener(clickListener);
			}
			itemView.setTag(h);
		}
		for (int i = 0; i < count; i++) {
			PicItem p = allPictorial.piclist.get(i);
			Viewitem iv = h.vs[i];
			iv.text.setText(p.title);
			// The flat index into xsList is stored under the image_text id, for use by
			// clickListener.
			iv.image.setTag(R.id.image_text, position * size + i);
			// The placeholder is set before the async load so a recycled cell does not show the
			// previous cover.
			iv.image.setImageDrawable(defaultimage);
			ShareApplication.mImageWorker.loadImage(Urls.main + p.icon, iv.image);
		}
		return itemView;
	}
	@Override
	public Data getDataFromDB(String oldtype, int page, int count) throws Exception {
		Data d = null;
		// In favourites mode nothing is read here; getDataFromNet reads the favourites table
		// instead.
		if (parttype.startsWith("AbsFavoritesActivity")) {
		} else {
			d = DataSource.getPicListDataByDB("book_list", oldtype, page, size * count,Listitem_xs.class);
			if (d != null && d.list != null && d.list.size() > 0) {
				// Page 0 replaces the flat list and any later page appends to it.
				if (page != 0 && xsList!=null) {
					xsList.addAll(d.list);
				}else{
					xsList = d.list;
				}
				// The rows are converted to picture items and then packed by three. Clearing obj
				// stops update() from inserting a head row.
				d = MyDataSource.parseToPicitem(d);
				d.list = PictorialOperate.packing(d.list, size);
				d.obj = null;
			}
		}
		return d;
	}

	@Override
	public Data getDataFromNet(String url, String oldtype, int page, int count, boolean isfirst, String parttype) throws Exception {
		Data d = null;
		if (parttype.startsWith("AbsFavoritesActivity")) {
			// oldtype must contain a '#', and its second segment is the favourites category;
			// without one, the split index throws.
			d = DataSource.getPicListDataByDB("book_list_fav", oldtype.split("#")[1], page,size * count,Listitem_xs.class);
			if (d != null && d.list != null && d.list.size() > 0) {
				if (!isfirst && xsList!=null) {
					xsList.addAll(d.list);
				}else{
					xsList = d.list;
				}
				d = MyDataSource.parseToPicitem(d);
				d.list = PictorialOperate.packing(d.list, size);
				d.obj = null;
			}
		} else {
			// The offset counts items, not pages. For example, page 2 gives offset 3*2*6 = 36 and
			// count 18.
			String request_url = "http://api.example/api_v2.php?action=novel_list&offset="+(size*page*count)+"&count="+(size*count);
			if (parttype.equals("zazi")) {
				request_url ="http://api.example/api_v2.php?action=mags_list&offset="+(size*page*count)+"&count="+(size*count);
			}
			d = MyJsonDao.getJsonPicManhua(request_url, oldtype, isfirst);
			if (d != null && d.list != null && d.list.size() > 0) {
				// Here d.list is packed for display, while d.obj holds an inner Data whose flat
				// list feeds xsList.
				d.list = PictorialOperate.packing(d.list, size);
				if (!isfirst && xsList!=null) {
					xsList.addAll(((Data)d.obj).list);
				}else{
					xsList = ((Data)d.obj).list;
				}
				d.obj = null;
			}
		}
		return d;
	}
	
	
	@Override
	public void update() {
		initfooter();
		loading.setVisibility(View.GONE);
		if (data != null) {
			listview.setTag(oldtype);
			isloading = true;
			if (list_adapter == null) {
				onUpdate();
				if (data.obj != null) {
					((Listitem) data.obj).ishead = "true";
					data.list.add(0, (Listitem) data.obj);
				}
				list_adapter = new ListAdapter(data.list, parttype);

				if (hasADshow) {
					if (cad == null)
						cad = new ClientShowAd();
					cad.showAdFIXED(context, adType, list_adapter, adkeyword);
				}
				listview.setAdapter(list_adapter);
				// The packed rows are flattened back to single books. Fewer than 18 means the
				// source ran out, so message 2 is sent; otherwise message 6 is sent.
				List<PicItem> list = PictorialOperate.unboxing(data.list);
				if (list.size() < count * size) {
					handler.sendEmptyMessage(2);
				} else {
					handler.sendEmptyMessage(6);
				}
			} else {
				// 刷新
				if (page == 0 && data.obj != null) {
					((Listitem) data.obj).ishead = "true";
					data.list.add(0, (Listitem) data.obj);
				}
				list_adapter.addDatas(data.list);
				List<PicItem> list = PictorialOperate.unboxing(data.list);
				if (list.size() < count * size) {
					handler.sendEmptyMessage(2);
				} else {
					handler.sendEmptyMessage(6);
				}
			}
		}
	}

	View.OnClickListener clickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// This is the flat index set in getListItemview; it must be within xsList.
			int position = (Integer) v.getTag(R.id.image_text);
			Intent it = new Intent();
			it.setClass(context, ZhangjieActivity.class);
			it.putExtra("content",xsList.get(position));
			if (parttype.startsWith("AbsFavoritesActivity")) {
				// Favourites pass the category taken from oldtype, and other modes pass parttype.
				it.putExtra("type", oldtype.split("#")[1]);
			}else{
				it.putExtra("type", parttype);
			}
			startActivity(it);
		}
	};// end clickListener

	static class Viewitem {
		ImageView image;
		RelativeLayout image_bg;
		TextView text;
	}

	static class hold {
		public Viewitem[] vs;
	}
	
}
