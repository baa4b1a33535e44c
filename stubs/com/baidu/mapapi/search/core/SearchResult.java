/*
 * Stand-in for the Baidu map SDK's SearchResult: the error of a search's result.
 */
package com.baidu.mapapi.search.core;

public class SearchResult {
	public ERRORNO error;

	public enum ERRORNO {
		NO_ERROR, RESULT_NOT_FOUND, NETWORK_ERROR
	}
}
