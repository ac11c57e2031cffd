/*
 * Tests XMLDocument parsing, lookup and replace, HttpParameterUtils packing, and the printed
 * output of each class's sample main.
 */
package cn.alrovan.sdk.mer.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class XMLDocumentTest {

	/**
	 * Points System.out at a UTF-8 buffer while main runs, and restores it in finally even when
	 * main throws.
	 */
	static String printedBy(Runnable main) throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true, "UTF-8"));
		try {
			main.run();
		} finally {
			System.setOut(out);
		}
		return printed.toString("UTF-8");
	}

	@Test
	public void parsesReplyXmlWithAList() throws Exception {
		XMLDocument xml = new XMLDocument("<?xml version=\"1.0\" encoding=\"UTF-8\" ?><alrovan><rspcode>000000</rspcode><list><bean><opcode>MA1001</opcode><url>http://ip:1/xml</url></bean><bean><opcode>MH1002</opcode><url>http://ip:1/h5</url></bean></list><rspdesc>成功</rspdesc></alrovan>");
		// The map holds the text of each root child, and list becomes a List with one Map per
		// child.
		Map<String, Object> map = xml.getMapFromXml();
		assertEquals("000000", map.get("rspcode"));
		assertEquals("成功", map.get("rspdesc"));
		List<?> list = (List<?>) map.get("list");
		assertEquals(2, list.size());
		assertEquals("MH1002", ((Map<?, ?>) list.get(1)).get("opcode"));
		assertEquals("http://ip:1/h5", ((Map<?, ?>) list.get(1)).get("url"));

		// getValueAt gives the element's inner XML as a document, and getCount counts the children
		// with that name.
		XMLDocument items = xml.getValueAt("list");
		assertEquals(2, items.getCount("bean"));
		assertEquals(0, items.getCount("missing"));
		// An empty list gives an empty List.
		assertEquals(0, ((List<?>) new XMLDocument("<alrovan><rspcode>000000</rspcode><list></list></alrovan>").getMapFromXml().get("list")).size());
		assertEquals("<opcode>MA1001</opcode><url>http://ip:1/xml</url>", items.getValueAt("bean", 0).toString());
		// An index past the last element, or a missing name, gives null.
		assertNull(items.getValueAt("bean", 2));
		assertNull(xml.getValueAt("missing"));
		// replace sets the named element's text; when the element is absent, the result prints as
		// an empty string.
		assertEquals("<a><b>2</b><c>1</c></a>", new XMLDocument("<a><b>1</b><c>1</c></a>").replace("b", "2").toString());
		assertEquals("", new XMLDocument("<a></a>").replace("b", "2").toString());

		try {
			// A repeated field is refused, and the message names it.
			new XMLDocument("<alrovan><rspcode>000000</rspcode><rspcode>000001</rspcode></alrovan>").getMapFromXml();
			fail("repeated field accepted");
		} catch (AlrovanException e) {
			assertEquals("xml解析异常：出现重复字段[rspcode]", e.getMessage());
		}
		try {
			// A reply whose root is not alrovan, such as an HTML error page, is refused.
			new XMLDocument("<html><body>502 Bad Gateway</body></html>").getMapFromXml();
			fail("reply without its root accepted");
		} catch (AlrovanException e) {
			assertEquals("xml解析异常：缺少根节点[alrovan]", e.getMessage());
		}
		String printed = printedBy(new Runnable() {
			public void run() {
				XMLDocument.main(null);
			}
		});
		// The sample main is expected to print its parsed fields.
		assertTrue(printed, printed.contains("rspcode=000000") && printed.contains("opcode=MP3001"));
	}

	@Test
	public void packsAndUnpacksKeyValueStrings() throws Exception {
		// Each pair splits at its first =, so the trailing == of a Base64 value stays in it.
		Map<String, String> map = HttpParameterUtils.unpackString("merId=1&de=ab==&transData=x", "&", "=");
		assertEquals("ab==", map.get("de"));
		assertEquals(3, map.size());
		Map<String, String> pairs = new LinkedHashMap<String, String>();
		pairs.put("a", "1");
		pairs.put("b", "2");
		assertEquals("a=1|b=2", HttpParameterUtils.packString(pairs, "|", "="));
		// An empty string gives an empty map.
		assertTrue(HttpParameterUtils.unpackString("", "&", "=").isEmpty());
		String printed = printedBy(new Runnable() {
			public void run() {
				HttpParameterUtils.main(null);
			}
		});
		assertTrue(printed, printed.contains("transData=YOUR_TRANS_DATA") && printed.contains("keyIndex=1"));
	}
}
