/*
 * Embeds a video player in a FrameLayout: it inflates a control layout, puts a SurfaceView of its
 * own into it, and drives an AliVcMediaPlayer that renders onto that surface. Playback starts from
 * the surface callback: once the surface exists and no player does, startPlayer builds the player,
 * registers the listener classes and prepares the URL that setVideoPath stored. Listener callbacks
 * drive the UI: preparing sets up the seek bar, starts a one-second progress poll and may resume a
 * saved position; info and error codes toggle the loading bar or raise dialogs. Progress is saved
 * per user in SharedPreferences, keyed by video URL, whenever stopPlayer runs. A non-null tag on
 * playButton marks a pause made by the user.
 */
package cn.talnono.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import cn.talnono.App;
import cn.talnono.R;
import cn.talnono.main.BaseActivity;

import com.alivc.player.AliVcMediaPlayer;
import com.alivc.player.MediaPlayer;

public class AlivcMediaPlayer extends FrameLayout implements View.OnClickListener{
    /**
     * Replaced by resetSurface every time a new SurfaceView is built; the callback is detached
     * from the old holder first.
     */
    private SurfaceHolder surfaceHolder = null;
    private SurfaceView surfaceView = null;
    private ProgressBar loadingBar;
    private View controlLayout;
    private View shadowLayout;
    private TextView titleText;
    private TextView errorText;
    private TextView currentTimeText;
    private TextView totalTimeText;
    private TextView replayText;
    private TextView historyText;
    public ImageView playButton;
    private SeekBar seekBar;
    private ImageButton replayButton;
    public ImageView fullScreenButton;
    private GestureDetector gestureDetector;
    private FrameLayout surfaceContainer;
    /**
     * Null until the first surfaceCreated reaches startPlayer, and null again after stopPlayer or
     * releasePlayer destroys it.
     */
    private AliVcMediaPlayer player = null;
    private BaseActivity activity;
    private String currentResource;
    /**
     * seekPosition holds milliseconds kept across a player rebuild, which startPlayer seeks to on
     * a new player; currentProgress mirrors the last seek bar value and is what stopPlayer saves
     * as history.
     */
    private int seekPosition, currentProgress;
    /**
     * Time the controls were last shown by a tap; a second tap within 3000 ms pauses instead.
     */
    private long lastTapTime = 0l;
    /**
     * Kept in 0..100 by adjustVolume and passed to the player on every scroll step.
     */
    private int volume = 50;
    /**
     * Nothing is done with messages; the handler only schedules progressUpdater and
     * hideControlsTask on the looper of the thread that builds the view.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            int what = msg.what;
        }
    };
    /**
     * Cleared while the user drags the seek bar and set again when the player reports the seek
     * done; it also blocks the rewind and forward buttons in between.
     */
    private boolean progressUpdatesEnabled = true;
    private PlayerListener playerListener;
    /**
     * Reposts itself every 1000 ms whether or not the player is playing, until saveAndStop removes
     * it.
     */
    Runnable progressUpdater = new Runnable() {
        public void run() {
            if (player != null && player.isPlaying()) {
                updateProgress(player.getCurrentPosition());
            }
            handler.postDelayed(this, 1000);
        }
    };
    /**
     * Applied to fullScreenButton's enabled state each time showControls(true) runs.
     */
    private boolean fullScreenEnabled = true;
    /**
     * Set after the first prepareAndPlay and never cleared, so every later setVideoPath takes the
     * full rebuild path through resetAndPlay.
     */
    private boolean playStarted = false;
    /**
     * Surface lifecycle drives player creation: a new player is made only from surfaceCreated.
     */
    private SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback() {
        public void surfaceCreated(SurfaceHolder surfaceHolder) {
            surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
            surfaceHolder.setKeepScreenOn(true);
            Log.d(TAG, "AlivcPlayer onSurfaceCreated.");
            // A surface created again for a player that still exists is just reattached; with no
            // player, this is where playback begins.
            if (player != null) {
                player.setVideoSurface(surfaceView.getHolder().getSurface());
            } else {
                startPlayer();
            }
            Log.d(TAG, "AlivcPlayeron SurfaceCreated over.");
        }

        public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
            Log.d(TAG, "onSurfaceChanged is valid ? " + surfaceHolder.getSurface().isValid());
            if (player != null) {
                player.setSurfaceChanged();
            }
        }

