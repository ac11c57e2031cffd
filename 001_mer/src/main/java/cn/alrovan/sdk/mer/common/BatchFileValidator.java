/*
 * Validates the lines of a comma-separated batch file and throws one exception that lists every
 * problem found. checkContent reads the lines through readFileLines. It then picks a line checker
 * from the last character of the batch number and passes each line with its 1-based number, the
 * shared duplicate-tracking sets and lists, and one shared error buffer. Each checker appends a
 * per-line message object whose text is empty when the line passed, so the buffer stays empty for
 * a clean file. Duplicate summaries are put in front of the buffer at the end.
 */
package cn.alrovan.sdk.mer.common;

import cn.alrovan.util.FileUtils;
import cn.alrovan.util.UString;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 
 *  @类名处理文件方法类<br>
 *  @功能描述[批次文件内容校验]<br>
 *             1、批次号以3结尾：按五字段文件校验（流水号,银行卡号,姓名,身份证号,手机号）。<br>
 *             2、批次号以4结尾：按代发退款文件校验（商户流水号,原商户订单号,原交易平台订单号,退款金额,退款描述）。<br>
 *             3、其余：按七字段文件校验（流水号,银行卡号,姓名,身份证号,手机号,金额,开户行）。<br>
 *             4、批内流水号不可重复；代发退款文件中原商户订单号不可重复。<br>
 *  <p>
 */
public class BatchFileValidator {
	public static void checkContent(String file, String merBatchNo)
			throws AlrovanException {
		List<String> lines = readFileLines(new File(file));
		int i = 0;
		StringBuilder errMsg = new StringBuilder();
		// A value is added to the set on first sight, and each later sighting goes to the list, so
		// a serial number seen three times appears twice in the list.
		Set<String> snSet = new HashSet<String>();
		List<String> snList = new ArrayList<String>();
		Set<String> oMerOrderNoSet = new HashSet<String>();
		List<String> oMerOrderNoList = new ArrayList<String>();
		for (String line : lines) {
			if (merBatchNo.endsWith("3")) {
				i++;
				checkVFileLine(line, snSet, snList, i, errMsg);
			}else if (merBatchNo.endsWith("4")) {
				i++;
				checkRefundFileLine(line, snSet, snList,oMerOrderNoSet,oMerOrderNoList, i, errMsg);
			} else {
				i++;
				checkLine(line, snSet, snList, i, errMsg);
			}

		}
		// Order-number duplicates are inserted at the front first, then serial duplicates are
		// inserted in front of them, giving serial duplicates, then order-number duplicates, then
		// per-line errors.
		if (merBatchNo.endsWith("4") && !oMerOrderNoList.isEmpty()) {
			// 用于代发退款文件输出
			errMsg.insert(0, "[存在重复的原商户订单号" + oMerOrderNoList + "];");
		}
		if (!snList.isEmpty()) {
			// 用于大部分文件输出
			errMsg.insert(0, "[存在重复的批内流水号" + snList + "];");
		}
		// Any text at all fails the whole file; nothing is reported when every line passes.
		if (errMsg.length() > 0){
			throw new AlrovanException(errMsg.toString());
		}
	}

	private static List<String> readFileLines(File file)
			throws AlrovanException {
		List<String> lines;
		try {
			lines = FileUtils.readLines(file, "utf-8");
		} catch (IOException e) {
			throw new AlrovanException("文件读取异常", e);
		}
		if (lines.isEmpty()) {
			throw new AlrovanException("批次文件内容为空");
		}
		
		// 读取utf-8文件时，如有bom头，文件第一行会携带BOM信息，需去除
		try {
			String firstLine = lines.get(0);
			byte[] bytes = firstLine.getBytes("utf-8");
			// EF BB BF is the UTF-8 byte order mark; the first line is replaced with its text
			// after those three bytes.
			if(bytes.length>=3 && bytes[0]==(byte)0xEF&&bytes[1]==(byte)0xBB&&bytes[2]==(byte)0xBF){
				lines.remove(0);
				
				lines.add(0,new String(bytes,3,bytes.length-3,"utf-8"));
			}
		} catch (UnsupportedEncodingException e) {
			throw new AlrovanException(e.getMessage());
		}
		
		// 去除文件末尾的空行
		for (int i = lines.size() - 1; i > 0; i--) {
			String tmpLine = lines.get(i);
			if (tmpLine == null || "".equals(tmpLine.trim())) {
				lines.remove(i);
			} else {
				break;
			}
		}
		return lines;
	}

