/*
 * Stand-in for the Baidu map SDK's search request base: a service address and its query, each
 * value URL-encoded.
 */
package com.baidu.platform.base;

import com.baidu.platform.comjni.util.AppMD5;

public abstract class SearchRequest {
	private final StringBuilder url;

	protected SearchRequest(String address) {
		url = new StringBuilder(address);
	}

	/** Adds a parameter to the query; a null value is left out. */
	protected void a(String key, String value) {
		if (value != null) {
			url.append(url.indexOf("?") < 0 ? '?' : '&').append(key).append('=').append(AppMD5.encodeUrlParamsValue(value));
		}
	}

	public String a() {
		return url.toString();
	}
}
