/*
 * Streams the body of a URL into a caller-supplied output stream, picking an HTTP or HTTPS path by
 * the URL's scheme prefix. Both paths send the optional Cookie header, copy in 1024-byte chunks,
 * then flush and close the caller's stream, so that stream cannot be reused afterwards. The HTTPS
 * path also sets 6-second timeouts, sends a POST and rejects any status other than 200.
 */
package com.yh.zenrovo.util;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.X509TrustManager;

import org.springframework.util.StringUtils;

import java.net.HttpURLConnection;

public class FileDownloader {

	public static void download(String fileServer,String cookie,OutputStream os) throws Exception {
		if(StringUtils.startsWithIgnoreCase(fileServer, "https")) {
			downloadViaHttps(fileServer,cookie,os);
		}else {
			downloadViaHttp(fileServer,cookie,os);
		}
	}
	/**
	 * No timeouts are set here and the method stays GET. An error status surfaces as an
	 * IOException from getInputStream.
	 */
	private static void downloadViaHttp(String fileServer,String cookie,OutputStream os) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(fileServer).openConnection();
		if (!StringUtils.isEmpty(cookie)) {
			conn.setRequestProperty("Cookie", cookie);
		}
		conn.connect();
		InputStream input = conn.getInputStream();
		int result = 0;
		byte[] buffer = new byte[1024];
		while ((result = input.read(buffer)) != -1) {
			os.write(buffer, 0, result);
		}
		os.flush();
		os.close();
		input.close();
		conn.disconnect();
	}
	private static void downloadViaHttps(String fileServer,String cookie,OutputStream os) throws Exception {
		HttpsURLConnection conn = null;
		// Naming the SunJSSE provider makes getInstance throw NoSuchProviderException on a JVM
		// without it.
		SSLContext sslContext = SSLContext.getInstance("SSL", "SunJSSE");
		// 使用默认的信任库校验服务端证书
		sslContext.init(null, null, new SecureRandom());
		conn = (HttpsURLConnection) new URL(fileServer).openConnection();
		if (!StringUtils.isEmpty(cookie)) {
			conn.setRequestProperty("Cookie", cookie);
		}
		conn.setConnectTimeout(6000);
		conn.setReadTimeout(6000);
		// The JVM default hostname verifier is combined with this context, so host checks follow
		// platform defaults.
		conn.setSSLSocketFactory(sslContext.getSocketFactory());
		conn.setHostnameVerifier(HttpsURLConnection.getDefaultHostnameVerifier());
		// The server sees a POST with an empty body, not the GET used by the HTTP path.
		conn.setDoOutput(true);
		conn.setDoInput(true);
		conn.setRequestMethod("POST");
		conn.connect();
		// Any status other than 200, including other 2xx codes such as 206, fails before the body
		// is read.
		if(conn.getResponseCode() != 200) {
			throw new Exception("文件读取失败");
		}
		InputStream input = conn.getInputStream();
		int result = 0;
		byte[] buffer = new byte[1024];
		while ((result = input.read(buffer)) != -1) {
			os.write(buffer, 0, result);
		}
		os.flush();
		os.close();
		input.close();
		conn.disconnect();
	}

	private static class TrustAllHostnameVerifier implements HostnameVerifier {
		@Override
		public boolean verify(String hostName, SSLSession session) {
			return true;
		}
	}

	private static class TrustAllManager implements X509TrustManager {
		@Override
		public void checkClientTrusted(X509Certificate[] chain, String authType)
				throws CertificateException {
		}

		@Override
		public void checkServerTrusted(X509Certificate[] chain, String authType)
				throws CertificateException {
		}

		@Override
		public X509Certificate[] getAcceptedIssuers() {
			return new X509Certificate[] {};
		}
	}

	private static class LenientHostnameVerifier implements HostnameVerifier {
		@Override
		public boolean verify(String hostName, SSLSession session) {
			return true;
		}
	}
}
