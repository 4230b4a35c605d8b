/*
 * Holds the request URL prefixes used to fetch cartoon books, their sections and chapter pictures,
 * picture lists, magazines and their issues, and novels with their chapters. Most entries end in
 * an empty query parameter such as id=, nid=, mid=, sa= or gid=, so callers append the id to build
 * the full request. The three list URLs are complete as they stand.
 */
package com.ellavel.ecykr.utils;

import com.utils.Urls;

public class MyUrls extends Urls {
	/**
	 * Starts empty and, being public, static and not final, can be reassigned by any class at run
	 * time.
	 */
	public static String start = "";
	// 漫画书
	/**
	 * 获取漫画章节图片，调用：url+nid，nid为章节id
	 */
	public static final String cartoon_article_list_url = "http://cms.example/api_v2.php?action=cartoon_pic_list&nid=";
	/**
	 * 仙侠图片列表
	 */
	public static final String draw_list = "http://cms.example/api_v2.php?action=piclist&sa=";
	/**
	 * Ends with gid=, so the caller appends the picture group id, as with the other prefix URLs.
	 */
	public final static String draw_content_url = "http://cms.example/api_v2.php?action=picture&gid=";
	/**
	 * 取所有漫画书列表
	 */
	public static final String cartoon_list_url = "http://cms.example/api_v2.php?action=cartoon_list";
	/**
	 * 获取漫画列表 调用：url+id ， id: 为漫画id
	 */
	public static final String cartoon_section_list_url = "http://cms.example/api_v2.php?action=cartoon_section_list&id=";
	// 杂志
	/**
	 * 获取杂志列表地址 调用：url+mid , mid为杂志ID
	 */
	public static final String mag_article_list_url = "http://cms.example/api_v2.php?action=mag_article_list&mid=";
	/**
	 * 获取杂志期刊数据 调用：url+id id: 杂志ID
	 */
	public static final String mag_section_list_url = "http://cms.example/api_v2.php?action=mag_section_list&id=";
	/**
	 * 获取杂志期刊列表 调用：url
	 */
	public static final String mags_list_url = "http://cms.example/api_v2.php?action=mags_list";
	// 小说
	/**
	 * 获取小说列表 调用：url+nid nid:小说ID
	 */
	public static final String novel_article_list_url = "http://cms.example/api_v2.php?action=novel_article_list&nid=";
	/**
	 * 获取小说章节列表 调用：url+id id:小说ID
	 */
	public static final String novel_section_list_url = "http://cms.example/api_v2.php?action=novel_section_list&id=";
	/**
	 * 获取小说列表 调用：url
	 */
	public static final String novel_list_url = "http://cms.example/api_v2.php?action=novel_list";
}
