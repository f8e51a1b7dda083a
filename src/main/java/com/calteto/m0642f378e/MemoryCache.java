package com.calteto.m0642f378e;

import android.graphics.Bitmap;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Bitmaps by URL, shared by several threads; a null URL is a plain miss.
 */
public class MemoryCache {

    /**
     * Nothing is ever evicted. Bitmaps stay until clear() is called.
     */
    private final Map<String, Bitmap> cache = Collections.synchronizedMap(new HashMap<String, Bitmap>());

    public Bitmap get(String url) {
        return cache.get(url);
    }

    public void put(String url, Bitmap bitmap) {
        cache.put(url, bitmap);
    }

    public void clear() {
        cache.clear();
    }

}
