/*
 * Keeps one shared OkHttpClient and hands out copies with other timeouts, built from it through
 * newBuilder so that they share its connection pool and dispatcher.
 */
package kr.co.sysavan.sspatcher;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

public final class HttpClientHolder {
    private static final OkHttpClient httpClient = new OkHttpClient();
    public static final HttpClientHolder instance = new HttpClientHolder();

    private HttpClientHolder() {
    }

    public final OkHttpClient getHttpClient() {
        return httpClient;
    }

    /**
     * Both timeouts are in milliseconds, and in OkHttp a value of zero means no timeout.
     */
    public final OkHttpClient newHttpClient(long connectTimeoutMillis, long readTimeoutMillis) {
        return httpClient.newBuilder().connectTimeout(connectTimeoutMillis, TimeUnit.MILLISECONDS).readTimeout(readTimeoutMillis, TimeUnit.MILLISECONDS).build();
    }
}
