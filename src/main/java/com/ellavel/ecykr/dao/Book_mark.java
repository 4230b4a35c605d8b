/*
 * Record that ties a book id and two related ids to a type, with the same fields as ArticleMark
 * minus its mark string. String fields start empty.
 */
package com.ellavel.ecykr.dao;

import com.ellavel.entity.Entity;

public class Book_mark extends Entity {
	public Integer c_id;
	public String jie_id = "";
	public String zhang_id = "";
	/**
	 * 条形码
	 */
	public String book_id = "";
	public String type = "";

	public Book_mark() {
	}

	public Book_mark(String bid, String zid, String jid, String type) {
		this.book_id = bid;
		this.zhang_id = zid;
		this.jie_id = jid;
		this.type = type;
	}

}
