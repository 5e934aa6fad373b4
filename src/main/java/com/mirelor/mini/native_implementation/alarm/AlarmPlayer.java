package com.mirelor.mini.native_implementation.alarm;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.util.Log;

import com.mirelor.mini.native_implementation.R;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 语音闹钟类
 *
 */
public class AlarmPlayer {
	private MediaPlayer mMediaPlayer;
	private static final float IN_CALL_VOLUME = 0.125f;
	private Context context;
	private int ticksLeft;
	private Timer mTimer;

	public AlarmPlayer(Context context) {
		this.context = context;
	}

	/**
	 * Stops any earlier playback first, so only one player and one timer exist at a time. play,
	 * stop and the timer's ticks hold this object's lock, as the ticks run on the timer's thread.
	 */
	public synchronized void play(boolean isCall) {
		stop();
		Uri alert = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
		mMediaPlayer = new MediaPlayer();
		// The listener releases the player and clears the field, so stop() never touches a
		// released player.
		mMediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				try {
					mp.stop();
				} catch (IllegalStateException e) {
					e.printStackTrace();
				}
				mp.release();
				mMediaPlayer = null;
				return true;
			}
		});
		try {
			if (isCall) {
				// In-call alerts use the quieter bundled sound at one eighth volume instead of the
				// system alarm tone.
				mMediaPlayer.setVolume(IN_CALL_VOLUME, IN_CALL_VOLUME);
				setDataSourceFromResource(context.getResources(), mMediaPlayer, R.raw.in_call_alarm);
			} else {
				mMediaPlayer.setDataSource(context, alert);
			}
			startAlarm(mMediaPlayer);

			//20秒后停止播放
			breakLoop();
		} catch (IOException e) {
			Log.e("张三", e.toString());
		}
	}
	
	public synchronized void stop() {
		if (mMediaPlayer != null) {
			try {
				mMediaPlayer.stop();
				mMediaPlayer.release();
				mMediaPlayer = null;
			} catch (IllegalStateException e) {
				e.printStackTrace();
			}
		}
		// Also when an error already released the player, so its timer doesn't tick on.
		if(mTimer != null){
			mTimer.cancel();
			mTimer = null;
		}
	}

	// Do the common stuff when starting the alarm.
	private void startAlarm(MediaPlayer player) {
		AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		// When the alarm stream is muted the player is never started, yet the 20-second timer
		// still runs.
		if (audioManager.getStreamVolume(AudioManager.STREAM_ALARM) != 0) {
			try {
				player.setAudioStreamType(AudioManager.STREAM_ALARM);
				// Loops until stop(); the timer is what ends it.
				player.setLooping(true);
				player.prepare();
				player.start();
			} catch (IOException e) {
				Log.e("张三", e.toString());
			}

		}
	}

	private void setDataSourceFromResource(Resources resources, MediaPlayer player, int res) throws IOException {
		AssetFileDescriptor afd = resources.openRawResourceFd(res);
		if (afd != null) {
			player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			// Closed once the data source is set.
			afd.close();
		}
	}

	//20秒后停止播放
	private void breakLoop() {
		ticksLeft = 20;
		createTimer();
		// The first tick fires at once, so ticksLeft reaches 0 on the 20th tick, about 19 seconds in.
		mTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				synchronized (AlarmPlayer.this) {
					ticksLeft--;
					if (ticksLeft == 0) {
						stop();
					}
				}
			}
		}, 0, 1000);
	}

	/**
	 * 创建定时器对象
	 */
	private void createTimer(){
		if(mTimer == null){
			// A daemon thread runs the ticks, and stop() is called from that thread.
			mTimer = new Timer(true);
		}
	}
}
