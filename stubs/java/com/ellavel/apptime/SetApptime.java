package com.ellavel.apptime;

import java.util.Date;

/**
 * Stand-in for the maker's reading-time statistics service. Screens mark the start of reading
 * an item (kind, id, source "net"/"cache"); the service is not part of this project, so nothing
 * is recorded or sent.
 */
public class SetApptime {
	public SetApptime(Date start, String kind, String id, String source) {
	}
}
