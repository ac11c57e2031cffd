/*
 * Builds one order XML from the MerConfig head and root constants, then sends it twice with the
 * same opcode and the configured merchant id, with the third argument true and then false.
 */
package cn.alrovan.sdk.mer.example;

import cn.alrovan.sdk.mer.MerConfig;
import cn.alrovan.sdk.mer.api.AlroVanAPISDK;

/**
 * 商户调用示例：分别以预置key和数字信封发送一笔请求并打印应答
 */
public class PreKeyEnvelopeExample {

	public static void main(String[] args) throws Exception {
		String xml = MerConfig.XML_HEAD + MerConfig.XML_ROOT_BEGIN + "<orderid>20261217001</orderid><amount>100</amount>" + MerConfig.XML_ROOT_END;
		String merId = MerConfig.getValueAt("merId");
		System.out.println("预置key应答：" + AlroVanAPISDK.request("33A007", merId, true, xml));
		System.out.println("数字信封应答：" + AlroVanAPISDK.request("33A007", merId, false, xml));
	}
}
