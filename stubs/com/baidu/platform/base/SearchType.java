/*
 * Stand-in for the Baidu map SDK's search kinds, which a search's parser is told.
 */
package com.baidu.platform.base;

public enum SearchType {
	DISTRICT_SEARCH
}
