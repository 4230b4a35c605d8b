package com.ellavel.entity;

import java.util.ArrayList;
import java.util.List;

/** One grid row of pictures. */
public class Pictorial extends Entity {
	public List<PicItem> piclist = new ArrayList<PicItem>();
}
