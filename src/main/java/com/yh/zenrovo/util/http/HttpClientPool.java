/*
 * Builds one pooled HTTP client in the static initializer and shares it across the process. Plain
 * http and https socket factories are registered, pool limits are set, and a daemon
 * IdleConnectionMonitor is started to prune the pool. getHttpClient hands out that shared client.
 * newHttpClient builds a separate client each call, outside this pool.
 */
package com.yh.zenrovo.util.http;

import java.io.InputStream;
import java.security.KeyStore;

import javax.net.ssl.SSLContext;

import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.ssl.SSLContextBuilder;

/**
 * HTTP客户端连接池工具类。
 * 
 * <p>采用单例模式管理HTTP连接，内部使用HttpClients连接管理器维护多个Socket连接，
 * 从而提升HTTP请求效率。请求分发由连接管理器自动完成。</p>
 * 
 * <p>连接池配置：</p>
 * <ul>
 *   <li>每个路由最大连接数：500</li>
 *   <li>最大总连接数：3000</li>
 * </ul>
 * 
 * <p>支持HTTP和HTTPS协议，HTTPS使用证书信任策略。</p>
 * 
 */
public class HttpClientPool {

	/** HTTP连接管理器，用于管理连接池。 */
	private static PoolingHttpClientConnectionManager connManager = null;
	
	/** HTTP客户端实例，基于连接池创建。 */
	private static CloseableHttpClient httpClient;
	
	// 初始化连接管理器
	static {

		// The https factory is built by createSslSocketFactory while the class is being
		// initialized, before any client exists.
		Registry<ConnectionSocketFactory> socketFactoryRegistry = RegistryBuilder.<ConnectionSocketFactory> create()
				.register("http", PlainConnectionSocketFactory.INSTANCE)
				.register("https", createSslSocketFactory())
				.build();
		
		// The manager chooses a socket factory by URL scheme from this registry.
		connManager = new PoolingHttpClientConnectionManager(socketFactoryRegistry);
		
		// 将每个路由的最大连接数设为 500，业务可以自己根据情况调整
		connManager.setDefaultMaxPerRoute(500);

		// 将最大连接数增加到3000，业务可以自己根据情况调整
		connManager.setMaxTotal(3000);
		
		// Built after the limits are set, so the shared client draws connections from this
		// manager.
		httpClient =  HttpClients.custom().setConnectionManager(connManager).build();
		
		IdleConnectionMonitor connectionMonitor = new IdleConnectionMonitor(connManager);
		// As a daemon, the monitor does not keep the JVM running after other threads finish.
		connectionMonitor.setDaemon(true);
		connectionMonitor.start();
	}

	/**
	 * 获取连接池管理的HTTP客户端。
	 * 
	 * @return HTTP客户端实例
	 */
	public static CloseableHttpClient getHttpClient() {
        // Every caller gets the same instance; closing it would also shut down the shared
        // connection manager.
        return httpClient;
    }
	
	/**
	 * 创建新的HTTP客户端实例（不使用连接池）。
	 * 
	 * @return 新的HTTP客户端实例
	 */
	public static CloseableHttpClient newHttpClient() {
        return HttpClients.custom().build();
    }
	
	/**
	 * 创建SSL连接 Socket 工厂。
	 * 
	 * <p>存在 client.keystore 时信任其中的证书，否则使用系统默认的证书信任。</p>
	 * 
	 * @return SSL连接Socket工厂
	 */
	private static SSLConnectionSocketFactory createSslSocketFactory() {
		
		SSLConnectionSocketFactory sslConnectionSocketFactory = null;
		try {
			// The keystore is looked up at the classpath root; if it is absent, the system default
			// trust applies.
			InputStream is = HttpClientPool.class.getResourceAsStream("/client.keystore");
			
			SSLContext sslcontext = null;

			if (null != is) {
				KeyStore trustStore = KeyStore.getInstance("JKS");
				trustStore.load(is, "KEYSTORE_PASSWORD".toCharArray());
				// With no trust strategy, server certificates are checked against the entries
				// loaded from this keystore.
				sslcontext = new SSLContextBuilder().loadTrustMaterial(trustStore, null).build();
				sslConnectionSocketFactory = new SSLConnectionSocketFactory(sslcontext);
			} else {
				// 未配置信任库时使用系统默认的证书信任
				sslcontext = new SSLContextBuilder().build();
				sslConnectionSocketFactory = new SSLConnectionSocketFactory(sslcontext);
			}
			
		} catch (Exception e) {
		}

		return sslConnectionSocketFactory;
	}
}
