/*
 * Drives a home-screen gallery of mixed content on top of HomeGalleryFragment. It fetches pages of
 * Listitem data, splits them by their sugfrom code into article and picture lists, builds one page
 * view per item, and sends taps to a matching detail screen. update() must run before clicks,
 * because itemClick reads the article_items and picture_items lists that update() fills. The mps
 * map links each gallery index to the list it joined. Sizes come from the screen width and height
 * stored in PerfHelper; findView computes them once and they are reused whenever views are built.
 */
package com.ellavel.ecykr.fragment;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ellavel.ad.ClientShowAd;
import com.ellavel.app.ShareApplication;
import com.ellavel.ecykr.R;
import com.ellavel.ecykr.dao.Listitem_xs;
import com.ellavel.ecykr.dao.MyJsonDao;
import com.ellavel.ecykr.ui.ArticleActivity;
import com.ellavel.ecykr.ui.ImageDetailActivity;
import com.ellavel.ecykr.ui.ManhuaZhangjieActivity;
import com.ellavel.ecykr.ui.ZhangjieActivity;
import com.ellavel.entity.Data;
import com.ellavel.entity.Listitem;
import com.ellavel.entity.PicItem;
import com.ellavel.fragment.HomeGalleryFragment;
import com.utils.Urls;
import com.utils.cache.ImageWorker;
import com.utils.cache.PerfHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Registers itself as its own click handler through newInstance_2, so the gallery's taps arrive at
 * itemClick below.
 */
public class HomeFragment extends HomeGalleryFragment implements HomeGalleryFragment.ItemClick {
	/**
	 * Pixel height of the description text and the number of lines that fit in it, both set in
	 * findView.
	 */
	private int height, maxLine;

	/**
	 * Returns the base type, so callers that only need HomeGalleryFragment get the same self-wired
	 * instance as newInstance_2.
	 */
	public static HomeGalleryFragment newInstance() {
		return newInstance_2();

	}

	public static HomeFragment newInstance_2() {
		HomeFragment mFragment = new HomeFragment();
		mFragment.setItemClick(mFragment);
		return mFragment;
	}

	private List<Listitem> allList = null;

	@Override
	public void findView() {
		super.findView();
		visible_time = 4000;
		int ivWidth = PerfHelper.getIntData(PerfHelper.phone_w);
		// Keeps the image at a 480:366 aspect ratio; a 480-pixel-wide screen gives 366.
		int ivHeight = ivWidth * 366 / 480;
		// Space left under the image after reserving 180 pixels; for an 800-pixel-high screen, 800
		// - 366 - 180 = 254.
		height = PerfHelper.getIntData(PerfHelper.phone_h) - ivHeight - 180;
		// Allows 40 pixels per line after 30 pixels of slack: (254 - 30) / 40 = 5 lines with
		// integer division.
		maxLine = (height - 30) / 40;
	}

	@Override
	public void setLayoutParams(ImageView img) {
		int ivWidth = PerfHelper.getIntData(PerfHelper.phone_w);
		int ivHeight = ivWidth * 366 / 480;
		img.setLayoutParams(new FrameLayout.LayoutParams(ivWidth, ivHeight));
	}

	@Override
	public void update() {
		// With nothing loaded yet, the loading indicator stays visible and the lists keep their
		// old content.
		if (data == null || data.list == null) {
			return;
		}
		loading.setVisibility(View.GONE);
		home_gallery_adapter = new HomeGalleryAdapter(data.list);
		home_gallery.setAdapter(home_gallery_adapter);
		all_items = (ArrayList) data.list;
		int count = data.list.size();
		// Clears all three collections first, so a reload does not append to the previous page's
		// entries.
		mps.clear();
		article_items.clear();
		picture_items.clear();
		for (int i = 0; i < count; i++) {
			Listitem item = (Listitem) data.list.get(i);
			switch (item.sugfrom) {
			case 0:
				// Maps the gallery index to the list the item joins, so that position can later be
				// traced to its group.
				mps.put(i, article_items);
				article_items.add(item);
				break;
			case 1:
				mps.put(i, picture_items);
				// Picture entries are copied into PicItem objects because the image viewer
				// receives that type.
				PicItem pic = new PicItem();
				pic.nid = item.nid;
				pic.title = item.title;
				pic.icon = item.icon;
				pic.des = item.des;
				pic.other = item.other;
				pic.n_mark = item.n_mark;
				picture_items.add(pic);
				break;
			// Other sugfrom values, such as 2 to 4, stay in all_items but join neither list.
			default:
				break;
			}

		}

	}

