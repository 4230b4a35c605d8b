package com.ellavel.entity;

import android.graphics.drawable.Drawable;

/** A downloaded image and the url its view is tagged with (handler message 10005). */
public class DataTransport {
	public String url;
	public Drawable bit;
}
