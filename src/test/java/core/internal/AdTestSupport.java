/*
 * Helpers that let the ad tests wait for asynchronous work by running the main looper again and
 * again while background threads make progress. The conditions are read from OfferManager or from
 * the stub server's request log. drainHttp works differently: HttpClient sends requests one after
 * another, so the callback for one last request shows that all earlier ones have ended.
 */
package core.internal;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import app.remoteconfig.HttpClient;
import app.remoteconfig.HttpRequest;
import app.remoteconfig.HttpResponse;
import app.remoteconfig.ResponseCallback;

import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import stubserver.StubServer;

/** Waits shared by the ad SDK's tests. */
public final class AdTestSupport {

    /** Runs the main looper until the condition holds (20 s at most). */
    public static void await(Callable<Boolean> condition) throws Exception {
        // The deadline uses wall-clock time; the sleep lets background threads run between looper
        // passes, because idle only runs tasks already on the main looper.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            // The deadline is checked only after a failed condition, so a condition that turns
            // true on the final pass still passes.
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** The app's start loads the ad config from the stub server. */
    public static void awaitAdConfig() throws Exception {
        await(() -> !OfferManager.getInstance().getOffers(0).isEmpty());
    }

    /** Waits until a statistics POST whose body holds all the parts is in the stub server's log. */
    public static void awaitPosted(String... parts) throws Exception {
        // Only POST lines to the stats path count, and the space after "/v3/stats" rules out
        // longer paths; every part must appear on that same line.
        await(() -> Arrays.stream(StubServer.logText().split("\n")).anyMatch(line -> line.startsWith("POST ")
                && line.contains("/v3/stats ") && Arrays.stream(parts).allMatch(line::contains)));
    }

    /** Waits until the requests sent before through HttpClient (one after another) have ended. */
    public static void drainHttp() throws InterruptedException {
        final CountDownLatch done = new CountDownLatch(1);
        // The host cannot be reached, so both callbacks count down: either one shows that the
        // queue has drained up to this request.
        HttpClient.send("http://down.invalid/", new ResponseCallback() {
            @Override
            public void onFailure(HttpRequest request, IOException exception) {
                done.countDown();
            }

            @Override
            public void onResponse(HttpResponse response) {
                done.countDown();
            }
        });
        // Fails the test if no callback arrives within 20 s.
        assertTrue(done.await(20, TimeUnit.SECONDS));
    }
}
