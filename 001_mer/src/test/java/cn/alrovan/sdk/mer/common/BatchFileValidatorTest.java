/*
 * Tests BatchFileValidator.checkContent on target/batch/check.txt, and IDCard.IDCardValidate.
 * check gives the whole message or ''. Duplicate reports come first, then each bad line with its
 * number and bracketed field errors, each entry ending in ';'. The batch number's last digit picks
 * the line format: 1 means seven fields, 3 means five, and 4 means refund lines.
 */
package cn.alrovan.sdk.mer.common;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class BatchFileValidatorTest {

	static String check(String batchNo, String content) throws Exception {
		File file = new File("target/batch/check.txt");
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), content.getBytes("UTF-8"));
		try {
			BatchFileValidator.checkContent(file.getPath(), batchNo);
			return "";
		} catch (AlrovanException e) {
			return e.getMessage();
		}
	}

	@Test
	public void checksSevenFieldLinesAndRepeatedSerials() throws Exception {
		String good = "SN001,6222021234567890123,张三,11010519491231002X,13912345678,100,中国工商银行";
		// A leading BOM, empty optional fields and trailing blank lines pass, while a blank line
		// in the middle is an error.
		assertEquals("", check("8880000000000012026121710300001", "\uFEFF" + good + "\nSN002,6222021234567890123,李四,,,1,\n\n\n"));
		assertEquals("[存在重复的批内流水号[SN001]];"
				+ "错误行号[2],错误信息:[空行];"
				+ "错误行号[3],错误信息:[字段个数不正确];"
				+ "错误行号[4],错误信息:[流水号-格式错误][银行卡-格式错误][姓名-格式错误][身份证号-校验码错误][手机号码-格式错误][金额-12a非正整数];"
				+ "错误行号[5],错误信息:[金额-为0值][开户行-超过长度限制128];",
				check("8880000000000012026121710300001", good + "\n\nSN3,1\nS-4,1234,Tom,110105194912310021,2391234567,12a,\nSN001,6222021234567890123,张三,,,0," + new String(new char[129]).replace('\0', '行')));
		assertEquals("批次文件内容为空", check("8880000000000012026121710300001", ""));
	}

	@Test
	public void checksFiveFieldLinesForBatchesEndingIn3() throws Exception {
		// The first line leaves name and ID empty but has a phone, which is enough.
		assertEquals("", check("8880000000000012026121710300003", "SN1,6222021234567890123,,,13912345678\nSN2,6222021234567890123,张三,,"));
		assertEquals("错误行号[1],错误信息:[姓名，身份证，手机号不可同时为空];错误行号[2],错误信息:[字段个数不正确];",
				check("8880000000000012026121710300003", "SN1,6222021234567890123,,,\nSN2,6222021234567890123,张三,,,100,银行"));
	}

	@Test
	public void checksRefundLinesForBatchesEndingIn4() throws Exception {
		// Repeated serials and repeated second fields are both reported; an empty third field and
		// an empty note are allowed.
		assertEquals("", check("8880000000000012026121710300004", "R1,M001,,100,退款\nR2,M002,2026001,5,"));
		assertEquals("[存在重复的批内流水号[R1]];[存在重复的原商户订单号[M001]];错误行号[2],错误信息:[原订单号-格式错误][退款金额-空值];",
				check("8880000000000012026121710300004", "R1,M001,,100,退款\nR1,M001,012,,"));
	}

	@Test
	public void validatesIdNumbers() {
		assertEquals("", IDCard.IDCardValidate("11010519491231002X"));
		assertEquals("", IDCard.IDCardValidate("110105491231002"));
		assertEquals("号码长度应该为15位或18位", IDCard.IDCardValidate("1101051949123100"));
		assertEquals("15位号码应全为数字，18位号码除最后一位外应全为数字", IDCard.IDCardValidate("1101051949123A002X"));
		assertEquals("地区编码错误", IDCard.IDCardValidate("990105491231002"));
		assertEquals("生日无效", IDCard.IDCardValidate("110105491331002"));
		assertEquals("生日不在有效范围", IDCard.IDCardValidate("110105299912310028"));
	}
}
