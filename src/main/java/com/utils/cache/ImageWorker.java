package com.utils.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Loads images off the main thread into ImageViews; the last url asked for a view wins. */
public abstract class ImageWorker {
	private static final ExecutorService pool = Executors.newFixedThreadPool(3);
	public ImageCache mImageCache;
	/** The size bitmaps are decoded at; part of the memory-cache key, as workers of several sizes share a cache. */
	protected int size;
	private ImageWorkerAdapter adapter;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Map<ImageView, String> pending = new WeakHashMap<ImageView, String>();

	/** The urls of a pager: one per position. */
	public static abstract class ImageWorkerAdapter {
		public abstract Object getItem(int position);

		public abstract int getSize();
	}

	protected ImageWorker(Context context) {
		mImageCache = ImageCache.findOrCreateCache(context, new ImageCache.ImageCacheParams("images"));
	}

	public void setImageCache(ImageCache cache) {
		mImageCache = cache;
	}

	public void setAdapter(ImageWorkerAdapter a) {
		adapter = a;
	}

	public ImageWorkerAdapter getAdapter() {
		return adapter;
	}

	/** Returns the bitmap of the url; runs off the main thread. */
	protected abstract Bitmap processBitmap(String url) throws Exception;

	public void loadImage(final String url, final ImageView view) {
		final ImageCache cache = mImageCache;
		final String key = size + url;
		Bitmap b = cache.get(key);
		if (b != null) {
			pending.remove(view);
			view.setImageBitmap(b);
			return;
		}
		pending.put(view, url);
		pool.execute(new Runnable() {
			public void run() {
				try {
					final Bitmap bm = processBitmap(url);
					if (bm == null)
						return;
					cache.put(key, bm);
					handler.post(new Runnable() {
						public void run() {
							if (url.equals(pending.get(view))) {
								pending.remove(view);
								view.setImageBitmap(bm);
							}
						}
					});
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	public void cancelWork(ImageView view) {
		pending.remove(view);
	}
}
