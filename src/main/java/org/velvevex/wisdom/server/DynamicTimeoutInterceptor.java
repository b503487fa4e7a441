/*
 * OkHttp interceptor that applies a timeout read at request time, so a changed timeout reaches the
 * next request without rebuilding the client.
 */
package org.velvevex.wisdom.server;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.Response;

import org.velvevex.wisdom.utils.ValueProvider;

public class DynamicTimeoutInterceptor implements Interceptor {

    private final ValueProvider<Integer> timeoutSecondsProvider;

    public DynamicTimeoutInterceptor(ValueProvider<Integer> timeoutSecondsProvider) {
        this.timeoutSecondsProvider = timeoutSecondsProvider;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        // The value is read once per request. OkHttp applies these limits per phase, and for reads
        // and writes per I/O operation, not to the call as a whole.
        int timeout = timeoutSecondsProvider.getValue();
        // The same value bounds connect, read and write separately.
        return chain.withConnectTimeout(timeout, TimeUnit.SECONDS)
                .withReadTimeout(timeout, TimeUnit.SECONDS)
                .withWriteTimeout(timeout, TimeUnit.SECONDS)
                .proceed(chain.request());
    }
}
