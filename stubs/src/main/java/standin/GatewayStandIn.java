/*
 * Stand-in for the payment gateway, which cannot be had here: an HTTP server on 127.0.0.1 that does the
 * gateway's side of every exchange of 001_mer and 002_mer from the request, with the stubs' own PPSecurity,
 * PPCrypto and PPCACert. Its settings are in stubs/gateway.properties; paths in them are taken from that
 * file's folder.
 */
package standin;

import cn.alrovan.merchant.PPCACert;
import cn.alrovan.merchant.PPCrypto;
import cn.alrovan.merchant.PPSecurity;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.PrivateKey;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class GatewayStandIn {

	private static final String[] SENSITIVE = { "bankcard", "idno", "cardusername", "ccode", "cvalue" };

	private static final String[] ENC = { null, "DESede", "AES" };

	private static final String[] SIGN = { null, "MD5", "SHA1" };

	private static final List<String> KEY_ROUTES = Arrays.asList("api", "app", "wap", "app_credit", "wap_credit");

	private static final String XML_HEAD = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>";

	private final Properties settings = new Properties();

	private final String merchantCert;

	private final PPSecurity security;

	private final PrivateKey privateKey;

	public static void main(String[] args) throws Exception {
		start(new File(args.length > 0 ? args[0] : "stubs/gateway.properties"));
	}

	public static HttpServer start(File settingsFile) throws Exception {
		GatewayStandIn gateway = new GatewayStandIn(settingsFile);
		String port = gateway.settings.getProperty("port");
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(port)), 0);
		server.createContext("/", gateway::handle);
		server.start();
		System.out.println("gateway stand-in on http://127.0.0.1:" + port);
		return server;
	}

	private GatewayStandIn(File settingsFile) throws Exception {
		InputStream in = new FileInputStream(settingsFile);
		try {
			settings.load(in);
		} finally {
			in.close();
		}
		File dir = settingsFile.getAbsoluteFile().getParentFile();
		String keystore = new File(dir, settings.getProperty("keystore")).getPath();
		merchantCert = new File(dir, settings.getProperty("merchantCert")).getPath();
		security = new PPSecurity(merchantCert, keystore, settings.getProperty("keystoreAlias"), settings.getProperty("keystorePass"), settings.getProperty("prekey"), "");
		privateKey = PPCACert.getPrivateKeyByStore(keystore, settings.getProperty("keystoreAlias"), settings.getProperty("keystorePass"));
	}

	private void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath().substring(1);
		Map<String, String> query = params(ex.getRequestURI().getRawQuery());
		Map<String, String> body = params(read(ex.getRequestBody()));
		String reply;
		try {
			if ("urls".equals(path)) {
				reply = urlTable(query.get("merid"));
			} else if ("xml".equals(path)) {
				reply = commReply(URLDecoder.decode(body.get("merid"), "UTF-8"), URLDecoder.decode(body.get("transdata"), "UTF-8"), false);
			} else if ("h5".equals(path)) {
				reply = commReply(URLDecoder.decode(query.get("merid"), "UTF-8"), URLDecoder.decode(query.get("transdata"), "UTF-8"), true);
			} else if (KEY_ROUTES.contains(path)) {
				reply = keyReply(query, query.containsKey("transData") ? query.get("transData") : body.get("transData"));
			} else {
				ex.sendResponseHeaders(404, -1);
				ex.close();
				return;
			}
		} catch (Exception e) {
			reply = error("999999", e.toString());
		}
		byte[] bytes = reply.getBytes("UTF-8");
		ex.getResponseHeaders().set("Content-Type", "text/plain;charset=UTF-8");
		ex.sendResponseHeaders(200, bytes.length);
		ex.getResponseBody().write(bytes);
		ex.close();
	}

	private String urlTable(String merId) {
		if (settings.getProperty("merchant." + merId) == null) {
			return error("100001", "商户不存在");
		}
		StringBuilder list = new StringBuilder();
		for (String route : new String[] { "xml", "h5" }) {
			for (String opcode : settings.getProperty("opcodes." + route).split(",")) {
				list.append("<opcodeurlbean><opcode>").append(opcode.trim()).append("</opcode><url>http://ip:").append(settings.getProperty("port")).append('/').append(route).append("</url></opcodeurlbean>");
			}
		}
		return XML_HEAD + "<alrovan><rspcode>000000</rspcode><rspdesc>成功</rspdesc><list>" + list + "</list></alrovan>";
	}

	/**
	 * 001_mer's XML and H5 messages: checked and opened with the merchant's certificate and the prekey, the
	 * sensitive fields opened with the gateway's private key, and the reply signed and encrypted the same way.
	 */
	private String commReply(String merId, String transData, boolean h5) throws Exception {
		if (settings.getProperty("merchant." + merId) == null) {
			return error("100001", "商户不存在");
		}
		byte[] plain;
		try {
			plain = h5 ? security.PPFCommDataForH5Decode(transData.getBytes("US-ASCII")) : security.PPFCommDataDecode(transData.getBytes("US-ASCII"));
		} catch (Exception e) {
			return error("100002", "验签失败");
		}
		String xml = new String(plain, "GBK");
		for (String tag : SENSITIVE) {
			String value = valueAt(xml, tag);
			if (value != null && value.length() > 0) {
				String opened = new String(PPCACert.decryptByPrivateKey(PPCrypto.base64StrDecode(value), privateKey), "GBK");
				xml = xml.replace("<" + tag + ">" + value + "</", "<" + tag + ">" + opened + "</");
			}
		}
		byte[] reply = reply(xml).getBytes("GBK");
		return new String(h5 ? security.PPFCommDataForH5Encode(reply) : security.PPFCommDataEncode(reply), "US-ASCII");
	}

	/**
	 * 002_mer's messages: with a digital envelope the key is opened with the gateway's private key, else the
	 * merchant's preset keys are tried until one checks. An envelope request gets its reply under a new key.
	 */
	private String keyReply(Map<String, String> query, String transData) throws Exception {
		String presetKeys = settings.getProperty("merchant." + query.get("merId"));
		if (presetKeys == null) {
			return error("100001", "商户不存在");
		}
		String de = query.get("de");
		boolean envelope = de != null && de.length() > 0;
		List<String> keys = envelope ? Collections.singletonList(new String(PPCACert.decryptByPrivateKey(PPCrypto.base64StrDecode(de), privateKey), "US-ASCII")) : Arrays.asList(presetKeys.split(","));
		String enc = ENC[Integer.parseInt(query.get("encType"))];
		String sign = SIGN[Integer.parseInt(query.get("signType"))];
		for (String key : keys) {
			byte[] plain = PPSecurity.decData(transData, PPCrypto.base64StrDecode(key.trim()), enc, sign, query.get("zipType"));
			if (plain.length > 0) {
				String replyKey = envelope ? PPCrypto.base64EncodeStr(PPCrypto.genKey()) : key.trim();
				String replyData = PPSecurity.encData(reply(new String(plain, "UTF-8")).getBytes("UTF-8"), PPCrypto.base64StrDecode(replyKey), ENC[1], SIGN[1], "0");
				String reply = "encode=UTF-8&encType=1&signType=1&zipType=0&transData=" + URLEncoder.encode(replyData, "UTF-8");
				return envelope ? reply + "&de=" + new PPSecurity().envelopKey(merchantCert, replyKey.getBytes("US-ASCII")) : reply;
			}
		}
		return error("100002", "验签失败");
	}

	private static String reply(String request) {
		String fields = valueAt(request, "alrovan");
		return XML_HEAD + "<alrovan><rspcode>000000</rspcode><rspdesc>成功</rspdesc>" + (fields == null ? request : fields) + "</alrovan>";
	}

	private static String error(String code, String desc) {
		return XML_HEAD + "<alrovan><rspcode>" + code + "</rspcode><rspdesc>" + desc + "</rspdesc></alrovan>";
	}

	private static String valueAt(String xml, String tag) {
		int start = xml.indexOf("<" + tag + ">");
		int end = xml.indexOf("</" + tag + ">");
		return start >= 0 && end > start ? xml.substring(start + tag.length() + 2, end) : null;
	}

	/**
	 * key=value pairs split at the first '=', left as they came: the SDK sends Base64 unencoded.
	 */
	private static Map<String, String> params(String raw) {
		Map<String, String> map = new HashMap<String, String>();
		if (raw != null && raw.length() > 0) {
			for (String pair : raw.split("&")) {
				int i = pair.indexOf('=');
				map.put(i < 0 ? pair : pair.substring(0, i), i < 0 ? "" : pair.substring(i + 1));
			}
		}
		return map;
	}

	private static String read(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		int n;
		while ((n = in.read(buf)) > 0) {
			out.write(buf, 0, n);
		}
		return out.toString("UTF-8");
	}
}
