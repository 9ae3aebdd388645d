/*
 * Fetches an image URL once into AppInfo's ImageCache on a fresh thread, skipping URLs the cache
 * already holds. getInstance keeps one repository and so one cache object.
 */
package app.remoteconfig;

/** Fetches images into the SDK's cache directory (AppInfo.ImageCache) on a background thread. */
public final class ImageRepository {

    private static ImageRepository instance;

    /**
     * ImageCache is an inner class of AppInfo, so it needs an AppInfo instance to be created.
     */
    private final AppInfo.ImageCache cache = new AppInfo().new ImageCache();

    private ImageRepository() {
    }

    public static synchronized ImageRepository getInstance() {
        if (instance == null) {
            instance = new ImageRepository();
        }
        return instance;
    }

    public void load(final String url) {
        // The check runs on the caller's thread before any thread is started.
        if (cache.bitmapExists(url)) {
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Any failure, including a status outside 2xx, is only logged, and nothing is
                    // saved.
                    cache.saveBitmap(url, HttpCaller.execute(new HttpRequestBuilder(url)).body);
                } catch (Exception e) {
                    Logger.logError("load image error", e);
                }
            }
        }, "remoteconfig-image").start();
    }
}
