/*
 * Checks the camera round trip on a simulated device. With the Camera album open, the camera
 * button sends a still-image camera intent for a result; when the result comes back, the open
 * album reloads. When no activity can take that intent, the user gets a toast instead.
 */
package com.privono.lib.viewer;

import static com.privono.lib.viewer.SlideshowJobsTest.get;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Color;
import android.provider.MediaStore;

import com.privono.lib.ResourceIds;

import host.BitmapSurface;
import host.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** The camera button sends the camera intent, and the open album reloads when the camera returns. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = BitmapSurface.class)
public class CameraJobsTest {

	@Test
	public void cameraIntentAndReloadOnReturn() throws Exception {
		Device.boot();
		Device.photo("DCIM/Beach/b0.jpg", 64, 48, Color.RED);
		Device.photo("DCIM/Camera/IMG_0.jpg", 64, 48, Color.GREEN);
		ViewPhotoList activity = Device.<ViewPhotoList>start(Device.launcher()).get();
		MediaAdapter adapter = get(activity, "photoAdapter");
		// The Camera album is opened first, so the reload after the shot can be seen in its item
		// count: one photo before, two after.
		SlideshowJobsTest.open(activity, adapter.getAlbumByName("Camera"));
		assertEquals(1, adapter.getItemCount());
		activity.findViewById(ResourceIds.Ids.button_camera).performClick();
		// Other activities may have been started for a result before the camera; the loop skips
		// them until it reaches the still-image camera action, and stops at null if none was sent.
		ShadowActivity.IntentForResult camera = shadowOf(activity).getNextStartedActivityForResult();
		while (camera != null && !MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA.equals(camera.intent.getAction())) {
			camera = shadowOf(activity).getNextStartedActivityForResult();
		}
		assertNotNull(camera);
		// Request code 2 is how the returned result is routed back to the camera reload.
		assertEquals(2, camera.requestCode);

		// The new file is written before the result is delivered, the same order a camera app
		// follows when it saves the shot and then returns.
		Device.photo("DCIM/Camera/IMG_1.jpg", 64, 48, Color.BLUE);
		shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, null);
		Device.settle(800);
		// the open Camera album shows the new photo at once
		assertEquals("Camera", adapter.getAlbumAt(activity.photoView.getAlbum().getAlbumId()).name);
		assertEquals(2, adapter.getItemCount());
	}

	@Test
	public void noCameraAppIsToldToTheUser() throws Exception {
		Device.boot();
		ViewPhotoList activity = Device.<ViewPhotoList>start(Device.launcher()).get();
		// checkActivities(true) makes Robolectric refuse an intent that no installed activity
		// resolves, which is what a device without a camera app looks like here.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		activity.findViewById(ResourceIds.Ids.button_gallery_camera).performClick();
		Device.settle(100);
		assertEquals(activity.getString(ResourceIds.Strings.err_camera_not_found), ShadowToast.getTextOfLatestToast());
	}
}
