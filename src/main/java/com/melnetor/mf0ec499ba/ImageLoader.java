package com.melnetor.mf0ec499ba;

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
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Shows images from URLs in list rows: the placeholder at once, then the image once it has been
 * downloaded off the UI thread, unless the row has been given another URL by then.
 */
public class ImageLoader {
    private final MemoryCache memoryCache = new MemoryCache();
    // The URL each ImageView was last given, so a recycled row is not set to an older image.
    private final Map<ImageView, String> imageViews = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());
    private final ExecutorService executorService = Executors.newFixedThreadPool(3);
    private final Handler handler = new Handler(Looper.getMainLooper());

    public void DisplayImage(final String url, final ImageView imageView, int placeholder) {
        imageViews.put(imageView, url);
        Bitmap cached = memoryCache.get(url);
        if (cached != null) {
            imageView.setImageBitmap(cached);
            return;
        }
        imageView.setImageResource(placeholder);
        // An empty URL (history while not live) keeps the placeholder.
        if (url == null || url.isEmpty()) {
            return;
        }
        executorService.submit(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = download(url);
                if (bitmap == null) {
                    return;
                }
                memoryCache.put(url, bitmap);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (url.equals(imageViews.get(imageView))) {
                            imageView.setImageBitmap(bitmap);
                        }
                    }
                });
            }
        });
    }

    private static Bitmap download(String url) {
        try {
            InputStream input = new URL(url).openStream();
            try {
                return BitmapFactory.decodeStream(input);
            } finally {
                input.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    public void clearCache() {
        memoryCache.clear();
    }
}
