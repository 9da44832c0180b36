/*
 * This test plays and stops MediaActivity's video through Robolectric's ShadowMediaPlayer. It
 * registers the video path, then clicks the second and third children of the surface view's
 * parent.
 */
package com.landicorp.andcomlib;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class MediaActivityTest {

	@Test
	public void startAndStopVideo() {
		// The shadow player can only prepare a registered source. This one lasts 10000 ms and
		// prepares with no delay.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("/mnt/sdcard/int_test_video.avi"),
				new ShadowMediaPlayer.MediaInfo(10000, 0));
		MediaActivity activity = Robolectric.buildActivity(MediaActivity.class).setup().get();
		ViewGroup column = (ViewGroup) activity.video_surfaceView.getParent();

		column.getChildAt(1).performClick();
		// Preparation callbacks are posted to the main Looper, so playback starts only after it
		// idles.
		ShadowLooper.idleMainLooper();
		assertTrue(activity.video_surfaceView.isVideoPlaying());
		column.getChildAt(2).performClick();
		assertFalse(activity.video_surfaceView.isVideoPlaying());
	}
}
