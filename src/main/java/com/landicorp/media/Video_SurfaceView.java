/*
 * Plays a video file or URL into this SurfaceView through a MediaPlayer and can pause, stop and
 * report whether it is playing. The view registers itself as its holder's callback but ignores
 * every surface event. startVideo creates the player when it is null and hands it to setVideo,
 * which binds it to this view's holder and starts playback synchronously. stopVideo releases the
 * player and sets it to null, so the next start builds a new one.
 */
package com.landicorp.media;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.landicorp.poslog.Log;

public class Video_SurfaceView extends SurfaceView implements
		SurfaceHolder.Callback {

	private static final String TAG = "landi_tag_andcomlib_Video";
	Context context;
	private MediaPlayer mediaPlayer;
	private SurfaceHolder surfaceHolder;

	public Video_SurfaceView(Context context) {
		super(context);

		this.context = context;
		surfaceHolder = getHolder();
		// Older Android releases need the push-buffer type for a surface that a media player draws
		// into. Newer releases ignore this call and set the type themselves.
		surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		surfaceHolder.addCallback(this);

	}

	@Override
	public void surfaceChanged(SurfaceHolder arg0, int arg1, int arg2, int arg3) {
	}

	@Override
	public void surfaceCreated(SurfaceHolder arg0) {

	}

	@Override
	public void surfaceDestroyed(SurfaceHolder arg0) {

	}

	/**
	 * @参 数 String URL ,boolean isLoop
	 * @returns 是否播放成功
	 * @功 能 开始播放视频，并以SurfaceView方式显示。
	 * @例 如 Video_SurfaceView version_sv = new Video_SurfaceView(this.getApplicationContext());
	 * @例 如 String path=Environment.getExternalStorageDirectory()+"/video.3gpp";
	 * @例 如 version_sv.startVideo(path,true);
	 */

	public boolean startVideo(String url, boolean isLoop) {
		
		if (null == mediaPlayer) {
		 	mediaPlayer = new MediaPlayer();
		}
		return setVideo(url,isLoop);
	}

	/**
	 * @功    能 停止播放视频
	 */
	public void stopVideo() {
		if (null!=mediaPlayer) {
			if (mediaPlayer.isPlaying()) {
				Log.i(TAG, "##########stop Video############");
				mediaPlayer.stop();
			}else {
				Log.i(TAG,"##########video is no playing############");
			}
			Log.i(TAG, "##########release video############");
			mediaPlayer.release();
			mediaPlayer = null;
		}else {
			Log.i(TAG, "#############no mediaPlayer#########################");
		}
	}

	/**
	 * @功    能 暂停播放视频
	 */
	public void pauseVideo() {
		if (null==mediaPlayer) {
			return;
		}

		if (mediaPlayer.isPlaying()) {
			mediaPlayer.pause();
		}
	}

	/**
	 * @功    能 查询视频是否正在播放
	 */
	public boolean isVideoPlaying() {
		boolean result = false;
		if (null != mediaPlayer) {
			result = mediaPlayer.isPlaying();
		}
		return result;
	}

	private boolean setVideo(String url, boolean isloop) {
		boolean result = true;

		// Reset first so that a player that already played can take a new source. The stream type
		// must be set before prepare.
		mediaPlayer.reset();
		mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		mediaPlayer.setDisplay(surfaceHolder);
		try {
			mediaPlayer.setDataSource(url);
			// prepare blocks until the source is ready. A failure here or in setDataSource makes
			// the method return false, and the exception is printed.
			mediaPlayer.prepare();
			mediaPlayer.start();
			mediaPlayer.setLooping(isloop);
			Log.i(TAG,"##########startVideo success#########");
		} catch (Exception e) {
			result = false;
			e.printStackTrace();
			Log.i(TAG,"##########startVideo error#########");
		}
		return result;
	}
}
