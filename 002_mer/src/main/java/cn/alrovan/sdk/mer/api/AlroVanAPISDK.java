/*
 * Sends encrypted merchant requests and decrypts their replies, and builds signed request URLs for
 * the browser. request() picks a symmetric key: a preset one from MerConfig, or a fresh random key
 * sealed in an RSA envelope for the server's public certificate. It encrypts the XML with that
 * key, appends the fixed query parameters, and posts the result over HTTP, through a proxy if one
 * is configured. A reply is either returned as XML as it stands, or parsed as key=value pairs and
 * decrypted with the same preset key or with the reply's envelope key, opened by the merchant
 * private key.
 */
package cn.alrovan.sdk.mer.api;

import cn.alrovan.merchant.PPCACert;
import cn.alrovan.merchant.PPCrypto;
import cn.alrovan.merchant.PPSecurity;
import cn.alrovan.sdk.mer.MerConfig;
import cn.alrovan.sdk.mer.common.HttpInformService;
import cn.alrovan.sdk.mer.common.HttpParameterUtils;
import cn.alrovan.sdk.mer.common.XMLDocument;

import java.net.URLDecoder;
import java.security.PrivateKey;
import java.util.Map;

public class AlroVanAPISDK {
	
	/**
	 * 外部接口，SDK调用向商户提供的接口 
	 * @return 成功，返回客户信息；失败，返回空document对象 
	 * @throws Exception 
	 */
	public static XMLDocument request(String opcode,String merId,boolean isPreKey,String xmlPlainData) throws Exception {
		
		// Base64 symmetric key used to encrypt the request and, in preset mode, to decrypt the
		// reply.
		String key = null; //交易的key
		String digitalEnvelope = ""; //商户get报文digitalEnvelope字段
		String de = ""; //商户返回报文de字段
		String resRandomKeyStr = ""; //商户返回报文解密key
		StringBuffer payURL = null; //交易接口地址
		
		//如果是预置key的情况
		if (isPreKey) {
			// A foreign merId takes priority over the opcode; the credit keys apply only when
			// merId is null or equals the configured one.
			if (merId!=null && (!merId.equals(MerConfig.getValueAt("merId")))) {
				key = MerConfig.getValueAt("key_"+merId);
			} else if ("33AC07".equals(opcode)) {
				key = MerConfig.getValueAt("key_app_credit");
			} else if ("334107".equals(opcode)) {
				key = MerConfig.getValueAt("key_wap_credit");
			} else {
				//如果是交易层接口        
				key = MerConfig.getValueAt("key");
			}
			
		} else {
			
			//如果不是预置key，自动产生key并进行RSA加密
			byte[] randomKey = PPCrypto.genKey();
			// The base64 text itself, not the raw bytes, is the key, so its string bytes go into
			// the envelope and the reply's envelope key is read back as a string.
			key = PPCrypto.base64EncodeStr(randomKey);
			PPSecurity ppSecurity = new PPSecurity();
			digitalEnvelope = ppSecurity.envelopKey(MerConfig.getValueAt("alrovanPublicCertPath"), key.getBytes());
		}
		
		//交易加签
		String transData = MerConfig.signDataWithKey(key, xmlPlainData);
		//如果是预置key的情况
		if (isPreKey) {
			// The URL depends only on the opcode. 23A007 shares the wap credit URL, but it still
			// signs with the default key chosen above.
			if ("33AC07".equals(opcode)) {
				payURL = new StringBuffer(MerConfig.getValueAt("alrovanUrl_app_credit"));
			} else if ("334107".equals(opcode)) {
				payURL = new StringBuffer(MerConfig.getValueAt("alrovanUrl_wap_credit"));
			} else if ("33A007".equals(opcode)) {
				payURL = new StringBuffer(MerConfig.getValueAt("alrovanUrl_api"));
			} else if ("23A007".equals(opcode)) {
				payURL = new StringBuffer(MerConfig.getValueAt("alrovanUrl_wap_credit"));
			} else {
				payURL = new StringBuffer(MerConfig.getValueAt("alrovanUrl_app"));
			}
		
		} else {
			//如果是交易层接口
			payURL = new StringBuffer(MerConfig.getValueAt("alrovanUrl_api"));
		}
		
		// In preset-key mode digitalEnvelope stays "", so the query ends with an empty de
		// parameter.
		payURL.append("?merId=" + merId);
		payURL.append("&version=" + MerConfig.version);
		payURL.append("&encode=" + MerConfig.encode);
		payURL.append("&encType=" + MerConfig.encType);
		payURL.append("&signType=" + MerConfig.signType);
		payURL.append("&zipType=" + MerConfig.zipType);
		payURL.append("&keyIndex=" + MerConfig.keyIndex);
		payURL.append("&de=" + digitalEnvelope);
		
		
		/* 读取代理信息 */
		
		boolean isProxy = false;
		String proxyHost = null;
		int proxyPort = 0;

		// Only the exact value "true" turns on the proxy. A missing or non-numeric port fails the
		// whole call with "wrong proxy config".
		if ("true".equals(MerConfig.getValueAt("isProxy"))) {
			try {
				proxyHost = MerConfig.getValueAt("proxyHost").trim();
				proxyPort = Integer.parseInt(MerConfig.getValueAt("proxyPort")
						.trim());
				isProxy = true;
			} catch (Exception e) {
				throw new Exception("wrong proxy config", e);
			}
		}
		String returnData = HttpInformService.request(payURL.toString(),"transData=" + transData, isProxy, proxyHost, proxyPort);
		// A reply that starts with an XML declaration is an unencrypted response and is wrapped as
		// it stands.
		if(returnData!=null&&returnData.startsWith("<?xml")){
			return new XMLDocument(returnData);
		}
		// Otherwise the reply is a form-style string whose encode, encType, signType and zipType
		// fields describe how transData was encrypted.
		Map<String,String> map = HttpParameterUtils.unpackString(returnData,
				"&", "=");
		/* 报文信息提取 */
		String encode = map.get("encode");
		String encType = map.get("encType"); 	// 解密key的密码算法号
		String signType = map.get("signType"); 	// 加签的hash算法号
		String zipType = map.get("zipType");	// 压缩算法号  
		String transReturnData = map.get("transData");
		if (transReturnData != null) {
			transReturnData =  URLDecoder.decode(transReturnData,"UTF-8");
		}
		if(!isPreKey){
			de = map.get("de");			// 数字信封
		}
		if (transReturnData!=null) {

			// The private key store path, alias and password all come from configuration; the
			// decrypted envelope gives the base64 key for this reply.
			if (!isPreKey) {
				//加载商户私钥并且使用商户私钥解密数字信封
				PrivateKey merPrivateKey = PPCACert.getPrivateKeyByStore(MerConfig.getValueAt("merPrivateCertPath"), MerConfig.getValueAt("merPrivateCertAlias"), MerConfig.getValueAt("merPrivateCertPass"));
				byte[] envelope = PPCrypto.base64StrDecode(de);		//数字信封Base64解码
				byte[] resRandomKey = PPCACert.decryptByPrivateKey(envelope, merPrivateKey); //RSA解密
				resRandomKeyStr = new String(resRandomKey);

			} else {
				// In preset-key mode the reply is encrypted with the same key that was used for
				// the request.
				resRandomKeyStr = key;
			}
			//使用解密后的key值进行解密
			String originalStr = MerConfig.verifySignDataWithKey(resRandomKeyStr, transReturnData, encType, signType, zipType, encode);
			return new XMLDocument(originalStr);
			
		} else {

			// A reply without transData yields an empty document rather than an error.
			return new XMLDocument();
		}
	
	}
			
