/*
 * Holds at most one camera in a package-visible field; each open call first releases the one held,
 * so opening another id switches cameras. releaseCamera returns it to the system and clears the
 * field, and the count and info queries work without an open camera.
 */
package com.landicorp.camera;

import android.content.Context;
import android.content.pm.PackageManager;

import com.landicorp.poslog.Log;

/**
 * Wrappers around android.hardware.Camera. The open methods keep the camera in the field and
 * hand nothing back to the caller.
 */
public class LCamera {
	private static final String TAG = "landi_tag_andcomlib_Camera";
	android.hardware.Camera camera = null;
	public LCamera() {
	
	}
	private boolean checkCameraHardware(Context context) {
		if (context.getPackageManager().hasSystemFeature(
				PackageManager.FEATURE_CAMERA)) {
			Log.i(TAG, "camera is exists");
			return true;
		} else {
			Log.i(TAG, "camera is not exists");
			return false;
		}
	}

	public int getNumberOfCameras() {
		return android.hardware.Camera.getNumberOfCameras();
	}

	/**
	 * Ids run from 0 to getNumberOfCameras() - 1.
	 */
	public void openCamera(int cameraId) {
		releaseCamera();
		camera = android.hardware.Camera.open(cameraId);
	}

	public void openCamera() {
		releaseCamera();
		// With no id, the platform opens the first back-facing camera.
		camera = android.hardware.Camera.open();
	}

	public void releaseCamera() {
		if (camera != null) {
			camera.release();
			camera = null;
		}
	}

	/**
	 * Fills the caller's CameraInfo in place; nothing is returned.
	 */
	public void getCameraInfo(int cameraId, android.hardware.Camera.CameraInfo cameraInfo) {
		android.hardware.Camera.getCameraInfo(cameraId, cameraInfo);
	}

}
