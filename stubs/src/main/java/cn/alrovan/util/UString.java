/*
 * Stand-in for the gateway maker's string helper cn.alrovan.util.UString, which no registry serves:
 * only the members that the SDK calls.
 */
package cn.alrovan.util;

import java.util.ArrayList;
import java.util.List;

public class UString {

	/**
	 * True for null and for a value whose text is blank.
	 */
	public static boolean isEmpty(Object obj) {
		return obj == null || obj.toString().trim().length() == 0;
	}

	public static boolean isStrEmpty(String str) {
		return isEmpty(str);
	}

	/**
	 * Splits on the literal separator and keeps every empty field, trailing ones too: "1,2,,4," has five fields.
	 */
	public static String[] split(String str, String separator) {
		List<String> fields = new ArrayList<String>();
		int start = 0;
		int i;
		while ((i = str.indexOf(separator, start)) >= 0) {
			fields.add(str.substring(start, i));
			start = i + separator.length();
		}
		fields.add(str.substring(start));
		return fields.toArray(new String[fields.size()]);
	}

	/**
	 * True for a non-empty string of the digits 0 to 9 only.
	 */
	public static boolean isStrNum(String str) {
		return str != null && str.matches("\\d+");
	}
}
