package cn.alrovan.sdk.mer.common;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * 数据解包工具,解析数据格式:key1=value1&key2=value2
 * <p>
 */
public class HttpParameterUtils {

	// 工具类，构造方法私有
	private HttpParameterUtils() {

	}

	/**
	 * 解包方法 将字符串,按依赖切割符切除,保存在map,通过map方式返回
	 * 
	 * @param src
	 *            待解析的字符串
	 * @param splitOutChar
	 *            外层分隔符
	 * @param splitInnerChar
	 *            内层分隔符
	 * @return map对象
	 * 
	 */
	public static Map<String, String> unpackString(String src,
			String splitOutChar, String splitInnerChar) {
		Map<String, String> dataMap = new HashMap<String, String>();
		if (null == src || "".equals(src)) {
			return dataMap;
		}
		// The outer separator is a regex for String.split, so "|" or "." must be escaped. Trailing
		// empty pieces are dropped.
		String[] arr = src.split(splitOutChar);
		if (null == arr || arr.length <= 0) {
			return dataMap;
		}

		int len = arr.length;
		for (int i = 0; i < len; i++) {
			// A piece without the inner separator is skipped. Only the first separator splits, so
			// "a=b=c" gives key "a" and value "b=c". For a repeated key, the last value wins.
			int separatorIndex = arr[i].indexOf(splitInnerChar);
			if (separatorIndex < 0) {
				continue;
			}
			dataMap.put(arr[i].substring(0, separatorIndex),arr[i].substring(separatorIndex + 1,arr[i].length()));
		}
		return dataMap;
	}

	/**
	 * 打包方法 将内存参数,打包成为一个 数据包 String,即XXXX=YYYY&PPPP=UUUU
	 * 
	 * @param ncMap
	 *            对象
	 * @param splitOutChar
	 *            切割符一
	 * @param splitInnerChar
	 *            切割符二
	 * @return 打包后的字符串
	 * 
	 */
	public static String packString(Map<String, String> ncMap,
			String splitOutChar, String splitInnerChar) {

		// Pairs follow the map's iteration order. A null value is written as "null". An empty map
		// makes lastIndexOf return -1, and substring then throws.
		Set<String> pSet = ncMap.keySet();
		Iterator<String> iterator = pSet.iterator();

		StringBuffer sbf = new StringBuffer();
		while (iterator.hasNext()) {
			String key = iterator.next();
			String value = ncMap.get(key);
			sbf.append(key);
			sbf.append(splitInnerChar);
			sbf.append(value);
			sbf.append(splitOutChar);
		}

		String rtStr = sbf.toString();
		// Removes the trailing separator: {a=1} builds "a=1&", which becomes "a=1".
		rtStr = rtStr.substring(0, rtStr.lastIndexOf(splitOutChar));
		return rtStr;
	}

	public static void main(String[] args) {
		Map<String, String> map = HttpParameterUtils
				.unpackString(
						"merId=YOUR_MER_ID&version=v1.0&encode=UTF-8&encType=1&signType=1&zipType=0&keyIndex=1&de=YOUR_DE_DATA&transData=YOUR_TRANS_DATA",
						"&", "=");
		System.out.println(map);

	}

}
