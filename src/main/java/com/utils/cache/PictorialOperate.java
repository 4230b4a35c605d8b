package com.utils.cache;

import com.ellavel.entity.PicItem;
import com.ellavel.entity.Pictorial;

import java.util.ArrayList;
import java.util.List;

/** Packs pictures into grid rows of size (the last row may be short) and back. */
public class PictorialOperate {
	public static ArrayList<Pictorial> packing(List<PicItem> list, int size) {
		ArrayList<Pictorial> rows = new ArrayList<Pictorial>();
		for (int i = 0; i < list.size(); i++) {
			if (i % size == 0)
				rows.add(new Pictorial());
			rows.get(rows.size() - 1).piclist.add(list.get(i));
		}
		return rows;
	}

	public static List<PicItem> unboxing(List<Pictorial> rows) {
		List<PicItem> l = new ArrayList<PicItem>();
		for (Pictorial p : rows)
			l.addAll(p.piclist);
		return l;
	}
}
