/*
 * Digests the UTF-8 bytes of the text with the named MessageDigest and encodes the result with
 * StringUtils.encode; a null text also gives null.
 */
package com.QuareTo.integrate.utils;

import java.security.MessageDigest;

/**
 * 摘要工具
 */
public class EncodeUtil {

	/**
	 * 按给定算法（如 MD5）计算摘要，返回十六进制字符串；算法不可用时返回 null
	 */
	public static String getEncode(String algorithm, String text) {
		try {
			MessageDigest digest = MessageDigest.getInstance(algorithm);
			return StringUtils.encode(digest.digest(text.getBytes("UTF-8")));
		} catch (Exception e) {
			return null;
		}
	}
}
