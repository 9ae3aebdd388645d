/*
 * Plays a cached ad video full screen over an ad page, then lets the user skip or close it to
 * reveal the page with the ad's icon, title, description and action button. onCreate reads its
 * settings from the saved state or the launching intent and looks the ad up by key in AdManager.
 * It then builds the cover and info views and lays a video container over them, holding the
 * player, a volume button, a skip view and, unless watching is forced, a progress bar. Player
 * callbacks enable skipping, report progress thresholds and trigger cover capture, while on-screen
 * time added up across resume and pause gates the back key. The lifecycle methods pause and resume
 * playback, save state so a recreated activity carries on, and onDestroy releases the player, the
 * ad view and the bitmaps.
 */
package com.duapps.ad.video;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.SystemClock;
import android.support.v7.graphics.Palette;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.duapps.ad.v.RoundImageTarget;
import com.duapps.ad.v.ImageRequest;
import com.duapps.ad.v.AdManager;
import com.duapps.ad.v.NativeAd;
import com.duapps.ad.v.Logger;
import com.duapps.ad.v.VideoCache;
import com.duapps.ad.v.Reporter;
import com.duapps.ad.v.TaskChain;
import com.duapps.ad.v.DensityUtil;
import com.duapps.ad.v.VideoPlayerView;
import com.duapps.ad.v.SkipView;
import com.duapps.ad.v.ProgressBarView;
import com.duapps.ad.v.PlayerState;
import com.duapps.ad.v.ImageOptions;
import com.duapps.ad.v.ImageLoader;
import com.duapps.ad.v.ImageSizer;
import com.duapps.ad.v.ImageType;
import com.duapps.ad.video.views.RoundImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class VideoFullScreenActivity extends Activity {
    static final String TAG = VideoFullScreenActivity.class.getSimpleName();
    /**
     * Fractions of the duration at which a progress report is sent; ascending, so the pending list
     * built from them stays ordered and checkPosRules only needs to look at its head.
     */
    private static final float[] positionSteps = { 0.25f, 0.5f, 0.75f };
    /**
     * Only carried through the saved state and the intent in this class.
     */
    private int predefinedOrientation = -1;
    private String uniqueId;
    /**
     * When set, the replay button and progress bar are hidden, leaving needs the video to have
     * ended, and skipAfterMillis is pushed past the duration in onVideoPrepared.
     */
    boolean forceWatching;
    NativeAd ad;
    /**
     * Key into AdManager's ad map; if no ad is found under it, onCreate finishes the activity
     * before building any views.
     */
    private String adKey;
    private Intent intent;
    /**
     * True between onResume and onPause; accumulateShowTime only adds time and reportAdEvent only
     * reports while it is set.
     */
    private boolean resumed;
    RelativeLayout videoContainer;
    VideoPlayerView videoPlayer;
    SkipView skipButton;
    private ImageView blurBg;
    private RelativeLayout container;
    /**
     * Set by the player's end callback and kept across recreation; until it is set, canSkip
     * refuses forced watches and refuses unforced ones while the video is still visible.
     */
    boolean finishedOnce;
    /**
     * Start of the current visible stretch; showTimeMilli plus the time since this value is the
     * total time on screen.
     */
    private long lastResumeMillis = SystemClock.elapsedRealtime();
    /**
     * On-screen milliseconds from completed stretches, compared with skipAfterMillis in canSkip;
     * restored as 1 when the saved state lacks it.
     */
    private long showTimeMilli;
    private ImageView cornerImage;
    private ImageView adImage;
    private LinearLayout portInfoLayout;
    private LinearLayout landInfoLayout;
    /**
     * While this list has any handler, the back key runs the handlers instead of closing the
     * activity; replay adds one and closeVideo clears the list.
     */
    List<BackHandler> backHandlers = new ArrayList<BackHandler>();
    private FrameLayout rootContainer;
    private FrameLayout mediaLayout;
    boolean replaying;
    /**
     * Thresholds not yet reported, in ascending order; the head is removed once playback passes
     * it, and the list is parcelled across recreation.
     */
    ArrayList<PosRule> posRules = new ArrayList<PosRule>();
    /**
     * Stops a later onPrepared, after a replay or recreation, from refilling thresholds that were
     * already reported.
     */
    private boolean posRulesInited;
    private boolean muteDefault = true;
    /**
     * Action button colours: start is the normal fill, end the pressed fill; onFrameCaptured may
     * replace all three with palette colours from the cover.
     */
    int buttonTextColor = Color.WHITE;
    int gradientStartColor = 0xff44db5e;
    int gradientEndColor = 0xff33dd4f;
    /**
     * Position in milliseconds to seek to once prepared; 1 unless set from a pause or the saved
     * state.
     */
    int resumePos = 1;
    private Button volumeButton;
    boolean videoStarted = false;
    private final ColorDrawable placeholderColor = new ColorDrawable(0xffe3e3e3);
    int cornerRadiusPx;
    /**
     * Blurred copy of the cover; once it is non-null onFrameCaptured ignores any further bitmap,
     * so the first valid cover wins.
     */
    Bitmap bgBitmap;
    /**
     * Sharp cover bitmap, taken from the ad image or from a frame of the video, shown in adImage.
     */
    Bitmap frameBitmap;
    boolean muted;
    private ImageOptions imageOptions;
    boolean portrait;
    /**
     * True when the ad has no image URL, so the cover must be grabbed from the video once it is
     * prepared.
     */
    boolean needFrameCapture;
    /**
     * Playback position in milliseconds from which the skip button is enabled: 2000 by default,
     * duration plus 500 for a forced watch.
     */
    int skipAfterMillis;
    /**
     * Makes the RAC events fire only on the first onResume of this instance.
     */
    private boolean firstResume;
    private boolean paused;

    /**
     * Shared image options: the grey colour stands in while loading and on error, results are
     * cached and images appear without a fade.
     */
    public VideoFullScreenActivity() {
        ImageOptions.ImageOptionsBuilder builder = new ImageOptions.ImageOptionsBuilder();
        builder.placeholder = placeholderColor;
        builder.errorDrawable = placeholderColor;
        builder.useCache = true;
        builder.fadeIn = false;
        imageOptions = builder.build();
        firstResume = true;
        finishedOnce = false;
        replaying = false;
    }

    /**
     * Callbacks run by onBackPressed; the boolean each one returns is not read.
     */
    public interface BackHandler {
        boolean handleBack();
    }

    /**
     * One pending progress threshold, as a fraction of the duration; Parcelable so the pending
     * list fits in the saved instance state bundle.
     */
    static final class PosRule implements Parcelable {
        float threshold;

        public PosRule(float th) {
            threshold = th;
        }

        public static final Creator<PosRule> CREATOR = new Creator<PosRule>() {
            @Override
            public PosRule createFromParcel(Parcel in) {
                return new PosRule(in);
            }

            @Override
            public PosRule[] newArray(int size) {
                return new PosRule[size];
            }
        };

        protected PosRule(Parcel in) {
            threshold = in.readFloat();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeFloat(threshold);
        }
    }

    /**
     * The pressed entry must be added before the empty state set, because a StateListDrawable uses
     * the first entry that matches and the empty set matches every state. A new drawable is built
     * on each call, so palette colours set later show up when attachInfoView rebuilds the button
     * background.
     */
    final Drawable createButtonBackground() {
        GradientDrawable normalDrawable = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                new int[] { gradientStartColor, gradientStartColor });
        normalDrawable.setCornerRadius(20);
        GradientDrawable pressedDrawable = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                new int[] { gradientEndColor, gradientEndColor });
        pressedDrawable.setCornerRadius(20);
        StateListDrawable stateListDrawable = new StateListDrawable();
        stateListDrawable.addState(new int[] { android.R.attr.state_pressed }, pressedDrawable);
        stateListDrawable.addState(new int[] {}, normalDrawable);
        return stateListDrawable;
    }

    /**
     * Picks a frame time from ad.keyMillis clamped into the video, makes up to three frame grabs
     * on the task chain and hands the last result, which may be null, to onFrameCaptured.
     */
    final void captureCoverFrame() {
        new TaskChain<>().then(new TaskChain.TaskCallback<Object>() {

            @Override
            public Object run(Object in) {
                int keyMillis = ad.keyMillis;
                int duration = videoPlayer.getDuration();
                Logger.d();
                // A key past the end moves to one second before the end, e.g. 40000 with a 30000
                // ms video becomes 29000.
                if (keyMillis > duration) {
                    keyMillis = duration - 1000;
                }
                // A zero or negative key, including one left by a video shorter than a second,
                // falls back to 1000 ms.
                if (keyMillis <= 0) {
                    keyMillis = 1000;
                }
                // getFrameAtTime takes microseconds, hence the factor of 1000.
                Bitmap bitmap = videoPlayer.getFrameAtTime(keyMillis * 1000, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
                // A missing or dark frame gets a second try one second away: earlier if the key is
                // past 2000, later otherwise, e.g. 5000 becomes 4000 and 1500 becomes 2500.
                if (isBitmapInvalid(bitmap) || isDarkFrame(bitmap)) {
                    Logger.d();
                    keyMillis = keyMillis > 2000 ? (keyMillis - 1000) : (keyMillis + 1000);
                    bitmap = videoPlayer.getFrameAtTime(keyMillis * 1000, MediaMetadataRetriever.OPTION_CLOSEST);
                }
                // A third try happens only when the second grab returned nothing, so a dark second
                // frame is kept; it moves two seconds from the last key, e.g. 2500 becomes 4500.
                if (isBitmapInvalid(bitmap)) {
                    Logger.d();
                    keyMillis = keyMillis > 3000 ? (keyMillis - 2000) : (keyMillis + 2000);
                    bitmap = videoPlayer.getFrameAtTime(keyMillis * 1000, MediaMetadataRetriever.OPTION_NEXT_SYNC);
                }
                Logger.d();
                onFrameCaptured(bitmap);
                return null;
            }
        }).execute();
    }

    /**
     * Keeps only thresholds still ahead of the start position, scaled by 0.9. With a start of
     * 12000 in a 20000 ms video, realPos is 0.54, so only 0.75 is added. The default start of 1
     * keeps all three. With a duration of zero or less nothing is marked done, so a later call can
     * try again.
     */
    final void initPosRules(int position, int duration) {
        if (posRulesInited)
            return;
        posRules.clear();
        if (duration > 0) {

            float realPos = position * 0.9f / duration;
            for (float step : positionSteps) {
                if (realPos < step) {
                    posRules.add(new PosRule(step));
                }
            }
            Logger.d();
            posRulesInited = true;
        }
    }

    /**
     * Acts only once the blurred background exists; otherwise it just hides the corner image. It
     * sizes adImage to fill one screen dimension at the cover's aspect ratio, then puts
     * mediaLayout near the top in portrait or in the centre in landscape.
     */
    final void updateCoverLayout(Bitmap coverBitmap, Bitmap blurBitmap, boolean portrait) {
        if (bgBitmap != null && !bgBitmap.isRecycled()) {
            blurBg.setImageBitmap(blurBitmap);
            adImage.setImageBitmap(coverBitmap);
            cornerImage.setVisibility(View.VISIBLE);
            adImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
            final Rect frame = new Rect();
            getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
            final DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
            int screenWidth = displayMetrics.widthPixels;
            // The height leaves out the part of the display above the visible window frame.
            int screenHeight = displayMetrics.heightPixels - frame.top;
            if (screenHeight <= 0) {
                return;
            }
            int targetHeight, targetWidth;
            // Both aspect ratios are width divided by height. If the screen is wider than the cover, the
            // cover is fitted to full height; otherwise it is fitted to full width.
            float screenAspect = (float) screenWidth / screenHeight;
            if (coverBitmap.getHeight() <= 0)
                return;
            float coverAspect = (float) coverBitmap.getWidth() / coverBitmap.getHeight();
            if (screenAspect > coverAspect) {
                targetHeight = screenHeight;
                // On a 1920x1000 screen a 1280x720 cover (coverAspect 1.78) is fitted to 1777x1000.
                targetWidth = (int) (targetHeight * coverAspect);
                // In portrait, a cover narrower than 1.5:1 gets its height cut to width / 1.8,
                // e.g. a width of 1080 gives a height of 600.
                if (portrait && coverAspect < 1.5f) {
                    targetHeight = (int) ((float) targetWidth * 1.0f / 1.8f);
                }
                FrameLayout.LayoutParams params =
                        new FrameLayout.LayoutParams(targetWidth, targetHeight);
                adImage.setLayoutParams(params);
            } else {
                if (coverAspect == 0)
                    return;
                targetWidth = screenWidth;
                // Fitting to width: a 1080 px wide screen and a 1280x720 cover give 1080 by 1080 /
                // 1.78 = 607.
                targetHeight = (int) ((float) targetWidth / coverAspect);
                if (portrait && coverAspect < 1.5f) {
                    targetHeight = (int) ((float) targetWidth * 1.0f / 1.8f);
                }
                FrameLayout.LayoutParams params =
                        new FrameLayout.LayoutParams(targetWidth, targetHeight);
                adImage.setLayoutParams(params);
            }
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            // In portrait the media sits 60 dp below the top and the info view goes under it; in
            // landscape it is centred.
            if (portrait) {
                int margin = DensityUtil.dipToPx(this, 60);
                lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                lp.setMargins(0, margin, 0, 0);
            } else {
                lp.addRule(RelativeLayout.CENTER_IN_PARENT);
                lp.setMargins(0, 0, 0, 0);
            }
            mediaLayout.setLayoutParams(lp);
        } else {
            cornerImage.setVisibility(View.GONE);
        }
    }

    /**
     * Fills the icon, title, description and action button from the ad, hiding the icon when there
     * is no URL. The app_info id it sets is how attachInfoView later finds and removes this view.
     */
    private void bindAdInfo(View infoContainer, RelativeLayout.LayoutParams lp) {
        RoundImageView iconView = (RoundImageView) infoContainer.findViewById(R.id.icon);
        TextView button = (TextView) infoContainer.findViewById(R.id.button);
        TextView title = (TextView) infoContainer.findViewById(R.id.title);
        TextView desc = (TextView) infoContainer.findViewById(R.id.desc);
        String iconUrl = ad.iconUrl;
        if (TextUtils.isEmpty(iconUrl)) {
            iconView.setVisibility(View.GONE);
        } else {
            iconView.setBackgroundDrawable(placeholderColor);
            Logger.d();
            ImageLoader.getInstance().load(iconUrl, new RoundImageTarget(iconView), imageOptions, null);
        }
        button.setText(ad.buttonText);
        button.setTextColor(buttonTextColor);
        button.setBackgroundDrawable(createButtonBackground());
        title.setText(ad.title);
        desc.setText(ad.description);
        infoContainer.setLayoutParams(lp);
        infoContainer.setId(R.id.app_info);
    }

    private void onVideoPrepared(int state) {
        Logger.d();
        // The default resumePos of 1 seeks to 1 ms; after a pause or recreation it seeks to the
        // saved position.
        if (resumePos > 0) {
            videoPlayer.seekTo(resumePos);
        }
        // A STOPPED player is not started and reports nothing, but the thresholds below are still
        // set up.
        if (state != PlayerState.STOPPED) {
            videoPlayer.start();
            // RVS goes to both report paths; the detailed one is dropped if the activity is not
            // resumed yet.
            reportAdEvent("RVS");
            reportEvent("RVS");
            if (forceWatching) {
                // A forced watch may only be skipped once the whole video has played.
                skipAfterMillis = videoPlayer.getDuration() + 500;
            }
            // The cover grab waits for preparation because it needs the duration and frames from
            // the player.
            if (needFrameCapture) {
                captureCoverFrame();
            }
        }
        initPosRules(resumePos, videoPlayer.getDuration());
    }

    // Reports the first pending progress threshold once playback has passed it.
    private void checkPosRules(int position, int duration) {
        if (posRules != null && posRules.size() > 0) {
            PosRule rule = posRules.get(0);
            // Only the head threshold is checked, and only one per callback, with a strict
            // comparison; e.g. at 0.3 of the video 0.25 is reported and 0.5 waits for a later
            // callback.
            if (duration > 0 && 1.0f * position / duration > rule.threshold) {
                posRules.remove(0);
                float threshold = rule.threshold;
                Reporter.instance.report(1048563 + ad.adType, "PKP",
                        new Reporter.ReportParams(muted, portrait, position, duration, threshold, ad));
            }
        }
    }

    /**
     * Takes the first valid cover, whether the loaded ad image or a grabbed frame. Palette colours
     * for the button are derived asynchronously, the blur (radius 25) runs on the task chain, and
     * a last step stores the blurred bitmap and lays out the cover.
     */
    private void onFrameCaptured(final Bitmap bitmap) {
        if (bitmap != null && !bitmap.isRecycled()) {
            if (bgBitmap == null) {
                frameBitmap = bitmap;
                Palette.from(frameBitmap).generate(new Palette.PaletteAsyncListener() {

                    @Override
                    public void onGenerated(Palette palette) {
                        // Each palette getter returns the given default when its swatch is absent,
                        // so a missing swatch keeps the current colour.
                        buttonTextColor = palette.getLightVibrantColor(buttonTextColor);
                        gradientStartColor = palette.getDarkVibrantColor(gradientStartColor);
                        gradientEndColor = palette.getVibrantColor(gradientEndColor);
                    }
                });
                TaskChain chain = new TaskChain<>().then(new TaskChain.TaskCallback<Object>() {

                    @Override
                    public Object run(Object in) {
                        return ImageLoader.doBlur(bitmap, 25);
                    }
                });
                TaskChain.TaskCallback<Object> showBlurred = new TaskChain.TaskCallback<Object>() {

                    @Override
                    public Object run(Object in) {
                        bgBitmap = (Bitmap) in;
                        updateCoverLayout(frameBitmap, bgBitmap, portrait);
                        return null;
                    }
                };
                // Queued as a MAIN step after the blur step; its input is the bitmap the blur step
                // returns.
                chain.steps.add(new TaskChain.TaskStep(TaskChain.TaskStep.MAIN, showBlurred));
                chain.execute();
            } else {
                Logger.d();
            }
        }
    }

    /**
     * Reports whether or not the activity is resumed, unlike reportAdEvent.
     */
    final void reportEvent(String event) {
        Reporter.instance.report(65281 + ad.adType, event, ad);
    }

    /**
     * Refuses a forced watch until the video has ended, and an unforced one while the video is
     * visible and unfinished. Otherwise it folds the current stretch into showTimeMilli and
     * compares. E.g. 1800 ms on screen with tolerance 2500 gives 4300 > 2000, true. With tolerance
     * 0 a forced watch needs more than duration + 500 ms on screen.
     */
    final boolean canSkip(int tolerance) {
        if (forceWatching) {
            if (!finishedOnce)
                return false;
        } else {
            if (videoContainer != null && videoContainer.getVisibility() == View.VISIBLE && !finishedOnce) {
                return false;
            }
        }
        accumulateShowTime();
        // Restarting the stretch after folding it in stops a later call from counting the same
        // time twice.
        lastResumeMillis = SystemClock.elapsedRealtime();
        new StringBuilder("showTimeMilli=").append(showTimeMilli).append(",showTimeMilli + plus=")
                .append(showTimeMilli + tolerance).append(",skipAfterMillis=").append(skipAfterMillis);
        return showTimeMilli + tolerance > skipAfterMillis;
    }

    private static boolean isBitmapInvalid(Bitmap bitmap) {
        return bitmap == null || bitmap.isRecycled();
    }

    private void accumulateShowTime() {
        // Only a resumed activity adds time: after onPause, the time up to the pause is in already.
        if (resumed) {
            showTimeMilli += SystemClock.elapsedRealtime() - lastResumeMillis;
        }
    }

    /**
     * Called from every position callback past skipAfterMillis and from the end callback; a click
     * slides the video away rather than finishing the activity.
     */
    private void enableSkip() {
        skipButton.setSkip(true);
        skipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeVideo();
            }
        });
    }

    /**
     * Icon and player volume both follow muted: volume 0 when muted, full volume otherwise.
     */
    final void updateVolumeButton() {
        volumeButton.setBackgroundResource(muted ? R.drawable.vol_close : R.drawable.vol_open);
        videoPlayer.setRequestedVolume(muted ? 0.0f : 1.0f);
    }

    // Slides the video out to the left and shows the ad page underneath.
    private void closeVideo() {
        if (videoContainer != null && videoContainer.getVisibility() != View.GONE) {
            // Clearing the handlers lets a later back press reach the activity once canSkip allows
            // it.
            backHandlers.clear();
            // Moves the container one own-width to the left with no vertical change.
            TranslateAnimation animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
                    Animation.RELATIVE_TO_SELF, -1.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                    Animation.RELATIVE_TO_SELF, 0.0f);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // The container is hidden and playback paused only when the slide ends, so the
                    // video stays visible while it moves.
                    videoContainer.setVisibility(View.GONE);
                    if (videoPlayer != null) {
                        videoPlayer.pause();
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            animation.setDuration(250L);
            animation.setInterpolator(new AccelerateInterpolator());
            videoContainer.startAnimation(animation);
            // canSkip also folds elapsed time into showTimeMilli. The video is still visible here,
            // so an unfinished video gets false and RVCC is reported.
            if (!canSkip(2500)) {
                reportAdEvent("RVCC");
            }
        }
    }

    /**
     * Detailed report carrying the mute and orientation state; dropped while the activity is not
     * resumed.
     */
    final void reportAdEvent(String event) {
        if (resumed) {
            Reporter.instance.report(1048563 + ad.adType, event,
                    new Reporter.ReportParams(muted, portrait, ad));
        }
    }

    // A frame counts as dark when the palette finds no light vibrant colour in it.
    private static boolean isDarkFrame(Bitmap bitmap) {
        // The black default comes back when no light vibrant swatch is found, so such a frame
        // counts as dark, as does a black or transparent swatch.
        int lightVibrantColor = Palette.generate(bitmap).getLightVibrantColor(Color.BLACK);
        return lightVibrantColor == Color.BLACK || lightVibrantColor == Color.TRANSPARENT;
    }

    /**
     * Runs from onCreate and on every configuration change. It removes the info view now shown,
     * then adds the one for the current orientation, inflating and binding it the first time and
     * reusing it after that. A reused view gets a fresh button background so palette colours
     * apply. The ad is then bound to the whole container, and a close reports RVC.
     */
    private void attachInfoView() {
        View oldInfoView = findViewById(R.id.app_info);
        if (oldInfoView != null) {
            container.removeView(oldInfoView);
        }
        LinearLayout infoContainer;
        boolean reuse;
        if (portrait) {
            if (portInfoLayout == null) {
                reuse = false;
                infoContainer = (LinearLayout) View.inflate(this, R.layout.v_port, null);
                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                // Portrait info fills from below the media layout to the bottom; landscape info
                // gets a fixed height from a dimension resource.
                lp.addRule(RelativeLayout.BELOW, R.id.media_layout);
                bindAdInfo(infoContainer, lp);
            } else {
                reuse = true;
                infoContainer = portInfoLayout;
            }
        } else {
            if (landInfoLayout == null) {
                reuse = false;
                infoContainer = (LinearLayout) View.inflate(this, R.layout.v_land, null);
                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT,
                        getResources().getDimensionPixelSize(R.dimen.v_screen_land_content_height));
                lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                bindAdInfo(infoContainer, lp);
            } else {
                reuse = true;
                infoContainer = landInfoLayout;
            }
        }
        container.addView(infoContainer);
        if (reuse) {
            TextView button = (TextView) infoContainer.findViewById(R.id.button);
            button.setBackgroundDrawable(createButtonBackground());
        }
        if (portrait) {
            portInfoLayout = infoContainer;
        } else {
            landInfoLayout = infoContainer;
        }
        ad.bindView(container, new NativeAd.AdCloseListener() {
            @Override public void onClose() {
                reportEvent("RVC");
            }
        });
    }

    /**
     * finishedOnce stays as it was, so a video that has already ended can still be left at any
     * time during a replay. The back key now slides the video away instead of reaching the
     * activity.
     */
    private void replay() {
        replaying = true;
        backHandlers.clear();
        backHandlers.add(new BackHandler() {
            @Override
            public boolean handleBack() {
                closeVideo();
                return true;
            }
        });
        reportAdEvent("RVR");
        videoContainer.setVisibility(View.VISIBLE);
        videoPlayer.start();
        videoPlayer.seekTo(1);
    }

    @Override
    public void onBackPressed() {
        // Back is ignored until canSkip(0) allows it, e.g. while an unforced video is visible and
        // unfinished, or while on-screen time is 2000 ms or less.
        if (!canSkip(0)) {
            return;
        }
        boolean handled = false;
        // Every handler runs and its return value is ignored. Any registered handler keeps the
        // activity open. A handler may clear the list, so the loop goes over a copy.
        for (BackHandler backHandler : new ArrayList<BackHandler>(backHandlers)) {
            backHandler.handleBack();
            handled = true;
        }
        if (!handled) {
            super.onBackPressed();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Logger.d();
        // If the blurred cover exists it is laid out again for the new orientation; the info view
        // is swapped either way.
        portrait = newConfig.orientation == Configuration.ORIENTATION_PORTRAIT;
        if (bgBitmap != null) {
            updateCoverLayout(frameBitmap, bgBitmap, portrait);
        }
        attachInfoView();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        intent = getIntent();
        finishedOnce = false;
        // Saved state wins over the intent, so a recreated activity keeps its progress, mute
        // choice, on-screen time and pending thresholds.
        if (savedInstanceState != null) {
            predefinedOrientation =
                    savedInstanceState.getInt("predefinedOrientation", ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            uniqueId = savedInstanceState.getString("uniqueId");
            adKey = savedInstanceState.getString("adData");
            forceWatching = savedInstanceState.getBoolean("FORCE_WATCHING", false);
            resumePos = savedInstanceState.getInt("resumedPos", 1);
            muteDefault = savedInstanceState.getBoolean("MUTE_DEFAULT", true);
            showTimeMilli = savedInstanceState.getLong("SHOW_TIME", 1);
            finishedOnce = savedInstanceState.getBoolean("VIDEO_FINISHED_ONE_TIME");
            posRulesInited = savedInstanceState.getBoolean("POS_RULES_INITED");
            posRules = savedInstanceState.getParcelableArrayList("POS_RULES");
            Logger.d();
        } else {
            predefinedOrientation = intent.getIntExtra("predefinedOrientation", ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            uniqueId = intent.getStringExtra("uniqueId");
            forceWatching = intent.getBooleanExtra("FORCE_WATCHING", false);
            muteDefault = intent.getBooleanExtra("MUTE_DEFAULT", true);
            adKey = intent.getStringExtra("adData");
            resumePos = intent.getIntExtra("resumedPos", 1);
            Logger.d();
        }
        // The ad object is shared through AdManager by key; without it nothing is built and the
        // activity finishes.
        ad = AdManager.getInstance().ads.get(adKey);
        if (ad == null) {
            finish();
            return;
        }
        // Default skip delay; onVideoPrepared raises it for a forced watch.
        skipAfterMillis = 2000;
        portrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
        setContentView(R.layout.v_full);
        mediaLayout = (FrameLayout) findViewById(R.id.media_layout);
        container = (RelativeLayout) findViewById(R.id.container);
        cornerImage = (ImageView) findViewById(R.id.ad_corner_image);
        cornerRadiusPx = DensityUtil.dipToPx(this, 3);
        rootContainer = (FrameLayout) findViewById(R.id.root_container);
        // An exception while setting up the cover and info views is printed and setup goes on with
        // the video layer.
        try {
            if (!this.isFinishing()) {
                blurBg = (ImageView) findViewById(R.id.blur_bg);
                if (blurBg != null) {
                    blurBg.setBackgroundDrawable(new BitmapDrawable());
                    blurBg.setImageDrawable(new BitmapDrawable());
                }
                final View replay = findViewById(R.id.replay);
                // Replay is hidden for forced watches, so such a video can only be watched through
                // once from here.
                replay.setVisibility(forceWatching ? View.GONE : View.VISIBLE);
                replay.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        replay();
                    }
                });
                adImage = (ImageView) findViewById(R.id.image);
                // With no image URL the cover comes from a video frame after preparation;
                // otherwise the loaded image goes to onFrameCaptured.
                if (TextUtils.isEmpty(ad.imageUrl)) {
                    needFrameCapture = true;
                } else {
                    needFrameCapture = false;
                    ImageLoader imageLoader = ImageLoader.getInstance();
                    String imageUrl = ad.imageUrl;
                    ImageOptions options = this.imageOptions;
                    ImageLoader.ImageLoadListener listener = new ImageLoader.ImageLoadListener() {
                        @Override
                        public void onLoadSuccess(Bitmap bitmap) {
                            onFrameCaptured(bitmap);
                        }

                        @Override
                        public void onLoadError() {
                        }
                    };
                    imageLoader.checkConfig();
                    ImageSizer maxImageSize = imageLoader.config.getMaxImageSize();
                    // The loader's default options are used only when imageOptions is null.
                    ImageOptions usedOptions = options == null ? imageLoader.config.defaultOptions : options;
                    imageLoader.load(imageUrl, new ImageRequest(imageUrl, maxImageSize, ImageType.DEFAULT),
                            usedOptions, listener);
                }
                attachInfoView();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The close button finishes the activity directly, without the canSkip check the back key
        // uses.
        findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // The video layer is built in code: black, full size, on top of the ad page inside
        // rootContainer.
        videoContainer = new RelativeLayout(this);
        videoContainer.setBackgroundColor(Color.BLACK);
        videoContainer.setClipChildren(false);
        RelativeLayout.LayoutParams layoutParams =
                new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                        RelativeLayout.LayoutParams.MATCH_PARENT);
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        videoPlayer = new VideoPlayerView(this);
        int padding = DensityUtil.dipToPx(this, 10);
        int btnPxSize = DensityUtil.dipToPx(this, 32);
        volumeButton = new Button(this);
        RelativeLayout.LayoutParams vlp =
                new RelativeLayout.LayoutParams(btnPxSize, btnPxSize);
        vlp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        vlp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        vlp.setMargins(padding, padding, padding, padding);
        // The saved state stores the current muted value under MUTE_DEFAULT, so a recreated
        // activity keeps the user's choice.
        muted = muteDefault;
        updateVolumeButton();
        volumeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                muted = !muted;
                updateVolumeButton();
            }
        });
        volumeButton.setLayoutParams(vlp);
        videoPlayer.setLayoutParams(layoutParams);
        // The video must already be in the cache; if not, the activity finishes without a player
        // view.
        File cacheFile = VideoCache.getInstance().getCachedFile(ad.videoUrl);
        if (cacheFile == null) {
            finish();
        } else {
            String cachedPath = Uri.fromFile(cacheFile).toString();
            videoPlayer.setup(Uri.parse(cachedPath));
            Logger.d();
            videoPlayer.setVideoStateChangeListener(new VideoPlayerView.VideoStateChangeListener() {
                @Override
                public void onEnd() {
                    finishedOnce = true;
                    enableSkip();
                }

                @Override
                public void onError(Throwable exception) {
                }

                @Override
                public void onPause() {
                }

                @Override
                public void onPrepared(int state) {
                    onVideoPrepared(state);
                }

                @Override
                public void onStart() {
                }

                @Override
                public void onSeek() {
                    videoStarted = true;
                }
            });
            videoContainer.addView(videoPlayer);
            skipButton = new SkipView(this);
            RelativeLayout.LayoutParams lpBtn =
                    new RelativeLayout.LayoutParams((int) (btnPxSize * 3f), btnPxSize);
            lpBtn.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            lpBtn.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            lpBtn.setMargins(padding, padding, padding, padding);
            skipButton.setLayoutParams(lpBtn);
            // Unforced watches get the progress bar, timed skip and threshold reports; forced ones
            // only enable skip by position, so their thresholds are never reported.
            if (!forceWatching) {
                final ProgressBarView progressBarView = new ProgressBarView(this);
                RelativeLayout.LayoutParams lpProgress =
                        new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                                DensityUtil.dipToPx(this, 2));
                lpProgress.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                progressBarView.setLayoutParams(lpProgress);
                videoContainer.addView(progressBarView);
                videoPlayer.setPositionCallback(new VideoPlayerView.PositionCallback() {
                    @Override
                    public void onPositionChanged(int currentPosition, int duration) {
                        // A zero or negative duration is ignored before anything divides by it.
                        if (duration <= 0)
                            return;
                        progressBarView.setProgress(currentPosition, duration);
                        if (currentPosition >= skipAfterMillis) {
                            enableSkip();
                        }
                        checkPosRules(currentPosition, duration);
                    }
                });
            } else {
                videoPlayer.setPositionCallback(new VideoPlayerView.PositionCallback() {
                    @Override
                    public void onPositionChanged(int currentPosition, int duration) {
                        if (currentPosition >= skipAfterMillis) {
                            enableSkip();
                        }
                    }
                });
            }
            videoContainer.addView(volumeButton);
            videoContainer.addView(skipButton);
            videoPlayer.setControlsAnchorView(videoContainer);
            FrameLayout.LayoutParams lparam =
                    new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                            FrameLayout.LayoutParams.MATCH_PARENT);
            rootContainer.addView(videoContainer, lparam);
        }
    }

    @Override
    protected void onDestroy() {
        Logger.d();
        if (videoPlayer != null) {
            // The position callback is detached before the player is released and dropped.
            videoPlayer.setPositionCallback(null);
            videoPlayer.release();
            videoPlayer = null;
        }
        if (landInfoLayout != null) {
            landInfoLayout.removeAllViews();
        }
        if (ad != null) {
            NativeAd nativeAd = ad;
            // The ad view is unregistered, the field swapped by the hook is set back on it, and
            // the hook's references are dropped before the view is destroyed.
            nativeAd.adView.unregisterView();
            try {
                // Put back the original value that was swapped into the ad view.
                if (NativeAd.hookedField != null) {
                    NativeAd.hookedField.setAccessible(true);
                    if (nativeAd.hook != null) {
                        NativeAd.hookedField.set(nativeAd.adView, nativeAd.hook.originalValue);
                    }
                }
            } catch (Exception e) {
            }
            if (nativeAd.hook != null) {
                NativeAd.Hook hook = nativeAd.hook;
                hook.replacement = null;
                hook.originalValue = null;
                nativeAd.hook = null;
            }
            nativeAd.adView.destroy();
        }
        landInfoLayout = null;
        if (portInfoLayout != null) {
            portInfoLayout.removeAllViews();
        }
        portInfoLayout = null;
        // Views are removed before the bitmaps they may be showing are recycled. Without an ad,
        // onCreate returned before it found the views.
        if (rootContainer != null) {
            rootContainer.removeAllViews();
        }
        if (bgBitmap != null) {
            bgBitmap.recycle();
            bgBitmap = null;
        }
        if (frameBitmap != null) {
            frameBitmap.recycle();
            frameBitmap = null;
        }
        // RAD is reported last and only when an ad was found.
        if (ad != null) {
            reportEvent("RAD");
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        // Time is folded in before resumed is cleared; the other way round, the stretch up to this
        // pause would be lost.
        accumulateShowTime();
        resumed = false;
        paused = true;
        if (videoPlayer != null) {
            if (videoContainer != null && videoContainer.getVisibility() == View.VISIBLE) {
                Logger.d();
                // The position is kept only while the video is visible, so the next preparation or
                // recreation resumes from it.
                resumePos = videoPlayer.getCurrentPosition();
                videoPlayer.pause();
            }
        }
        Logger.d();
        super.onPause();
    }

    @Override
    public void onResume() {
        resumed = true;
        Logger.d();
        // A new on-screen stretch starts here; onPause or canSkip will add it to showTimeMilli.
        lastResumeMillis = SystemClock.elapsedRealtime();
        if (firstResume) {
            Logger.d();
            reportEvent("RAC");
            reportAdEvent("RAC");
            firstResume = false;
        }
        if (videoPlayer != null && videoContainer != null && videoContainer.getVisibility() == View.VISIBLE) {
            Logger.d();
            int state = videoPlayer.getState();
            // Playback restarts only from PAUSED or PREPARED and only while the video layer is
            // visible, so a video slid away stays paused.
            if (state == PlayerState.PAUSED || state == PlayerState.PREPARED) {
                videoPlayer.start();
                Logger.d();
            }
        }

        super.onResume();
        paused = false;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The current stretch is folded in before saving, so SHOW_TIME includes time up to this
        // point.
        accumulateShowTime();
        outState.putLong("SHOW_TIME", showTimeMilli);
        outState.putInt("predefinedOrientation", predefinedOrientation);
        outState.putString("uniqueId", uniqueId);
        outState.putBoolean("FORCE_WATCHING", forceWatching);
        outState.putString("adData", adKey);
        outState.putBoolean("MUTE_DEFAULT", muted);
        outState.putInt("resumedPos", resumePos);
        outState.putBoolean("VIDEO_FINISHED_ONE_TIME", finishedOnce);
        outState.putBoolean("POS_RULES_INITED", posRulesInited);
        outState.putParcelableArrayList("POS_RULES", posRules);
    }
}