	/**
	 * Builds a redirect URL instead of calling the server: the XML is encrypted with the
	 * merchant's preset key and carried in the query's transData parameter. The wap credit URL is
	 * used for opcode 334107 and the plain wap URL for every other opcode.
	 */
	public static String getRequestUrl(String opcode,String merId,String xmlPlainData) throws Exception {
		String key = "";
		StringBuffer payURL = null; //交易接口地址
		if (merId!=null&&(!merId.equals(MerConfig.getValueAt("merId")))){
			key=MerConfig.getValueAt("key_"+merId);
		}else{
			key = MerConfig.getValueAt("key");
		}
		
		String transData = MerConfig.signDataWithKey(key, xmlPlainData);
		if ("334107".equals(opcode)) {
			payURL = new StringBuffer(MerConfig.getValueAt("alrovanUrl_wap_credit"));
		} else {
			payURL = new StringBuffer(MerConfig.getValueAt("alrovanUrl_wap"));
		}
		
		payURL.append("?merId=" + merId);
		payURL.append("&version=" + MerConfig.version);
		payURL.append("&encode=" + MerConfig.encode);
		payURL.append("&encType=" + MerConfig.encType);
		payURL.append("&signType=" + MerConfig.signType);
		payURL.append("&zipType=" + MerConfig.zipType);
		payURL.append("&keyIndex=" + MerConfig.keyIndex);
		payURL.append("&transData="+transData);
		return payURL.toString();
	}
}
