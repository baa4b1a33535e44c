/*
 * Static helpers for strings: blank checks, dashless random UUIDs, phone and email pattern checks,
 * number parsing that falls back to a caller's default, a letter-code to two-digit-code lookup,
 * plan-number assembly, and upper-case hex encoding and decoding. Most methods stand alone.
 * getProjectNumber builds on getCarCode, and encode and decode both index the shared hexString
 * table, so a character's position in it is its nibble value.
 */
package com.QuareTo.integrate.utils;

import java.io.ByteArrayOutputStream;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class StringUtils {
	/**
	 * 判断字符串是否为空
	 * 
	 * @param str
	 * @return
	 */
	public static boolean isEmpty(String str) {
		// Trimming first makes whitespace-only input count as empty, so "  " gives true.
		return str == null || str.trim().equals("");
	}

	/**
	 * 判断字符串是否为空，与isEmpty相反
	 * 
	 * @param str
	 * @return
	 */
	public static boolean isNotEmpty(String str) {
		return !isEmpty(str);
	}

	/**
	 * 获取UUID 去掉 -
	 * 
	 * @return uuid
	 */
	public static String getUUID() {
		// The 36-character UUID text loses its four dashes, leaving 32 hex characters.
		return UUID.randomUUID().toString().replace("-", "");
	}

	/**
	 * 判断手机号是否合法
	 * 
	 * @param mobiles
	 * @return
	 */
	public static boolean isMobileNO(String mobiles) {
		// The whole string must be 11 digits with a leading 1, for example "13812345678". The
		// pattern is compiled on every call.
		Pattern p = Pattern.compile("^((1[0-9][0-9]))\\d{8}$");
		// A null argument throws NullPointerException. Surrounding spaces are removed before
		// matching.
		Matcher m = p.matcher(mobiles.trim());
		return m.matches();
	}

	/**
	 * 判定邮箱
	 * 
	 * @param email
	 * @return
	 */
	public static boolean isEmail(String email) {
		boolean check = false;
		if (email == null || "".equals(email)) {
			check = false;
		} else {
			Pattern p = Pattern.compile("[a-zA-Z0-9_-]+@\\w+\\.[a-z]+(\\.[a-z]+)?");
			Matcher m = p.matcher(email);
			check = m.matches();
		}
		return check;
	}

	/**
	 * 验证字符串是否为int 若是返回int值，否则默认值defaultVaule
	 * 
	 * 失败返回默认值
	 * 
	 * @param str
	 *            带验证的字符串
	 * @param defaultVaule
	 *            错误默认值
	 */
	public static int StringToInt(String str, int defaultVaule) {
		int value = defaultVaule;
		try {
			// Any exception keeps the default, for example null or "12.5", which Integer.valueOf
			// rejects.
			value = Integer.valueOf(str);
		} catch (Exception e) {
		}
		return value;
	}

	/**
	 * 验证字符串是否为Long
	 * 
	 * 失败返回默认值
	 * 
	 * @param str
	 *            带验证的字符串
	 * @param defaultVaule
	 *            错误默认值
	 */
	public static Long StringToLong(String str, Long defaultVaule) {
		// The default is a Long and may be null, in which case a failed parse returns null.
		Long value = defaultVaule;
		try {
			value = Long.valueOf(str);
		} catch (Exception e) {
		}
		return value;
	}

	/**
	 * 验证字符串是否为Float
	 * 
	 * 失败返回默认值
	 * 
	 * @param str
	 *            带验证的字符串
	 * @param defaultVaule
	 *            错误默认值
	 */
	public static float StringToFloat(String str, float defaultVaule) {
		float value = defaultVaule;
		try {
			// Float.valueOf also accepts forms such as "1e3" (1000.0). Null input fails and the
			// default is kept.
			value = Float.valueOf(str);
		} catch (Exception e) {
		}
		return value;
	}

	/**
	 * 验证字符串是否为double 若是返回double值，否则默认值defaultVaule
	 * 
	 * 失败返回默认值
	 * 
	 * @param str
	 *            带验证的字符串
	 * @param defaultVaule
	 *            错误默认值
	 */
	public static double StringToDouble(String str, double defaultVaule) {
		double value = defaultVaule;
		try {
			value = Double.valueOf(str);
		} catch (Exception e) {
		}
		return value;
	}

	/**
	 * 获取车种2位代码
	 * 
	 * @param value
	 * @return
	 */
	public static String getCarCode(String value) {
		// Codes with no case fall back to "21", the same as "C1". A null value makes the switch
		// throw NullPointerException.
		String code = "21";
		switch (value) {
		case "A1":
			code = "01";
			break;
		case "A2":
			code = "02";
			break;
		case "A3":
			code = "03";
			break;
		case "B1":
			code = "11";
			break;
		case "B2":
			code = "12";
			break;
		case "C1":
			code = "21";
			break;
		case "C2":
			code = "22";
			break;
		case "C3":
			code = "23";
			break;
		case "C4":
			code = "24";
			break;
		case "C5":
			code = "25";
			break;
		case "D":
			code = "31";
			break;
		case "E":
			code = "32";
			break;
		case "F":
			code = "33";
			break;
		case "M":
			code = "41";
			break;
		case "N":
			code = "42";
			break;
		case "P":
			code = "43";
			break;
		}
		return code;
	}

	/**
	 * 获取计划id：4+车种2位码+科目1位码+执教地点码+0000
	 * 
	 */
	public static String getProjectNumber(String carcode, String subjectnumber, String incode) {
		String placeCode = "";
		// Only the first character of incode selects the place code. An empty incode throws
		// StringIndexOutOfBoundsException.
		String code = incode.substring(0, 1);
		// Subject "1" uses the first table. Every other subject value uses the second.
		if (subjectnumber.equals("1")) {
			switch (code) {
			case "1":
			case "2":
			case "3":
			case "4":
				placeCode = "01";
				break;
			case "5":
			case "6":
				placeCode = "02";
				break;
			default:
				placeCode = "01";
				break;
			}
		} else {
			switch (code) {
			case "1":
				placeCode = "48";
				break;
			case "2":
			case "3":
				placeCode = "41";
				break;
			case "4":
				placeCode = "42";
				break;
			case "5":
			case "6":
				placeCode = "45";
				break;
			case "7":
				placeCode = "47";
				break;		
			default:
				placeCode = "41";
				break;
			}
		}
		// Example: carcode "C1", subject "2", incode "4…" gives "4" + "21" + "2" + "42" + "0000" =
		// "4212420000".
		return "4" + getCarCode(carcode) + subjectnumber + placeCode + "0000";
		
	}

	/**
	 * 字节数组转为大写十六进制字符串
	 */
	public static String encode(byte[] buff) {
		// Each byte becomes exactly two characters, so the capacity is set to fit.
		StringBuilder sb = new StringBuilder(buff.length * 2);
		for (int i = 0; i < buff.length; i++) {
			// The byte is promoted to int before masking. Byte 0xFF therefore gives (0xF0 >> 4) =
			// 15, then 'F', for both nibbles.
			sb.append(hexString.charAt((buff[i] & 0xf0) >> 4));
			sb.append(hexString.charAt((buff[i] & 0x0f) >> 0));
		}
		return sb.toString();
	}

	/**
	 * 十六进制字符串转为字节数组，失败返回null
	 */
	public static byte[] decode(String hexStr) {
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream(hexStr.length() / 2);
			// Characters are read in pairs. An odd length makes charAt(i + 1) throw, which is
			// caught, and null is returned.
			for (int i = 0; i < hexStr.length(); i += 2) {
				// High nibble shifted left by 4, OR low nibble. For example, "7F" gives 7 << 4 |
				// 15 = 127. Only characters found in hexString map to nibble values.
				baos.write((hexString.indexOf(hexStr.charAt(i)) << 4 | hexString.indexOf(hexStr.charAt(i + 1))));
			}
			return baos.toByteArray();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return null;
	}

	private final static String hexString = "0123456789ABCDEF";

}
