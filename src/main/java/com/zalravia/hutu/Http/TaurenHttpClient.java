/*
 * Builds one pooled Apache HttpClient on first request and hands the same instance to every later
 * caller, so all requests share its connections and timeouts. Plain http goes through the
 * library's plain socket factory. https goes through the nested factory: it first opens a TCP
 * connection, then wraps it in TLS from the platform default SSLSocketFactory with host name
 * checking, and finishes the handshake before returning. The synchronized getter keeps two threads
 * from building two pools.
 */
package com.zalravia.hutu.Http;

import android.content.Context;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.apache.http.HttpHost;
import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.LayeredConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.protocol.HttpContext;

/**
 * 全局共用一个线程安全的HttpClient（连接池）
 */
public class TaurenHttpClient {
	/**
	 * In milliseconds; used both for opening the TCP connection and for waiting to lease a
	 * connection from the pool.
	 */
	private static final int CONNECT_TIMEOUT = 20 * 1000;
	/**
	 * Longest wait, in milliseconds, between data packets once connected.
	 */
	private static final int SOCKET_TIMEOUT = 30 * 1000;
	/**
	 * Built lazily under the class lock in getHttpClient and never replaced afterwards.
	 */
	private static HttpClient httpClient = null;

	public static synchronized HttpClient getHttpClient(Context context) {
		if (httpClient == null) {
			// https不用SSLConnectionSocketFactory：它引用的旧版org.apache.http.conn.ssl类在android框架中同名
			PoolingHttpClientConnectionManager cm = new PoolingHttpClientConnectionManager(
					RegistryBuilder.<ConnectionSocketFactory> create()
							.register("http", PlainConnectionSocketFactory.INSTANCE)
							.register("https", new HttpsSocketFactory())
							.build());
			// The per-route limit equals the total, so requests to a single host may take all 20
			// pooled connections.
			cm.setMaxTotal(20);
			cm.setDefaultMaxPerRoute(20);
			RequestConfig config = RequestConfig.custom()
					.setConnectTimeout(CONNECT_TIMEOUT)
					.setConnectionRequestTimeout(CONNECT_TIMEOUT)
					.setSocketTimeout(SOCKET_TIMEOUT)
					.build();
			// With automatic retries disabled, a failed request is reported to the caller once and
			// never resent.
			httpClient = HttpClients.custom()
					.setConnectionManager(cm)
					.setDefaultRequestConfig(config)
					.disableAutomaticRetries()
					.build();
		}
		return httpClient;
	}

	/**
	 * Registered under "https" in the pool, which calls createSocket, then connectSocket, which
	 * connects the plain socket and layers TLS on top.
	 */
	private static class HttpsSocketFactory implements LayeredConnectionSocketFactory {
		public Socket createSocket(HttpContext context) throws IOException {
			return new Socket();
		}

		public Socket connectSocket(int connectTimeout, Socket sock, HttpHost host, InetSocketAddress remoteAddress,
				InetSocketAddress localAddress, HttpContext context) throws IOException {
			// Connects over plain TCP with the pool's connect timeout; TLS is added afterwards, on
			// the already open socket.
			Socket plain = PlainConnectionSocketFactory.INSTANCE.connectSocket(connectTimeout, sock, host, remoteAddress, localAddress, context);
			return createLayeredSocket(plain, host.getHostName(), remoteAddress.getPort(), context);
		}

		public Socket createLayeredSocket(Socket socket, String target, int port, HttpContext context) throws IOException {
			// autoClose true makes closing the TLS socket also close the wrapped TCP socket. The
			// target host name is passed on for SNI and for the certificate check.
			SSLSocket ssl = (SSLSocket) ((SSLSocketFactory) SSLSocketFactory.getDefault()).createSocket(socket, target, port, true);
			SSLParameters params = ssl.getSSLParameters();
			// The "HTTPS" algorithm makes the handshake reject a certificate whose names do not
			// match the target host.
			params.setEndpointIdentificationAlgorithm("HTTPS");
			ssl.setSSLParameters(params);
			// Handshakes now, so TLS and certificate failures surface as IOException while
			// connecting rather than on the first read or write.
			ssl.startHandshake();
			return ssl;
		}
	}
}
