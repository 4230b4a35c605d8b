/*
 * processBitmap downloads the url into its cache file only if the file is missing. It then decodes
 * in two passes: bounds only, then pixels at a power-of-two sample size.
 */
package com.utils.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;

/** Downloads into the cache folder, then decodes scaled down to about size pixels. */
public class ImageFetcher extends ImageWorker {
	public ImageFetcher(Context context, int size) {
		super(context);
		this.size = size;
	}

	@Override
	protected Bitmap processBitmap(String url) throws Exception {
		File f = mImageCache.file(url);
		if (!f.exists())
			ImageLoadUtils.save(url, f);
		BitmapFactory.Options o = new BitmapFactory.Options();
		o.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(f.getPath(), o);
		o.inSampleSize = 1;
		// The sample size doubles while both sides would stay at least size: a 1000x800 image with
		// size 200 stops at 4, which decodes to 250x200.
		while (o.outWidth / (o.inSampleSize * 2) >= size && o.outHeight / (o.inSampleSize * 2) >= size)
			o.inSampleSize *= 2;
		o.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(f.getPath(), o);
	}
}
