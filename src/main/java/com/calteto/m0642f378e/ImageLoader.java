package com.calteto.m0642f378e;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Loads list images off the main thread into a MemoryCache.
 */
public class ImageLoader {

    private final MemoryCache memoryCache = new MemoryCache();
    // The URL each ImageView was last given, so a reused row never shows an older row's image.
    private final Map<ImageView, String> imageViews = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());
    private final Handler handler = new Handler(Looper.getMainLooper());

    public void clearCache() {
        memoryCache.clear();
    }


    /**
     * Shows the cached bitmap, or the stub at once and then the bitmap once loaded.
     */
    public void DisplayImage(String url, ImageView imageView, int stubId) {
        // Recorded before the cache check. A load still running for this view's previous URL then
        // finds a mismatch and leaves the view alone.
        imageViews.put(imageView, url);
        Bitmap bitmap = memoryCache.get(url);
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
        } else {
            imageView.setImageResource(stubId);
            // A null or empty URL keeps the stub and starts no load.
            if (url != null && !url.isEmpty()) {
                load(url, imageView);
            }
        }
    }


    private void load(final String url, final ImageView imageView) {
        // One thread per uncached request. Two displays of the same URL before it is cached fetch
        // it twice.
        new Thread() {
            @Override
            public void run() {
                try (InputStream input = new URL(url).openStream()) {
                    final Bitmap bitmap = BitmapFactory.decodeStream(input);
                    // A body that does not decode is not cached, so the next display tries again.
                    if (bitmap == null) {
                        return;
                    }
                    memoryCache.put(url, bitmap);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // The view may have been given another URL in the meantime. The weak
                            // keys let a dropped view be collected.
                            if (url.equals(imageViews.get(imageView))) {
                                imageView.setImageBitmap(bitmap);
                            }
                        }
                    });
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

}
