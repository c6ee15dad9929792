/*
 * Evicts a cached response by walking the URLs that an OkHttp cache reports and removing the entry
 * equal to the given URL, doing nothing if listing fails.
 */
package com.norredex.https;

import java.util.Iterator;

import okhttp3.Cache;

public class CacheUtils {
    public static void removeCachedResponse(String url, Cache cache) {
        Iterator<String> iterator = null;
        try {
            iterator = cache.urls();
        } catch (Exception ignored) {

        }
        if (iterator == null) {
            return;
        }

        // Removes only the first cached entry matching the url
        while (iterator.hasNext()) {
            String nextUrl = iterator.next();
            // Matching is exact string equality, with no normalising of the URL.
            if (nextUrl.equals(url)) {
                iterator.remove();
                return;
            }
        }
    }
}
