/*
 * Holds one shared OkHttp interceptor, so that the caching directive a request carries replaces
 * the server's directive on the response that later code sees.
 */
package com.norredex.https;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public class CacheInterceptor {
    // Copies the request's Cache-Control header onto the response and drops Pragma
    public static final Interceptor INTERCEPTOR = (Interceptor.Chain chain) -> {
        Request request = chain.request();
        String cacheControl = request.header("Cache-Control");
        Response response = chain.proceed(request);
        if (cacheControl != null) {
            response = response.newBuilder().header("Cache-Control", cacheControl)
                    .removeHeader("Pragma")
                    .build();
        }
        return response;
    };
}
