package com.ellavel.apptime;

import java.util.Date;

/**
 * Marks the start of reading an item (kind, id, source "net"/"local"). The app keeps no reading
 * statistics and sends none, so nothing is recorded.
 */
public class SetApptime {
	public SetApptime(Date start, String kind, String id, String source) {
	}
}
