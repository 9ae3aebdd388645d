/*
 * Queues GET requests on a single daemon thread, so they run one at a time in the order sent. Each
 * outcome goes to its ResponseCallback on that thread, never on the caller's thread.
 */
package app.remoteconfig;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/** Sends requests one after another on its own background thread and hands each outcome to its callback. */
public final class HttpClient {

    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "remoteconfig-http");
            // Daemon, so the idle worker does not keep the process from exiting.
            thread.setDaemon(true);
            return thread;
        }
    });

    private HttpClient() {
    }

    public static void send(String url, final ResponseCallback callback) {
        // The request is built on the caller's thread; only the network call is deferred.
        final HttpRequest request = new HttpRequestBuilder(url).build();
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                HttpResponse response;
                try {
                    response = HttpCaller.execute(request);
                } catch (IOException e) {
                    callback.onFailure(request, e);
                    // Return keeps onResponse from running after onFailure; an exception thrown
                    // inside onResponse is outside the try and never reaches onFailure.
                    return;
                }
                callback.onResponse(response);
            }
        });
    }
}
