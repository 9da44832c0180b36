/*
 * Wraps one Android MediaPlayer that plays one audio file or URL at a time and can pause, resume,
 * stop and report whether it is playing. The player is created with the object. stopAudioPlay
 * releases it and sets it to null, and the next startAudioPlay creates a new one. Until then every
 * other method sees null and does nothing.
 */
package com.landicorp.media;

import android.media.MediaPlayer;

import com.landicorp.poslog.Log;

public class AudioMedia {
	private static final String TAG = "landi_tag_andcomlib_AudioMedia";
	MediaPlayer myMediaPlayer = new MediaPlayer();

	/**
	 * @功    能 查询是否有音频文件正在播放
	 */
	public boolean isAudioPlay() {
		boolean result = false;
		if (null != myMediaPlayer) {
			result = myMediaPlayer.isPlaying();
		}
		return result;

	}

	/**
	 * @参       数 String urlString：音频文件路径 ；boolean isLoop：是否循环
	 * @returns  打开音频文件是否成功
	 * @功    能 开始播放音频文件
	 * @例    如 String path = Environment.getExternalStorageDirectory().getPath();
	 *         startAudioPlay(path+"/audio.mp3",true);
	 */
	public boolean startAudioPlay(String urlString, boolean isLoop) {
		Log.i(TAG, "playFile:" + urlString + " ; isLoop:" + isLoop);
		boolean result = true;
		if (null == myMediaPlayer) {
			myMediaPlayer = new MediaPlayer();
		}

		try {
			// reset puts a player that already played back into the idle state, so setDataSource
			// is legal when a player is reused.
			myMediaPlayer.reset();
			myMediaPlayer.setDataSource(urlString);
			myMediaPlayer.prepare();
			myMediaPlayer.setLooping(isLoop);
			myMediaPlayer.start();
		} catch (Exception e) {
			// Any failure while setting the source, preparing or starting returns false. The next
			// start resets the player again.
			result = false;
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * @功    能 暂停播放后，继续播放
	 */
	public void resumeAudioPlay() {
		if (null == myMediaPlayer) {
			return;
		}

		if (!myMediaPlayer.isPlaying())
			myMediaPlayer.start();
	}

	/**
	 * @功    能 停止播放
	 */
	public void stopAudioPlay() {
		if (null == myMediaPlayer) {
			return;
		}

		myMediaPlayer.stop();
		myMediaPlayer.release();
		myMediaPlayer = null;
	}

	/**
	 * @功    能 暂停播放
	 */
	public void pauseAudioPlay() {
		if (null == myMediaPlayer) {
			return;
		}

		if (myMediaPlayer.isPlaying()) {
			myMediaPlayer.pause();
		}

	}

}
