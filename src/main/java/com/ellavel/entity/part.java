/*
 * Pairs a section key, part_sa, with its display name, part_name.
 */
package com.ellavel.entity;

/** A part_list row. */
public class part extends Entity {
	public Integer c_id;
	public String part_type;
	public String part_name;
	public String part_sa;
}
