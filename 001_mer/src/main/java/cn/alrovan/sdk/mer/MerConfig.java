/*
 * Holds a merchant SDK's settings, read from a properties file found on the classpath, and wraps
 * signing and verification around them. The static block finds the file, decodes its path and
 * loads it once. Each public entry point then calls init(), directly or through the method it
 * delegates to, and init() reloads the file when its modification time moves forward. signData and
 * verifySignData pick a key by merchant id and pass it, together with the encryption, signature
 * and compression settings, to PPSecurity. getParameter reports those settings as a query string.
 */
package cn.alrovan.sdk.mer;

import cn.alrovan.merchant.PPCrypto;
import cn.alrovan.merchant.PPSecurity;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLDecoder;
import java.util.Properties;

/**
 * 
 * 贝宝钱包接口 商户配置项
 * 该文件为商户接口示例代码，商户可以参照文档进行业务处理
 * 
 */

public class MerConfig {

	// 配置文件路径
	private static String propertiesFilePath = null;
	// 配置资源上次更新时间
	public static long appLastTime = 0;
	// 配置文件
	private static Properties properties = null;

	// 接口版本 v1.0
	public static String version = "v1.0";
	// 字符集 UTF-8
	// 如果目标html直接放在浏览器中显示的话，此处应该使用目标页面的编码
	// 例如，目标页面为GBK编码，此处应该为"GBK"
	public static String encode = "UTF-8";

	// 加密方法 1 3DES, 2 AES
	public static int encType = 1;
	// 签名方法 1 MD5, 2 SHA-1
	public static int signType = 1;
	// 压缩方法
	public static int zipType = 0;
	// 密钥下标
	public static String keyIndex = "1";
	
	//静态对象
	static{
		try {
		        URL res = MerConfig.class.getClassLoader().getResource("alrovan-server-merCfg.properties");

		        // URL.getPath keeps percent escapes such as %20, so the path is decoded before it
		        // is used as a file name. If the resource is absent, res is null and the catch
		        // below handles it, leaving propertiesFilePath null.
		        propertiesFilePath = res.getPath();
                propertiesFilePath = URLDecoder.decode(propertiesFilePath,"utf-8");

				init();
			} catch (Exception e) {
				System.out.println("AlrovanSDK 初始化MerConfig发生异常");
				e.printStackTrace();
			}
	}

	/**
	 * 构造函数
	 */
	public MerConfig() {
		// All state is static, so the constructor only runs the same reload check; instances hold
		// nothing of their own.
		init();
	}

