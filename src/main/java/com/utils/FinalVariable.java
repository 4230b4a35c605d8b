package com.utils;

public class FinalVariable {
	/** Product id sent with device registration and article pages. */
	public static final String pid = "ecykr";
	/** Vibration on long press, ms. */
	public static final long timer = 50;
}
