/*
 * Loads images over HTTP on a two-thread pool, decodes them subsampled toward a maximum size and
 * keeps them in a memory LRU keyed by URL. load checks the cache first and answers at once on a
 * hit. On a miss it shows the placeholder, then downloads, decodes and caches in the background
 * and posts the bitmap, or the error drawable, to the main thread. Config holds the default
 * options and size, and checkConfig fills it from the screen size on first use. doBlur is a
 * separate box blur over a copy of a bitmap.
 */
package com.duapps.ad.v;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.LruCache;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads images over HTTP on background threads, decodes them no larger than needed, keeps them
 * in a memory cache and hands them to their request and listener on the main thread.
 */
public final class ImageLoader {
    private static final String TAG = "ImageLoader";
    private static final ImageLoader INSTANCE = new ImageLoader();

    /**
     * Called on the main thread after a download, or at once on the caller's thread for a memory
     * cache hit.
     */
    public interface ImageLoadListener {
        void onLoadSuccess(Bitmap bitmap);

        void onLoadError();
    }

    /**
     * Holds the default options and the largest size to decode to, used when a load gives none of
     * its own.
     */
    public static final class Config {
        public final ImageOptions defaultOptions;
        private final ImageSizer maxImageSize;

        Config(ImageSizer maxImageSize, ImageOptions defaultOptions) {
            this.maxImageSize = maxImageSize;
            this.defaultOptions = defaultOptions;
        }

        public ImageSizer getMaxImageSize() {
            return maxImageSize;
        }
    }

    /**
     * Public and filled lazily by checkConfig; a config assigned before the first load is kept as
     * it is.
     */
    public Config config;
    private final ExecutorService executor = Executors.newFixedThreadPool(2);
    /**
     * The limit counts bitmap bytes through sizeOf, and the least recently used entries are
     * evicted past it; a 1000x1000 ARGB_8888 bitmap counts 4,000,000 bytes, so two fit under
     * 8,388,608.
     */
    private final LruCache<String, Bitmap> memoryCache = new LruCache<String, Bitmap>(8 * 1024 * 1024) {
        @Override
        protected int sizeOf(String key, Bitmap value) {
            return value.getByteCount();
        }
    };

    private ImageLoader() {
    }

    public static ImageLoader getInstance() {
        return INSTANCE;
    }

    /** Makes the default config (screen-sized images, no placeholder) when none is set. */
    public synchronized void checkConfig() {
        if (config == null) {
            // Resources.getSystem gives the whole screen's metrics without needing a Context.
            DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
            config = new Config(new ImageSizer(metrics.widthPixels, metrics.heightPixels),
                    new ImageOptions.ImageOptionsBuilder().build());
        }
    }

