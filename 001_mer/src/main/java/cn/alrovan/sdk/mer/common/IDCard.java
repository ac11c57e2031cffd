/*
 * Returns why an ID number fails, or an empty string when it passes. A 15-digit number is first
 * widened to the 17-digit body of an 18-digit one. Length, digits, province code and a real birth
 * date between 1900 and today are then checked in turn, and the first failure gives the message.
 * Only 18-digit numbers have their last character checked.
 */
package cn.alrovan.sdk.mer.common;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * 
 *  @类名  ：IDCard<br>
 *	@功能描述 [居民身份证号码校验（GB 11643）：18位及旧15位号码的地区码、出生日期和校验码]<br>
 *  <p>
 */
public class IDCard {

	// 省级地区码
	private static final List<String> AREA_CODES = Arrays.asList("11", "12", "13", "14", "15", "21", "22", "23", "31", "32", "33", "34", "35", "36", "37", "41", "42", "43", "44", "45", "46", "50", "51", "52", "53", "54", "61", "62", "63", "64", "65", "71", "81", "82", "91");

	// 前17位的加权因子
	private static final int[] WEIGHTS = { 7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2 };

	// 加权和模11对应的校验码
	private static final String CHECK_CODES = "10X98765432";

	/**
	 * @param idStr 身份证号码
	 * @return 合法返回""，否则返回不合法原因
	 */
	public static String IDCardValidate(String idStr) {
		if (idStr.length() != 15 && idStr.length() != 18) {
			return "号码长度应该为15位或18位";
		}
		// 15位号码补全为18位的前17位：出生年份前加"19"
		String ai = idStr.length() == 18 ? idStr.substring(0, 17) : idStr.substring(0, 6) + "19" + idStr.substring(6);
		if (!ai.matches("\\d{17}")) {
			return "15位号码应全为数字，18位号码除最后一位外应全为数字";
		}
		if (!AREA_CODES.contains(ai.substring(0, 2))) {
			return "地区编码错误";
		}
		SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd");
		df.setLenient(false);
		try {
			Date birthday = df.parse(ai.substring(6, 14));
			if (birthday.after(new Date()) || ai.substring(6, 10).compareTo("1900") < 0) {
				return "生日不在有效范围";
			}
		} catch (ParseException e) {
			return "生日无效";
		}
		if (idStr.length() == 18) {
			int sum = 0;
			for (int i = 0; i < 17; i++) {
				sum += (ai.charAt(i) - '0') * WEIGHTS[i];
			}
			// The weighted sum mod 11 picks the check code. A sum of 28 gives 28 % 11 = 6, which
			// is code '6', and a lower-case x passes as X.
			if (Character.toUpperCase(idStr.charAt(17)) != CHECK_CODES.charAt(sum % 11)) {
				return "校验码错误";
			}
		}
		return "";
	}
}
