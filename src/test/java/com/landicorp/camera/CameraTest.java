/*
 * Exercises the Camera helper's preview, picture, saved-picture and recording steps, and LCamera's
 * thin wrappers, on Robolectric's simulated camera. setUp mounts external storage and registers
 * one back-facing camera as id 0, which is why both tests expect exactly one camera. The first
 * test must keep its order (open, preview, then each picture on its own thread), since each
 * takePicture is awaited only by a bounded join.
 */
package com.landicorp.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.hardware.Camera.CameraInfo;
import android.os.Environment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowEnvironment;

/** Preview, picture and recording through Camera, and LCamera's wrappers, on Robolectric's camera. */
@RunWith(RobolectricTestRunner.class)
public class CameraTest {
	private Application app;

	@Before
	public void setUp() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		app = RuntimeEnvironment.getApplication();
		CameraInfo info = new CameraInfo();
		info.facing = CameraInfo.CAMERA_FACING_BACK;
		// Id 0 is back-facing, and it is the one camera both tests see.
		ShadowCamera.addCameraInfo(0, info);
	}

	@Test
	public void previewPictureAndRecording() throws Exception {
		final Camera camera = new Camera(app, false, 800, 600);
		assertTrue(camera.checkExternalStorage());
		assertEquals(1, camera.getNumberOfCameras());
		assertTrue(camera.openCamera());
		camera.startPreview();
		// The picture is taken on its own thread with 5 s allowed through join, so a call that
		// never returns fails the assert instead of hanging the test.
		Thread shot = new Thread(() -> camera.takePicture(false));
		shot.start();
		shot.join(5000);
		assertFalse(shot.isAlive());
		assertTrue(camera.isTakePicFin());
		// Preview is restarted before the second picture, because an Android camera stops
		// previewing after it takes one.
		camera.startPreview();
		Thread saved = new Thread(() -> camera.takePicture(true));
		// Daemon, so a save that never finishes cannot keep the JVM running.
		saved.setDaemon(true);
		saved.start();
		saved.join(5000);
		assertFalse(saved.isAlive());
		// Only the picture taken with true should write a file, so exactly one .jpg is expected in
		// the external storage root.
		String[] jpgs = Environment.getExternalStorageDirectory().list((dir, name) -> name.endsWith(".jpg"));
		assertEquals(1, jpgs.length);
		assertTrue(camera.startRecord());
		assertTrue(camera.stopRecord());
		camera.stopPreview();
		camera.closeCamera();
	}

	@Test
	public void lCameraKeepsTheOpenedCamera() {
		LCamera camera = new LCamera();
		assertEquals(1, camera.getNumberOfCameras());
		camera.openCamera(0);
		// openCamera keeps the opened camera in the camera field, which is checked directly.
		assertNotNull(camera.camera);
		CameraInfo info = new CameraInfo();
		camera.getCameraInfo(0, info);
		assertEquals(CameraInfo.CAMERA_FACING_BACK, info.facing);
	}
}
