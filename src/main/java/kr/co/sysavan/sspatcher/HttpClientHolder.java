package kr.co.sysavan.sspatcher;

import java.util.concurrent.TimeUnit;

import okhttp3.w;

public final class HttpClientHolder {
    private static final w httpClient = new w();
    public static final HttpClientHolder instance = new HttpClientHolder();

    private HttpClientHolder() {
    }

    public final w getHttpClient() {
        return httpClient;
    }

    /**
     * Both timeouts are in milliseconds. The final shared client is the starting point and is
     * never reassigned.
     */
    public final w newHttpClient(long connectTimeoutMillis, long readTimeoutMillis) {
        w client = httpClient.z().a(connectTimeoutMillis, TimeUnit.MILLISECONDS).b(readTimeoutMillis, TimeUnit.MILLISECONDS).a();
        return client;
    }
}
