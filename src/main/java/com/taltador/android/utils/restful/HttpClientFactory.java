package com.taltador.android.utils.restful;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

import org.apache.http.HttpHost;
import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.LayeredConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.protocol.HttpContext;

/**
 * Builds the HttpClient shared by RESTfulClient and the image loaders. Its pooling connection
 * manager makes it safe to use from several threads at once.
 */
public class HttpClientFactory {

	private static final int MAX_CONNECTIONS = 20;
	private static final int MAX_CONNECTIONS_PER_ROUTE = 10;
	private static final int CONNECT_TIMEOUT_MS = 15000;
	private static final int SOCKET_TIMEOUT_MS = 30000;

	public static HttpClient createSimpleHttpClient() {
		Registry<ConnectionSocketFactory> registry = RegistryBuilder.<ConnectionSocketFactory>create()
				.register("http", PlainConnectionSocketFactory.getSocketFactory())
				.register("https", new LazyTlsSocketFactory())
				.build();
		PoolingHttpClientConnectionManager manager = new PoolingHttpClientConnectionManager(registry);
		manager.setMaxTotal(MAX_CONNECTIONS);
		manager.setDefaultMaxPerRoute(MAX_CONNECTIONS_PER_ROUTE);

		RequestConfig config = RequestConfig.custom()
				.setConnectTimeout(CONNECT_TIMEOUT_MS)
				.setConnectionRequestTimeout(CONNECT_TIMEOUT_MS)
				.setSocketTimeout(SOCKET_TIMEOUT_MS)
				.build();

		return HttpClientBuilder.create()
				.setConnectionManager(manager)
				.setDefaultRequestConfig(config)
				.build();
	}

	/**
	 * HttpClient's default TLS factory, loaded on the first https request only. Where the Android
	 * platform's older org.apache.http.conn.ssl classes shadow HttpClient's own (the Robolectric
	 * android-all jar, the legacy library), loading it fails, and plain http must keep working.
	 */
	private static final class LazyTlsSocketFactory implements LayeredConnectionSocketFactory {

		private LayeredConnectionSocketFactory tls() {
			return SSLConnectionSocketFactory.getSocketFactory();
		}

		@Override
		public Socket createSocket(HttpContext context) throws IOException {
			return tls().createSocket(context);
		}

		@Override
		public Socket connectSocket(int connectTimeout, Socket sock, HttpHost host,
				InetSocketAddress remoteAddress, InetSocketAddress localAddress, HttpContext context)
				throws IOException {
			return tls().connectSocket(connectTimeout, sock, host, remoteAddress, localAddress, context);
		}

		@Override
		public Socket createLayeredSocket(Socket socket, String target, int port, HttpContext context)
				throws IOException {
			return tls().createLayeredSocket(socket, target, port, context);
		}
	}

	private HttpClientFactory() {
	}
}
