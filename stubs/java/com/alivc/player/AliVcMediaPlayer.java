/*
 * Stand-in for the AliVC player SDK's AliVcMediaPlayer: a renderer that plays a source's timeline on the
 * main-thread clock. An http(s) source is a ten-minute video, an rtmp source a live stream without end; any
 * other source fails with error 504. Every callback arrives on the main thread.
 */
package com.alivc.player;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Surface;
import android.view.SurfaceView;

public class AliVcMediaPlayer {
    private static final int VIDEO_LENGTH = 600000;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private MediaPlayer.MediaPlayerPreparedListener preparedListener;
    private MediaPlayer.MediaPlayerErrorListener errorListener;
    private MediaPlayer.MediaPlayerSeekCompleteListener seekCompleteListener;
    private MediaPlayer.MediaPlayerCompletedListener completedListener;
    private MediaPlayer.MediaPlayerStopedListener stoppedListener;
    private boolean prepared, playing, live, destroyed;
    private int position, errorCode;
    private long startedAt;
    private final Runnable end = new Runnable() {
        @Override
        public void run() {
            position = VIDEO_LENGTH;
            playing = false;
            completedListener.onCompleted();
        }
    };

    public AliVcMediaPlayer(Context context, SurfaceView view) {
    }

    public void setPreparedListener(MediaPlayer.MediaPlayerPreparedListener l) {
        preparedListener = l;
    }

    public void setErrorListener(MediaPlayer.MediaPlayerErrorListener l) {
        errorListener = l;
    }

    /** This renderer reports no buffering or first-frame events. */
    public void setInfoListener(MediaPlayer.MediaPlayerInfoListener l) {
    }

    public void setSeekCompleteListener(MediaPlayer.MediaPlayerSeekCompleteListener l) {
        seekCompleteListener = l;
    }

    public void setCompletedListener(MediaPlayer.MediaPlayerCompletedListener l) {
        completedListener = l;
    }

    /** The picture size never changes here. */
    public void setVideoSizeChangeListener(MediaPlayer.MediaPlayerVideoSizeChangeListener l) {
    }

    public void setBufferingUpdateListener(MediaPlayer.MediaPlayerBufferingUpdateListener l) {
    }

    public void setStopedListener(MediaPlayer.MediaPlayerStopedListener l) {
        stoppedListener = l;
    }

    public void setDefaultDecoder(int decoder) {
    }

    public void enableNativeLog() {
    }

    /**
     * The surface is ignored and no frame is ever drawn, whereas the real player renders its video
     * onto the surface it is given.
     */
    public void setVideoSurface(Surface surface) {
    }

    public void setSurfaceChanged() {
    }

    public void releaseVideoSurface() {
    }

    /**
     * The volume is ignored and no sound is made, whereas the real player applies the volume to
     * its audio output.
     */
    public void setVolume(int volume) {
    }

    /** Opens the source and starts at the position sought before, if any. */
    public void prepareAndPlay(final String url) {
        post(new Runnable() {
            @Override
            public void run() {
                live = url.startsWith("rtmp://");
                if (!live && !url.startsWith("http://") && !url.startsWith("https://")) {
                    errorCode = 504;
                    errorListener.onError(errorCode, 0);
                    return;
                }
                prepared = true;
                play();
                preparedListener.onPrepared();
            }
        });
    }

    public void play() {
        if (prepared && !playing && (live || position < VIDEO_LENGTH)) {
            playing = true;
            startedAt = SystemClock.uptimeMillis();
            if (!live) handler.postDelayed(end, VIDEO_LENGTH - position);
        }
    }

    public void pause() {
        if (playing) {
            position = getCurrentPosition();
            playing = false;
            handler.removeCallbacks(end);
        }
    }

    public void seekTo(int ms) {
        boolean wasPlaying = playing;
        pause();
        position = Math.max(0, Math.min(ms, VIDEO_LENGTH));
        if (wasPlaying) play();
        if (prepared) {
            post(new Runnable() {
                @Override
                public void run() {
                    seekCompleteListener.onSeekCompleted();
                }
            });
        }
    }

    public void stop() {
        pause();
        prepared = false;
        stoppedListener.onStopped();
    }

    public void destroy() {
        handler.removeCallbacks(end);
        destroyed = true;
    }

    public boolean isPlaying() {
        return playing;
    }

    public int getCurrentPosition() {
        if (!playing) return position;
        long at = position + SystemClock.uptimeMillis() - startedAt;
        return (int) (live ? at : Math.min(at, VIDEO_LENGTH));
    }

    /** Milliseconds; a live stream has none. */
    public int getDuration() {
        return prepared && !live ? VIDEO_LENGTH : 0;
    }

    public int getErrorCode() {
        return errorCode;
    }

    /** No timing properties are kept: every key gives the default. */
    public double getPropertyDouble(int key, double defaultValue) {
        return defaultValue;
    }

    private void post(final Runnable r) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!destroyed) r.run();
            }
        });
    }
}
