/*
 * Plays a course video full screen from either a path or a video id taken from the intent extras.
 * Before playback it warns when mobile data is in use, and again when the network drops from Wi-Fi
 * to mobile. For type "18" it reports a crosstalk state to the server when playback is prepared
 * and when it completes. While playing it also sends a reminder request every minute on a Timer. A
 * screen wake lock is held between onResume and onPause. The network receiver and the Timer live
 * until onDestroy.
 */
package cn.talnono.question;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;

import cn.talnono.App;
import cn.talnono.R;
import cn.talnono.main.BaseActivity;
import cn.talnono.view.AlivcMediaPlayer;
import cn.talnono.view.CustomDialog.DialogButtonListener;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

public class AlivcFullMediaPlayer extends BaseActivity {

	private AlivcMediaPlayer mediaPlayer;
	// 屏幕宽、高
	private int screenWidth;
	private int screenHeight;

	private int videoHeight;
	private String path;
	private String courseId;
	private String crosstalkId;
	private String videoId;
	private String type;
	private String status;

	private ReminderTask reminderTask;

	// 电源锁
	private PowerManager.WakeLock wakeLock = null;

	private Timer timer = new Timer();

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ConnectivityManager connectivity = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo mobile = connectivity.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		if (mobile != null && mobile.isConnected()) {
			// The confirm button only dismisses the dialog so playback continues, while the exit
			// button finishes the activity.
			showAlertDialog(getString(R.string.app_alert), "您正在使用移动网络,是否继续播放？", "确定", new DialogButtonListener() {

				@Override
				public void onClick(int which, View view) {

				}
			}, "退出", new DialogButtonListener() {

				@Override
				public void onClick(int which, View view) {
					finish();
				}
			});
		}
		setContentView(R.layout.act_video);
		setFullScreen(true);
		findViewById(R.id.root_linearlayout).setVisibility(View.GONE);
		IntentFilter mFilter = new IntentFilter();
		mFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		registerReceiver(networkReceiver, mFilter);

		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			type = bundle.getString("type");
			courseId = bundle.getString("courseId");
			crosstalkId = bundle.getString("tId");
			status = bundle.getString("status");
			path = bundle.getString("path");
			videoId = bundle.getString("vid");
		}

		screenWidth = getWindowManager().getDefaultDisplay().getWidth();
		screenHeight = getWindowManager().getDefaultDisplay().getHeight();
		mediaPlayer = (AlivcMediaPlayer) findViewById(R.id.mediaPlayer_act_video);
		mediaPlayer.hideFullScreenButton();
		// The portrait player is 4:3, so its height is 3/4 of the screen width. For example, 1080
		// gives 810.
		videoHeight = (int) Math.ceil(screenWidth / (4f / 3f));
		int oritation = this.getRequestedOrientation();
		Log.i(TAG, "==========getRequestedOrientation: " + oritation);
		mediaPlayer.setMediaPlayerListener(new AlivcMediaPlayer.PlayerListener() {

			@Override
			public void onCompleted() {
				if (TextUtils.equals(type, "18")) {
					updateCrosstalkState(1);
					// 播放完成，关闭定时任务
					cancelReminder();
				}
			}

			@Override
			public void onPrepared() {
				if (TextUtils.equals(type, "18")) {
					if (TextUtils.equals(status, "0")) {// 如果是没有开始学习的，就向服务器发起一个开始学习的请求
						updateCrosstalkState(2);
					}
					cancelReminder();
					reminderTask = new ReminderTask();
					// A cancelled TimerTask cannot be scheduled again, so a new ReminderTask is
					// created each time. The first run is one minute after prepare.
					timer.schedule(reminderTask, 60 * 1000, 60 * 1000);
				}
			}
		});
		// A non-empty path takes priority, otherwise the video id is given to the player.
		if (path != null && path.length() > 0) {
			mediaPlayer.setVideoPath(path);
		} else {
			mediaPlayer.setVideoPath(videoId);
		}

	}

	/**
	 * 申请WakeLock电源锁
	 */
	private void acquireWakeLock() {
		// The lock is created lazily because releaseWakeLock sets it to null, so each resume
		// builds a new one. SCREEN_BRIGHT_WAKE_LOCK keeps the screen on at full brightness.
		if (wakeLock == null) {
			PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
			wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK,
					"SmsSyncService.sync() wakelock.");
		}

		wakeLock.acquire();
	}

	/**
	 * 释放电源锁
	 */
	private void releaseWakeLock() {
		wakeLock.release();
		wakeLock = null;
	}

	private void cancelReminder() {
		if (reminderTask != null) {
			reminderTask.cancel();
		}
	}

	/**
	 * 全屏或者小屏下的布局设置
	 */
	@Override
	public void onConfigurationChanged(final Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		int ori = newConfig.orientation; //获取屏幕方向
		Log.e(TAG, "onConfigurationChanged================ " + ori);
		if (ori == Configuration.ORIENTATION_LANDSCAPE) {//横屏
			setLandscapeLayout();
		} else {
			setPortraitLayout();
		}

	}

	/**
	 * 全屏时播放器大小
	 */
	public void setLandscapeLayout() {
		// Swaps the two dimensions read in onCreate, since the screen axes exchange on rotation.
		RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(screenHeight, screenWidth);
		mediaPlayer.setLayoutParams(p);
	}

	/**
	 * 小屏时播放器大小
	 */
	public void setPortraitLayout() {
		RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(screenWidth, videoHeight);
		mediaPlayer.setLayoutParams(p);
	}

	/**
	 * Status "0" triggers state 2 in onPrepared, and completion sends state 1.
	 */
	private void updateCrosstalkState(final int state) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("sessionid", App.getUser(context).getSessionid());
		params.put("uid", App.getUser(context).getUid());
		params.put("courseid", courseId);
		params.put("crosstalk_id", crosstalkId);
		params.put("state", String.valueOf(state));
		sendRequest("http://api.courses.example/App/" + "changecrosstalkstate.ashx", params, 0, false, false);
	}

	private BroadcastReceiver networkReceiver = new BroadcastReceiver() {

		// Latches true once Wi-Fi is seen connected. The flag is cleared after a prompt, so each
		// switch from Wi-Fi to mobile prompts only once.
		private boolean wifiWasConnected = false;

		@Override
		public void onReceive(final Context context, final Intent intent) {
			ConnectivityManager connectivity = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo mobile = connectivity.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			NetworkInfo wifi = connectivity.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

			if (wifi != null && mobile != null) {
				Log.d(TAG, "mobile " + mobile.isConnected() + " wifi " + wifi.isConnected());
				if (!wifiWasConnected && wifi.isConnected()) {
					wifiWasConnected = true;
				}
				// 从wifi切换到移动网络时暂停并提示
				if (wifiWasConnected && mobile.isConnected() && !wifi.isConnected()) {
					wifiWasConnected = false;
					// The player is released before asking, and the confirm button calls
					// resetSurface to carry on.
					mediaPlayer.releasePlayer();
					showAlertDialog(getString(R.string.app_alert), "您正在使用移动网络,是否继续播放？", "确定", new DialogButtonListener() {

						@Override
						public void onClick(int which, View view) {
							mediaPlayer.resetSurface();
						}
					}, "退出", new DialogButtonListener() {

						@Override
						public void onClick(int which, View view) {
							finish();
						}
					});
				}
			}
		}
	};

	@Override
	public void onPause() {
		super.onPause();
		if (mediaPlayer != null) {
			mediaPlayer.pausePlayback();
		}
		cancelReminder();
		// Pairs with acquireWakeLock in onResume.
		releaseWakeLock();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mediaPlayer != null) {
			mediaPlayer.saveAndStop();
		}
		if (networkReceiver != null) {
			unregisterReceiver(networkReceiver);
		}
		if (timer != null) {
			// After cancel, the Timer accepts no more tasks. purge drops the cancelled tasks from
			// its queue.
			timer.cancel();
			timer.purge();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		acquireWakeLock();
		if (mediaPlayer != null) {
			mediaPlayer.resumePlayback();
		}
		if (TextUtils.equals(type, "18")) {
			reminderTask = new ReminderTask();
			// The first reminder fires one minute after resuming, and then every minute after
			// that.
			timer.schedule(reminderTask, 60 * 1000, 60 * 1000);
		}
	}

	private void setReminder() {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("sessionid", App.getUser(context).getSessionid());
		params.put("uid", App.getUser(context).getUid());
		params.put("courseid", courseId);
		params.put("type", type);
		// The value 60 matches the 60-second period of the ReminderTask schedule.
		params.put("times", String.valueOf(60));
		sendRequest("http://api.courses.example/App/" + "setremainder.ashx", params, 0, false, false);
	}

	private class ReminderTask extends TimerTask {
		@Override
		public void run() {
			// Runs on the Timer's own thread rather than the UI thread.
			AlivcFullMediaPlayer.this.setReminder();
		}
	}
}
