/*
 * Builds an initials string from Chinese text with pinyin4j: each character is looked up in
 * lowercase, toneless form, the first letter of its first reading is kept, and a character with no
 * reading is copied unchanged.
 */
package com.belvoro.capitallib.util;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

/**
 * Pinyin of Chinese text.
 */
public class PinYinUtil {

	/**
	 * The first letter of each character's pinyin, e.g. "北京大学" gives "bjdx"; other characters
	 * are kept as they are.
	 */
	public static String getPinYinHeadChar(String chinese) {
		HanyuPinyinOutputFormat format = new HanyuPinyinOutputFormat();
		format.setCaseType(HanyuPinyinCaseType.LOWERCASE);
		format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
		StringBuilder head = new StringBuilder();
		for (char c : chinese.toCharArray()) {
			String[] pinyin = null;
			try {
				// A character with several readings yields several entries, and only the first is
				// used; a character with no reading gives null.
				pinyin = PinyinHelper.toHanyuPinyinStringArray(c, format);
			} catch (BadHanyuPinyinOutputFormatCombination e) {
				e.printStackTrace();
			}
			if (pinyin != null && pinyin.length > 0 && pinyin[0].length() > 0) {
				head.append(pinyin[0].charAt(0));
			} else {
				head.append(c);
			}
		}
		return head.toString();
	}
}
