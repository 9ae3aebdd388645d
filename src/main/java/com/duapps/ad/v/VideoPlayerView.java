/*
 * Wraps one MediaPlayer per setup. setup starts preparation without blocking, and the player's
 * callbacks move the state field and pass events on to the state listener. start, pause and the
 * anchor tap read state, and prepared guards every call that needs a ready player, so position and
 * duration read 0 and -1 before then. A pause during preparation is kept as PAUSED, and onPrepared
 * then reports STOPPED instead of PREPARED. release frees the player and returns to IDLE, after
 * which setup must run again before anything plays.
 */
package com.duapps.ad.v;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import java.io.IOException;

/**
 * Plays one video with a MediaPlayer on a surface, keeping the video's aspect ratio. While it
 * plays, the position callback hears the position every 200 ms.
 */
public class VideoPlayerView extends SurfaceView implements SurfaceHolder.Callback,
        MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
        MediaPlayer.OnSeekCompleteListener, MediaPlayer.OnVideoSizeChangedListener {
    private static final long POSITION_INTERVAL_MILLIS = 200;

    public interface VideoStateChangeListener {
        void onEnd();

        void onError(Throwable exception);

        void onPause();

        void onPrepared(int state);

        void onStart();

        void onSeek();
    }

    public interface PositionCallback {
        void onPositionChanged(int currentPosition, int duration);
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private MediaPlayer mediaPlayer;
    private Uri uri;
    private boolean prepared;
    private int state = PlayerState.IDLE;
    private float requestedVolume = 1f;
    private VideoStateChangeListener listener;
    private PositionCallback positionCallback;
    /**
     * Runs on the main looper every 200 ms and reschedules itself only while PLAYING, so any other
     * state stops it at its next run even without removeCallbacks.
     */
    private final Runnable positionTicker = new Runnable() {
        @Override
        public void run() {
            if (state == PlayerState.PLAYING) {
                if (positionCallback != null) {
                    positionCallback.onPositionChanged(mediaPlayer.getCurrentPosition(), mediaPlayer.getDuration());
                }
                handler.postDelayed(this, POSITION_INTERVAL_MILLIS);
            }
        }
    };

    public VideoPlayerView(Context context) {
        super(context);
        getHolder().addCallback(this);
    }

    public void setVideoStateChangeListener(VideoStateChangeListener listener) {
        this.listener = listener;
    }

    public void setPositionCallback(PositionCallback positionCallback) {
        this.positionCallback = positionCallback;
    }

    /** Prepares the video at the given address; onPrepared follows. */
    public void setup(Uri uri) {
        this.uri = uri;
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
        mediaPlayer.setOnSeekCompleteListener(this);
        mediaPlayer.setOnVideoSizeChangedListener(this);
        try {
            mediaPlayer.setDataSource(getContext(), uri);
            // A volume asked for before setup is applied here, so a mute set early takes effect on
            // the new player.
            mediaPlayer.setVolume(requestedVolume, requestedVolume);
            // State becomes PREPARING before prepareAsync, so a pause that arrives before
            // onPrepared is recorded as PAUSED.
            state = PlayerState.PREPARING;
            mediaPlayer.prepareAsync();
        } catch (IOException | RuntimeException e) {
            state = PlayerState.ERROR;
            if (listener != null) {
                listener.onError(e);
            }
        }
    }

    /** Tapping the anchor pauses a playing video and resumes a paused one. */
    public void setControlsAnchorView(View anchor) {
        anchor.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps in any other state, such as PREPARING or COMPLETED, are ignored.
                if (state == PlayerState.PLAYING) {
                    pause();
                } else if (state == PlayerState.PAUSED) {
                    start();
                }
            }
        });
    }

    public void start() {
        if (mediaPlayer == null || state == PlayerState.ERROR) {
            return;
        }
        if (!prepared) {
            // Lifts a pause that came during preparation; onPrepared then reports PREPARED.
            state = PlayerState.PREPARING;
            return;
        }
        mediaPlayer.start();
        state = PlayerState.PLAYING;
        // Removing the ticker first keeps a second start from running two tickers at once, which
        // would double the position callbacks.
        handler.removeCallbacks(positionTicker);
        // post rather than postDelayed gives the callback a position at once, then one every 200
        // ms.
        handler.post(positionTicker);
        if (listener != null) {
            listener.onStart();
        }
    }

    public void pause() {
        // Only a running player is paused; in PREPARED or PREPARING just the state changes.
        if (state == PlayerState.PLAYING) {
            mediaPlayer.pause();
        }
        // PAUSED, COMPLETED, ERROR and IDLE are left alone, so repeated pauses notify the listener
        // only once.
        if (state == PlayerState.PLAYING || state == PlayerState.PREPARED || state == PlayerState.PREPARING) {
            state = PlayerState.PAUSED;
            handler.removeCallbacks(positionTicker);
            if (listener != null) {
                listener.onPause();
            }
        }
    }

    public void seekTo(int millis) {
        // Seeks made before preparation are dropped, not queued.
        if (prepared) {
            mediaPlayer.seekTo(millis);
        }
    }

    public int getCurrentPosition() {
        return prepared ? mediaPlayer.getCurrentPosition() : 0;
    }

    public int getDuration() {
        return prepared ? mediaPlayer.getDuration() : -1;
    }

    public int getState() {
        return state;
    }

    public void setRequestedVolume(float volume) {
        requestedVolume = volume;
        if (mediaPlayer != null) {
            mediaPlayer.setVolume(volume, volume);
        }
    }

    /** The frame at the given time in microseconds (option as MediaMetadataRetriever takes it), or null. */
    public Bitmap getFrameAtTime(long timeUs, int option) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // A separate retriever opens the same address, so frames can be read whatever state
            // the player is in.
            retriever.setDataSource(getContext(), uri);
            return retriever.getFrameAtTime(timeUs, option);
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                retriever.release();
            } catch (IOException | RuntimeException e) {
                // Nothing is left to free.
            }
        }
    }

    public void release() {
        handler.removeCallbacks(positionTicker);
        if (mediaPlayer != null) {
            // With the player nulled, later start, setRequestedVolume and surface callbacks skip
            // it, and with prepared false the getters no longer touch it.
            mediaPlayer.release();
            mediaPlayer = null;
        }
        prepared = false;
        state = PlayerState.IDLE;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        // A pause that came during preparation left the state PAUSED; it is kept, so the video
        // stays still until start.
        boolean held = state == PlayerState.PAUSED;
        if (!held) {
            state = PlayerState.PREPARED;
        }
        // The video's size is known now, so measuring again lets onMeasure apply its aspect ratio.
        requestLayout();
        if (listener != null) {
            listener.onPrepared(held ? PlayerState.STOPPED : PlayerState.PREPARED);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        state = PlayerState.COMPLETED;
        handler.removeCallbacks(positionTicker);
        if (listener != null) {
            listener.onEnd();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        state = PlayerState.ERROR;
        handler.removeCallbacks(positionTicker);
        if (listener != null) {
            listener.onError(new IOException("media error " + what + "/" + extra));
        }
        // Returning true tells MediaPlayer the error is handled, so it does not also call
        // onCompletion.
        return true;
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
        if (listener != null) {
            listener.onSeek();
        }
    }

    @Override
    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = getDefaultSize(0, widthMeasureSpec);
        int height = getDefaultSize(0, heightMeasureSpec);
        int videoWidth = prepared ? mediaPlayer.getVideoWidth() : 0;
        int videoHeight = prepared ? mediaPlayer.getVideoHeight() : 0;
        // Until the video size is known, the view takes the full space it is offered.
        if (videoWidth > 0 && videoHeight > 0) {
            // Compares aspect ratios without dividing. Here the video is wider than the space, so
            // the width fills and the height shrinks: a 1920x1080 video in 1080x1920 gives
            // 1920*1920 > 1080*1080, so the height becomes 1080*1080/1920 = 607.
            if (videoWidth * height > width * videoHeight) {
                height = width * videoHeight / videoWidth;
            } else {
                // Otherwise the height fills and the width shrinks: a 1080x1920 video in 1920x1080
                // gives a width of 1080*1080/1920 = 607.
                width = height * videoWidth / videoHeight;
            }
        }
        setMeasuredDimension(width, height);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        if (mediaPlayer != null) {
            // A surface created while a player exists is attached to it here.
            mediaPlayer.setDisplay(holder);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        if (mediaPlayer != null) {
            // Detaching on destroy keeps the player from drawing into a surface that is gone; a
            // new surface is attached again through surfaceCreated.
            mediaPlayer.setDisplay(null);
        }
    }
}
