/*
 * Item of a book's listing whose n_mark key is set by calling one of the two get methods, which
 * write the field and return nothing.
 */
package com.ellavel.ecykr.dao;

import com.ellavel.entity.Entity;

public class BookItems extends Entity {
	public Integer c_id;
	/**
	 * 图片
	 */
	public String icon = "";
	/**
	 * id
	 */
	public String nid = "";
	/**
	 * 描述
	 */
	public String des = "";
	/**
	 * 标题
	 */
	public String title = "";
	public String cid = "";
	/**
	 * 其他字段
	 */
	public String other = "";
	/**
	 * 条形码
	 */
	public String book_id = "";
	/**
	 * 顺序
	 */
	public Integer section;
	/**
	 * 评论数
	 */
	public Integer comment_totals = 0;
	public String n_mark = "";

	/**
	 * For example, nid "3" and book_id "B1" give n_mark "3_B1". The next method puts cid in the
	 * middle, giving "3_C_B1" when cid is "C".
	 */
	public void getMarkZh() {
		this.n_mark = nid + "_" + book_id;
	}

	public void getMarkJie() {
		this.n_mark = nid + "_" + cid + "_" + book_id;
	}

}
