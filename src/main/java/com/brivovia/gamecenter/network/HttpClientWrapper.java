/*
 * Provides the app's HTTP plumbing: a single lazily built Apache HttpClient shared by all callers,
 * plain HttpURLConnections with matching settings, and the builder both rely on. Two static fields
 * hold the shared state: the client and a proxy flag, both guarded by the class lock in the
 * synchronized methods. The flag can be set before the client exists and is applied when the
 * client is built. Afterwards, changes are pushed into the client's parameters.
 */
package com.brivovia.gamecenter.network;

import android.net.Proxy;
import android.text.TextUtils;

import com.brivovia.gamecenter.BrivoViaApplication;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;

import org.apache.http.HttpHost;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRoute;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.conn.routing.HttpRoute;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

/**
 * One shared, thread-safe HttpClient for the API calls, and the client setup that
 * DownloadManager uses for its own client.
 */
public class HttpClientWrapper {
    private static final int MAX_CONNECTIONS = 10;
    private static final int TIMEOUT = 20000;

    private static HttpClient sHttpClient;
    private static boolean sUseProxy;

    /**
     * Created on first use with the app's user agent and reused after that.
     */
    public static synchronized HttpClient getHttpClient() {
        if (sHttpClient == null) {
            // The user agent is read once here, so later changes to it do not reach the shared
            // client.
            sHttpClient = createHttpClient(BrivoViaApplication.getInstance().getUserAgent(), MAX_CONNECTIONS);
            // Applies a proxy choice made before the client existed, because setUseProxy(boolean)
            // only records the flag while the client is null.
            setUseProxy(sHttpClient, sUseProxy);
        }
        return sHttpClient;
    }

    /**
     * A connection with the same timeouts and user agent as the shared client, through the default
     * proxy while the proxy is switched on.
     */
    public static HttpURLConnection getConnection(String url) throws IOException {
        HttpURLConnection conn;
        String proxyHost = Proxy.getDefaultHost();
        // The proxy is used only when the flag is on and the system reports a non-empty default
        // host; otherwise the connection goes direct.
        if (sUseProxy && !TextUtils.isEmpty(proxyHost)) {
            conn = (HttpURLConnection) new URL(url).openConnection(new java.net.Proxy(java.net.Proxy.Type.HTTP,
                    new InetSocketAddress(proxyHost, Proxy.getDefaultPort())));
        } else {
            conn = (HttpURLConnection) new URL(url).openConnection();
        }
        // Both limits are 20000 ms, matching the connect and socket timeouts of the Apache client.
        conn.setConnectTimeout(TIMEOUT);
        conn.setReadTimeout(TIMEOUT);
        conn.setRequestProperty("User-Agent", BrivoViaApplication.getInstance().getUserAgent());
        return conn;
    }

    public static synchronized void setUseProxy(boolean proxy) {
        sUseProxy = proxy;
        // With no client yet, only the flag changes, and getHttpClient applies it when the client
        // is first built.
        if (sHttpClient != null) {
            setUseProxy(sHttpClient, proxy);
        }
    }

    /**
     * Builds a new client on every call; only getHttpClient keeps one.
     */
    public static HttpClient createHttpClient(String userAgent, final int maxConn) {
        HttpParams httpParams = new BasicHttpParams();

		/* 连接超时 */
        int ConnectionTimeOut = 20000;
        HttpConnectionParams.setConnectionTimeout(httpParams, ConnectionTimeOut);
		/* 请求超时 */
        int SoTimeOut = 20000;
        HttpConnectionParams.setSoTimeout(httpParams, SoTimeOut);
		/* 设置传输数据缓存区大小为8K */
        int BufferSize = 8192;
        HttpConnectionParams.setSocketBufferSize(httpParams, BufferSize);
		/* 设置tcp_delay属性 */
        HttpConnectionParams.setTcpNoDelay(httpParams, true);
		/* 是否检查旧连接已失效 */
        boolean StaleCheckingEnabled = false;
        // With stale checking off, a pooled connection is not tested before it is reused.
        HttpConnectionParams.setStaleCheckingEnabled(httpParams, StaleCheckingEnabled);
		/* 设置使用1.1版本 */
        HttpProtocolParams.setVersion(httpParams, HttpVersion.HTTP_1_1);
		/* 设置传输字符编码 */
        HttpProtocolParams.setContentCharset(httpParams, "utf-8");
		/* 设置http的post请求header中expect属性为100-continue */
        HttpProtocolParams.setUseExpectContinue(httpParams, true);
		/* 设置客户端信息 */
        HttpProtocolParams.setUserAgent(httpParams, userAgent);

		/* 设置最大连接数 */
        ConnManagerParams.setMaxTotalConnections(httpParams, maxConn);
        // 设置到某个路由的最大连接数，这里会限制多线程使用相同的路由时的并发数
        ConnManagerParams.setMaxConnectionsPerRoute(httpParams, new ConnPerRoute() {

            @Override
            public int getMaxForRoute(HttpRoute httpRoute) {
                // Every route gets the full limit, so with maxConn 10 all ten connections may go
                // to one host.
                return maxConn;
            }
        });

		/* 注册 http 和 https 协议 */
        SchemeRegistry schemeregistry = new SchemeRegistry();
        schemeregistry.register(new Scheme("http", PlainSocketFactory
                .getSocketFactory(), 80));
        // HTTPS uses the library's default SSL socket factory on port 443.
        schemeregistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
        // The pool must be thread-safe because several threads share one client.
        ClientConnectionManager clientConnectionManager = new ThreadSafeClientConnManager(httpParams, schemeregistry);
        return new DefaultHttpClient(clientConnectionManager, httpParams);
    }

    public static void setUseProxy(HttpClient httpClient, boolean proxy) {
        if(proxy){
            try {
                // Any exception is printed and the client keeps its previous proxy setting.
                httpClient.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, new HttpHost(Proxy.getDefaultHost(), Proxy.getDefaultPort()));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }else{
            // Without DEFAULT_PROXY, the client routes requests directly.
            httpClient.getParams().removeParameter(ConnRoutePNames.DEFAULT_PROXY);
        }
    }
}