    public void load(final String url, final ImageRequest request, ImageOptions options,
                     final ImageLoadListener listener) {
        // Makes sure a config exists, so the fallbacks below are never null.
        checkConfig();
        // Null options fall back to the config's defaults, and the request's own maximum size wins
        // over the config's.
        final ImageOptions usedOptions = options == null ? config.defaultOptions : options;
        final ImageSizer maxSize = request.maxSize == null ? config.getMaxImageSize() : request.maxSize;
        // With useCache off, the cache is neither read here nor written below.
        Bitmap cached = usedOptions.useCache ? memoryCache.get(url) : null;
        // A caller may have recycled a bitmap it was given; such an entry is loaded again.
        if (cached != null && !cached.isRecycled()) {
            request.showBitmap(cached, false);
            if (listener != null) {
                listener.onLoadSuccess(cached);
            }
            return;
        }
        // The placeholder shows while the download runs.
        request.showDrawable(usedOptions.placeholder);
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // Runs on a pool thread, so at most two downloads run at once.
                final Bitmap bitmap = download(url, maxSize, request.type);
                if (bitmap != null && usedOptions.useCache) {
                    // Only successes are stored, so a failed URL is tried again on the next load.
                    memoryCache.put(url, bitmap);
                }
                // The result is posted to the main looper, so the request and the listener see it
                // on the UI thread.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (bitmap != null) {
                            // The options' fadeIn applies only to downloaded images; cache hits
                            // always show with false.
                            request.showBitmap(bitmap, usedOptions.fadeIn);
                            if (listener != null) {
                                listener.onLoadSuccess(bitmap);
                            }
                        } else {
                            request.showDrawable(usedOptions.errorDrawable);
                            if (listener != null) {
                                listener.onLoadError();
                            }
                        }
                    }
                });
            }
        });
    }

    private static Bitmap download(String url, ImageSizer maxSize, ImageType type) {
        byte[] data;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            // try-with-resources closes the stream and finally disconnects, on success and on
            // failure.
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int read; (read = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, read);
                }
                data = out.toByteArray();
            } finally {
                connection.disconnect();
            }
        } catch (IOException | RuntimeException e) {
            Log.w(TAG, "cannot load " + url + ": " + e);
            return null;
        }
        BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
        // The first pass reads only the width and height and allocates no pixels.
        decodeOptions.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, decodeOptions);
        int sampleSize = 1;
        // Doubles while halving once more would still cover the maximum in both directions;
        // 4000x4000 with a 1000x1000 maximum goes 1, 2, 4 and stops because 4000/8 = 500 < 1000,
        // giving 1000x1000.
        while (decodeOptions.outWidth / (sampleSize * 2) >= maxSize.width
                && decodeOptions.outHeight / (sampleSize * 2) >= maxSize.height) {
            sampleSize *= 2;
        }
        decodeOptions.inJustDecodeBounds = false;
        decodeOptions.inSampleSize = sampleSize;
        // The pixel format comes from the request's ImageType.
        decodeOptions.inPreferredConfig = type.config;
        // BitmapFactory answers null if the bytes are not an image.
        return BitmapFactory.decodeByteArray(data, 0, data.length, decodeOptions);
    }

    /** A copy of the bitmap blurred with a box of the given radius, run twice (rows, then columns). */
    public static Bitmap doBlur(Bitmap source, int radius) {
        // The copy is mutable ARGB_8888, so the source stays untouched and pixels can be written
        // back.
        Bitmap bitmap = source.copy(Bitmap.Config.ARGB_8888, true);
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        // The first pass blurs rows and stores them transposed, so the second pass, with width and
        // height swapped, blurs the original columns and transposes back.
        int[] columns = blurRowsTransposed(pixels, width, height, radius);
        bitmap.setPixels(blurRowsTransposed(columns, height, width, radius), 0, width, 0, 0, width, height);
        return bitmap;
    }

    /** Averages each pixel with its row neighbours within the radius; the result is transposed. */
    private static int[] blurRowsTransposed(int[] in, int width, int height, int radius) {
        int[] out = new int[in.length];
        for (int y = 0; y < height; y++) {
            int row = y * width;
            for (int x = 0; x < width; x++) {
                // The window is clipped at the edges, so edge pixels average fewer neighbours:
                // with radius 2 at x = 0 it covers 0 to 2, three pixels.
                int from = Math.max(0, x - radius);
                int to = Math.min(width - 1, x + radius);
                int a = 0, r = 0, g = 0, b = 0;
                for (int i = from; i <= to; i++) {
                    int color = in[row + i];
                    // The unsigned shift keeps alpha at 0–255; the other channels are shifted and
                    // masked.
                    a += color >>> 24;
                    r += (color >> 16) & 0xff;
                    g += (color >> 8) & 0xff;
                    b += color & 0xff;
                }
                int count = to - from + 1;
                // Integer averages drop the remainder, e.g. reds 10, 20 and 31 give 61 / 3 = 20;
                // writing at x*height+y transposes the output.
                out[x * height + y] = (a / count) << 24 | (r / count) << 16 | (g / count) << 8 | (b / count);
            }
        }
        return out;
    }
}
