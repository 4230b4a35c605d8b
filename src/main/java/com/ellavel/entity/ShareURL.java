package com.ellavel.entity;

/** A readitem row: nid holds the read item's n_mark. */
public class ShareURL extends Entity {
	public Integer c_id;
	public String nid;
	public String share_image;
}
