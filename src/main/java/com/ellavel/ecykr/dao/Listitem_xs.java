/*
 * Extends the shared item type with flags stored as the strings "false" or other text, plus extra
 * metadata. Equality depends on isad and nid only, so two items with the same nid still differ
 * when only one is an ad.
 */
package com.ellavel.ecykr.dao;

import com.ellavel.entity.Items;

public class Listitem_xs extends Items {
	/**
	 * 是不是头条
	 */
	public String ishead = "false";
	/**
	 * 是不是广告
	 */
	public String isad = "false";

	public String author;
	public String keyword;
	public Integer sugfrom;
	public String status;
	public String u_date;
	public String type;
	public String share_image;
	public String list_type;
	/**
	 * 是否阅读过
	 */
	public Integer isread = 0;

	/**
	 * Uses the same two fields as equals, so equal items land in the same hash bucket. Fields such
	 * as title or isread never affect set or map lookups.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((isad == null) ? 0 : isad.hashCode());
		result = prime * result + ((nid == null) ? 0 : nid.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		Listitem_xs other = (Listitem_xs) obj;
		if (isad == null) {
			if (other.isad != null)
				return false;
		} else if (!isad.equals(other.isad))
			return false;
		if (nid == null) {
			if (other.nid != null)
				return false;
		} else if (!nid.equals(other.nid))
			return false;
		return true;
	}
}
