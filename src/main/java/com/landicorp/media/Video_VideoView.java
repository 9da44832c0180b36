/*
 * Plays a video in a newly created VideoView that is shown as the content of an AlertDialog, with
 * the platform MediaController for on-screen controls. startVideo first stops any earlier video
 * and dismisses its dialog. It then builds a fresh view and a fresh dialog, so the fields hold
 * only the latest pair. pause and stop do nothing before the first start.
 */
package com.landicorp.media;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.net.Uri;
import android.widget.MediaController;
import android.widget.VideoView;

public class Video_VideoView {
	Context context;
	VideoView mVideoView=null;
	Dialog dialog=null;
	AlertDialog.Builder builder=null;

	/**
	 * The context must be able to show dialogs, so an activity is needed here rather than the
	 * application context.
	 */
	public Video_VideoView(android.content.Context context) {
		this.context = context;
	}

	/**
	 * @功    能 正在播放状态
	 */
	public boolean isPlaying() {
		boolean result = false;
		if (null != mVideoView) {
			result = mVideoView.isPlaying();
		}
		return result;
	}

	/**
	 * @参       数 String videoPath
	 * @功    能 开始播放视频，并以AlertDialog方式显示。
	 * @例    如 Video_VideoView version_sv = new Video_VideoView(Main.this);
	 *              String
	 *              path=Environment.getExternalStorageDirectory()+"/video.3gpp";
	 *              version_sv.startVideo(path);
	 */
	public void startVideo(String videoPath) {
		
		stopVideo();
		playSet(videoPath);
		dlgShow();
	}
	

	/**
	 * @功    能 停止播放视频
	 */
	public void stopVideo() {
		if (null == mVideoView) {
			return;
		}
		mVideoView.stopPlayback();
		// The dialog field is cleared after dismissal, so a repeated stop only calls stopPlayback
		// again.
		dlgDismiss();
	}

	/**
	 * @功    能 暂停播放视频
	 */
	public void pauseVideo() {
		if (null == mVideoView) {
			return;
		}
		mVideoView.pause();
	}

	private void playSet(String path) {
		
		if(mVideoView!=null){
			mVideoView=null;
		}
		if (null == mVideoView) {
			mVideoView = new VideoView(context);
		}
		Uri uri = Uri.parse(path);
		mVideoView.setMediaController(new MediaController(context));
		mVideoView.setVideoURI(uri);
		mVideoView.start();
	}
	
	private void dlgShow(){
		if (builder!=null) {
			builder=null;
			dialog=null;
		}
		if(null==builder){
			builder = new AlertDialog.Builder(context);
		}
		builder.setView(mVideoView);
		builder.create();
		dialog = builder.show();
	}
	private void dlgDismiss(){
		if (null==dialog) {
			return;
		}
		dialog.dismiss();
		dialog=null;
	}
}
