/*
 * Holds one app entry parsed from remote config: a name, a package, a launch URI and a web link.
 * It also defines two inner helpers for images. ImageCache stores downloaded image bytes as files
 * under SdkConfig.cacheDir, each named by Logger.hashName of the last path segment of its URL, and
 * reads them back as RGB_565 bitmaps. ImageLoadTask is a thread that downloads a URL, decodes and
 * caches the bytes, then posts the bitmap to the main looper so the ImageView is set on the UI
 * thread. Both helpers are inner classes, so each needs an enclosing AppInfo, and the task writes
 * through that instance's imageCache.
 */
package app.remoteconfig;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;

public class AppInfo {

    public String name;
    public String pkgName;
    public String uri;
    public String webUrl;

    private ImageCache imageCache = new ImageCache();

    public class ImageCache {
        public Bitmap loadBitmap(String url) {
            String fileName = url.substring(url.lastIndexOf("/") + 1, url.length());
            if (bitmapExists(fileName)) {
                BitmapFactory.Options opts = new BitmapFactory.Options();
                // RGB_565 uses two bytes per pixel instead of four and drops alpha. The purgeable
                // and input-shareable flags are deprecated hints that newer Android versions
                // ignore.
                opts.inPreferredConfig = Bitmap.Config.RGB_565;
                opts.inPurgeable = true;
                opts.inInputShareable = true;
                try {
                    // decodeFile returns null rather than throwing when the file is not a
                    // decodable image, so callers must handle null on both paths.
                    return BitmapFactory.decodeFile(
                            SdkConfig.cacheDir + Logger.hashName(fileName), opts);
                } catch (Exception e) {
                    Logger.logError("get image error", e);
                    return null;
                }
            }
            return null;
        }

        public void saveBitmap(String url, byte[] data) {
            String key = url.substring(url.lastIndexOf("/") + 1, url.length());
            String path = SdkConfig.cacheDir + Logger.hashName(key);
            Logger.logDebug("put image url=" + path);
            // Bytes go to a "_temp" sibling first and are renamed only after the write finishes,
            // so the final path never holds a half-written image.
            File tmpFile = new File(path + "_temp");
            FileOutputStream fos = null;
            try {

                fos = new FileOutputStream(path + "_temp");

                fos.write(data);
                fos.flush();
            } catch (Exception e) {
                Logger.logError("put image error", e);
                // A partly written file is not renamed into the cache below.
                tmpFile.delete();
            } finally {
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (Exception e) {
                    }
                }
            }

            // After a failed write the temp file was deleted, so this check skips the rename; the
            // boolean result of renameTo is not looked at.
            if (tmpFile.exists() && tmpFile.isFile()) {
                tmpFile.renameTo(new File(path));
            }
        }

        public boolean bitmapExists(String url) {
            String fileName = url.substring(url.lastIndexOf("/") + 1, url.length());
            File cacheFile = new File(SdkConfig.cacheDir + Logger.hashName(fileName));
            return cacheFile.exists();
        }
    }

    public class ImageLoadTask extends Thread {
        private ImageView imageView;
        private String url;
        private Bitmap bitmap;

        public ImageLoadTask(ImageView imageView, String url) {
            this.imageView = imageView;
            this.url = url;
            // Tagging the view with the URL records which image it was last asked to show.
            this.imageView.setTag(url);
        }

        /**
         * The handler is bound to the main looper, so handleMessage runs on the UI thread even
         * though run() executes on this worker thread.
         */
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                imageView.setImageBitmap((Bitmap) msg.obj);
            }
        };

        @Override
        public void run() {
            super.run();
            try {
                HttpRequestBuilder req = new HttpRequestBuilder(url);
                HttpResponse resp = HttpCaller.execute(req);
                byte[] bytes = resp.body;
                // decodeByteArray returns null for bytes that are not an image; the null is still
                // posted, and the raw bytes are still cached.
                bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);

                // Caching happens on the worker thread before the post, which keeps disk I/O off
                // the UI thread.
                imageCache.saveBitmap(url, bytes);

                Message msg = Message.obtain();
                msg.obj = bitmap;
                handler.sendMessage(msg);
            } catch (Exception e) {
                // A network or decode failure is only printed, and the view keeps whatever image
                // it already had.
                e.printStackTrace();
            }

        }
    }
}
