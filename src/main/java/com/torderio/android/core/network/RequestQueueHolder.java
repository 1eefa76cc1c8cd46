/*
 * Holds a single Volley queue and an image loader built on it by the first init call; later init
 * calls change nothing. add and getImageLoader rely on init having run, since before it the queue
 * and loader are null.
 */
package com.torderio.android.core.network;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;

/** The one Volley queue of the SDK, and the image loader that shares it. */
public class RequestQueueHolder {
    private static RequestQueueHolder instance;
    private RequestQueue requestQueue;
    private ImageLoader imageLoader;

    public static synchronized RequestQueueHolder getInstance() {
        if (instance == null) {
            instance = new RequestQueueHolder();
        }
        return instance;
    }

    public RequestQueueHolder init(Context context) {
        if (requestQueue == null) {
            // The application context is kept, not the caller's, so the queue does not hold on to
            // an activity.
            requestQueue = Volley.newRequestQueue(context.getApplicationContext());
            imageLoader = new ImageLoader(requestQueue, new ImageLoader.ImageCache() {
                // Without a sizeOf override, LruCache counts entries, so this keeps up to 50
                // bitmaps whatever their byte size.
                private final LruCache<String, Bitmap> cache = new LruCache<>(50);

                @Override
                public Bitmap getBitmap(String url) {
                    return cache.get(url);
                }

                @Override
                public void putBitmap(String url, Bitmap bitmap) {
                    cache.put(url, bitmap);
                }
            });
        }
        return this;
    }

    public void add(Request<?> request) {
        requestQueue.add(request);
    }

    public static ImageLoader getImageLoader() {
        return getInstance().imageLoader;
    }
}
