/*
 * Stand-in for the Baidu map SDK's search result listener: receives the parser's result.
 */
package com.baidu.platform.base;

public interface e<T> {
	void a(T result);
}
