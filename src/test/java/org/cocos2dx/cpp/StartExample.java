/*
 * Runs the whole app start and then a scripted series of DreamPub and MaxAdHelper calls. Each call
 * and its result is printed, then the code settles so that threads and the main looper can act on
 * it. It asserts nothing, and its output is the log, the printed calls and the activities started
 * during each settle.
 */
package org.cocos2dx.cpp;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;

import org.cocos2dx.help.plugin.DreamPub;
import org.cocos2dx.help.plugin.MaxAdHelper;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import stubserver.StubServer;

/**
 * The start example (README, "Start"): the program as Android runs it, under Robolectric with the
 * stub server and the hosts file: the manifest's BaseApplication, then AppActivity. It lets the SDK
 * load, then plays the engine's part for a few of DreamPub's commands; every log line goes to
 * standard output. Its name matches no test pattern, so `mvn test` leaves it out:
 * run it with `mvn -B test -Dtest=StartExample`.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    @BeforeClass
    public static void start() throws Exception {
        // Set before the server and activity start, so every log line from the start is printed.
        ShadowLog.stream = System.out;
        StubServer.start();
    }

    private static void game(String line) {
        System.out.println("[game] " + line);
    }

    /** Runs the main looper, lets the program's threads work for the given time, prints the screens started. */
    private static void settle(long millis) throws InterruptedException {
        // Loops idle and sleep until the time is up; the final idle runs tasks posted during the
        // last sleep.
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
        // getNextStartedActivity removes each intent it returns, so every screen is printed once
        // and later settles show only new ones.
        for (Intent started; (started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            System.out.println("[android] start activity " + started + " " + started.getExtras());
        }
    }

    @Test
    public void run() throws Exception {
        // Robolectric's clock starts at a fixed value, so it is set to real time here to make day
        // numbers such as of_get_today_number match today.
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        game("launcher: AppActivity");
        Robolectric.buildActivity(AppActivity.class).setup();
        // The longest wait, 3 s, gives the SDK time to load, including the ad config from the stub
        // server.
        settle(3000);

        game("of_umeng_start(1)");
        DreamPub.of_umeng_start(1);
        game("of_offer_has() = " + DreamPub.of_offer_has());
        game("of_more_can_play() = " + DreamPub.of_more_can_play());
        game("of_vedio_can_play() = " + DreamPub.of_vedio_can_play());
        game("of_banner()");
        DreamPub.of_banner();
        settle(500);
        game("of_offer_show()");
        DreamPub.of_offer_show();
        settle(500);
        game("of_vedio_play()");
        DreamPub.of_vedio_play();
        settle(500);
        game("MaxAdHelper.of_show_video(\"shop\", 1)");
        MaxAdHelper.of_show_video("shop", 1);
        settle(500);
        game("of_vedio_read_state() = " + DreamPub.of_vedio_read_state());
        game("of_money_buy1(\"com.gameone.candywitch.coin100\")");
        DreamPub.of_money_buy1("com.gameone.candywitch.coin100");
        settle(500);
        game("of_facebook_login()");
        DreamPub.of_facebook_login();
        // The login gets 2 s before its state and picture are read.
        settle(2000);
        game("of_facebook_is_logined() = " + DreamPub.of_facebook_is_logined()
                + ", of_facebook_get_user_pic() = " + DreamPub.of_facebook_get_user_pic());
        game("of_google_submit(0, 25)");
        DreamPub.of_google_submit(0, 25);
        settle(1000);
        game("of_encode_long(12345) = " + DreamPub.of_encode_long(12345)
                + ", of_get_language() = " + DreamPub.of_get_language()
                + ", of_get_today_number() = " + DreamPub.of_get_today_number());
        game("umeng_succ(1, 3)");
        DreamPub.of_umeng_succ(1, 3);
        settle(500);
    }
}
