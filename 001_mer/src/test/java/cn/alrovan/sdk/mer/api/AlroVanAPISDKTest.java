/*
 * Tests AlroVanAPISDK without a network: validate on request XML, batch file encryption under
 * target/batch, and turning a bean or a map into XML. fields is also used by GatewayTest.
 */
package cn.alrovan.sdk.mer.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import cn.alrovan.sdk.mer.common.AlrovanException;
import cn.alrovan.sdk.mer.common.XMLDocument;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;

public class AlroVanAPISDKTest {

	static Map<String, String> fields(String... keyValues) {
		Map<String, String> map = new LinkedHashMap<String, String>();
		// Arguments alternate key and value; an odd count throws ArrayIndexOutOfBoundsException.
		for (int i = 0; i < keyValues.length; i += 2) {
			map.put(keyValues[i], keyValues[i + 1]);
		}
		return map;
	}

	static void assertRefused(String message, String xml) {
		try {
			AlroVanAPISDK.validate(new XMLDocument(xml));
			fail("accepted " + xml);
		} catch (AlrovanException e) {
			// Only the text before the first full-width colon is compared, so the detail after it
			// may vary.
			assertEquals(message, e.getMessage().replaceAll("：.*", ""));
		}
	}

	@Test
	public void validatesFieldsAndNormalisesPhones() throws Exception {
		// The +86 and (86) prefixes are stripped, leaving the 11-digit number in the validated
		// document.
		XMLDocument xml = AlroVanAPISDK.validate(new XMLDocument(AlroVanAPISDK.xmlFmt(fields("bankcard", "6222021234567890123", "idno", "11010519491231002X", "cardusername", "张三", "payphone", "+8613912345678", "cardphone", "(86)13812345678", "orderdesc", "话费"))));
		assertEquals("13912345678", xml.getValueAt("payphone").toString());
		assertEquals("13812345678", xml.getValueAt("cardphone").toString());
		// A valid 15-digit ID stays 15 digits.
		assertEquals("110105491231002", AlroVanAPISDK.validate(new XMLDocument(AlroVanAPISDK.xmlFmt(fields("idno", "110105491231002")))).getValueAt("idno").toString());

		assertRefused("银行卡号不合法", AlroVanAPISDK.xmlFmt(fields("bankcard", "6222 0212 3456")));
		// This ID fails the check code; the next one has a birth date that does not exist.
		assertRefused("身份证号不合法，不合法原因", AlroVanAPISDK.xmlFmt(fields("idno", "110105194912310021")));
		assertRefused("身份证号不合法，不合法原因", AlroVanAPISDK.xmlFmt(fields("idno", "110105194902300028")));
		assertRefused("姓名不合法", AlroVanAPISDK.xmlFmt(fields("cardusername", "Tom")));
		// Thirteen digits without +86 or (86) are refused.
		assertRefused("手机号不合法", AlroVanAPISDK.xmlFmt(fields("payphone", "8523912345678")));
		// This XML is written by hand, not through xmlFmt, so the tag stays unescaped inside
		// orderdesc.
		assertRefused("订单描述不合法", "<alrovan><orderdesc><script src=x></orderdesc></alrovan>");
	}

	@Test
	public void encryptsABatchFileAndDecryptsItsResult() throws Exception {
		// The batch number is the 15-digit merchant id, a 14-digit timestamp, then the type digit
		// that the last argument of each batch call must repeat.
		String batchNo = "888000000000001" + "20261217103000" + "3";
		File dir = new File("target/batch");
		dir.mkdirs();
		byte[] content = "SN001,6222021234567890123,张三,11010519491231002X,13912345678\n".getBytes("UTF-8");
		Files.write(new File(dir, "verify.txt").toPath(), content);

		AlroVanAPISDK.batchEncryptFile(batchNo, "verify.txt", 3);
		// Encryption writes batchNo.in in target/batch. A copy named batchNo.out is what
		// batchDecryptFile reads, so decrypting must give back the original bytes.
		File in = new File(dir, batchNo + ".in");
		Files.copy(in.toPath(), new File(dir, batchNo + ".out").toPath(), StandardCopyOption.REPLACE_EXISTING);
		AlroVanAPISDK.batchDecryptFile(batchNo, "result.txt", 3);
		assertArrayEquals(content, Files.readAllBytes(new File(dir, "result.txt").toPath()));

		// Refused: a type argument that differs from the last digit, another merchant's id, and
		// letters in the number.
		for (Object[] bad : new Object[][] { { batchNo, 4 }, { "888000000000002202612171030003", 3 }, { "888000000000001abc3", 3 } }) {
			try {
				AlroVanAPISDK.batchEncryptFile((String) bad[0], "verify.txt", (Integer) bad[1]);
				fail("accepted batch " + bad[0]);
			} catch (AlrovanException e) {
				assertEquals("批次号不合法", e.getMessage());
			}
		}
		try {
			AlroVanAPISDK.batchDecryptFile(batchNo, batchNo + ".out", 3);
			fail("decrypted onto its own input");
		} catch (AlrovanException e) {
			assertEquals("文件名错误，不允许使用" + batchNo + ".out的文件名格式", e.getMessage());
		}
	}

	public static class OrderBean {
		String opcode = "MA1001";
		String orderdesc = "a<b & 'c'";
		String amount = null;
	}

	@Test
	public void turnsBeansAndMapsIntoRequestXml() throws Exception {
		// Values are XML-escaped, and the null amount gives an empty element.
		assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\" ?><alrovan><opcode>MA1001</opcode><orderdesc>a&lt;b &amp; &apos;c&apos;</orderdesc><amount></amount></alrovan>", AlroVanAPISDK.xmlData(new OrderBean()));
		assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\" ?><alrovan><opcode>MA1001</opcode><orderdesc>&quot;x&gt;</orderdesc></alrovan>", AlroVanAPISDK.xmlFmt(fields("opcode", "MA1001", "orderdesc", "\"x>")));
	}
}
