/*
 * Builds Apache HttpClient instances for the SDK's requests. createClient sets the timeouts, then
 * buildClient registers plain http on port 80 and https on 443 through TlsSocketFactory with
 * strict host-name checking. It backs the client with a single-connection manager and, while the
 * device is on mobile data, routes it through the preferred APN's proxy. The factory keeps no
 * per-client state, while each client serves one caller at a time.
 */
package telecom.mdesk.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.text.TextUtils;

import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.util.Map;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.conn.ssl.X509HostnameVerifier;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.SingleClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HttpContext;

/**
 * http客户端工厂 线程安全 createClient() 创建的客户端不是线程安全的
 */
public final class HttpClientFactory {

    private static final class SimpleHttpClient extends DefaultHttpClient {



        SimpleHttpClient(ClientConnectionManager conman, HttpParams params) {
            super(conman, params);
        }

        @Override
        public final Object execute(HttpHost target, HttpRequest request,
                ResponseHandler responseHandler, HttpContext context)
                throws IOException, ClientProtocolException {
            return super.execute(target, request, responseHandler, context);
        }

    }

    private HttpClient buildClient(HttpParams httpParams) {
        try {

            SchemeRegistry registry = new SchemeRegistry();
            registry.register(new Scheme("http", new PlainSocketFactory(), 80));

            KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
            // Loading with a null stream and password initialises an empty key store, which has to
            // happen before the store can be used.
            trustStore.load(null, null);

            // The empty store goes to the Apache base class, but TlsSocketFactory creates its
            // sockets from its own SSLContext, which uses the platform's default trust managers.
            SSLSocketFactory sf = new TlsSocketFactory(trustStore);

            // 严格校验主机名
            sf.setHostnameVerifier(hostnameVerifier);

            registry.register(new Scheme("https", sf, 443));

            // SingleClientConnManager holds one connection, so a client must not be used by
            // several threads at once.
            HttpClient httpClient = new SimpleHttpClient(new SingleClientConnManager(
                httpParams, registry), httpParams);

            setDefaultProxy(httpClient);
            return httpClient;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private Context context;
    /**
     * STRICT_HOSTNAME_VERIFIER also rejects a wildcard certificate for a host more than one level
     * below it.
     */
    private X509HostnameVerifier hostnameVerifier = SSLSocketFactory.STRICT_HOSTNAME_VERIFIER;

    public HttpClientFactory(Context context) {
        this.context = context;
    }

    /**
     * 创建非线程安全的httpClient 此httpclient的参数可以适当调整，可以再调用 HttpClient#getParams()。
     */
    public final HttpClient createClient() {
        // Values are milliseconds: 60 s waiting for data, 30 s to connect.
        HttpParams httpParams = new BasicHttpParams();
        HttpConnectionParams.setSoTimeout(httpParams, 60000);
        HttpConnectionParams.setConnectionTimeout(httpParams, 30000);

        return buildClient(httpParams);
    }

    /**
     * A default proxy is set only when mobile data is connected or connecting, Wi-Fi is absent or
     * not connected, and the model is not the emulator's "google_sdk" or "sdk"; otherwise the
     * client connects directly.
     */
    private void setDefaultProxy(HttpClient httpClient) {
        ConnectivityManager clManager =
            (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo mobileInfo = clManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        NetworkInfo wifiInfo = clManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        HttpHost proxy = null;
        if (mobileInfo != null && mobileInfo.isConnectedOrConnecting()
            && (wifiInfo == null || !wifiInfo.isConnected())
            && !("google_sdk".equals(Build.MODEL)) && !("sdk".equals(Build.MODEL))) {
            try {
                Map props = ApnProxyReader.readApnProperties(context);

                // Only the APN's "proxy" column is read; an empty map or blank value gives no
                // proxy, and HttpHost(hostname) leaves the port at -1, so the scheme's default
                // port applies, e.g. 80 for http.
                String proxyHostName = (String) props.get("proxy");

                if (!TextUtils.isEmpty(proxyHostName)) {
                    proxy = new HttpHost(proxyHostName);
                }
            } catch (SecurityException e) {
                // 无权限读取APN时不使用代理
            }
        }
        if (proxy != null)
            httpClient.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, proxy);

    }

    /**
     * SSLSocketFactory whose sockets come from a TLS SSLContext with the default key and trust
     * managers, while the inherited host-name verifier still checks each layered socket.
     */
    public static final class TlsSocketFactory extends SSLSocketFactory {
        /**
         * Runs after super(truststore); the constructor's NoSuchAlgorithmException clause covers
         * this initialiser's checked exception.
         */
        private SSLContext sslContext = SSLContext.getInstance("TLS");

        public TlsSocketFactory(KeyStore truststore) throws NoSuchAlgorithmException,
            KeyManagementException, KeyStoreException, UnrecoverableKeyException {
            super(truststore);

            // 使用系统默认的证书信任管理
            sslContext.init(null, null, null);
        }

        @Override
        public final Socket createSocket() throws IOException {
            return sslContext.getSocketFactory().createSocket();
        }

        /**
         * Layers TLS over an already connected socket, such as a proxy tunnel, and checks the host
         * against the certificate; on failure the TLS socket is closed before rethrowing so it
         * does not leak.
         */
        @Override
        public final Socket createSocket(Socket socket, String host, int port,
            boolean autoClose) throws IOException, UnknownHostException {
            SSLSocket sslSocket =
                (SSLSocket) sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
            X509HostnameVerifier verifier = this.getHostnameVerifier();
            if (verifier != null) {
                try {
                    verifier.verify(host, sslSocket);
                } catch (IOException e) {
                    sslSocket.close();
                    throw e;
                }
            }
            return sslSocket;
        }

    }

}
