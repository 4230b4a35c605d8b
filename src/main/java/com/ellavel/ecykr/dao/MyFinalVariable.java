/*
 * Keys for the content parts. MyDataSource compares its local argument with PART_MANHUA to build
 * comic picture items.
 */
package com.ellavel.ecykr.dao;

public class MyFinalVariable {
	/**
	 * 漫画
	 */
	public final static String PART_MANHUA = "manhua";
	/**
	 * 杂志
	 */
	public final static String PART_ZAZHI = "zazi";
	/**
	 * 小说
	 */
	public final static String PART_XIAOSHUO = "xiaoshuo";
}
