/*
 * Builds a media test screen in code: a vertical layout holding a 300x300 Video_SurfaceView plus
 * start and stop buttons that play and stop a fixed video file. Other members wire buttons from a
 * layout resource to a Recorder and an AudioMedia player. The test method polls a HeadsetPlug on a
 * background thread, and it shares the isExit flag with onDestroy, which ends that polling.
 */
package com.landicorp.andcomlib;

import android.app.Activity;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.LinearLayout;

import com.landicorp.media.AudioMedia;
import com.landicorp.media.HeadsetPlug;
import com.landicorp.media.Recorder;
import com.landicorp.media.Video_SurfaceView;

public class MediaActivity extends Activity {
	private static final String TAG = "landi_tag_andcomlib_mediaActivity";
	/**
	 * These media helpers are dereferenced inside click listeners and the polling thread, so each
	 * must be assigned before those run.
	 */
	HeadsetPlug headsetPlug;
	Recorder recorder;
	AudioMedia audioMedia; 
	Video_SurfaceView video_surfaceView;
	
	Button btn_startRecorder;
	Button btn_stopRecorder;
	Button btn_startAudio;
	Button btn_stopAudio;
	Button btn_startVideo;
	Button btn_stopVideo;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The entire content view is built and set in code by videoTest; no layout resource is
		// inflated here.
		videoTest();
	}

	
	private void videoTest(){
		video_surfaceView = new Video_SurfaceView(MediaActivity.this);
		LinearLayout linearLayout = new LinearLayout(MediaActivity.this);
		linearLayout.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		// The video surface gets a fixed size of 300 by 300 pixels, while the outer layout only
		// wraps its contents.
		video_surfaceView.setLayoutParams(new LayoutParams(300, 300));
		linearLayout.setOrientation(LinearLayout.VERTICAL);
		linearLayout.addView(video_surfaceView);
		btn_startVideo = new Button(MediaActivity.this);
		btn_startVideo.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		btn_stopVideo = new Button(MediaActivity.this);
		btn_startVideo.setText("StartVideo");
		btn_stopVideo.setText("StopVideo");
		btn_stopVideo.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		linearLayout.addView(btn_startVideo);
		linearLayout.addView(btn_stopVideo);
		setContentView(linearLayout);
		btn_startVideo.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				video_surfaceView.startVideo("/mnt/sdcard/int_test_video.avi",false);				
			}
		});
		
		btn_stopVideo.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				video_surfaceView.stopVideo();				
			}
		});
		
	}
	
	/**
	 * Stop flag for the thread started by test. It starts false, and once onDestroy sets it true
	 * the loop ends at its next check.
	 */
	boolean isExit = false;
	/**
	 * Starts a thread that keeps logging headsetPlug.isDetect() with no delay between checks until
	 * isExit becomes true; headsetPlug must be non-null before this is called.
	 */
	public void test(){
		new Thread(){
			public void run() {
			super.run();	
			while(isExit == false){
				Log.i(TAG, "isDetect:"  + headsetPlug.isDetect());
			}
			}
		}.start();
	}
	
	/**
	 * Looks up the recorder and audio buttons by resource id in whatever layout is current, so a
	 * layout containing these ids must already be set.
	 */
	private void init(){
		btn_startRecorder = (Button) findViewById(R.id.btn_startRecorder);
		btn_stopRecorder = (Button) findViewById(R.id.btn_stopRecorder);
		btn_startAudio = (Button) findViewById(R.id.btn_startAudio);
		btn_stopAudio = (Button) findViewById(R.id.btn_stopAudio);
	}
	
	/**
	 * Sets listeners on all six buttons, so init must have found the four resource buttons and
	 * videoTest must have created the two video buttons first. The video listeners replace
	 * identical ones already set in videoTest.
	 */
	private void setBtnClickListen(){
		btn_startRecorder.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Each recording gets a unique name from the current time; at 1234 ms, for
				// example, the file is readCharacteristicNotification1234.amr under the external
				// storage root.
				recorder.startRecorder(Environment.getExternalStorageDirectory().getPath()+"/readCharacteristicNotification"+System.currentTimeMillis()+".amr");
			}
		});
		btn_stopRecorder.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				recorder.stopRecorder();				
			}
		});
		
		btn_startAudio.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				audioMedia.startAudioPlay("/storage/sdcard1/int_test_audio.aac",true);				
			}
		});
		
		btn_stopAudio.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				audioMedia.stopAudioPlay();				
			}
		});

		btn_startVideo.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				video_surfaceView.startVideo("/mnt/sdcard/int_test_video.avi",false);				
			}
		});
		
		btn_stopVideo.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				video_surfaceView.stopVideo();				
			}
		});
		
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (headsetPlug != null) {
			headsetPlug.unRegisterHeadsetPlug();
		}
		isExit = true;
	}
	
}
