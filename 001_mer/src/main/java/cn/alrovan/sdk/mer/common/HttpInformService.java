/*
 * Sends one HTTP request and returns the reply body as text. The three-argument form fills in no
 * proxy and fixed timeouts. The full form puts data in the URL query for GET or in a UTF-8 form
 * body for POST, checks the status, then reads the whole reply into memory and decodes it.
 */
package cn.alrovan.sdk.mer.common;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;

/**
 * 
 *  @类名  ：HttpInformService<br>
 *	@功能描述 [HTTP通讯：isPost为false时data作为GET的查询串，为true时作为表单POST]<br>
 *  <p>
 */
public class HttpInformService {

	public static String request(String url, String data, boolean isPost) throws IOException {
		// Timeouts are in milliseconds: 4 seconds to connect and 60 seconds to read.
		return request(url, data, false, null, 0, 4000, 60000, isPost);
	}

	/**
	 * @return 应答内容，按应答声明的字符集解码，未声明时按UTF-8
	 * @throws IOException 通讯失败或HTTP状态非2xx
	 */
	public static String request(String url, String data, boolean isProxy, String proxyHost, int proxyPort, int connectTimeout, int readTimeout, boolean isPost) throws IOException {
		// GET data goes after ? or, when the URL already has a query, after &. For example, url
		// h?x=1 with data a=2 gives h?x=1&a=2.
		URL u = new URL(isPost ? url : url + (url.indexOf('?') < 0 ? "?" : "&") + data);
		HttpURLConnection conn = (HttpURLConnection) (isProxy ? u.openConnection(new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyHost, proxyPort))) : u.openConnection());
		conn.setConnectTimeout(connectTimeout);
		conn.setReadTimeout(readTimeout);
		if (isPost) {
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			OutputStream out = conn.getOutputStream();
			out.write(data.getBytes("UTF-8"));
			out.close();
		}
		int status = conn.getResponseCode();
		if (status < 200 || status > 299) {
			throw new IOException("HTTP " + status + ": " + url);
		}
		String charset = "UTF-8";
		String type = conn.getContentType();
		if (type != null && type.toLowerCase().contains("charset=")) {
			// Everything after charset= is taken, so text/xml; charset=GBK gives GBK.
			charset = type.substring(type.toLowerCase().indexOf("charset=") + 8).trim();
		}
		InputStream in = conn.getInputStream();
		ByteArrayOutputStream reply = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		int n;
		while ((n = in.read(buf)) > 0) {
			reply.write(buf, 0, n);
		}
		in.close();
		return reply.toString(charset);
	}
}
