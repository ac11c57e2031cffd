/*
 * Sends data as a form POST, directly or through an HTTP proxy, and buffers the whole reply before
 * decoding it. No connect or read timeout is set, so HttpURLConnection's defaults apply.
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

public class HttpInformService {

	/**
	 * 以表单POST发送data
	 * @return 应答内容，按应答声明的字符集解码，未声明时按UTF-8
	 * @throws IOException 通讯失败或HTTP状态非2xx
	 */
	public static String request(String url, String data, boolean isProxy, String proxyHost, int proxyPort) throws IOException {
		URL u = new URL(url);
		HttpURLConnection conn = (HttpURLConnection) (isProxy ? u.openConnection(new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyHost, proxyPort))) : u.openConnection());
		conn.setRequestMethod("POST");
		conn.setDoOutput(true);
		conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		OutputStream out = conn.getOutputStream();
		out.write(data.getBytes("UTF-8"));
		out.close();
		// The status is read before the body, so a failing reply is reported with its code and
		// URL.
		int status = conn.getResponseCode();
		if (status < 200 || status > 299) {
			throw new IOException("HTTP " + status + ": " + url);
		}
		String charset = "UTF-8";
		String type = conn.getContentType();
		if (type != null && type.toLowerCase().contains("charset=")) {
			// Everything after charset= is taken: text/xml; charset=GBK gives GBK.
			charset = type.substring(type.toLowerCase().indexOf("charset=") + 8).trim();
		}
		InputStream in = conn.getInputStream();
		ByteArrayOutputStream reply = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		int n;
		// read returns -1 at the end of the reply, which ends the loop.
		while ((n = in.read(buf)) > 0) {
			reply.write(buf, 0, n);
		}
		in.close();
		return reply.toString(charset);
	}
}
