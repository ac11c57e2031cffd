package cn.alrovan.sdk.mer.common;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class HttpParameterUtils {
	private HttpParameterUtils() {
	}
	/**
	 * 将 AB=1;BB=2;CC=3这样参数字符串解析到哈希表中，外层分隔符和内层分隔符由参数指定
	 * 
	 * @param src
	 * @return
	 */
	public static Map<String, String> unpackString(String src,String splitOutChar,String splitInnerChar) {
		Map<String, String> dataMap = new HashMap<String, String>();

		if (src == null || "".equals(src)) {
			return dataMap;
		}

		// The outer separator is a regular expression, so a caller must escape characters such as
		// "|" or ".".
		String[] arr = src.split(splitOutChar);
		if (arr == null || arr.length <= 0) {
			return dataMap;
		}		 
		 
		int len = arr.length;
		for (int i = 0; i < len; i++) {
			// Each pair splits at its first inner separator, so a value may contain it, like the
			// "=" padding in de. A piece without it is skipped. A repeated key keeps its last value.
			int separatorIndex=arr[i].indexOf(splitInnerChar);
			if (separatorIndex < 0) {
				continue;
			}
			dataMap.put(arr[i].substring(0, separatorIndex), arr[i].substring(separatorIndex + 1, arr[i].length()));
		}

		return dataMap;
	}
	public static String packString(Map<String, String> ncMap,String splitOutChar,String splitInnerChar){
		Set<String> pSet=ncMap.keySet();
		Iterator<String> iterator=pSet.iterator();
		String key;
		String value;
		StringBuffer sbf=new StringBuffer();
		while(iterator.hasNext()){
			key=iterator.next();
			value=ncMap.get(key);
			sbf.append(key);
			sbf.append(splitInnerChar);
			sbf.append(value);
			sbf.append(splitOutChar);
		}
	    String rtStr=sbf.toString();
	    // Removes the separator after the last pair. Pair order follows the map's iteration order.
	    rtStr=rtStr.substring(0, rtStr.lastIndexOf(splitOutChar));
		return rtStr;
	}
	
	public static void main(String[] args) {
		Map<String,String> map=unpackString("merId=MERCHANT_ID&version=v1.0&encode=UTF-8&encType=1&signType=1&zipType=0&keyIndex=1&de=g19dUYG2KaJzPtrobLin3c+s+IyyNcycPZxHh3KW38X+3PUSxVaT2HiQcCfLHPtdVF6FIRSFp82B84Gg7E7l3dOqt5stA+XP3IDVwekTnnTEhJKDWWtofdCCoRcSKMHy15lBuNd15XGui0vSeCnWKmRcmaMxVEwzxObJkyvNY9c=&transData=Lp9tnJblsNo19QfAjmV4VuY%2Bmb%2FUB2%2Fq55UpGwPIkuA6RavFgQZGMIM52%2BFBugoARnqAIAfuzjSe%2B6%2FLmHBuEN%2BHcfSAmMTjO2sqmsvQdCYhqWgRTPnW0DUNiKjyU51aduIdOa6LD2eORALD9%2FscWb1c48ZNzOniLbpETzasgONMRBKlVrpSHg%3D%3D%3BrramVVDWu3%2FJBrEiv%2BnpaQ%3D%3D","&","=");
		System.out.println(map);
	}
	
	
}
