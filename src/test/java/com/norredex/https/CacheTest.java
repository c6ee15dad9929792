package com.norredex.https;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.IOException;

import okhttp3.Cache;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Jobs 5 and 6: the app's OkHttp client with the cache and CacheInterceptor.INTERCEPTOR. */
public class CacheTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    private final MockWebServer server = new MockWebServer();
    private Cache cache;
    private OkHttpClient client;
    private String url;

    @Before public void setUp() throws IOException {
        // Two responses, since no test lets more than two fetches reach the server.
        for (int i = 0; i < 2; i++) {
            server.enqueue(new MockResponse().setBody("fresh").setHeader("Pragma", "no-cache"));
        }
        server.start();
        url = server.url("/news").toString();
        cache = new Cache(folder.getRoot(), 1024 * 1024);
        // As a network interceptor, it changes the server's response before the cache decides
        // whether to store it.
        client = new OkHttpClient.Builder().cache(cache).addNetworkInterceptor(CacheInterceptor.INTERCEPTOR).build();
    }

    @After public void tearDown() throws IOException {
        cache.close();
        server.shutdown();
    }

    /** Fetches url with the given Cache-Control (none if null); returns the response's Cache-Control and Pragma. */
    private String[] fetch(String cacheControl) throws IOException {
        Request.Builder request = new Request.Builder().url(url);
        if (cacheControl != null) {
            request.header("Cache-Control", cacheControl);
        }
        try (Response response = client.newCall(request.build()).execute()) {
            assertEquals("fresh", response.body().string());
            return new String[] {response.header("Cache-Control"), response.header("Pragma")};
        }
    }

    @Test public void responseTakesTheRequestsCacheControlAndIsCached() throws IOException {
        String[] headers = fetch("max-age=60");
        assertEquals("max-age=60", headers[0]);
        assertNull(headers[1]);
        fetch("max-age=60");
        assertEquals(1, server.getRequestCount());
    }

    @Test public void requestWithoutCacheControlLeavesTheResponseAsItCame() throws IOException {
        String[] headers = fetch(null);
        assertNull(headers[0]);
        assertEquals("no-cache", headers[1]);
        fetch(null);
        assertEquals(2, server.getRequestCount());
    }

    @Test public void removedResponseIsFetchedFromTheServerAgain() throws IOException {
        fetch("max-age=60");
        CacheUtils.removeCachedResponse(url, cache);
        fetch("max-age=60");
        assertEquals(2, server.getRequestCount());
    }

    /**
     * A trailing slash or an upper-cased URL matches nothing, so the stored entry survives and the
     * second fetch still comes from the cache.
     */
    @Test public void removeMatchesTheUrlExactly() throws IOException {
        fetch("max-age=60");
        CacheUtils.removeCachedResponse(url + "/", cache);
        CacheUtils.removeCachedResponse(url.toUpperCase(), cache);
        fetch("max-age=60");
        assertEquals(1, server.getRequestCount());
    }
}
