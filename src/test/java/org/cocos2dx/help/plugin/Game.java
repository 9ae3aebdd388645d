/*
 * Shared helper for the plugin tests. start resets the device clock and DreamPub's start flags,
 * then builds AppActivity through Robolectric's lifecycle and runs what it queued. idle runs the
 * main looper's queue, and await repeats it until a condition holds or 20 s pass. log joins
 * ShadowLog's messages for a tag, loopingThreads counts live looper threads inside DreamPub's
 * nested classes, and nextStarted awaits the next started-activity intent.
 */
package org.cocos2dx.help.plugin;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;

import java.util.concurrent.Callable;

import org.cocos2dx.cpp.AppActivity;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** Test helper: starts the program as Android does and waits for its threads and main looper. */
public final class Game {

    /** Builds the launcher activity under the manifest's application and runs what it posted. */
    public static AppActivity start() {
        // The device's clock shows today, as the game's day numbers expect (Robolectric's starts in 1970).
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        // Both flags are cleared so each start begins with them false, whatever the previous test
        // left.
        DreamPub.ib_started = false;
        DreamPub.ib_show_banner = false;
        // setup runs create, start, post-create, resume and visible in turn.
        AppActivity activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        idle();
        return activity;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, for at most 20 s. */
    public static void await(String what, Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            // Idling comes first, so work posted by the code under test runs before each check.
            idle();
            try {
                // An exception counts as not yet, and only the timeout fails the wait.
                if (condition.call()) {
                    return;
                }
            } catch (Exception notYet) {
                // a log read while another thread adds to it
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** The messages logged under the tag so far, one a line. */
    public static String log(String tag) {
        StringBuilder text = new StringBuilder();
        // The list is copied to an array first, because other threads may log while it is read.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag).toArray(new ShadowLog.LogItem[0])) {
            text.append(item.msg).append('\n');
        }
        return text.toString();
    }

    /** DreamPub's threads that wait in their own looper. */
    public static long loopingThreads() {
        // A thread counts when its stack trace mentions both Looper and a nested or anonymous
        // class of DreamPub (DreamPub$).
        return Thread.getAllStackTraces().values().stream().map(java.util.Arrays::toString)
                .filter(stack -> stack.contains("Looper") && stack.contains("DreamPub$")).count();
    }

    /** Waits for the next activity that the program starts. */
    public static Intent nextStarted() {
        Intent[] started = new Intent[1];
        // The one-element array carries the intent out of the lambda. Each call takes the intent
        // off Robolectric's queue, so repeated calls walk the starts in order.
        await("an activity start", () ->
                (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        return started[0];
    }
}
