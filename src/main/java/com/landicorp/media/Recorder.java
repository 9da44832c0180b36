/*
 * Records microphone audio to an AMR-NB file, one recording at a time. startRecorder first stops
 * and releases any current recorder, then sets the source, format, encoder and output in the order
 * MediaRecorder requires, and only then calls prepare and start. On any failure the new recorder
 * is released and false is returned. stopRecorder ignores a RuntimeException from stop, such as
 * when no audio was captured, and releases the recorder in every case.
 */
package com.landicorp.media;

import android.media.MediaRecorder;

import com.landicorp.poslog.Log;

/**
 * 录音：麦克风录制 AMR 文件
 */
public class Recorder {
	private static final String TAG = "landi_tag_andcomlib_Recorder";
	private MediaRecorder mediaRecorder;

	/**
	 * @param path 录音文件路径
	 * @return 是否开始录音
	 */
	public boolean startRecorder(String path) {
		stopRecorder();
		mediaRecorder = new MediaRecorder();
		try {
			mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
			mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
			mediaRecorder.setOutputFile(path);
			mediaRecorder.prepare();
			mediaRecorder.start();
			Log.i(TAG, "start recorder:" + path);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			mediaRecorder.release();
			mediaRecorder = null;
			return false;
		}
	}

	public void stopRecorder() {
		if (mediaRecorder != null) {
			try {
				mediaRecorder.stop();
			} catch (RuntimeException e) {
				e.printStackTrace();
			}
			mediaRecorder.release();
			mediaRecorder = null;
		}
	}
}
