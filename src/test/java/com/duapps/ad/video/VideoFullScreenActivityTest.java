/*
 * Drives VideoFullScreenActivity under Robolectric against a 4000 ms video that VideoCache
 * downloads from the stub server. Each test registers a unique ad with cachedAd, opens the
 * activity with the ad's key in the "adData" extra, and then moves the main looper clock with play
 * to reach playback milestones. Those milestones are skip unlocking, the 25/50/75% progress
 * reports, completion and replay. Reports are read back from the server log with reports. Because
 * the log and AdManager's ads outlast a single test, keys get a nanoTime suffix and forgetTheAds
 * clears the ads after each test.
 */
package com.duapps.ad.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.duapps.ad.v.AdManager;
import com.duapps.ad.v.NativeAd;
import com.duapps.ad.v.PlayerState;
import com.duapps.ad.v.VideoCache;
import com.valtedor.lib.SDKAgent;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class VideoFullScreenActivityTest {
    /** The length of stubs/data/res/video_ad.mp4. */
    private static final int DURATION = 4000;

    /**
     * Filled by the create listener in setUp with every player the activity makes; the newest one
     * is last, and that is the one whose volume the tests read.
     */
    private final List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();

    @BeforeClass
    public static void startServer() throws Exception {
        StubServer.start();
    }

    @Before
    public void setUp() {
        // Robolectric's MediaPlayer decodes nothing: it is told how long the video is.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(DURATION, 0));
        // The list is an instance field, so each test starts with it empty.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
    }

    @After
    public void forgetTheAds() {
        // AdManager lives as long as the test JVM's sandbox: each test starts with the config's ads only.
        AdManager.getInstance().ads.clear();
    }

    @Test
    public void showVideoPlaysTheConfigsVideoAd() throws Exception {
        // This key has no unique suffix and the server log outlives runs, so the count is taken
        // first and the check at the end expects two more lines than this.
        int started = reports("candyquest_video", "RVS").size();
        // BaseApplication loaded the ad config: OfferManager handed its video ad to AdManager,
        // and VideoCache downloaded the video from the stub server.
        waitFor(() -> SDKAgent.hasVideo(null));
        // A plain host activity, so that SDKAgent.showVideo has something to start the video
        // activity from.
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        SDKAgent.showVideo(null);
        Intent intent = shadowOf(game).getNextStartedActivity();
        assertEquals(VideoFullScreenActivity.class.getName(), intent.getComponent().getClassName());
        // The extra carries the ad's key, which the video activity uses to find the ad in
        // AdManager.
        assertEquals("candyquest_video", intent.getStringExtra("adData"));

        VideoFullScreenActivity activity = start(intent).get();
        assertEquals("Candy Quest", ((TextView) activity.findViewById(R.id.title)).getText().toString());
        assertEquals("Match candies across the sea", ((TextView) activity.findViewById(R.id.desc)).getText().toString());
        assertEquals("Install", ((TextView) activity.findViewById(R.id.button)).getText().toString());
        ImageView icon = activity.findViewById(R.id.icon);
        waitFor(() -> icon.getDrawable() instanceof BitmapDrawable);
        // 64 is the width of the icon bitmap the server returns.
        assertEquals(64, ((BitmapDrawable) icon.getDrawable()).getBitmap().getWidth());
        // The cover image from the server, behind it its blurred copy.
        waitFor(() -> activity.bgBitmap != null);
        // frameBitmap holds the server's cover image, 192 pixels wide, and bgBitmap holds its
        // blurred copy, which is only set after the cover has loaded.
        assertEquals(192, activity.frameBitmap.getWidth());
        waitFor(() -> reports("candyquest_video", "RVS").size() == started + 2);
    }

    @Test
    public void rotationSwapsTheInfoView() throws Exception {
        // The empty moreJson argument gives the default ad: title, icon, video and a keyms of
        // 1000.
        String key = cachedAd("v-rotate", "").key;
        ActivityController<VideoFullScreenActivity> controller = start(intent(key));
        assertEquals(LinearLayout.VERTICAL, ((LinearLayout) controller.get().findViewById(R.id.app_info)).getOrientation());
        RuntimeEnvironment.setQualifiers("+land");
        // Delivers the landscape configuration to the running activity; the info view is looked up
        // again afterwards instead of reusing the portrait one.
        controller.configurationChange(RuntimeEnvironment.getApplication().getResources().getConfiguration());
        LinearLayout info = controller.get().findViewById(R.id.app_info);
        assertEquals(LinearLayout.HORIZONTAL, info.getOrientation());
        assertEquals("Candy Quest", ((TextView) info.findViewById(R.id.title)).getText().toString());
        // Playback must still be running after the configuration change.
        assertEquals(PlayerState.PLAYING, controller.get().videoPlayer.getState());
    }

    @Test
    public void preparedPlaybackStartsAtTheResumePosition() throws Exception {
        String key = cachedAd("v-resume", "").key;
        // Resuming at 1500 ms and then playing 500 ms must put the position at exactly 2000.
        VideoFullScreenActivity activity = start(intent(key).putExtra("resumedPos", 1500)).get();
        waitFor(() -> activity.videoPlayer.getState() == PlayerState.PLAYING);
        assertEquals(1500, activity.videoPlayer.getCurrentPosition());
        play(500);
        assertEquals(2000, activity.videoPlayer.getCurrentPosition());
        // Both the event and the ad event are reported.
        waitFor(() -> reports(key, "RVS").size() == 2);
    }

    @Test
    public void progressReportsGoOutOnceEachInOrder() throws Exception {
        String key = cachedAd("v-progress", "").key;
        start(intent(key));
        // Plays 500 ms past the end of the video, so every progress point (1000, 2000 and 3000 ms
        // of 4000) has fallen due.
        play(DURATION + 500);
        // It waits for at least three lines and then asserts exactly three, so a duplicate report
        // would fail the test rather than be hidden.
        waitFor(() -> reports(key, "PKP").size() >= 3);
        List<String> progress = reports(key, "PKP");
        assertEquals(3, progress.size());
        assertTrue(progress.get(0).contains("\"threshold\":0.25"));
        assertTrue(progress.get(1).contains("\"threshold\":0.5"));
        assertTrue(progress.get(2).contains("\"threshold\":0.75"));
    }

    @Test
    public void skipIsAllowedAfterTwoSecondsOrAtTheEndWhenForced() throws Exception {
        String key = cachedAd("v-skip", "").key;
        VideoFullScreenActivity free = start(intent(key)).get();
        // At 1800 ms skip is still locked; 400 ms later, at 2200 ms, it is unlocked, which places
        // the unlock between those two times.
        play(1800);
        assertFalse(free.skipButton.isEnabled());
        play(400);
        assertTrue(free.skipButton.isEnabled());

        // FORCE_WATCHING hides the replay button and keeps skip locked until the end: at 3800 ms
        // it is locked, and at 4200 ms, past the end, it is unlocked.
        VideoFullScreenActivity forced = start(intent(key).putExtra("FORCE_WATCHING", true)).get();
        assertEquals(View.GONE, forced.findViewById(R.id.replay).getVisibility());
        play(DURATION - 200);
        assertFalse(forced.skipButton.isEnabled());
        play(400);
        assertTrue(forced.skipButton.isEnabled());
    }

    @Test
    public void backDoesNothingUntilSkipIsAllowed() throws Exception {
        String key = cachedAd("v-back", "").key;
        VideoFullScreenActivity activity = start(intent(key)).get();
        // At 2500 ms the video is still playing, and back leaves the activity open.
        play(2500);
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        // Playing a full 4000 ms more passes the end, after which back finishes the activity.
        play(DURATION);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void muteButtonTogglesTheRequestedVolume() throws Exception {
        String key = cachedAd("v-mute", "").key;
        VideoFullScreenActivity activity = start(intent(key)).get();
        // The newest player is the one this activity created.
        ShadowMediaPlayer player = players.get(players.size() - 1);
        // Playback starts with volume 0; each click of the volume button flips it, so 0 becomes 1
        // and then 0 again.
        assertEquals(0f, player.getLeftVolume(), 0f);
        volumeButton(activity).performClick();
        assertEquals(1f, player.getLeftVolume(), 0f);
        volumeButton(activity).performClick();
        assertEquals(0f, player.getRightVolume(), 0f);
    }

    @Test
    public void replayRestartsTheVideo() throws Exception {
        String key = cachedAd("v-replay", "").key;
        VideoFullScreenActivity activity = start(intent(key)).get();
        // Playing 300 ms past the end brings the player to COMPLETED before replay is tapped.
        play(DURATION + 300);
        assertEquals(PlayerState.COMPLETED, activity.videoPlayer.getState());
        activity.findViewById(R.id.replay).performClick();
        // play(0) runs what the replay tap posted without moving the clock, so the position is
        // still near 0.
        play(0);
        assertEquals(PlayerState.PLAYING, activity.videoPlayer.getState());
        assertTrue(activity.videoPlayer.getCurrentPosition() < 100);
        play(1000);
        assertTrue(activity.videoPlayer.getCurrentPosition() >= 1000);
        // Back during the replay leaves the activity open, and 300 ms later the video container is
        // hidden.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        play(300);
        assertEquals(View.GONE, activity.videoContainer.getVisibility());
    }

    @Test
    public void stateSurvivesRecreation() throws Exception {
        String key = cachedAd("v-restore", "").key;
        ActivityController<VideoFullScreenActivity> controller = start(intent(key));
        // At 2500 ms the 25% and 50% points (1000 and 2000 ms) have been reported, and the volume
        // click unmutes the player before the recreation.
        play(2500);
        volumeButton(controller.get()).performClick();
        waitFor(() -> reports(key, "PKP").size() == 2);

        // Recreation must carry over the position, the unmuted state and the progress points still
        // pending.
        controller.recreate();
        VideoFullScreenActivity restored = controller.get();
        waitFor(() -> restored.videoPlayer.getState() == PlayerState.PLAYING);
        assertTrue(restored.videoPlayer.getCurrentPosition() >= 2500);
        assertFalse(restored.muted);
        assertEquals(1f, players.get(players.size() - 1).getLeftVolume(), 0f);
        // Only the 75% rule is left, so playing to the end must add exactly one more report, for a
        // total of three.
        assertEquals(1, restored.posRules.size());
        play(DURATION);
        waitFor(() -> reports(key, "PKP").size() >= 3);
        List<String> progress = reports(key, "PKP");
        assertEquals(3, progress.size());
        assertTrue(progress.get(2).contains("\"threshold\":0.75"));
    }

    @Test
    public void withoutCoverImageTheCoverIsACapturedFrame() throws Exception {
        NativeAd ad = cachedAd("v-frame", "");
        File video = VideoCache.getInstance().getCachedFile(ad.videoUrl);
        // A 16 by 9 bitmap filled with one color, so the pixel read back proves that the cover
        // came from this frame.
        int[] pixels = new int[16 * 9];
        Arrays.fill(pixels, 0xff40c4ff);
        Bitmap frame = Bitmap.createBitmap(pixels, 16, 9, Bitmap.Config.ARGB_8888);
        // keyms 1000 in a 4000 ms video: the frame at 1 s, asked in microseconds.
        ShadowMediaMetadataRetriever.addFrame(RuntimeEnvironment.getApplication(), Uri.fromFile(video), 1000000L, frame);
        VideoFullScreenActivity activity = start(intent(ad.key)).get();
        waitFor(() -> activity.bgBitmap != null);
        // With no cover image in the ad's JSON, frameBitmap is the frame captured at keyms.
        assertEquals(0xff40c4ff, activity.frameBitmap.getPixel(0, 0));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ad_corner_image).getVisibility());
    }

    @Test
    public void missingAdOrVideoFileFinishesTheActivity() throws Exception {
        // The video file is never downloaded for this ad, so only the missing-file path is
        // exercised.
        NativeAd ad = new NativeAd(new JSONObject("{\"name\":\"v-missing\",\"video\":\"no-such-video.mp4\"}"));
        AdManager.getInstance().ads.put(ad.key, ad);
        VideoFullScreenActivity activity = Robolectric.buildActivity(VideoFullScreenActivity.class,
                intent("v-missing")).create().get();
        assertTrue(activity.isFinishing());
        assertEquals(null, activity.skipButton);

        ActivityController<VideoFullScreenActivity> noAd =
                Robolectric.buildActivity(VideoFullScreenActivity.class, intent("v-unknown")).create();
        assertTrue(noAd.get().isFinishing());
        noAd.destroy();
    }

    /** A video ad whose video the cache has downloaded from the stub server. */
    static NativeAd cachedAd(String key, String moreJson) throws Exception {
        // The server's log outlives a run: each run's keys are new.
        NativeAd ad = new NativeAd(new JSONObject("{\"name\":\"" + key + System.nanoTime() + "\",\"title\":\"Candy Quest\","
                + "\"sdesc\":\"Match three\",\"btn\":\"Install\",\"icon\":\"video_icon.png\","
                + "\"video\":\"video_ad.mp4\",\"keyms\":1000" + moreJson + "}"));
        // Adding the ad starts the video download; the wait below returns once VideoCache has the
        // file.
        AdManager.getInstance().add(RuntimeEnvironment.getApplication(), ad);
        waitFor(() -> VideoCache.getInstance().getCachedFile(ad.videoUrl) != null);
        return ad;
    }

    static Intent intent(String key) {
        // The only extra is the ad's key, under the name "adData" that SDKAgent.showVideo also
        // uses.
        return new Intent(RuntimeEnvironment.getApplication(), VideoFullScreenActivity.class).putExtra("adData", key);
    }

    static ActivityController<VideoFullScreenActivity> start(Intent intent) {
        ActivityController<VideoFullScreenActivity> controller =
                Robolectric.buildActivity(VideoFullScreenActivity.class, intent).setup();
        waitFor(() -> controller.get().videoPlayer.getState() == PlayerState.PLAYING);
        return controller;
    }

    /** Plays on for the given time: the clock moves and the main thread runs what falls due. */
    static void play(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Polls for up to 20 s of wall time, because downloads and posts to the server run off the
     * main thread and Robolectric's clock does not move them.
     */
    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            // Runs the main looper's due tasks on every pass; without this, callbacks posted to
            // the main thread would never run and the condition could never become true.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            // Fails with "timed out" once the 20 s deadline has passed and the condition is still
            // false.
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The stub server's log lines that report the event for the ad, in order. */
    static List<String> reports(String key, String event) {
        List<String> lines = new ArrayList<String>();
        try {
            // A line counts only if it carries both the ad's key and the event name as JSON
            // fields.
            for (String line : StubServer.logText().split("\n")) {
                if (line.contains("\"ad\":\"" + key + "\"") && line.contains("\"event\":\"" + event + "\"")) {
                    lines.add(line);
                }
            }
        } catch (Exception e) {
            // The log read throws a checked exception, which the BooleanSupplier lambdas passing
            // through waitFor cannot throw, so it is rethrown as an AssertionError.
            throw new AssertionError(e);
        }
        return lines;
    }

    /**
     * Takes the first Button child of the video container as the volume button and fails if the
     * container has none.
     */
    private static Button volumeButton(VideoFullScreenActivity activity) {
        ViewGroup container = activity.videoContainer;
        for (int i = 0; i < container.getChildCount(); i++) {
            if (container.getChildAt(i) instanceof Button) {
                return (Button) container.getChildAt(i);
            }
        }
        throw new AssertionError("no volume button");
    }
}
