/*
 * Tests AlroVanAPISDK against the HTTP gateway that GatewayStandIn starts once for the class. It
 * covers the opcode URL table from the gateway or from target/opcode_urls.xml, an XML request with
 * sensitive fields, a resend after a failed send, and an H5 URL. Tests that write the local table
 * delete it in finally, so the other tests get the gateway's table.
 */
package cn.alrovan.sdk.mer.api;

import static cn.alrovan.sdk.mer.api.AlroVanAPISDKTest.fields;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import cn.alrovan.sdk.mer.MerConfigTest;
import cn.alrovan.sdk.mer.common.AlrovanException;
import cn.alrovan.sdk.mer.common.XMLDocument;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.Map;
import java.util.Scanner;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.GatewayStandIn;

public class GatewayTest {

	static final File LOCAL_URLS = new File("target/opcode_urls.xml");

	static HttpServer gateway;

	@BeforeClass
	public static void startGateway() throws Exception {
		// Removes any table left by an earlier run before a test calls init.
		LOCAL_URLS.delete();
		gateway = GatewayStandIn.start(new File("../stubs/gateway.properties"));
	}

	@AfterClass
	public static void stopGateway() {
		gateway.stop(0);
	}

	static void writeLocalUrls(String opcode, String url) throws Exception {
		// Writes a table with a single opcodeurlbean entry inside list, under the alrovan root.
		Files.write(LOCAL_URLS.toPath(), ("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n<alrovan>\n  <list>\n    <opcodeurlbean><opcode>" + opcode + "</opcode>\n      <url>" + url + "</url></opcodeurlbean>\n  </list>\n</alrovan>\n").getBytes("UTF-8"));
	}

	@Test
	public void loadsTheUrlTableFromTheGatewayOrTheLocalFile() throws Exception {
		Map<String, String> urls = AlroVanAPISDK.init();
		assertEquals("http://ip:18960/xml", urls.get("MA1001"));
		assertEquals("http://ip:18960/h5", urls.get("MH1002"));

		// With a merchant id the gateway does not know, init is expected to throw a fixed message;
		// the settings are restored in finally.
		byte[] settings = MerConfigTest.changeMerId("999999999999999");
		try {
			AlroVanAPISDK.init();
			fail("URL table given to an unknown merchant");
		} catch (AlrovanException e) {
			assertEquals("动态获取url异常", e.getMessage());
		} finally {
			MerConfigTest.writeSettings(settings);
		}

		// When the local file exists, init returns its opcodes.
		writeLocalUrls("MZ0001", "http://ip:18960/xml");
		try {
			assertEquals("http://ip:18960/xml", AlroVanAPISDK.init().get("MZ0001"));
		} finally {
			LOCAL_URLS.delete();
		}
	}

	@Test
	public void sendsAnXmlRequestWithItsSensitiveFieldsEncrypted() throws Exception {
		XMLDocument reply = AlroVanAPISDK.xmlRequest(fields("opcode", "MA1001", "orderid", "20261217001", "bankcard", "6222021234567890123", "idno", "11010519491231002X", "cardusername", "张三", "payphone", "+8613912345678"), true);
		assertEquals("000000", reply.getValueAt("rspcode").toString());
		assertEquals("20261217001", reply.getValueAt("orderid").toString());
		// The reply carries the sent fields readable again, with payphone normalised.
		assertEquals("6222021234567890123", reply.getValueAt("bankcard").toString());
		assertEquals("11010519491231002X", reply.getValueAt("idno").toString());
		assertEquals("张三", reply.getValueAt("cardusername").toString());
		assertEquals("13912345678", reply.getValueAt("payphone").toString());
	}

	@Test
	public void retriesOnceOnARefreshedUrlTableWhenTheSendFails() throws Exception {
		// MA1001 is pointed at port 1, where sending is expected to fail. xmlRequest must then
		// refresh the table and resend once to get this reply.
		writeLocalUrls("MA1001", "http://ip:1/xml");
		try {
			AlroVanAPISDK.init();
		} finally {
			LOCAL_URLS.delete();
		}
		XMLDocument reply = AlroVanAPISDK.xmlRequest(fields("opcode", "MA1001", "orderid", "20261217002"), true);
		assertEquals("000000", reply.getValueAt("rspcode").toString());
		assertEquals("20261217002", reply.getValueAt("orderid").toString());
	}

	@Test
	public void buildsAnH5UrlThatTheGatewayAnswers() throws Exception {
		String url = AlroVanAPISDK.getRequestUrl(fields("opcode", "MH1002", "orderid", "20261217003", "idno", "110105491231002"));
		// The table's host ip is expected to become the alrovanHost setting.
		assertTrue(url, url.startsWith("http://127.0.0.1:18960/h5?merid=888000000000001&transdata="));
		// The \A delimiter makes next() return the whole body.
		Scanner answer = new Scanner(new URL(url).openStream(), "UTF-8").useDelimiter("\\A");
		XMLDocument reply = AlroVanAPISDK.getH5ReturnData(answer.next());
		answer.close();
		assertEquals("000000", reply.getValueAt("rspcode").toString());
		assertEquals("20261217003", reply.getValueAt("orderid").toString());
		// The 15-digit idno comes back unchanged.
		assertEquals("110105491231002", reply.getValueAt("idno").toString());
	}
}