        public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
            Log.d(TAG, "onSurfaceDestroy.");
            if (player != null) {
                // Detaches the surface but keeps the player, so surfaceCreated can attach the next
                // surface to it.
                player.releaseVideoSurface();
            }
        }
    };
    /**
     * Live streams have no seek bar, seek buttons or saved history, and resume or play re-prepares
     * the URL rather than calling play.
     */
    private boolean live = false;
    /**
     * Posted 3000 ms after controls are shown and removed whenever the user interacts, so a
     * pending hide does not override a newer state.
     */
    Runnable hideControlsTask = new Runnable() {
        @Override
        public void run() {
            showControls(false);
        }
    };
    /**
     * True from onPrepared until completion or an error; tap handling is ignored while false.
     */
    private boolean prepared = false;

    /**
     * Lets the host react to the end of preparing and to playback completion.
     */
    public interface PlayerListener {
        void onPrepared();

        void onCompleted();
    }

    private class PlayerStopListener implements MediaPlayer.MediaPlayerStopedListener {
        @Override
        public void onStopped() {
            Log.d(TAG, "onVideoStopped.");
        }
    }

    private class BufferingListener implements MediaPlayer.MediaPlayerBufferingUpdateListener {
        public void onBufferingUpdateListener(int i) {

        }
    }

    private class VideoSizeListener implements MediaPlayer.MediaPlayerVideoSizeChangeListener {
        public void onVideoSizeChange(int width, int height) {
            Log.d(TAG, "onVideoSizeChange width = " + width + " height = " + height);

        }
    }

    /**
     * Clears prepared so taps are ignored, then shows the shadow and replay button so the user can
     * restart.
     */
    private class CompletionListener implements MediaPlayer.MediaPlayerCompletedListener {
        public void onCompleted() {
            Log.d(TAG, "onCompleted.");
            prepared = false;
            if (playerListener != null) {
                playerListener.onCompleted();
            }
            setControlsVisible(true);
        }
    }

    private class SeekCompleteListener implements MediaPlayer.MediaPlayerSeekCompleteListener {
        /**
         * Re-enables the progress poll that onStartTrackingTouch turned off, so the thumb does not
         * jump back while a seek is pending.
         */
        public void onSeekCompleted() {
            progressUpdatesEnabled = true;
        }
    }

    private class InfoListener implements MediaPlayer.MediaPlayerInfoListener {
        /**
         * Code 101 shows the loading bar, 102 hides it, 104 raises an error dialog and 3 logs a
         * value; any other code is only logged.
         */
        public void onInfo(int what, int extra) {
            Log.d(TAG, "onInfo what = " + what + " extra = " + extra);
            switch (what) {
                case 101:
                    setLoadingVisible(true);
                    break;
                case 102:
                    setLoadingVisible(false);
                    break;
                case 104:
                    showError("网络异常!", true);
                    break;
                case 3:
                    if (player != null) {

                        // Logs the difference between two player properties, each read as a double
                        // and truncated to long.
                        Log.d(TAG, "on Info first render start : " + ((long) player.getPropertyDouble(18004, -1) - (long) player.getPropertyDouble(18003, -1)));
                    }
                    break;
            }
        }
    }

    private class ErrorListener implements MediaPlayer.MediaPlayerErrorListener {
        /**
         * Ignores the callback arguments and switches on player.getErrorCode(); codes not listed
         * raise no dialog.
         */
        public void onError(int what, int extra) {
            if (player != null) {
                switch (player.getErrorCode()) {
                    case 400:
                        showError("illegal call", true);
                        break;
                    case 401:
                        showError("视频资源或者网络不可用", true);
                        break;
                    case 402:
                        showError("no priority", true);
                        break;
                    case 502:
                        showError("no input file", true);
                        break;
                    case 503:
                        showError("no surface", true);
                        break;
                    case 504:
                        showError("视频资源或者网络不可用", true);
                        break;
                    case 505:
                        showError("no codec", true);
                        break;
                    case 501:
                        showError("unknown error", true);
                        break;
                    case 509:
                        showError("auth failed", true);
                        break;
                    case 510:
                        showError("资源访问失败,请重试", true);
                        break;
                    case 511:
                        showError("缓冲超时,请确认网络连接正常后重试", true);
                        break;
                }
            }
        }
    }

    private class PreparedListener implements MediaPlayer.MediaPlayerPreparedListener {

        /**
         * The loading bar is hidden and prepared set before the seek bar is sized from the
         * duration, the poll started and the controls shown with a 3-second auto-hide.
         */
        public void onPrepared() {
            Log.d(TAG, "onPrepared");
            setLoadingVisible(false);
            prepared = true;
            if (player != null) {
                setupSeekBar(player.getDuration());
                handler.postDelayed(progressUpdater, 1000);
                showControls(true);
                handler.postDelayed(hideControlsTask, 3000);
                // A nonzero saved position for this URL on a non-live stream is sought to and the
                // resume banner, shown earlier by setVideoResource, is hidden.
                if(historyPrefs.getInt(videoKey,0)!=0&&!live){
                    player.seekTo(historyPrefs.getInt(videoKey, 0));
                    historyLayout.setVisibility(View.GONE);
                }
            }

            if (playerListener != null) {
                playerListener.onPrepared();
            }
        }
    }

    private class GestureHandler extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            Log.i(TAG, "====================distanceX: " + distanceX + " distanceY: " + distanceY);
            // GestureDetector reports distanceY as previous minus current, so a finger moving up
            // gives a positive value and raises the volume; each scroll event past 5 px moves it
            // by one, e.g. ten 8 px upward events take 50 to 60.
            if (Math.abs(distanceY) > 5) {
                if (distanceY > 0) {
                    adjustVolume(1);
                } else if (distanceY < 0) {
                    adjustVolume(-1);
                }
            }
            return super.onScroll(e1, e2, distanceX, distanceY);
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            boolean result = false;
            if (player != null && prepared) {
                long offset = System.currentTimeMillis() - lastTapTime;
                Log.i(TAG, "==============onSingleTapConfirmed======action: " + e.getAction() + " offset: " + offset + " isPlaying: " + player.isPlaying());

                // Any pending auto-hide is cancelled first, so it cannot hide controls shown or
                // changed by this tap.
                handler.removeCallbacks(hideControlsTask);
                if (!player.isPlaying()) {
                    startPlayback();
                } else {
                    if (offset > 3000) {
                        showControls(true);
                        handler.postDelayed(hideControlsTask, 3000);
                        lastTapTime = System.currentTimeMillis();
                    } else {
                        pausePlayer();
                    }
                }
                result = true;
            } else {
                // Before preparing, or with no player, the default result lets the touch listener
                // fall through to its own checks.
                result = super.onSingleTapConfirmed(e);
            }
            return result;
        }
    }

    public AlivcMediaPlayer(Context context) {
        this(context, null);
    }

    public AlivcMediaPlayer(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }
    /**
     * The context must be a BaseActivity, since initViews casts it.
     */
    public AlivcMediaPlayer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPreferences(context);
        initViews();
    }
    private SharedPreferences historyPrefs;

    /**
     * The file name carries the user id, so each user has a separate history; keys are video URLs
     * and values are positions in milliseconds.
     */
    public void initPreferences(Context context) {
        historyPrefs = context.getSharedPreferences("uservideo_" + App.getUser(context).getUid(),
                Context.MODE_PRIVATE);
    }

    private static final String TAG = AlivcMediaPlayer.class.getSimpleName();

    private void initViews() {
        activity = (BaseActivity) getContext();
        // Inflated without a parent and attached by addView at the end, after every control is
        // wired.
        View view = LayoutInflater.from(activity).inflate(R.layout.layout_player, null);
        surfaceContainer = (FrameLayout) view
                .findViewById(R.id.GLViewContainer_layout_player);
        loadingBar = (ProgressBar) view.findViewById(R.id.progress_layout_player);

        // Built before resetSurface so the touch listener installed there has a detector to feed.
        gestureDetector = new GestureDetector(activity, new GestureHandler());
        resetSurface();

        controlLayout = view.findViewById(R.id.layoutControl_layout_player_control);
        titleText = (TextView) view.findViewById(R.id.tvVideoTitle_layout_player);
        shadowLayout = view.findViewById(R.id.layoutShadow_layout_player_control);
        errorText = (TextView) view.findViewById(R.id.tvError_layout_player_control);

        fullScreenButton = (ImageView) view.findViewById(R.id.ivFullScreen_layout_player_control);
        fullScreenButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int or = activity.getRequestedOrientation();
                System.out.println("getRequestedOrientation: " + or);
                // Portrait or unspecified switches to landscape; any other requested orientation
                // goes back to portrait.
                if (or == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT || or == ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED) {
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                } else {
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                }
            }
        });

        replayButton = (ImageButton) view.findViewById(R.id.btnReplay_layout_player_control);
        replayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Once playback has started, setVideoPath rebuilds the surface and player, so this
                // restarts the current resource from a fresh player.
                setControlsVisible(false);
                setVideoPath(getCurrentResource());
            }
        });
        playButton = (ImageView) view.findViewById(R.id.ivPlay_layout_player_control);
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                togglePlayPause();
            }
        });

        view.findViewById(R.id.ivBack_layout_player_control).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (live) {
                    return;
                }
                if (!progressUpdatesEnabled) {
                    return;
                }
                // Rewinds 10 seconds, clamped at zero: at 7000 ms the target is -3000, which
                // becomes 0.
                seekPosition = player.getCurrentPosition() - 10000;
                if (seekPosition <= 0) {
                    seekPosition = 0;
                }

                player.seekTo(seekPosition);

            }

        });
        view.findViewById(R.id.ivForward_layout_player_control).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (live) {
                    return;
                }
                if (!progressUpdatesEnabled) {
                    return;
                }
                // Jumps 10 seconds forward with no upper clamp; the target goes to the player as
                // computed.
                seekPosition = player.getCurrentPosition() + 10000;
                player.seekTo(seekPosition);
            }
        });
        seekBar = (SeekBar) view.findViewById(R.id.progress_layout_player_control);
        currentTimeText = (TextView) view.findViewById(R.id.tvCurrent_layout_player_control);
        totalTimeText = (TextView) view.findViewById(R.id.tvTotal_layout_player_control);
        replayText = (TextView) view.findViewById(R.id.replay);
        historyText = (TextView) view.findViewById(R.id.play_history);
        historyLayout = view.findViewById(R.id.histroy_layout);
        view.findViewById(R.id.video_off).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only closes the banner; the resume seek in onPrepared still happens.
                historyLayout.setVisibility(View.GONE);
            }
        });
        replayText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!live) {
                    // Starts from the beginning instead of the saved position and closes the
                    // banner.
                    player.seekTo(0);
                    historyLayout.setVisibility(View.GONE);
                }
            }
        });
        addView(view);
    }

    /**
     * Controls the end-of-play overlay (shadow and replay button), separate from the playback
     * controls handled by showControls.
     */
    private void setControlsVisible(boolean b) {
        int visibility = b ? View.VISIBLE : View.GONE;
        shadowLayout.setVisibility(visibility);
        replayButton.setVisibility(visibility);
    }

    /**
     * Returns 0 when no player exists.
     */
    public int getCurrentPosition() {
        int seekPosition = 0;
        if (player != null) {
            seekPosition = player.getCurrentPosition();
        }
        return seekPosition;
    }

    public void resetSurface() {
        // The old surface is released from the player and the callback removed from the old
        // holder, so the old view's teardown no longer reaches surfaceCallback.
        if (player != null) {
            player.releaseVideoSurface();
        }
        if (surfaceHolder != null) {
            surfaceHolder.removeCallback(surfaceCallback);
        }
        // Cleared so a player built for the new surface does not seek to an old position.
        seekPosition = 0;
        surfaceContainer.removeAllViews();
        surfaceView = new SurfaceView(activity);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        surfaceView.setLayoutParams(lp);
        surfaceContainer.addView(surfaceView);
        surfaceView.setZOrderOnTop(false);
        surfaceView.setOnTouchListener(new OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility")
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (gestureDetector.onTouchEvent(motionEvent)) {
                    return true;
                }
                // Consuming ACTION_DOWN keeps the rest of the gesture flowing to this listener, so
                // the detector sees the scroll and tap events that follow.
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    return true;
                }
                if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    return false;
                }
                return false;
            }
        });
        surfaceHolder = surfaceView.getHolder();
        surfaceHolder.addCallback(surfaceCallback);
    }

    /**
     * Records the position in seekPosition before destroying the player; unlike stopPlayer it
     * writes no history.
     */
    public void releasePlayer() {
        if (player != null) {
            seekPosition = player.getCurrentPosition();
            player.releaseVideoSurface();
            player.stop();
            player.destroy();
            player = null;
        }
    }

    public boolean isPlaying() {
        boolean isPlaying = false;
        if (player != null) {
            isPlaying = player.isPlaying();
        }
        return isPlaying;
    }

    /**
     * Paired with pausePlayback: a live stream is prepared again, and a non-live one resumes only
     * if the user did not pause it (tag null).
     */
    public void resumePlayback() {
        if (isLive()) {
            setVideoPath(getCurrentResource());
        } else {
            if (playButton.getTag() == null) {
                if (player != null && !player.isPlaying()) {
                    Log.e(TAG, "=====================playOnResume: " + player.isPlaying());
                    player.play();
                    showControls(false);
                }
            }
        }
    }

    /**
     * A live stream is stopped outright; otherwise pausing leaves the tag null, so resumePlayback
     * will restart it, while a user pause sets the tag and stays paused.
     */
    public void pausePlayback() {
        if (isLive()) {
            saveAndStop();
        } else {
            if (playButton.getTag() == null) {
                handler.removeCallbacks(hideControlsTask);
                if (player != null && player.isPlaying()) {
                    Log.e(TAG, "=====================playOnPause: " + player.isPlaying());
                    player.pause();
                    showControls(true);
                }
            }
        }
    }

    /**
     * Stops both scheduled tasks, keeps the position in seekPosition, then stopPlayer saves
     * history and destroys the player.
     */
    public void saveAndStop() {
        handler.removeCallbacks(progressUpdater);
        handler.removeCallbacks(hideControlsTask);
        if (player != null) {
            seekPosition = player.getCurrentPosition();
            stopPlayer();
        }
    }

    @Override
    public void onClick(View v) {
    }

    /**
     * Skipped while the user drags; setProgress fires onProgressChanged, which refreshes the time
     * text and currentProgress.
     */
    private void updateProgress(int position) {
        if (progressUpdatesEnabled) {
            seekBar.setProgress(position);
        }
    }

    /**
     * For live streams the time labels, seek bar and resume banner are hidden whenever the
     * controls show; the title stays hidden in both branches.
     */
    private void showControls(boolean b) {
        if (b) {
            controlLayout.setVisibility(View.VISIBLE);
            if (isLive()) {
                currentTimeText.setVisibility(View.INVISIBLE);
                seekBar.setVisibility(View.INVISIBLE);
                totalTimeText.setVisibility(View.INVISIBLE);
                historyLayout.setVisibility(View.GONE);
            }
            titleText.setVisibility(View.GONE);
            fullScreenButton.setEnabled(fullScreenEnabled);
        } else {
            controlLayout.setVisibility(View.GONE);
            titleText.setVisibility(View.GONE);
        }
    }

    /**
     * time is the duration in milliseconds and becomes the bar maximum; the label rounds to whole
     * seconds, e.g. 125600 ms gives 126 s and "02:06", and minutes do not wrap at an hour, so
     * 3725000 ms gives "62:05".
     */
    private void setupSeekBar(int time) {
        int totalSeconds = (int) (time / 1000.0f + 0.5f);
        int minutes = totalSeconds / 60;
        int seconds = totalSeconds % 60;
        String minuteText = padTwoDigits(minutes);
        String secondText = padTwoDigits(seconds);
        totalTimeText.setText(minuteText + ":" + secondText);
        seekBar.setMax(time);
        seekBar.setKeyProgressIncrement(10000);
        seekBar.setProgress(0);
        seekBar.setSecondaryProgress(0);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // Fires for user drags and for the poll's setProgress alike, so currentProgress always
            // tracks the bar.
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                int currentTime = (int) (progress / 1000.0f + 0.5f);
                currentProgress = progress;
                int minutes = currentTime / 60;
                int seconds = currentTime % 60;
                String str = String.format("%1$s:%2$s", padTwoDigits(minutes), padTwoDigits(seconds));
                currentTimeText.setText(str);
                Log.v("strcur", str);
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
                progressUpdatesEnabled = false;
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
                // Seeks to the dropped position; progressUpdatesEnabled stays false until
                // SeekCompleteListener sets it.
                int progress = seekBar.getProgress();
                player.seekTo(progress);
            }
        });
    }

    private String padTwoDigits(int i) {
        // Values below 10 get a leading zero: 7 gives "07", 42 gives "42".
        if (i < 10) {
            return "0" + i;
        }
        return String.valueOf(i);
    }

    /**
     * The tag marks this as a user pause, which resumePlayback and pausePlayback respect; the icon
     * changes even if there is no player.
     */
    public void pausePlayer() {
        playButton.setTag(new Object());
        playButton.setImageResource(R.drawable.media_play);
        if (player != null) {
            player.pause();
            showControls(true);
        }
    }

    /**
     * A null tag means playing, so the click pauses; otherwise it resumes.
     */
    private void togglePlayPause() {
        Object tag = playButton.getTag();
        cancelHideControls();
        if (tag == null) {
            pausePlayer();
        } else {
            startPlayback();
        }
    }

    private void cancelHideControls() {
        handler.removeCallbacks(hideControlsTask);
    }

    /**
     * A live stream is prepared again; otherwise the existing player resumes and the pause tag is
     * cleared.
     */
    public void startPlayback() {
        setControlsVisible(false);
        if (live) {
            setVideoPath(getCurrentResource());
        } else if (player != null) {
            player.play();
            playButton.setTag(null);
            playButton.setImageResource(R.drawable.media_pause);
            showControls(false);
        }
    }

    /**
     * For a non-live stream with a player, currentProgress is written under videoKey with a
     * synchronous commit before the player is destroyed.
     */
    public void stopPlayer() {
        Log.d(TAG, "AudioRender: stop play");
        Log.v("strcurstopVideo", currentProgress + "");
        if (player != null) {
            if (historyPrefs != null) {
                if (!live) {
                    historyPrefs.edit().putInt(videoKey, currentProgress).commit();
                }
                Log.v("curchangevideo", currentProgress + "");
            }

            player.stop();
            player.destroy();
            player = null;
        }
    }

    /**
     * The new surface comes first, then the player is destroyed, so setVideoResource only updates
     * the banner; the new surface's surfaceCreated then finds no player and startPlayer prepares
     * currentResource.
     */
    private void resetAndPlay(String url) {
        resetSurface();
        stopPlayer();
        setVideoResource(url);
    }

    /**
     * With no player the URL is only stored, and startPlayer picks it up once the surface exists;
     * before the first play an existing player prepares it directly.
     */
    public void setVideoPath(String url) {
        currentResource = url;
        if (player != null) {
            if (!playStarted) {
                setVideoResource(url);
            } else {
                resetAndPlay(url);
            }
        }
    }

    /**
     * Same rounding as the seek bar labels, e.g. 95400 ms gives 95.4 + 0.5, truncated to 95 s,
     * "01:35".
     */
    private String formatTime(int time) {
        int totalSeconds = (int) (time / 1000.0f + 0.5f);
        int m = totalSeconds / 60;
        int s = totalSeconds % 60;
        return String.format("%1$s:%2$s", padTwoDigits(m), padTwoDigits(s));
    }

    public void hideFullScreenButton() {
        setFullScreenEnabled(false);
    }

    /**
     * The field is also read by showControls, which sets the button's enabled state from it.
     */
    public void setFullScreenEnabled(boolean b) {
        this.fullScreenEnabled = b;
        if (this.fullScreenEnabled) {
            this.fullScreenButton.setVisibility(View.VISIBLE);
        } else {
            this.fullScreenButton.setVisibility(View.GONE);
        }
    }

    /**
     * Banner offering to resume from the saved position.
     */
    private View historyLayout;
    /**
     * The URL being played, used as the preferences key for its saved position.
     */
    private String videoKey = "";

    /**
     * A saved nonzero position for the URL shows the banner with its time; with no player only the
     * banner and loading bar change, and a null or empty URL is just logged.
     */
    private void setVideoResource(String url) {
        videoKey = url;
        if (historyPrefs != null) {
            if (historyPrefs.getInt(videoKey, 0) != 0) {
                historyLayout.setVisibility(View.VISIBLE);
                historyText.setText("您上次看到" + formatTime(historyPrefs.getInt(videoKey, 0)) + "，正在自动续播...  ");
                Log.v("curText", historyPrefs.getInt(videoKey, 0) + "");
            } else {
                historyLayout.setVisibility(View.GONE);
            }
        }
        if(!TextUtils.isEmpty(url)){
            setLoadingVisible(true);
            if (player != null) {
                player.prepareAndPlay(url);
                playStarted = true;
                // Clearing the tag marks the state as playing, matching the pause icon set next.
                this.playButton.setTag(null);
                playButton.setImageResource(R.drawable.media_pause);
            }
        } else {
            Log.i(TAG, "播放地址不能为空");
        }
    }

    public String getCurrentResource() {
        return currentResource;
    }

    /**
     * Resets the UI, creates and wires a player only if none exists, seeks it to seekPosition when
     * nonzero, then prepares currentResource through setVideoResource; it always returns true.
     */
    private boolean startPlayer() {
        Log.d(TAG, "start play.");
        resetControls();
        if (player == null) {
            player = new AliVcMediaPlayer(activity, surfaceView);
            player.setPreparedListener(new PreparedListener());
            player.setErrorListener(new ErrorListener());
            player.setInfoListener(new InfoListener());
            player.setSeekCompleteListener(new SeekCompleteListener());
            player.setCompletedListener(new CompletionListener());
            player.setVideoSizeChangeListener(new VideoSizeListener());
            player.setBufferingUpdateListener(new BufferingListener());
            player.setStopedListener(new PlayerStopListener());
            player.setDefaultDecoder(1);
            player.enableNativeLog();
            if (seekPosition != 0) {
                player.seekTo(seekPosition);
            }
        }
        setVideoResource(currentResource);
        return true;
    }

    public void setMediaPlayerListener(PlayerListener listener) {
        playerListener = listener;
    }

    /**
     * Clears prepared so taps are ignored and shows the replay overlay; dismissing the dialog
     * hides the loading bar.
     */
    private void showError(String message, boolean b) {
        prepared = false;
        if (activity != null) {
            setControlsVisible(true);
            activity.showDialog(message, new AlertDialog.DialogButtonListener() {
                @Override
                public void onButtonClick(int which, View view) {
                    setLoadingVisible(false);
                }
            });
        }
    }

    private void setLoadingVisible(boolean b) {
        if (b) {
            loadingBar.setVisibility(View.VISIBLE);
        } else {
            loadingBar.setVisibility(View.GONE);
        }
    }

    /**
     * Zeros the bar and hides every overlay, run before each new player prepares.
     */
    private void resetControls() {
        seekBar.setProgress(0);
        setControlsVisible(false);
        showControls(false);
        setLoadingVisible(false);
    }

    /**
     * Clamped at both ends, e.g. 100 plus 1 gives 101, stored as 100; nothing changes without a
     * player.
     */
    private void adjustVolume(int offset) {
        if (player != null) {
            volume += offset;
            if (volume > 100) {
                volume = 100;
            }
            if (volume < 0) {
                volume = 0;
            }

            player.setVolume(volume);
        }
    }

    public boolean isLive() {
        return live;
    }

    /**
     * Read by the seek, resume, pause and history paths, so it should be set before the URL is
     * given.
     */
    public void setLiving(boolean live) {
        this.live = live;
    }
}
