package com.drarador.objectlist;

import com.drarador.base.OTJson;

import java.util.ArrayList;

/**
 * A provider's current rows and whether the server has more of them.
 */
public class ListDataWrapper {
	ArrayList<?> dataList = new ArrayList<Object>();
	boolean hasMore;

	/**
	 * Re-reads "list" and "has_more" from a data model's list store; the list is shared, not copied.
	 */
	public void updateFrom(OTJson listStore) {
		Object list = listStore.getJsonForKey("list").json;
		// Anything but an ArrayList under "list" leaves an empty list, so count() then returns 0.
		dataList = list instanceof ArrayList ? (ArrayList<?>) list : new ArrayList<Object>();
		hasMore = listStore.getBoolForKey("has_more");
	}

	public int count() {
		return dataList.size();
	}
}
