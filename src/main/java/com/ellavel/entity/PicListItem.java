package com.ellavel.entity;

/** One picture of a group (listitempicitem). */
public class PicListItem extends Entity {
	public Integer c_id;
	public String nid;
	public String title;
	public String des;
	public String icon;
	public String author;
	public String n_mark;
}
