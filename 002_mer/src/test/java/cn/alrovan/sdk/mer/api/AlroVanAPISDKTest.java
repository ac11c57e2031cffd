/*
 * Tests AlroVanAPISDK.request and getRequestUrl against the HTTP gateway that GatewayStandIn
 * starts once for the class. Each reply must echo the request's order id and description with
 * rspcode 000000. The file also covers HttpParameterUtils and XMLDocument lookups. request takes
 * an opcode, a merchant id, a flag and the XML; the test names give true as a preset key and false
 * as a digital envelope.
 */
package cn.alrovan.sdk.mer.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cn.alrovan.sdk.mer.MerConfig;
import cn.alrovan.sdk.mer.common.HttpParameterUtils;
import cn.alrovan.sdk.mer.common.XMLDocument;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLDecoder;
import java.util.Map;
import java.util.Scanner;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.GatewayStandIn;

public class AlroVanAPISDKTest {

	static final String MER_ID = "888000000000001";

	static final String REQUEST = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?><alrovan><orderid>20261217001</orderid><orderdesc>测试</orderdesc></alrovan>";

	static HttpServer gateway;

	@BeforeClass
	public static void startGateway() throws Exception {
		gateway = GatewayStandIn.start(new File("../stubs/gateway.properties"));
	}

	@AfterClass
	public static void stopGateway() {
		gateway.stop(0);
	}

	static void assertAnswered(XMLDocument reply) {
		assertEquals("000000", reply.getValueAt("rspcode").toString());
		assertEquals("20261217001", reply.getValueAt("orderid").toString());
		assertEquals("测试", reply.getValueAt("orderdesc").toString());
	}

	@Test
	public void sendsWithThePresetKeyThatMerIdAndOpcodeChoose() throws Exception {
		// Three opcodes and a second merchant id, each of which picks its preset key, must all get
		// the same answer.
		assertAnswered(AlroVanAPISDK.request("33A007", MER_ID, true, REQUEST));
		assertAnswered(AlroVanAPISDK.request("33AC07", MER_ID, true, REQUEST));
		assertAnswered(AlroVanAPISDK.request("334107", MER_ID, true, REQUEST));
		assertAnswered(AlroVanAPISDK.request("33A007", "888000000000002", true, REQUEST));
	}

	@Test
	public void sendsWithAOneTimeKeyInADigitalEnvelope() throws Exception {
		assertAnswered(AlroVanAPISDK.request("33A007", MER_ID, false, REQUEST));
	}

	@Test
	public void buildsASignedWapUrlThatTheGatewayAnswers() throws Exception {
		String url = AlroVanAPISDK.getRequestUrl("MW0001", MER_ID, REQUEST);
		// The WAP URL is the gateway path, then the getParameter string, then transData.
		assertTrue(url, url.startsWith("http://127.0.0.1:18960/wap?merId=" + MER_ID + "&version=v1.0&encode=UTF-8&encType=1&signType=1&zipType=0&keyIndex=1&transData="));
		Scanner answer = new Scanner(new URL(url).openStream(), "UTF-8").useDelimiter("\\A");
		// The body is itself a key=value string. transData is URL-decoded, then verified with the
		// encType, signType, zipType and encode that the reply names.
		Map<String, String> reply = HttpParameterUtils.unpackString(answer.next(), "&", "=");
		answer.close();
		String transData = URLDecoder.decode(reply.get("transData"), "UTF-8");
		assertAnswered(new XMLDocument(MerConfig.verifySignDataWithKey(MerConfig.getValueAt("key"), transData, reply.get("encType"), reply.get("signType"), reply.get("zipType"), reply.get("encode"))));
	}

	@Test
	public void packsKeyValueStringsAndReadsXml() throws Exception {
		assertEquals("a=1", HttpParameterUtils.packString(HttpParameterUtils.unpackString("a=1", "&", "="), "&", "="));
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true, "UTF-8"));
		try {
			HttpParameterUtils.main(null);
		} finally {
			System.setOut(out);
		}
		String main = printed.toString("UTF-8");
		// The sample main is expected to print a merId placeholder and a fixed de value.
		assertTrue(main, main.contains("merId=MERCHANT_ID") && main.contains("de=g19dUYG2KaJzPtrobLin3c+s+") && main.contains("Y9c="));

		XMLDocument xml = new XMLDocument("<alrovan><list><i>1</i><i>2</i><i>3</i></list></alrovan>");
		// getCount counts every i child, and a missing name counts 0.
		assertEquals(3, xml.getValueAt("list").getCount("i"));
		assertEquals(0, xml.getValueAt("list").getCount("missing"));
		assertEquals("2", xml.getValueAt("list").getValueAt("i", 1).toString());
		// A missing element gives an empty document whose text is '', not null.
		assertEquals("", xml.getValueAt("missing").toString());
	}
}
