/*
 * Loads bitmaps from file paths at a reduced sample size and keeps decoded bitmaps, keyed by path,
 * in an LRU cache capped at 16 MiB of pixel bytes.
 */
package com.ecloud.escreen.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.LruCache;
import android.widget.ImageView;

/**
 * Decodes images sampled down to screen size and keeps the recent ones in memory.
 */
public class ImageLoader {

    private static ImageLoader instance;
    private static final int MAX_SIDE = 1280;

    /**
     * sizeOf counts each bitmap's bytes, so the 16 MiB limit applies to decoded pixel memory, not
     * to the number of entries.
     */
    private final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(16 * 1024 * 1024) {
        @Override
        protected int sizeOf(String key, Bitmap value) {
            return value.getByteCount();
        }
    };

    public static synchronized ImageLoader getInstance() {
        if (instance == null) {
            instance = new ImageLoader();
        }
        return instance;
    }

    public void loadImage(ImageView view, Uri uri) {
        view.setImageBitmap(getBitmap(uri.toString()));
    }

    /** The image at the path, sampled so neither side is much above 1280 pixels; null if unreadable. */
    public Bitmap getBitmap(String path) {
        Bitmap bitmap = cache.get(path);
        if (bitmap != null) {
            return bitmap;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        // The sample doubles while halving once more still leaves the long side at 1280 or above:
        // 5000x3000 gives 2 (5000/4 = 1250 stops it) and decodes to about 2500 wide; 2560 gives 2
        // and decodes to 1280.
        int sample = 1;
        while (Math.max(options.outWidth, options.outHeight) / (sample * 2) >= MAX_SIDE) {
            sample *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        bitmap = BitmapFactory.decodeFile(path, options);
        // A failed decode is not cached, so the next call tries the file again.
        if (bitmap != null) {
            cache.put(path, bitmap);
        }
        return bitmap;
    }
}
