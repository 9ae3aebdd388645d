/*
 * Checks DreamPub's helper commands, each test after a fresh Game.start against the StubServer.
 * The commands covered are the highest level kept across starts, push deadlines in shared
 * preferences, the day numbers, the long codec, the unlock flag from manifest meta-data, the
 * language code by locale, toasts, and the mail and rate intents. Results are read from DreamPub's
 * static fields, its SharedPreferences, Robolectric's toast and package shadows, and the intents
 * the game started.
 */
package org.cocos2dx.help.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.time.LocalDate;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.time.format.DateTimeFormatter;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/** The game's helper commands. */
@RunWith(RobolectricTestRunner.class)
public class DreamPubTest {

    @BeforeClass
    public static void server() throws Exception {
        StubServer.start();
    }

    @Test
    public void maxLevelOnlyRisesAndComesBackAtTheNextStart() {
        Game.start();
        // First 30, then 20. The lower value is ignored, so il_max_level stays at 30.
        DreamPub.of_set_max_level(30);
        DreamPub.of_set_max_level(20);
        assertEquals(30, DreamPub.il_max_level);
        // Clearing the field in memory shows that the 30 read after the restart comes from
        // storage.
        DreamPub.il_max_level = 0;
        Game.start();
        assertEquals(30, DreamPub.il_max_level);
    }

    @Test
    public void pushTimesBecomeDeadlinesAndZeroTurnsOneOff() {
        Game.start();
        // The time is taken before saving, so the stored deadline can be a second later. The delta
        // of 1 in the double assertEquals allows for that.
        long now = DreamPub.of_get_current_time_seconds();
        // 3600 s becomes now + 3600 under time_life. Both 0 and -5 store 0, which turns tiger and
        // discount off.
        DreamPub.of_save_push_time(3600, 0, -5);
        SharedPreferences push = DreamPub._activity.getSharedPreferences("push_config", Context.MODE_PRIVATE);
        assertEquals(now + 3600, push.getLong("time_life", -1), 1);
        assertEquals(0, push.getLong("time_tiger", -1));
        assertEquals(0, push.getLong("time_discount", -1));
    }

    @Test
    public void helpers() throws Exception {
        Game.start();
        DateTimeFormatter day = DateTimeFormatter.ofPattern("yyyyMMdd");
        // Day numbers are the date's yyyyMMdd digits read as a long. Game.start sets the device
        // clock to today so that they match LocalDate.now().
        assertEquals(Long.parseLong(LocalDate.now().format(day)), DreamPub.of_get_today_number());
        assertEquals(Long.parseLong(LocalDate.now().minusDays(1).format(day)), DreamPub.of_get_yesterday_number());
        assertEquals("000000", DreamPub.of_get_device_id());
        assertEquals(999922, DreamPub.of_test_ret(1, 2));
        assertEquals(3, DreamPub.of_get_full_ad_radio());
        // The round trips cover zero, both signs, a value past int range and both ends of long.
        for (long value : new long[] {0, 1, -1, 123456789012L, Long.MIN_VALUE, Long.MAX_VALUE}) {
            assertEquals(value, DreamPub.of_decode_long(DreamPub.of_encode_long(value)));
        }
        // Text that is not a code decodes to 0 rather than throwing.
        assertEquals(0, DreamPub.of_decode_long("not a code"));

        assertEquals(0, DreamPub.of_game_unlock_all());
        Application app = RuntimeEnvironment.getApplication();
        // GameUnlockAll is set in the app's manifest meta-data at run time. The next call already
        // gives 1 without a restart, so the flag is read on each call.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData.putBoolean("GameUnlockAll", true);
        assertEquals(1, DreamPub.of_game_unlock_all());

        // Pairs of resource qualifier and expected code. zh-rCN gives zh and zh-rTW gives fq.
        // zh-rHK falls back to en, as an unlisted language such as it does.
        String[][] languages = {{"zh-rCN", "zh"}, {"zh-rTW", "fq"}, {"zh-rHK", "en"}, {"ja", "ja"}, {"ru", "ru"}, {"it", "en"}};
        for (String[] language : languages) {
            RuntimeEnvironment.setQualifiers(language[0]);
            // The qualifier is the failure message, naming the locale that gave the wrong code.
            assertEquals(language[0], language[1], DreamPub.of_get_language());
        }
    }

    @Test
    public void toastsAndTheMailAndRateIntents() {
        Game.start();
        DreamPub.of_toast("hello");
        // The toast may be posted from another thread, so the test waits rather than idling once.
        Game.await("toast", () -> "hello".equals(ShadowToast.getTextOfLatestToast()));
        DreamPub.of_toast_invalid_package();
        Game.await("toast", () -> "Sorry,this is pirated application!".equals(ShadowToast.getTextOfLatestToast()));
        DreamPub.of_test();
        Game.await("toast", () -> ShadowToast.getTextOfLatestToast().startsWith("look look"));

        DreamPub.of_mail();
        // of_mail starts a chooser, and the mail intent sits inside it under EXTRA_INTENT.
        Intent chooser = Game.nextStarted();
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:", mail.getDataString());
        assertEquals("support@mail.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

        DreamPub.of_rate();
        Intent rate = Game.nextStarted();
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        assertTrue(rate.getDataString().equals("market://details?id=com.valtedor.candybomb.free"));

        // With no store to open the page, the rate thread goes on to its looper instead of crashing.
        List<Throwable> crashes = new CopyOnWriteArrayList<Throwable>();
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        // A crash on the rate thread would reach the default handler, so the test collects it
        // here.
        Thread.setDefaultUncaughtExceptionHandler((thread, crash) -> crashes.add(crash));
        // With checkActivities on, Robolectric throws when no activity resolves a started intent,
        // so the market link cannot be opened.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        long loopingThreads = Game.loopingThreads();
        DreamPub.of_rate();
        // The wait ends when either a crash arrives or a new DreamPub looper thread appears.
        Game.await("the rate thread", () -> !crashes.isEmpty() || Game.loopingThreads() > loopingThreads);
        // The old handler is restored before the assertion, so a failure does not leave this one
        // in place.
        Thread.setDefaultUncaughtExceptionHandler(handler);
        assertEquals(Arrays.asList(), crashes);
    }
}
