/*
 * Keeps ad images as files in a disk cache and loads them on a two-thread pool. preload fetches a
 * URL into the cache at most once at a time, while display reads the file, downloading it first if
 * needed, and shows the decoded bitmap on the main thread. Downloads write to a _temp file that is
 * then renamed, so the cache name only ever holds a complete file. The cache key is only the URL's
 * last path segment, so two URLs ending in the same name share one file.
 */
package c.m;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.ImageView;

import app.remoteconfig.HttpCaller;
import app.remoteconfig.HttpRequestBuilder;
import app.remoteconfig.HttpResponse;
import core.internal.FileNameUtils;
import core.internal.LogUtils;
import core.internal.SdkEnv;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The ad images' disk cache: each image is a file in SdkEnv.DIR_AD_CACHE named by
 * FileNameUtils.toFileName of the URL's last path segment.
 */
public class ImageLoader {

    private final ExecutorService executor = Executors.newFixedThreadPool(2);
    /**
     * URLs with a preload in progress; add answers false for one already there, so concurrent
     * preloads of one URL start one download.
     */
    private final Set<String> loading = Collections.synchronizedSet(new HashSet<String>());
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private File getCacheFile(String url) {
        return new File(SdkEnv.DIR_AD_CACHE + FileNameUtils.toFileName(url.substring(url.lastIndexOf("/") + 1)));
    }

    public boolean isCached(String url) {
        return !TextUtils.isEmpty(url) && getCacheFile(url).exists();
    }

    /**
     * Downloads the image into the cache in the background, once.
     */
    public void preload(final String url) {
        // Skips empty URLs, cached ones and ones already being loaded.
        if (TextUtils.isEmpty(url) || isCached(url) || !loading.add(url)) {
            return;
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                download(url);
                // download catches its own exceptions, so the URL is always removed, and a later
                // preload can try again after a failure.
                loading.remove(url);
            }
        });
    }

    /**
     * Shows the image in the view, from the cache or else downloaded into it.
     */
    public void display(final String url, final ImageView imageView) {
        // The tag records which URL the view wants now, so a view reused for another URL ignores
        // this result.
        imageView.setTag(url);
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (!isCached(url)) {
                    download(url);
                }
                // decodeFile answers null when the file is missing or not an image, e.g. after a
                // failed download.
                final Bitmap bitmap = BitmapFactory.decodeFile(getCacheFile(url).getPath());
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Runs on the main thread; the tag check drops a bitmap for a URL the view
                        // no longer shows.
                        if (bitmap != null && url.equals(imageView.getTag())) {
                            imageView.setImageBitmap(bitmap);
                        }
                    }
                });
            }
        });
    }

    private void download(String url) {
        File file = getCacheFile(url);
        // Writing to a temp name first keeps a partial write from appearing under the cache name.
        File temp = new File(file.getPath() + "_temp");
        try {
            HttpResponse response = HttpCaller.execute(new HttpRequestBuilder(url));
            // The directory is created only after the fetch has succeeded.
            file.getParentFile().mkdirs();
            FileOutputStream out = new FileOutputStream(temp);
            out.write(response.body);
            out.close();
            // The cache file appears only if the rename succeeds; its result is not checked.
            temp.renameTo(file);
        } catch (Exception e) {
            LogUtils.logError(e);
        }
    }
}