	/**
	 * Seven-field check covering serial, card, name, ID number, phone, amount and bank name.
	 * Serial, card, name and amount are required. ID and phone are checked only when present, and
	 * the bank name only for length.
	 */
	private static boolean checkLine(String line, Set<String> snSet,
			List<String> snList, int lineNum, StringBuilder err) {
		ErrorMsgContent errMsg = new ErrorMsgContent(lineNum);
		int fieldNums = 7;
		// Blank lines and lines with the wrong field count are reported and return early, so their
		// serial numbers never enter the duplicate check.
		if (UString.isStrEmpty(line)) {
			errMsg.setLineErrMsg("空行");
			err.append(errMsg);
			return false;
		}
		String[] fields = UString.split(line, ",");
		if (fields.length != fieldNums) {
			errMsg.setLineErrMsg("字段个数不正确");
			err.append(errMsg);
			return false;
		}
		if (UString.isEmpty(fields[0])) {
			errMsg.setNoErrMsg("空值");
		} else {
			if (!fields[0].matches("\\w+")) {
				errMsg.setNoErrMsg("格式错误");
			}
		}

		if (UString.isEmpty(fields[1])) {
			errMsg.setCardErrMsg("空值");
		} else {
			if (!fields[1].matches("^\\d{12,19}$")) {
				errMsg.setCardErrMsg("格式错误");
			}
		}

		if (UString.isEmpty(fields[2])) {
			errMsg.setNameErrMsg("空值");
		} else {
			// The name must be 2 to 14 characters, all from the common CJK ideograph range.
			if (!fields[2].matches("^[\u4e00-\u9fa5]{2,14}$")) {
				errMsg.setNameErrMsg("格式错误");
			}
		}
		if (UString.isEmpty(fields[5])) {
			errMsg.setAmtErrMsg("空值");
		} else {
			// A numeric amount made only of zeros, such as "000", is rejected as a zero value.
			if (!UString.isStrNum(fields[5])) {
				errMsg.setAmtErrMsg(fields[5] + "非正整数");
			} else {
				if (fields[5].matches("0+")) {
					errMsg.setAmtErrMsg("为0值");
				}
			}
		}

		if (!UString.isEmpty(fields[3])) {
			// IDCard.IDCardValidate returns an empty string for an accepted number; any other
			// result is stored as the message.
			if (!"".equals(IDCard.IDCardValidate(fields[3]))) {
				errMsg.setIdErrMsg(IDCard.IDCardValidate(fields[3]));
			}
		}
		if (!UString.isEmpty(fields[4])) {
			if (!fields[4].matches("^1\\d{10}$")) {
				errMsg.setPhoneErrMsg("格式错误");
			}
		}
		// Per-field maximum lengths in column order: serial 32, card 19, name 14, ID 18, phone 11,
		// amount 12, bank name 128.
		String maxLengths = "32,19,14,18,11,12,128";
		if (!UString.isEmpty(maxLengths)
				&& maxLengths.split(",").length == fieldNums
				&& fields.length == fieldNums) {
			String[] maxLength = maxLengths.split(",");
			for (int i = 0; i < fieldNums; i++) {
				// Setters keep only the first message per field, so an earlier format error wins.
				// For example, a 20-digit card has already failed the card pattern and keeps
				// "格式错误" instead of the length message.
				if (!lengthVerify(fields[i], Integer.parseInt(maxLength[i]))) {
					switch (i) {
					case 0:
						errMsg.setNoErrMsg("超过长度限制" + maxLength[i]);
						break;
					case 1:
						errMsg.setCardErrMsg("超过长度限制" + maxLength[i]);
						break;
					case 2:
						errMsg.setNameErrMsg("超过长度限制" + maxLength[i]);
						break;
					case 3:
						errMsg.setIdErrMsg("超过长度限制" + maxLength[i]);
						break;
					case 4:
						errMsg.setPhoneErrMsg("超过长度限制" + maxLength[i]);
						break;
					case 5:
						errMsg.setAmtErrMsg("超过长度限制" + maxLength[i]);
						break;
					case 6:
						errMsg.setBankNameErrMsg("超过长度限制" + maxLength[i]);
						break;
					}
				}
			}
		}
		if (snSet.contains(fields[0])) {
			snList.add(fields[0]);
		}
		snSet.add(fields[0]);
		err.append(errMsg);
		return false;
	}
	
