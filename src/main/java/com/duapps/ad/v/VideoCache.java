/*
 * Keeps downloaded videos in a "video" folder under the app's cache directory. Downloads run on
 * one background thread, so they never overlap, and a second request for the same address finds
 * the first file finished. Bytes go into a ".part" file that is renamed to the final name only
 * after the whole stream is read, so getCachedFile never returns a half-written video. The folder
 * is set by download, so every lookup returns null until the first download call.
 */
package com.duapps.ad.v;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import core.internal.FileNameUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Video files downloaded into the app's cache folder, one at a time, each under a name made
 * from its address. A file shows only once it is complete.
 */
public final class VideoCache {
    private static final String TAG = "VideoCache";
    private static final VideoCache INSTANCE = new VideoCache();

    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private volatile File dir;

    private VideoCache() {
    }

    public static VideoCache getInstance() {
        return INSTANCE;
    }

    /** The complete cached file of the video, or null. */
    public File getCachedFile(String url) {
        // dir stays null until download has run once; volatile lets a lookup on another thread see
        // it once it is set.
        if (dir == null || TextUtils.isEmpty(url)) {
            return null;
        }
        File file = fileFor(url);
        return file.isFile() ? file : null;
    }

    /** Downloads the video unless it is cached already. */
    public void download(Context context, final String url) {
        if (TextUtils.isEmpty(url)) {
            return;
        }
        dir = new File(context.getCacheDir(), "video");
        executor.execute(new Runnable() {
            @Override
            public void run() {
                File file = fileFor(url);
                // A file completed by an earlier download is kept, and nothing is fetched.
                if (file.isFile()) {
                    return;
                }
                dir.mkdirs();
                File part = new File(dir, file.getName() + ".part");
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    connection.setConnectTimeout(15000);
                    connection.setReadTimeout(30000);
                    try (InputStream in = connection.getInputStream();
                         OutputStream out = new FileOutputStream(part)) {
                        byte[] buffer = new byte[8192];
                        // Copies until read reports the end of the stream with -1.
                        for (int read; (read = in.read(buffer)) > 0; ) {
                            out.write(buffer, 0, read);
                        }
                    } finally {
                        connection.disconnect();
                    }
                    if (!part.renameTo(file)) {
                        throw new IOException("cannot rename " + part);
                    }
                } catch (IOException | RuntimeException e) {
                    part.delete();
                    Log.w(TAG, "cannot download " + url + ": " + e);
                }
            }
        });
    }

    private File fileFor(String url) {
        return new File(dir, FileNameUtils.toFileName(url));
    }
}