	@Override
	public void itemClick(Listitem li, int current_index, List current_items) {
		Intent it = new Intent();
		switch (li.sugfrom) {
		case 0:

			// Hands the full article list to ArticleActivity through a shared static, since only
			// the index and the item travel in the intent.
			ShareApplication.items = article_items;
			it.setClass(context, ArticleActivity.class);
			it.putExtra("current_index", current_index);
			it.putExtra("item", li);

			break;
		case 1:
			it.setClass(context, ImageDetailActivity.class);
			it.putExtra("current_index", current_index);
			// current_items must be the picture list, since the entry at current_index is cast to
			// PicItem.
			it.putExtra("content", (PicItem) current_items.get(current_index));
			it.putExtra("items", picture_items);
			break;
		case 2:
			it = zhangjieIntent(li, "zazi");
			break;
		case 3:
			it = zhangjieIntent(li, "xiaoshuo");
			break;
		case 4:
			it = zhangjieIntent(li, "manhua");
			break;

		default:
			// Unknown codes start no activity.
			return;
		}
		context.startActivity(it);
	}

	private Intent zhangjieIntent(Listitem li, String parttype) {
		Intent it = new Intent();
		it.setClass(context, ZhangjieActivity.class);
		Listitem_xs item = new Listitem_xs();
		item.cid = parttype;
		item.nid = li.nid;
		item.title = li.title;
		item.des = li.des;
		item.u_date = li.u_date;
		item.icon = li.icon;
		item.author = li.author;
		// li.other must hold at least four '#'-separated fields (status, type, keyword and the
		// rest); with fewer, the indexing throws.
		String[] str = li.other.split("#");
		item.status = str[0];
		item.type = str[1];
		item.keyword = str[2];
		item.other = str[3];
		item.getMark();
		// Comics switch the target to ManhuaZhangjieActivity and also carry a PicItem as the
		// parent extra; the other types keep ZhangjieActivity.
		if(parttype.equals("manhua")){
			PicItem o = new PicItem();
			o.nid= li.nid;
			o.title= li.title;
			o.icon= li.icon;
			o.des= li.des;
			o.cid= "manhua";
			o.other= li.other;
			o.getMark();
			it.putExtra("parent", o);
			it.setClass(context, ManhuaZhangjieActivity.class);
		}
		it.putExtra("type", parttype);
		it.putExtra("content", item);
		return it;
	}

	@Override
	public View getItemView(int position, Listitem li, View v, ViewGroup parent, int count, ImageWorker imageLoader) {
		// Builds and fills the page only when no view is recycled; a view that is passed in is
		// returned as it is.
		if (v == null) {
			v = LayoutInflater.from(context).inflate(R.layout.home_item, null);
			v.setLayoutParams(new Gallery.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			LinearLayout yuandian = (LinearLayout) v.findViewById(R.id.yuandian);
			ImageView[] load = new ImageView[count];
			// Adds one dot per gallery item and highlights the dot at position, so the row works
			// as a page indicator.
			for (int i = 0; i < count; i++) {
				load[i] = new ImageView(context);
				load[i].setImageResource(R.drawable.load_n);
				load[i].setPadding(7, 0, 0, 0);
				yuandian.addView(load[i]);
			}
			load[position].setImageResource(R.drawable.load_h);
			TextView des = (TextView) v.findViewById(R.id.home_item_des);
			TextView title = (TextView) v.findViewById(R.id.head_item_title);
			TextView date = (TextView) v.findViewById(R.id.head_item_date);
			TextView author = (TextView) v.findViewById(R.id.head_item_author);
			des.setHeight(height);
			des.setLines(maxLine);
			title.setText(li.title);
			String temp_des = li.des;
			// A literal "null" string from the feed is shown as empty text; the leading full-width
			// spaces indent the first line.
			if (temp_des != null && "null".equals(temp_des)) {
				temp_des = "";
			}
			des.setText("　　" + temp_des);
			date.setText(formatDate(li.u_date));
			author.setText(li.other);

			String icon = li.icon;
			ImageView img = (ImageView) v.findViewById(R.id.home_item_image);
			setLayoutParams(img);
			ImageView img_bg = (ImageView) v.findViewById(R.id.home_item_default_image);
			setLayoutParams(img_bg);
			// Icons of one character or less are ignored; ad items load from the ad host and all
			// others from the main host.
			if (null != icon && icon.trim().length() > 1) {
				if ("true".equals(li.isad)) {
					imageLoader.loadImage(ClientShowAd.ad_main + icon, img);
				} else {
					imageLoader.loadImage(Urls.main + icon, img);
				}
			}
			return v;

		}

		return v;
	}

	@Override
	public Data getHomeDataByNet(String url, int page, int length, boolean isfirst, int adcount) throws Exception {
		// The offset subtracts the ad count: page 2, length 10 and 1 ad give offset 19.
		return MyJsonDao.getJsonHomeString(url + "&offset=" + (page * length - adcount) + "&count=" + length, isfirst);
	}

	@Override
	public Data getHomeDataByDB(int page, int length) throws Exception {
		return super.getHomeDataByDB(page, length);
	}
}
