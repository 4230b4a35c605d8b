/*
 * An article row; ishead and isad hold the strings "true" or "false".
 */
package com.ellavel.entity;

public class Listitem extends Items {
	public String ishead = "false";
	public String isad = "false";
	public String author;
	public String u_date;
	public String list_type;
	public Integer sugfrom;
}
