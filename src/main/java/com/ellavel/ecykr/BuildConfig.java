package com.ellavel.ecykr;

// Wrapper for environment-specific properties
public final class BuildConfig {
	public final static boolean DEBUG = true;

}
