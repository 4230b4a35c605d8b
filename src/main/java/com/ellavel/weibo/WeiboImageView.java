/*
 * Wraps one ImageView that keeps its image's proportions. setImg only stores the two addresses;
 * the first load is left to the caller. Each tap flips isThumb and reloads through the shared
 * ShareApplication.mImageWorker, so the first tap shows the middle picture.
 */
package com.ellavel.weibo;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.ellavel.app.ShareApplication;

/** A status picture: shows the thumbnail, a tap switches between it and the middle-sized picture. */
public class WeiboImageView extends FrameLayout implements View.OnClickListener {
	public ImageView img_view;
	public boolean isThumb = true;
	private String thumb, middle;

	public WeiboImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		img_view = new ImageView(context);
		img_view.setAdjustViewBounds(true);
		addView(img_view);
		setOnClickListener(this);
	}

	public void setImg(String thumb, String middle) {
		this.thumb = thumb;
		this.middle = middle;
	}

	public void onClick(View v) {
		isThumb = !isThumb;
		ShareApplication.mImageWorker.loadImage(isThumb ? thumb : middle, img_view);
	}
}
