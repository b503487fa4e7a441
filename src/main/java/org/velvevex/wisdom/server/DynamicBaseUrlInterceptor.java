/*
 * OkHttp interceptor that points each request at a base URL read at request time, so a changed
 * server takes effect without rebuilding the client.
 */
package org.velvevex.wisdom.server;

import java.io.IOException;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

import org.velvevex.wisdom.utils.ValueProvider;

public class DynamicBaseUrlInterceptor implements Interceptor {

    private final ValueProvider<String> baseUrlProvider;

    public DynamicBaseUrlInterceptor(ValueProvider<String> baseUrlProvider) {
        this.baseUrlProvider = baseUrlProvider;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        // The provider is read on every request. Its value must parse as an absolute http or https
        // URL, because the scheme, host and port are taken from it.
        HttpUrl newHostUrl = HttpUrl.parse(baseUrlProvider.getValue());
        // Only the scheme, host and port are swapped; the path and query stay as Retrofit built
        // them. A URL with no port gives the scheme default, for example 443 for https.
        HttpUrl newUrl = request.url().newBuilder()
                .scheme(newHostUrl.scheme())
                .host(newHostUrl.host())
                .port(newHostUrl.port())
                .build();
        Request newRequest = request.newBuilder().url(newUrl).build();
        return chain.proceed(newRequest);
    }
}
