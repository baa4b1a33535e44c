/*
 * Stand-in for the Baidu map SDK's search parser base: it knows its search kind and its listener,
 * and a subclass turns a reply (null when the server could not be reached) into a result.
 */
package com.baidu.platform.base;

import com.baidu.mapapi.search.core.SearchResult;

public abstract class SearchParser {
	protected SearchType type;
	e listener;

	public void a(SearchType type) {
		this.type = type;
	}

	public void a(e listener) {
		this.listener = listener;
	}

	public abstract SearchResult a(String reply);
}