	/**
	 * Five-field check for batch numbers ending in 3. Serial and card are required, while name, ID
	 * and phone are each optional, but at least one of those three must be present.
	 */
	private static boolean checkVFileLine(String line, Set<String> snSet,
			List<String> snList, int lineNum, StringBuilder err) {
		ErrorMsgContent errMsg = new ErrorMsgContent(lineNum);
		int fieldNums = 5;
		if (UString.isStrEmpty(line)) {
			errMsg.setLineErrMsg("空行");
			err.append(errMsg);
			return false;
		}
		String[] fields = UString.split(line, ",");
		if (fields.length != fieldNums) {
			errMsg.setLineErrMsg("字段个数不正确");
			err.append(errMsg);
			return false;
		}
		if (UString.isEmpty(fields[0])) {
			errMsg.setNoErrMsg("空值");
		} else {
			if (!fields[0].matches("\\w+")) {
				errMsg.setNoErrMsg("格式错误");
			}
		}

		if (UString.isEmpty(fields[1])) {
			errMsg.setCardErrMsg("空值");
		} else {
			if (!fields[1].matches("^\\d{12,19}$")) {
				errMsg.setCardErrMsg("格式错误");
			}
		}

		if (!UString.isEmpty(fields[2])) {
			if (!fields[2].matches("^[\u4e00-\u9fa5]{2,14}$")) {
				errMsg.setNameErrMsg("格式错误");
			}
		}

		if (!UString.isEmpty(fields[3])) {
			if (!"".equals(IDCard.IDCardValidate(fields[3]))) {
				errMsg.setIdErrMsg(IDCard.IDCardValidate(fields[3]));
			}
		}
		if (!UString.isEmpty(fields[4])) {
			if (!fields[4].matches("^1\\d{10}$")) {
				errMsg.setPhoneErrMsg("格式错误");
			}
		}

		if (UString.isEmpty(fields[2]) && UString.isEmpty(fields[3])
				&& UString.isEmpty(fields[4])) {
			errMsg.setLineErrMsg("姓名，身份证，手机号不可同时为空");
		}

		String maxLengths = "32,19,14,18,11";
		if (!UString.isEmpty(maxLengths)
				&& maxLengths.split(",").length == fieldNums
				&& fields.length == fieldNums) {
			String[] maxLength = maxLengths.split(",");
			for (int i = 0; i < fieldNums; i++) {
				if (!lengthVerify(fields[i], Integer.parseInt(maxLength[i]))) {
					switch (i) {
					case 0:
						errMsg.setNoErrMsg("超过长度限制" + maxLength[i]);
						break;
					case 1:
						errMsg.setCardErrMsg("超过长度限制" + maxLength[i]);
						break;
					case 2:
						errMsg.setNameErrMsg("超过长度限制" + maxLength[i]);
						break;
					case 3:
						errMsg.setIdErrMsg("超过长度限制" + maxLength[i]);
						break;
					case 4:
						errMsg.setPhoneErrMsg("超过长度限制" + maxLength[i]);
						break;
					}
				}
			}
		}
		if (snSet.contains(fields[0])) {
			snList.add(fields[0]);
		}
		snSet.add(fields[0]);
		err.append(errMsg);
		return false;
	}
	
