/*
 * Carries one fetched page: its rows in list, plus extra values.
 */
package com.ellavel.entity;

import java.util.List;

public class Data extends Entity {
	@SuppressWarnings("rawtypes")
	public List list;
	public Object obj;
	public Object obj1;
	public String date;
}
