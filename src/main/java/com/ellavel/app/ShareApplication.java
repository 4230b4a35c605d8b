package com.ellavel.app;

import android.app.Application;
import android.util.DisplayMetrics;

import com.ellavel.R;
import com.ellavel.entity.PicItem;
import com.utils.FileUtils;
import com.utils.Utils;
import com.utils.cache.DBHelper;
import com.utils.cache.ImageFetcher;
import com.utils.cache.ImageWorker;
import com.utils.cache.PerfHelper;

import java.util.List;

/** Sets up preferences, screen size, database, parts and the image loader at start. */
public class ShareApplication extends Application {
	/** The list the article screen pages through. */
	@SuppressWarnings("rawtypes")
	public static List items;
	/** The picture groups the picture screen pages through. */
	public static List<PicItem> draw_items;
	/** User parameters appended to article addresses. */
	public static String mainurl;
	public static ImageWorker mImageWorker;
	public static boolean debug;

	@Override
	public void onCreate() {
		super.onCreate();
		items = null;
		draw_items = null;
		mainurl = "";
		PerfHelper.getPreferences(this);
		PerfHelper.setInfo("push_switcher", true); // nothing else turns push on: on from the first start
		DisplayMetrics dm = getResources().getDisplayMetrics();
		PerfHelper.setInfo(PerfHelper.phone_w, dm.widthPixels);
		PerfHelper.setInfo(PerfHelper.phone_h, dm.heightPixels);
		Utils.init(this);
		FileUtils.sdPath = getCacheDir().getAbsolutePath() + "/";
		DBHelper.init(this);
		DBHelper.getDBHelper().initparts();
		mImageWorker = new ImageFetcher(this, getResources().getDimensionPixelSize(R.dimen.image_home_size));
	}
}
