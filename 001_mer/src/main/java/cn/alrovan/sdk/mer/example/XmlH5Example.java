/*
 * Both calls use the same LinkedHashMap, so the fields keep their insertion order.
 */
package cn.alrovan.sdk.mer.example;

import cn.alrovan.sdk.mer.api.AlroVanAPISDK;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 商户调用示例：发送一笔XML请求并打印应答，再打印一个H5请求地址
 */
public class XmlH5Example {

	public static void main(String[] args) throws Exception {
		Map<String, String> map = new LinkedHashMap<String, String>();
		map.put("opcode", "MA1001");
		map.put("orderid", "20261217001");
		map.put("bankcard", "6222021234567890123");
		map.put("idno", "11010519491231002X");
		map.put("cardusername", "张三");
		map.put("payphone", "+8613912345678");
		System.out.println("XML应答：" + AlroVanAPISDK.xmlRequest(map, true).getMapFromXml());

		// Only opcode is replaced; the order id and the card, ID, name and phone fields are
		// carried into the H5 request unchanged.
		map.put("opcode", "MH1002");
		System.out.println("H5请求地址：" + AlroVanAPISDK.getRequestUrl(map));
	}
}
