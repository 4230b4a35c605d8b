/*
 * A stored item. getMark sets n_mark to cid_nid, so cid 5 and nid 12 give 5_12.
 */
package com.ellavel.entity;

public class Items extends Entity {
	public Integer c_id;
	public String nid;
	public String title;
	public String des;
	public String icon;
	public String other;
	public String n_mark;
	public String cid;

	public void getMark() {
		n_mark = cid + "_" + nid;
	}
}
