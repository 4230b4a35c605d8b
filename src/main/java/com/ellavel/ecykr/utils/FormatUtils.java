package com.ellavel.ecykr.utils;

/**
 * 帮助类
 * 
 */
public class FormatUtils {
	/**
	 * Values for type in getString: chapter, section, and comic-section numbering.
	 */
	public static final int FORMAT_ZHANG = 1;
	public static final int FORMAT_JIE = 2;
	public static final int FORMAT_MANHUA_JIE = 3;

	public static String getString(int pos, int type) {
		// Comic sections get only a zero-padded number, so 5 becomes "05".
		if (type == FORMAT_MANHUA_JIE) {
			return String.format("%02d", pos);
		}
		String string = FormatUtils.getChinese(pos + "", 0);
		if (type == FORMAT_ZHANG) {
			return String.format("第%s章：", string);
		} else {
			return String.format("第%s节：", string);
		}
	}

	/**
	 * 数字转中文 只处理到9999亿
	 * 
	 * @param number
	 *            数字字符串
	 * @param level
	 *            分段级别：1 追加“万”，2 追加“亿”
	 * @return 中文数字
	 */
	public static String getChinese(String number, int level) {
		// The low-part recursion passes level - 1, which can go negative. It is treated as level
		// 0.
		if (level < 0) {
			level = 0;
		}
		String result = "";
		// Splits off the last four digits and recurses on the rest one level up. "10005" becomes
		// "一万" + "零五", which gives "一万零五".
		if (number.length() > 4) {
			result = getChinese(number.substring(0, number.length() - 4), level + 1)
					+ getChinese(number.substring(number.length() - 4, number.length()), level - 1);
		} else {
			for (int i = 0; i < number.length(); i++) {
				switch (number.charAt(i)) {
				case '0':
					// A run of zeros collapses into one 零, and no unit follows a zero. 105 gives
					// "一百零五".
					if (!result.endsWith("零")) {
						result = result + "零";
					}
					break;
				case '1':
					result += "一";
					break;
				case '2':
					result += "二";
					break;
				case '3':
					result += "三";
					break;
				case '4':
					result += "四";
					break;
				case '5':
					result += "五";
					break;
				case '6':
					result += "六";
					break;
				case '7':
					result += "七";
					break;
				case '8':
					result += "八";
					break;
				case '9':
					result += "九";
					break;
				}
				if (!result.endsWith("零")) {
					switch (number.length() - 1 - i) {
					case 3:
						result += "千";
						break;
					case 2:
						result += "百";
						break;
					case 1:
						result += "十";
						break;
					}
				}
			}
		}
		if (result.length() > 0) {
			// At most one trailing 零 can exist, since runs collapse. It is dropped, so 10 ends as
			// "一十".
			if (result.lastIndexOf("零") == result.length() - 1) {
				result = result.substring(0, result.length() - 1);
			}
		}
		// An all-zero 万 group adds no 万 after 亿: 100000005 gives "一亿零五".
		if (level == 1 && !result.endsWith("亿")) {
			result += "万";
		}
		if (level == 2) {
			result += "亿";
		}
		return result;
	}
}
