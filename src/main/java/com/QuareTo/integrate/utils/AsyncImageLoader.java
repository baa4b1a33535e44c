package com.QuareTo.integrate.utils;

/**
 * 异步图片加载（BaseActivity 中仅作字段类型）
 */
public class AsyncImageLoader {
}
