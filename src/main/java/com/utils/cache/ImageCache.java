/*
 * Keeps one instance per folder name. Each instance holds an LRU of decoded bitmaps in memory and
 * maps urls to files under that folder for ImageFetcher; clearCaches empties both.
 */
package com.utils.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

import com.utils.FileUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/** Decoded bitmaps in memory, downloaded files under FileUtils.sdPath + dir. */
public class ImageCache {
	private static final Map<String, ImageCache> caches = new HashMap<String, ImageCache>();
	private final String dir;
	/**
	 * Sized in bytes, at an eighth of the heap limit, with each bitmap counted by its byte count,
	 * so the least recently used bitmaps are evicted first once it is full.
	 */
	private final LruCache<String, Bitmap> memory = new LruCache<String, Bitmap>(
			(int) (Runtime.getRuntime().maxMemory() / 8)) {
		@Override
		protected int sizeOf(String key, Bitmap b) {
			return b.getByteCount();
		}
	};

	public static class ImageCacheParams {
		String dir;

		public ImageCacheParams(String dir) {
			this.dir = dir;
		}
	}

	private ImageCache(String dir) {
		this.dir = dir;
	}

	public static synchronized ImageCache findOrCreateCache(Context context, ImageCacheParams params) {
		ImageCache c = caches.get(params.dir);
		if (c == null)
			caches.put(params.dir, c = new ImageCache(params.dir));
		return c;
	}

	Bitmap get(String url) {
		return memory.get(url);
	}

	void put(String url, Bitmap b) {
		memory.put(url, b);
	}

	File file(String url) {
		// The file name is the url's hashCode in hex; a hash of -1 gives "ffffffff".
		return new File(FileUtils.sdPath + dir, Integer.toHexString(url.hashCode()));
	}

	public void clearCaches() {
		memory.evictAll();
		File[] files = new File(FileUtils.sdPath + dir).listFiles();
		// listFiles gives null when the folder doesn't exist yet.
		if (files != null)
			for (File f : files)
				f.delete();
	}
}
