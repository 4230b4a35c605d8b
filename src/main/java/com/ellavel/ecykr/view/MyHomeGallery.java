package com.ellavel.ecykr.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Gallery;

/** The reading section's book gallery (layout main_yuedu). */
public class MyHomeGallery extends Gallery {
	public MyHomeGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
