package com.tallanor.starlink.app;

import android.app.Application;
import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

/**
 * The application: holds the shared request queue and the image loader with its memory cache.
 */
public class AppController extends Application {

    /**
     * Null until onCreate runs, so getInstance must not be used before the Application exists.
     */
    private static AppController mInstance;

    private RequestQueue mRequestQueue;
    private ImageLoader mImageLoader;
    private LruCache<String, Bitmap> mImageCache;

    @Override
    public void onCreate() {
        super.onCreate();
        mInstance = this;
    }

    public static synchronized AppController getInstance() {
        return mInstance;
    }

    /**
     * Built on first use with the application context, so the queue outlives any Activity.
     */
    public RequestQueue getRequestQueue() {
        if (mRequestQueue == null) {
            mRequestQueue = Volley.newRequestQueue(getApplicationContext());
        }
        return mRequestQueue;
    }

    public ImageLoader getImageLoader() {
        if (mImageLoader == null) {
            // An eighth of the heap, counted in kilobytes.
            mImageCache = new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 1024 / 8)) {
                @Override
                protected int sizeOf(String key, Bitmap bitmap) {
                    // Integer division makes a bitmap under 1 KB count as zero.
                    return bitmap.getByteCount() / 1024;
                }
            };
            mImageLoader = new ImageLoader(getRequestQueue(), new ImageLoader.ImageCache() {
                @Override
                public Bitmap getBitmap(String url) {
                    return mImageCache.get(url);
                }

                @Override
                public void putBitmap(String url, Bitmap bitmap) {
                    mImageCache.put(url, bitmap);
                }
            });
        }
        return mImageLoader;
    }

    /**
     * Forgets every cached copy of the profile image with this name, in the image loader's cache
     * (whose keys end with the URL) and in Picasso's.
     */
    public void clearImageCache(String image) {
        String url = AppConfig.IMAGE_URL + image;
        // The cache only exists once getImageLoader has run; before that there is nothing to
        // remove.
        if (mImageCache != null) {
            for (String key : new ArrayList<String>(mImageCache.snapshot().keySet())) {
                // A key is removed for every size at which this image was loaded.
                if (key.endsWith(url)) {
                    mImageCache.remove(key);
                }
            }
        }
        // Picasso drops its memory copy kept under the same URL.
        Picasso.with(this).invalidate(url);
    }
}