	/**
	 * 
	 *  @方法名  ：checkRefundFileLine<br> 
	 *  @返回  void<br> 
	 *  @描述 代发退款文件检验
	 *  @参数 @param line 行
	 *  @参数 @param snSet 交易流水号set
	 *  @参数 @param snList 重复交易流水号list
	 *  @参数 @param oMerOrderNoSet 原商户订单号set
	 *  @参数 @param oMerOrderNoList 重复的原商户订单号list
	 *  @参数 @param lineNum 行号
	 *  @参数 @param err 错误信息集合
	 *  @参数 @throws AlrovanException
	 */
	public static void checkRefundFileLine(String line, Set<String> snSet,
			List<String> snList,Set<String> oMerOrderNoSet,List<String> oMerOrderNoList, int lineNum, StringBuilder err)
			throws AlrovanException {
		//代发退款文件校验
		//商户流水号,原商户订单号,原交易平台订单号,退款金额,退款描述
		int fieldNums = 5;
		RefundErrorMsgContent errMsg = new RefundErrorMsgContent(lineNum);
		if (UString.isStrEmpty(line)) {
			errMsg.setLineErrMsg("空行");
			err.append(errMsg);
			return;
		}
		String[] fields = UString.split(line, ",");
		if (fields.length != fieldNums) {
			errMsg.setLineErrMsg("字段个数不正确");
			err.append(errMsg);
			return;
		}
		if (UString.isEmpty(fields[0])) {
			errMsg.setNoErrMsg("空值");
		} else {
			if (!fields[0].matches("\\w+")) {
				errMsg.setNoErrMsg("格式错误");
			}
		}

		if (UString.isEmpty(fields[1])) {
			errMsg.setoMerOrderNoErrMsg("空值");
		} else {
			if (!fields[1].matches("\\w+")) {
				errMsg.setoMerOrderNoErrMsg("格式错误");
			}
		}
		
		// Matches either an empty string or digits that do not start with 0, so "105" passes and
		// "0105" fails.
		if (!fields[2].matches("^\\.{0}|[1-9]\\d*$")) {
			errMsg.setoOrderNoErrMsg("格式错误");
		}
		

		if (UString.isEmpty(fields[3])) {
			errMsg.setRefundAmtErrMsg("空值");
		} else {
			if (!UString.isStrNum(fields[3])) {
				errMsg.setRefundAmtErrMsg(fields[3] + "非正整数");
			} else {
				if (fields[3].matches("0+")) {
					errMsg.setRefundAmtErrMsg("为0值");
				}
			}
		}

		// Limits are serial 32, original merchant order number 64, original platform order number
		// 12, refund amount 12 and description 256; the description gets no other check.
		String maxLengths = "32,64,12,12,256";
		if (!UString.isEmpty(maxLengths)
				&& maxLengths.split(",").length == fieldNums
				&& fields.length == fieldNums) {
			String[] maxLength = maxLengths.split(",");
			for (int i = 0; i < fieldNums; i++) {
				if (!lengthVerify(fields[i], Integer.parseInt(maxLength[i]))) {
					switch (i) {
					case 0:
						errMsg.setNoErrMsg("超过长度限制" + maxLength[i]);
						break;
					case 1:
						errMsg.setoMerOrderNoErrMsg("超过长度限制" + maxLength[i]);
						break;
					case 2:
						errMsg.setoOrderNoErrMsg("超过长度限制" + maxLength[i]);
						break;
					case 3:
						errMsg.setRefundAmtErrMsg("超过长度限制" + maxLength[i]);
						break;
					case 4:
						errMsg.setRefundDescErrMsg("超过长度限制" + maxLength[i]);
						break;
					}
				}
			}
		}
		if (snSet.contains(fields[0])) {
			snList.add(fields[0]);
		}
		// The original order number is tracked the same way as the serial, for the refund-file
		// duplicate summary.
		if (oMerOrderNoSet.contains(fields[1])) {
			oMerOrderNoList.add(fields[1]);
		}
		snSet.add(fields[0]);
		oMerOrderNoSet.add(fields[1]);
		err.append(errMsg);
	}

	/**
	 * 
	 * @功能描述 验证字符串str的长度是否超过指定的长度length<br>
	 * 
	 * @param str
	 *            字符串
	 * @param length
	 *            指定长度
	 * @return true:字符串长度未超过length false:字符串长度超过指定长度<br>
	 */
	private static boolean lengthVerify(String str, int length) {
		// A null field passes, and any other field passes when its length in chars is at most the
		// limit, so 32 chars against a limit of 32 passes.
		if (str == null) {
			return true;
		} else {
			if (str.length() <= length) {
				return true;
			} else {
				return false;
			}
		}
	}
}
