/*
 * Loads merchant settings from a properties file on the classpath, and uses them to encrypt and
 * sign outgoing data and to decrypt and verify incoming data. A static block finds the file and
 * calls init(), and every public entry point calls init() again. init() reloads the shared static
 * Properties only after the file has changed and settled, so edits take effect while the program
 * runs. The sign and verify methods choose a base64 key per merchant id, then pass it to
 * PPSecurity together with algorithm names looked up from the numeric settings.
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

public class MerConfig {
	/**
	 * Decoded file-system path of the properties file; it stays null if the resource is not found,
	 * and init() then fails and logs.
	 */
	private static String propertiesFilePath = null;
	/**
	 * Last-modified time of the file when it was last loaded; 0 means nothing has been loaded yet.
	 */
	public static long appLastTime = 0;
	private static Properties properties = null;
	public static String version="v1.0";
	public static String encode="UTF-8";
	public static int encType=1;
	public static int signType=1;
	public static int zipType=0;
	public static String keyIndex="1";
	static {
		try {
			URL url = MerConfig.class.getClassLoader()
					.getResource("alrovan-server-merCfg.properties");
			propertiesFilePath = url.getPath();
			// getPath() returns a URL-escaped path, such as a space written as %20, so it is
			// decoded before File can open it.
			propertiesFilePath=URLDecoder.decode(propertiesFilePath,"utf-8");
			init();
		} catch (Exception e) {
			System.out.println("AlrovanSDK 初始化MerConfig发生异常");
			e.printStackTrace();
		}
	}
	
	/**
	 * Index 0 is null, so numeric codes start at 1: encType 1 gives DESede and 2 gives AES;
	 * signType 1 gives MD5 and 2 gives SHA1.
	 */
	private static final String[] ENC_DICTIONARY={null,"DESede","AES"};
	private static final String[] SIGN_DICTIONARY={null,"MD5","SHA1"};
	
	public final static String XML_HEAD = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>";
	public final static String XML_ROOT_BEGIN = "<alrovan>";
	public final static String XML_ROOT_END = "</alrovan>";
	public final static String XML_ROOT = "alrovan";
	
	public MerConfig() {
		init();
	}

	public static String getValueAt(String strName) {
		init();
		try {
			if (!properties.containsKey(strName))
				return "";
			// Properties.load reads bytes as ISO-8859-1, so the raw bytes are turned back and
			// re-read as UTF-8 to recover non-Latin values.
			return new String(properties.getProperty(strName).getBytes("ISO-8859-1"), "UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}

	private static void init() {
		try {
			File appFile = new File(propertiesFilePath);
			// The fast path skips the reload unless the file is newer than the last load and was
			// modified more than 10 s ago, which avoids reading a file that is still being
			// written.
			if (appLastTime != 0
					&& ((appFile.lastModified() <= appLastTime) || (System
							.currentTimeMillis() <= (appFile.lastModified() + 10000L)))) {
				return;
			}
			synchronized (MerConfig.class) {
				// Rechecked under the lock so that concurrent callers load a changed file only
				// once.
				if ((appLastTime == 0) || appFile.lastModified() > appLastTime) {
					System.out.println("AlrovanSDK 加载merCfg.properties");
					InputStream is = new FileInputStream(appFile);
					Properties temp = new Properties();
					try {
						temp.load(is);
					} finally {
						is.close();
					}
					// The new table replaces the old one only after a full load, so readers see
					// either the old settings or the new ones.
					properties = temp;
					appLastTime = appFile.lastModified();
					if (properties != null && properties.entrySet() != null)
						System.out.println("AlrovanSDK 加载merCfg.properties完成，共"
								+ properties.entrySet().size() + "项设置");
				}
			}
		} catch (Exception e) {
			System.out.println("AlrovanSDK 读取配置信息出错");
			e.printStackTrace();
		}
	}
	
	public static String signData(String merIdStr,String src) throws Exception {
		init();
		String merKey =MerConfig.getValueAt("key");
		// The default key is used unless another merchant id is given: with merId=100 configured,
		// a call with "200" signs with key_200 and returns "" if that entry is missing.
		if(merIdStr!=null&&(!MerConfig.getValueAt("merId").equals(merIdStr))){
			merKey=MerConfig.getValueAt("key_"+merIdStr);
			if("".equals(merKey)){
				System.out.println("AlrovanSDK 签名失败，商户"+merIdStr+"未配置key");
				return "";
			}
		}
		return signDataWithKey(merKey,src);
	}
	
	public static String signDataWithKey(String merKey,String src) throws Exception {
		init();
		// Always uses the static settings; with the defaults this is DESede, MD5 and zip type "0".
		return  PPSecurity.encData(src.getBytes(encode), 
				PPCrypto.base64StrDecode(merKey), 
				ENC_DICTIONARY[encType], 
				SIGN_DICTIONARY[signType], 
				String.valueOf(zipType));
	}
	
	public static String signData(String src) throws Exception {
		return signData(null,src);
	}
	
	
	/**
	 * enc and sign are indexes into the dictionaries, so "0" selects a null algorithm and values
	 * above 2 throw. The decrypted bytes are decoded with the caller's charset. Blank parameters
	 * give "".
	 */
	public static String verifySignData(String merIdStr,String src,String enc,String sign,String zip,String encodeSend) throws Exception{
		init();
		if(enc==null||"".equals(enc)||
		   sign==null||"".equals(sign)||
		   zip==null||"".equals(zip))return "";
		String merKey =MerConfig.getValueAt("key");
		if(merIdStr!=null&&(!MerConfig.getValueAt("merId").equals(merIdStr))){
			merKey=MerConfig.getValueAt("key_"+merIdStr);
			if("".equals(merKey)){
				System.out.println("AlrovanSDK 验签失败，商户"+merIdStr+"未配置key");
				return "";
			}
		}
		
		//解密后数据
    	byte[] decDataByte=PPSecurity.decData(src,PPCrypto.base64StrDecode(merKey),
				ENC_DICTIONARY[Integer.parseInt(enc)], 
				SIGN_DICTIONARY[Integer.parseInt(sign)], 
				zip);
    	
    	//PP理财通验签报文(解密后)
		return new String(decDataByte,encodeSend);
	}
	
	
	/**
	 * Same as verifySignData, but with an explicit base64 key instead of a lookup by merchant id.
	 */
	public static String verifySignDataWithKey(String merKey,String src,String enc,String sign,String zip,String encodeSend) throws Exception{
		init();
		if(enc==null||"".equals(enc)||
		   sign==null||"".equals(sign)||
		   zip==null||"".equals(zip))return "";
		//解密后数据
    	byte[] decDataByte=PPSecurity.decData(src,PPCrypto.base64StrDecode(merKey),
				ENC_DICTIONARY[Integer.parseInt(enc)], 
				SIGN_DICTIONARY[Integer.parseInt(sign)], 
				zip);
    	
    	//PP理财通验签报文(解密后)
		return new String(decDataByte,encodeSend);
	}
	
	public static String verifySignData(String src,String enc,String sign,String zip,String encodeSend) throws Exception{
		return verifySignData(null, src, enc, sign, zip,encodeSend);
	}
	public static String getParameter(){
		return getParameter(null);
	}
	public static String getParameter(String merIdStr){
		init();
		if(merIdStr==null)
			merIdStr=MerConfig.getValueAt("merId");
		StringBuilder sb=new StringBuilder();
		// With the defaults this gives
		// merId=<id>&version=v1.0&encode=UTF-8&encType=1&signType=1&zipType=0&keyIndex=1.
		sb.append("merId=").append(merIdStr);
		sb.append("&version=").append(MerConfig.version);
		sb.append("&encode=").append(MerConfig.encode);
		sb.append("&encType=").append(MerConfig.encType);
		sb.append("&signType=").append(MerConfig.signType);
		sb.append("&zipType=").append(MerConfig.zipType);
		sb.append("&keyIndex=").append(MerConfig.keyIndex);
		return sb.toString();
	}
	
}