	/**
	 * 取得配置项
	 * @param strName 配置项名
	 * @return String 配置项内容
	 */
	public static String getValueAt(String strName) { 
		init();
		try {
			if (properties.containsKey(strName)) {
				// Properties.load reads text as ISO-8859-1, so re-decoding the bytes as UTF-8
				// recovers non-ASCII values saved in UTF-8. A missing key gives "" rather than
				// null, which is why callers compare with "".
				return new String(properties.getProperty(strName).getBytes("ISO-8859-1"), "UTF-8");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}

	/**
	 * 初始化，资源文件有更新时，重新加载资源文件
	 */
	private static void init() {

		try {
			// The outer test passes on the first load, or when the file is newer than the last
			// load and at least 10 seconds have passed since it changed. For example, a file saved
			// at time t is picked up from t+10s on.
			File appFile = new File(propertiesFilePath);
			// 配置文件更改，或者文件延时10秒重新读取
			if (appLastTime == 0 || ((appFile.lastModified() > appLastTime) && System.currentTimeMillis() > (appFile.lastModified() + 10 * 1000))) {
				synchronized (MerConfig.class) {
					// This is re-checked under the class lock without the delay, so threads that
					// passed the outer test together load the file only once.
					if (appLastTime == 0 || (appFile.lastModified() > appLastTime)) {
						System.out.println("AlrovanSDK 加载merCfg.properties");
						InputStream is = null;
						try {
							is = new FileInputStream(appFile);
							// The file is loaded into a fresh set, which replaces the old one only
							// after a full read, so a failed load keeps the previous settings.
							Properties temp = new Properties();
							temp.load(is);
							properties = temp;
						} finally {
							if (is != null) {
								is.close();
							}
						}
						// Storing the file's own timestamp, not the clock, keeps the comparison
						// above consistent.
						appLastTime = appFile.lastModified();

						if (null != properties && null != properties.entrySet()) {
							System.out.println("AlrovanSDK 加载merCfg.properties完成，共" + properties.entrySet().size() + "项设置");
						}
					}
				}
			}
		} catch (Exception e) {
			System.out.println("AlrovanSDK 读取配置信息出错");
			e.printStackTrace();
		}
	}

	/**
	 * 对字符串进行签名
	 * @param src 要签名的字符串
	 * @return 用商户密钥 签名的结果字符串
	 */
	public static String signData(String src) throws Exception {

		// A null merchant id means the default "key" entry is used.
		return signData(null, src);
	}

	// 加密类型字典 0 无加密，不支持 1 TripleDES 2 AES
	private static final String[] ENC_DICTIONARY = { null, "DESede", "AES" };

	// 签名方法字典 0 无签名，不支持 1 MD5 2 SHA1
	private static final String[] SIGN_DICTIONARY = { null, "MD5", "SHA1" };

	/**
	 * 对字符串进行签名
	 * @param merIdStr 商户编号，如果为null,将使用配置文件中商户编号
	 * @param src 要签名的字符串
	 * @return 用商户密钥 签名的结果字符串
	 */
	public static String signData(String merIdStr, String src) throws Exception {
		init();
		String merKey = getValueAt("key");

		// The default "key" serves a null id and the configured merId. Any other id needs its own
		// entry: for merIdStr "200" the key "key_200" is read, and if it is absent nothing is
		// signed and "" is returned.
		if (merIdStr != null && (!getValueAt("merId").equals(merIdStr))) {
			merKey = getValueAt("key_" + merIdStr);

			if ("".equals(merKey)) {
				System.out.println("AlrovanSDK 签名失败，商户" + merIdStr + "未配置key");
				return "";
			}
		}

		return signDataWithKey(merKey, src);

	}

	/**
	 * 对字符串进行签名
	 * @param merKey 签名密钥
	 * @param src 要签名的字符串
	 * @return 用商户密钥 签名的结果字符串
	 */
	public static String signDataWithKey(String merKey, String src) throws Exception {
		init();
		// The key is base64 text and is decoded to raw bytes. The type settings index the
		// dictionaries, so encType 1 and signType 1 select "DESede" and "MD5", while index 0 maps
		// to null.
		return PPSecurity.encData(src.getBytes(encode), PPCrypto.base64StrDecode(merKey), ENC_DICTIONARY[encType], SIGN_DICTIONARY[signType], String.valueOf(zipType));
	}

	/**
	 * 对字符串进行解密验签
	 * @param merIdStr 商户编号，如果为null,将使用配置文件中商户编号
	 * @param src 要验签的字符串
	 * @param enc 加密方法，从返回结果的encType取
	 * @param sign 签名方法，从返回结果的signType取
	 * @param zip 压缩方法，从返回结果的zipType取
	 * @param encodeSend 商户编码
	 * @return 解签结果字符串，如果为""，验签失败
	 */
	public static String verifySignData(String merIdStr, String src, String enc, String sign, String zip, String encodeSend) throws Exception {

		init();
		// A missing enc, sign or zip gives "", the same result as a failed verification.
		if (null == enc || "".equals(enc) || null == sign || "".equals(sign) || null == zip || "".equals(zip)) {
			return "";
		}

		String merKey = getValueAt("key");
		if (merIdStr != null && (!getValueAt("merId").equals(merIdStr))) {
			merKey = getValueAt("key_" + merIdStr);
			if ("".equals(merKey)) {
				System.out.println("AlrovanSDK 验签失败，商户" + merIdStr + "未配置key");
				return "";
			}
		}

		// enc and sign arrive as digit strings from the response: "2" selects "AES" for enc and
		// "SHA1" for sign. A non-numeric value throws NumberFormatException to the caller.
		byte[] decData = PPSecurity.decData(src, PPCrypto.base64StrDecode(merKey), ENC_DICTIONARY[Integer.parseInt(enc)], SIGN_DICTIONARY[Integer.parseInt(sign)], zip);

		return new String(decData, encodeSend);
	}

	/**
	 * 对字符串进行解密验签
	 * @param merKey 验签密钥
	 * @param src 要验签的字符串
	 * @param enc 加密方法，从返回结果的encType取
	 * @param sign 签名方法，从返回结果的signType取
	 * @param zip 压缩方法，从返回结果的zipType取
	 * @param encodeSend 商户编码
	 * @return 解签结果字符串，如果为""，验签失败
	 */
	public static String verifySignDataWithKey(String merKey, String src, String enc, String sign, String zip, String encodeSend) throws Exception {
		init();
		if (null == enc || "".equals(enc) || null == sign || "".equals(sign) || null == zip || "".equals(zip)) {
			return "";
		}

		// This decodes the same way as verifySignData, but with the caller's key and no merchant
		// lookup.
		byte[] decData = PPSecurity.decData(src, PPCrypto.base64StrDecode(merKey), ENC_DICTIONARY[Integer.parseInt(enc)], SIGN_DICTIONARY[Integer.parseInt(sign)], zip);

		return new String(decData, encodeSend);
	}

	/**
	 * 对字符串进行解密验签，使用配置文件中商户编号
	 */
	public static String verifySignData(String src, String enc, String sign, String zip, String encodeSend) throws Exception {

		return verifySignData(null, src, enc, sign, zip, encodeSend);
	}

	public static String getParameter() {
		return getParameter(null);
	}

	public static String getParameter(String merIdStr) {
		init();
		if (null == merIdStr)
			merIdStr = getValueAt("merId");

		// With defaults and merId 100, the result is
		// "merId=100&version=v1.0&encode=UTF-8&encType=1&signType=1&zipType=0&keyIndex=1".
		return "merId=" + merIdStr + "&version=" + version + "&encode="+encode+"&encType=" + encType + "&signType=" + signType + "&zipType=" + zipType + "&keyIndex=" + keyIndex;
	}
	

    //XML
    //声明
    public static final String XML_HEAD = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>";
    //根节点
    public static final String XML_ROOT_BEGIN = "<alrovan>";
    public static final String XML_ROOT_END = "</alrovan>";
    /**
     * This is the bare element name, matching the tags in XML_ROOT_BEGIN and XML_ROOT_END.
     */
    public static final String XML_ROOT = "alrovan";

}
