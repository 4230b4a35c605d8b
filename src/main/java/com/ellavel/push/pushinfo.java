package com.ellavel.push;

import com.ellavel.entity.Entity;

/** A received push (table "push"): article id, message, and the push's id. */
public class pushinfo extends Entity {
	public Integer c_id;
	public String nid;
	public String info;
	public String pushdate;
}
