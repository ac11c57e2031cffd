/*
 * Builds merchant requests from field maps, validates them, encrypts them with a lazily created
 * PPSecurity and either posts them to an opcode-specific URL or returns a browser URL that carries
 * the encrypted data. The opcode-to-URL table is shared static state. It is filled from a local
 * file by defaultUrl or fetched from the server by init, and xmlRequest re-fetches it and retries
 * once when a send fails. Replies are decrypted by getReturnData unless they already start as
 * plain XML. The batch methods check the batch number, then encrypt or decrypt files in the
 * configured source and destination directories.
 */
package cn.alrovan.sdk.mer.api;

import cn.alrovan.merchant.PPSecurity;
import cn.alrovan.sdk.mer.MerConfig;
import cn.alrovan.sdk.mer.common.BatchFileValidator;
import cn.alrovan.sdk.mer.common.HttpInformService;
import cn.alrovan.sdk.mer.common.IDCard;
import cn.alrovan.sdk.mer.common.AlrovanException;
import cn.alrovan.sdk.mer.common.XMLDocument;
import cn.alrovan.util.UString;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AlroVanAPISDK {

	/**
	 * Charset used for URL-encoding and for every conversion between strings and bytes before and
	 * after PPSecurity calls.
	 */
	private static String encode = "gbk";

	//加密字段
	public static String[] sensitiveStr = { "bankcard", "idno", "cardusername", "ccode", "cvalue" };

	/**
	 * Created from configuration the first time getReturnData, encryptData or a batch method needs
	 * it, and reused after that.
	 */
	private static PPSecurity ppSecurity;

	/**
	 * Maps an opcode to a URL template in which "ip" is a placeholder for the configured host; it
	 * is either filled in place by defaultUrl or replaced by a map that init returns.
	 */
	private static Map<String, String> urls = new HashMap<String, String>();

	/**
	 * Flag values for encryptData: XML selects PPFCommDataEncode and H5 selects
	 * PPFCommDataForH5Encode.
	 */
	public static final int XML = 1;

	public static final int H5 = 2;

	/**
	 * 初始化请求地址
	 */
	public static Map<String, String> init() throws AlrovanException {
		// When the local file loads, the shared urls map itself is returned. Otherwise the table
		// fetched from the server is returned as a new map, which callers must assign to urls
		// themselves.
		if (defaultUrl())
			return urls;
		Map<String, String> opcodeUrls = new HashMap<String, String>();
		String initUrl = MerConfig.getValueAt("alrovanUrl");
		String returnData = null;
		try {
			returnData = HttpInformService.request(initUrl, "merid=" + MerConfig.getValueAt("merId"), false);
		} catch (Exception e) {
			throw new AlrovanException("动态获取url-HTTP异常", e);
		}
		System.out.println(returnData);
		Map<String, Object> urlmap = new XMLDocument(returnData).getMapFromXml();

		if (!urlmap.get("rspcode").equals("000000"))
			throw new AlrovanException("动态获取url异常");

		// Each list entry carries "opcode" and "url"; String.valueOf turns a missing key into the
		// text "null".
		List<Map<String, Object>> list = (List<Map<String, Object>>) urlmap.get("list");
		for(Map<String, Object> m : list)
			opcodeUrls.put(String.valueOf(m.get("opcode")) , String.valueOf(m.get("url")));

		return opcodeUrls;
	}

	/**
	 * 发送XML请求
	 */
	public static XMLDocument xmlRequest(Map<String, String> map, boolean isPost) throws AlrovanException {

		String connectTimeoutString = MerConfig.getValueAt("connectTimeout");
		String readTimeoutString = MerConfig.getValueAt("readTimeout");

		int connectTimeout;
		int readTimeout;
		// A blank or missing setting falls back to a 4000 ms connect timeout and a 60000 ms read
		// timeout; a non-numeric value throws NumberFormatException without being wrapped.
		if (null == connectTimeoutString || "".equals(connectTimeoutString))
			connectTimeout = 4000;
		else
			connectTimeout = Integer.parseInt(connectTimeoutString);
		if (null == readTimeoutString || "".equals(readTimeoutString))
			readTimeout = 60000;
		else
			readTimeout = Integer.parseInt(readTimeoutString);

		boolean isProxy = false;
		String proxyHost = null;
		int proxyPort = 0;
		// The proxy is used only when isProxy is exactly "true"; a missing host or a bad port is
		// then reported as AlrovanException.
		if ("true".equals(MerConfig.getValueAt("isProxy"))) {
			try {
				proxyHost = MerConfig.getValueAt("proxyHost").trim();
				proxyPort = Integer.parseInt(MerConfig.getValueAt("proxyPort").trim());
				isProxy = true;
			} catch (Exception e) {
				throw new AlrovanException("wrong proxy config", e);
			}
		}

		String returnData = "";

		// The map is turned into XML, validated, field-encrypted and payload-encrypted, and only
		// then URL-encoded so the ciphertext survives being placed in a form body.
		XMLDocument xml = new XMLDocument(xmlFmt(map));

		String tranData = encryptData(xml, XML);
		try {
			tranData = URLEncoder.encode(tranData, encode);
		} catch (UnsupportedEncodingException e) {
			throw new AlrovanException("HTTP异常", e);
		}

		if (urls == null || urls.size() == 0) {
			urls = init();
		}

		// An opcode missing from the table yields the URL text "null".
		String payUrl = String.valueOf(urls.get(String.valueOf(map.get("opcode"))));

		// Every occurrence of "ip" in the URL template is replaced by the configured alrovanHost,
		// so a template whose other parts contain "ip" would be altered too.
		payUrl = payUrl.replace("ip", MerConfig.getValueAt("alrovanHost"));
		try {
			returnData = HttpInformService.request(payUrl, "merid=" + MerConfig.getValueAt("merId") + "&transdata=" + tranData, isProxy, proxyHost, proxyPort, connectTimeout, readTimeout, true);
		} catch (Exception e) {
			// After a failed send the table is fetched again. If it has no URL for the opcode, or
			// the same URL as the cached one, a retry would be pointless, so the fresh table is
			// stored and the error is thrown. When init loaded the local file it returns the
			// shared map itself, so the comparison always matches and no retry happens.
			Map<String, String> opcodeUrls = init();
			String opcode = String.valueOf(map.get("opcode"));
			String url = opcodeUrls.get(opcode);
			if (UString.isEmpty(url) || (urls != null && urls.size() != 0 && url.equals(urls.get(opcode)))) {
				urls = opcodeUrls;
				throw new AlrovanException("HTTP请求异常", e);
			}

			// The single retry goes to the new URL, and the cached table is replaced by the fresh
			// one whether the retry succeeds or fails.
			url = url.replace("ip", MerConfig.getValueAt("alrovanHost"));
			try {
				returnData = HttpInformService.request(url, "merid=" + MerConfig.getValueAt("merId") + "&transdata=" + tranData, isProxy, proxyHost, proxyPort, connectTimeout, readTimeout, true);
			} catch (Exception e1) {
				urls = opcodeUrls;
				throw new AlrovanException("HTTP请求异常", e1);
			}
			urls = opcodeUrls;
		}

		System.out.println(returnData);
		return getReturnData(returnData);
	}

	/**
	 * Prepares the data the same way as xmlRequest but with H5 encryption, and returns a GET URL
	 * instead of sending it: the template with the host filled in, followed by
	 * "?merid=…&transdata=…".
	 */
	public static String getRequestUrl(Map<String, String> map) throws AlrovanException {

		XMLDocument xml = new XMLDocument(xmlFmt(map));
		String tranData = encryptData(xml, H5);
		try {
			tranData = URLEncoder.encode(tranData, encode);
		} catch (UnsupportedEncodingException e) {
			throw new AlrovanException("HTTP异常", e);
		}

		if (urls == null || urls.size() == 0) {
			urls = init();
		}
		String url = String.valueOf(urls.get(String.valueOf(map.get("opcode"))));

		url = url.replace("ip", MerConfig.getValueAt("alrovanHost"));
		StringBuffer payURL = new StringBuffer(url);
		payURL.append("?merid=" + MerConfig.getValueAt("merId"));
		payURL.append("&transdata=" + tranData);
		return payURL.toString();
	}

	public static XMLDocument getReturnData(String returnData) throws AlrovanException {
		return getReturnData(returnData, false);
	}

	public static XMLDocument getH5ReturnData(String returnData) throws AlrovanException {
		return getReturnData(returnData, true);
	}

	/**
	 * A reply that already starts with "<?xml" is parsed without decryption, and a null reply
	 * gives an empty XMLDocument. Any other reply is decrypted as gbk bytes with either the H5 or
	 * the regular decoder.
	 */
	public static XMLDocument getReturnData(String returnData, boolean isH5) throws AlrovanException {
		if (ppSecurity == null) {
			try {
				ppSecurity = new PPSecurity(MerConfig.getValueAt("alrovanPublicCertPath"), MerConfig.getValueAt("merPrivateCertPath"), MerConfig.getValueAt("merPrivateCertAlias"), MerConfig.getValueAt("merPrivateCertPass"), MerConfig.getValueAt("prekey"), MerConfig.getValueAt("filekey"));
			} catch (Exception e1) {
				throw new AlrovanException("安全模块初始化异常", e1);
			}
		}
		if (returnData != null && returnData.startsWith("<?xml")) {
			return new XMLDocument(returnData);
		} else if (returnData != null) {
			String originalStr = "";
			try {

				if (isH5) {
					originalStr = new String(ppSecurity.PPFCommDataForH5Decode(returnData.getBytes(encode)), encode);
				}else{
					originalStr = new String(ppSecurity.PPFCommDataDecode(returnData.getBytes(encode)), encode);
				}
			} catch (Exception e) {
				throw new AlrovanException("通讯解密异常", e);
			}
			return new XMLDocument(originalStr);
		} else {
			return new XMLDocument();
		}
	}

	/**
	 * @param data 支持String和XMLDocument
	 */
	public static String encryptData(Object data, int flag) throws AlrovanException {

		if (ppSecurity == null) {
			try {
				ppSecurity = new PPSecurity(MerConfig.getValueAt("alrovanPublicCertPath"), MerConfig.getValueAt("merPrivateCertPath"), MerConfig.getValueAt("merPrivateCertAlias"), MerConfig.getValueAt("merPrivateCertPass"), MerConfig.getValueAt("prekey"), MerConfig.getValueAt("filekey"));
			} catch (Exception e1) {
				throw new AlrovanException("安全模块初始化异常", e1);
			}

		}

		String transData = "";
		String xmlPlainData = "";

		if (data instanceof XMLDocument) {

			XMLDocument xmlDocument = (XMLDocument) data;

			// 参数校验
			xmlDocument = validate(xmlDocument);

			// 对敏感数据加密
			for (String str : sensitiveStr) {
				if (!UString.isEmpty(xmlDocument.getValueAt(str))) {
					try {
						xmlDocument = xmlDocument.replace(str, new String(ppSecurity.PPFEncryptSensitiveData(xmlDocument.getValueAt(str).toString().getBytes(encode)), encode));
					} catch (Exception e) {
						e.printStackTrace();
						throw new AlrovanException("敏感信息加密异常");
					}
				}
			}
			xmlPlainData = xmlDocument.toString();
		} else if (data instanceof String) {
			xmlPlainData = String.valueOf(data);
		}

		System.out.println(xmlPlainData);
		try {
			// A flag other than XML or H5 returns "". The encoded bytes are turned into a String
			// with the platform default charset, not gbk.
			if (flag == H5) {
				transData = new String(ppSecurity.PPFCommDataForH5Encode(xmlPlainData.getBytes(encode)));
			} else if (flag == XML) {
				transData = new String(ppSecurity.PPFCommDataEncode(xmlPlainData.getBytes(encode)));
			}
			return transData;
		} catch (Exception e) {
			throw new AlrovanException("通讯加密异常", e);
		}

	}

	/**
	 * Reads src/inFileName and writes src/merBatchNo.in. The name check keeps the output from
	 * overwriting the input, and the file content is checked against the batch number before
	 * encrypting.
	 */
	public static void batchEncryptFile(String merBatchNo, String inFileName, int tranType) throws AlrovanException {
		if (ppSecurity == null) {
			try {
				ppSecurity = new PPSecurity(MerConfig.getValueAt("alrovanPublicCertPath"), MerConfig.getValueAt("merPrivateCertPath"), MerConfig.getValueAt("merPrivateCertAlias"), MerConfig.getValueAt("merPrivateCertPass"), MerConfig.getValueAt("prekey"), MerConfig.getValueAt("filekey"));
			} catch (Exception e1) {
				throw new AlrovanException("安全模块初始化异常", e1);
			}

		}
		if (!batchNoVerify(MerConfig.getValueAt("merId"), merBatchNo, tranType))
			throw new AlrovanException("批次号不合法");

		// 文件名不能为 加密前的文件名（批次号.in)
		if (inFileName.equals(merBatchNo + ".in"))
			throw new AlrovanException("文件名错误，不允许使用\"merBatchNo+.in\"的文件名格式");

		// 校验文件内容的批次号与参数一致
		BatchFileValidator.checkContent(MerConfig.getValueAt("file.path.src") + inFileName, merBatchNo);

		try {
			ppSecurity.PPFEncryptFile(MerConfig.getValueAt("file.path.src") + inFileName, MerConfig.getValueAt("file.path.src") + merBatchNo + ".in");
		} catch (Exception e1) {
			throw new AlrovanException("文件加密异常", e1);
		}
	}

	/**
	 * Reads dst/merBatchNo.out and writes dst/outFileName, so rejecting that same name keeps a
	 * file from being read and written at once.
	 */
	public static void batchDecryptFile(String merBatchNo, String outFileName, int tranType) throws AlrovanException {
		if (ppSecurity == null) {
			try {
				ppSecurity = new PPSecurity(MerConfig.getValueAt("alrovanPublicCertPath"), MerConfig.getValueAt("merPrivateCertPath"), MerConfig.getValueAt("merPrivateCertAlias"), MerConfig.getValueAt("merPrivateCertPass"), MerConfig.getValueAt("prekey"), MerConfig.getValueAt("filekey"));
			} catch (Exception e1) {
				throw new AlrovanException("安全模块初始化异常", e1);
			}

		}

		if (!batchNoVerify(MerConfig.getValueAt("merId"), merBatchNo, tranType))
			throw new AlrovanException("批次号不合法");

		// 文件名不能为 解密前的文件名（批次号.out)
		if (outFileName.equals(merBatchNo + ".out"))
			throw new AlrovanException("文件名错误，不允许使用" + merBatchNo + ".out的文件名格式");
		try {
			ppSecurity.PPFDecryptFile(MerConfig.getValueAt("file.path.dst") + merBatchNo + ".out", MerConfig.getValueAt("file.path.dst") + outFileName);
		} catch (Exception e) {
			throw new AlrovanException("文件解密异常", e);
		}
	}

	/**
	 * 参数合法性校验
	 */
	public static XMLDocument validate(XMLDocument xmlDocument) throws AlrovanException {
		String regex, str;
		// 银行卡号校验
		if (!UString.isEmpty(xmlDocument.getValueAt("bankcard"))) {
			// A card number must be 12 to 19 digits and nothing else.
			if (!xmlDocument.getValueAt("bankcard").toString().matches("^\\d{12,19}$"))
				throw new AlrovanException("银行卡号不合法");
		}

		// 身份证号校验
		if (!UString.isEmpty(xmlDocument.getValueAt("idno"))) {
			String validateMsg;
			try {
				// IDCardValidate reports a valid number with ""; any other text is its reason for
				// rejecting the number.
				validateMsg = IDCard.IDCardValidate(xmlDocument.getValueAt("idno").toString());
			} catch (Exception e) {
				throw new AlrovanException("身份证验证失败");
			}
			if (!"".equals(validateMsg))
				throw new AlrovanException("身份证号不合法，不合法原因：[" + validateMsg + "]");
		}

		// 姓名校验
		if (!UString.isEmpty(xmlDocument.getValueAt("cardusername"))) {
			// A name must be 2 to 14 characters from the CJK Unified Ideographs range.
			if (!xmlDocument.getValueAt("cardusername").toString().matches("^[\u4e00-\u9fa5]{2,14}$"))
				throw new AlrovanException("姓名不合法");
		}

		// 手机号校验
		if (!UString.isEmpty(xmlDocument.getValueAt("payphone"))) {
			str = xmlDocument.getValueAt("payphone").toString();
			// The empty alternatives make the country prefix optional. The prefix is then cut at
			// the first "1", which none of the prefixes contain: "+8613800000000" becomes
			// "13800000000".
			regex = "^(86||\\+86||0086||\\(86\\))?1\\d{10}$";
			if (!str.matches(regex)) {
				throw new AlrovanException("手机号不合法");
			}
			str = str.substring(str.indexOf("1"));
			xmlDocument = xmlDocument.replace("payphone", str);
		}
		if (!UString.isEmpty(xmlDocument.getValueAt("cardphone"))) {
			str = xmlDocument.getValueAt("cardphone").toString();
			regex = "^(86||\\+86||0086||\\(86\\))?1\\d{10}$";
			if (!str.matches(regex)) {
				throw new AlrovanException("手机号不合法");
			}
			str = str.substring(str.indexOf("1"));
			xmlDocument = xmlDocument.replace("cardphone", str);
		}

		// 订单描述校验
		if (!UString.isEmpty(xmlDocument.getValueAt("orderdesc"))) {
			if (xmlDocument.getValueAt("orderdesc").toString().matches("<script[^>]*?>"))
				throw new AlrovanException("订单描述不合法");
		}

		return xmlDocument;
	}

	/**
	 * 批次号校验
	 */
	private static boolean batchNoVerify(String merId, String batchNo, int tranType) {
		if (UString.isEmpty(batchNo))
			return false;

		int last;
		try {
			last = Integer.parseInt(batchNo.substring(batchNo.length() - 1));
		} catch (NumberFormatException e) {
			return false;
		}
		if (last != tranType)
			return false;

		// The batch number must begin with merId itself, not just contain it.
		int i = batchNo.indexOf(merId);
		if (i != 0)
			return false;

		String tmp = batchNo.substring(merId.length());
		if (UString.isEmpty(tmp))
			return false;

		// A remainder of one character leaves an empty timestamp, which fails to parse.
		// SimpleDateFormat is lenient by default and parse reads only a prefix, so the timestamp
		// is not checked strictly.
		String timestamp = tmp.substring(0, tmp.length() - 1); // 时间戳
		SimpleDateFormat df = new SimpleDateFormat("yyyyMMddhhmmss");
		try {
			df.parse(timestamp);
		} catch (ParseException e) {
			System.out.println("批次号中时间戳解析失败");
			return false;
		}
		return true;
	}

	/**
	 * 将XMLBean对象转换为XML串
	 */
	public static String xmlData(Object obj) throws IllegalArgumentException, IllegalAccessException{
		StringBuffer xmlData= new StringBuffer();
		xmlData.append("<?xml version=\"1.0\" encoding=\"UTF-8\" ?><alrovan>");
		Field[] fields = obj.getClass().getDeclaredFields( );
		for (Field field : fields) {
			field.setAccessible(true);
			xmlData.append("<"+field.getName()+">"+(field.get(obj)==null ? "" : escapeXml(String.valueOf(field.get(obj))))+"</"+field.getName()+">");
		}
		xmlData.append("</alrovan>");
		return xmlData.toString();
	}

	/**
	 * 从本地读取opcode 默认文件路径
	 */
	private static boolean defaultUrl() {
		InputStream in = null;
		InputStreamReader isr = null;
		BufferedReader br = null;
		try {
			in = new FileInputStream(MerConfig.getValueAt("defalut.opcode_urls.file"));
			isr = new InputStreamReader(in);
			br = new BufferedReader(isr);
			StringBuffer str = new StringBuffer();
			String buff = null;
			while ((buff = br.readLine()) != null) {
				str.append(buff.trim());
			}
			System.out.println(str);

			Map<String, Object> urlmap = new XMLDocument(str.toString()).getMapFromXml();
			List<Map<String, Object>> list = (List<Map<String, Object>>) urlmap.get("list");
			for(Map<String, Object> m : list)
				urls.put(String.valueOf(m.get("opcode")) , String.valueOf(m.get("url")));


			System.out.println("读取opcode本地文件成功");
			return true;
		} catch (Throwable e) {
			return false;
		} finally {
			try {
				if (br != null)
					br.close();
				if (isr != null)
					isr.close();
				if (in != null)
					in.close();
			} catch (IOException e) {
				return false;
			}
		}
	}

	/**
	 * Keys become tag names without escaping and values are escaped; elements follow the map's
	 * iteration order, and a null value gives an empty element.
	 */
	public static String xmlFmt(Map<String, String> map) {
		StringBuffer xmlData = new StringBuffer();
		xmlData.append("<?xml version=\"1.0\" encoding=\"UTF-8\" ?><alrovan>");
		for(Map.Entry<String, String> entry : map.entrySet())
			xmlData.append("<"+entry.getKey()+">"+(entry.getValue()==null ? "" : escapeXml(entry.getValue()))+"</"+entry.getKey()+">");
		xmlData.append("</alrovan>");
		return xmlData.toString();
	}

	/**
	 * Escapes the five XML special characters. For example, "a<b & 'c'" becomes "a&lt;b &amp;
	 * &apos;c&apos;".
	 */
	private static String escapeXml(String value) {
		StringBuilder sb = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			switch (c) {
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&apos;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}
}
