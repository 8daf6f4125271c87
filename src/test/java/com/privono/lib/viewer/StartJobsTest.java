/*
 * Robolectric tests boot a simulated device, add solid-colour photos to the media provider, start
 * the launcher activity and drive its PhotoView with synthetic touch events. They then check the
 * adapter's albums and items, dialog text and pixels of the frame captured from the bitmap-backed
 * surface. Albums, thumbnails and badges are found by colour through where(), so each colour used
 * in a test must be unique on screen. The qualifiers fix a 360x640 dp screen at xhdpi, a 720x1280
 * px frame, which the fixed pixel coordinates below rely on. Each gesture is followed by
 * Device.settle so animations and loading finish before asserting.
 */
package com.privono.lib.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.privono.lib.ResourceIds;
import com.privono.lib.album.AlbumState;

import host.BitmapSurface;
import host.Device;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The jobs of the launcher start over photos in the media provider, and the album rules
 * they rest on. Albums are found on the screen by the colour of their photos.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = BitmapSurface.class, qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartJobsTest {

	/**
	 * Set by start(), or by a test that builds its own photos; the helpers below read both.
	 */
	private ViewPhotoList activity;
	private PhotoView view;

	/** Two albums: Pets (red, then green on top) and Trip (blue). */
	private void start() throws Exception {
		// Boots before any photo is added; dog.jpg is added after cat.jpg, and the tests expect
		// the Pets cover to be green.
		Device.boot();
		Device.photo("DCIM/Pets/cat.jpg", 64, 48, Color.RED);
		Device.photo("DCIM/Pets/dog.jpg", 64, 48, Color.GREEN);
		Device.photo("DCIM/Trip/sea.jpg", 64, 48, Color.BLUE);
		// Launches the launcher intent and keeps the resulting activity.
		activity = Device.<ViewPhotoList>start(Device.launcher()).get();
		// The first PhotoView under the decor view; every touch event and frame capture goes
		// through it.
		view = Device.find(activity.getWindow().getDecorView(), PhotoView.class).get(0);
	}

	@Test
	public void j1StartShowsTheAlbumsAndFavouritesInTheOverlayAndTheQuickStart() throws Exception {
		// The favourite key holds the hash of the album's lower-cased absolute path; Locale.ROOT
		// makes the lower-casing the same under any default locale.
		String pets = new File(Device.storage(), "DCIM/Pets").getAbsolutePath().toLowerCase(Locale.ROOT);
		// commit() writes synchronously, and the value must be stored before start() so the
		// activity reads it at launch.
		prefs().edit().putInt("favo_0", pets.hashCode()).commit();
		start();
		// The Photostream entry comes first, ahead of the two folder albums.
		assertEquals(List.of("Photostream", "Pets", "Trip"), albums());
		Bitmap frame = BitmapSurface.frame(view);
		// In the 720x1280 frame, (116, 221) falls inside the first favourite slot, which shows the
		// green Pets cover.
		assertEquals("the first favourite slot shows Pets", Color.GREEN, frame.getPixel(116, 221));
		assertTrue("the second is free", frame.getPixel(356, 221) != Color.GREEN);
		assertNotNull("the Pets cover shows", where(frame, Color.GREEN));
		assertNotNull("the Trip cover shows", where(frame, Color.BLUE));
		// Robolectric records activities started from the launch; the next one queued is the quick
		// start screen.
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(ShowQuickStart.class.getName(), next.getComponent().getClassName());
	}

	@Test
	public void j1StartInGridModeShowsTheDefaultAlbumsThumbnails() throws Exception {
		// The stored value "1" selects grid mode, which the next assert confirms through
		// isSingleMode().
		prefs().edit().putString("sDefaultPhotoViewMode", "1").commit();
		start();
		assertFalse(view.isSingleMode());
		// All three photos, from both albums, are items of the album shown at start.
		assertEquals(3, activity.photoAdapter.getItemCount());
		Bitmap frame = BitmapSurface.frame(view);
		for (int color : new int[] { Color.RED, Color.GREEN, Color.BLUE }) {
			assertNotNull(where(frame, color));
		}
	}

	@Test
	public void j1WelcomeOnceTheEulaIsAcceptedThenWhatsNew() throws Exception {
		// With the EULA marked accepted, the first launch shows the welcome dialog.
		prefs().edit().putBoolean("eula.accepted.2", true).commit();
		start();
		assertTrue(Device.describe(activity).contains("dialog: Welcome"));
		// Once welcome is marked shown, a stored last version of 0 makes the next launch show
		// what's new.
		prefs().edit().putBoolean("welcome.shown", true).putInt("last.version", 0).commit();
		// A second launch gives a new activity, so the field is replaced.
		activity = Device.<ViewPhotoList>start(Device.launcher()).get();
		assertTrue(Device.describe(activity).contains("dialog: What's new"));
	}

	@Test
	public void j2TapAnAlbumOpensItsThumbnails() throws Exception {
		start();
		Point pets = where(BitmapSurface.frame(view), Color.GREEN);
		tap(pets);
		// Gives the album-opening animation time to finish before the item count is read.
		Device.settle(1000);
		assertEquals(2, activity.photoAdapter.getItemCount());
		// The open album's id looks up its entry in the adapter to read its name.
		assertEquals("Pets", activity.photoAdapter.getAlbumAt(view.getAlbum().getAlbumId()).name);
		Bitmap frame = BitmapSurface.frame(view);
		assertNotNull("the cat thumbnail shows", where(frame, Color.RED));
		// The activity's description carries the album title with its photo count.
		assertTrue(Device.describe(activity).contains("Pets (2 pics)"));
		// A swipe to the left brings in the next album.
		long t = SystemClock.uptimeMillis();
		// A 600 px swipe from right to left over 200 ms, at a height inside the 720x1280 frame.
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 650, 600, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 350, 600, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, 50, 600, 0));
		Device.settle(1000);
		assertEquals("Trip", activity.photoAdapter.getAlbumAt(view.getAlbum().getAlbumId()).name);
		// Trip holds only sea.jpg.
		assertEquals(1, activity.photoAdapter.getItemCount());
		// A long press on the fish bowl shows the album strip, where Pets opens again.
		activity.findViewById(ResourceIds.Ids.fishBowl).performLongClick();
		Device.settle(800);
		// With Trip's blue page shown, the first green spot is the Pets entry in the strip.
		Point strip = where(BitmapSurface.frame(view), Color.GREEN);
		assertTrue("the strip is at the bottom", strip.y > view.getHeight() / 2);
		tap(strip);
		Device.settle(1000);
		assertEquals("Pets", activity.photoAdapter.getAlbumAt(view.getAlbum().getAlbumId()).name);
	}

	@Test
	public void j2ALongAlbumPagesInWithTheVerticalSeekBarAndManyAlbumsWithTheAlbumSeekBar() throws Exception {
		// Builds its own photos instead of calling start(): 22 single-photo albums Z10 to Z31,
		// only Z31 magenta, plus 130 grey photos in Many whose last is green.
		Device.boot();
		for (int i = 10; i < 32; i++) {
			// The other albums use DKGRAY, far from magenta, so where() cannot confuse them.
			Device.photo("DCIM/Z" + i + "/a.jpg", 16, 12, i == 31 ? Color.MAGENTA : Color.DKGRAY);
		}
		for (int i = 0; i < 130; i++) {
			Device.photo("DCIM/Many/p" + i + ".jpg", 16, 12, i == 129 ? Color.GREEN : Color.GRAY);
		}
		activity = Device.<ViewPhotoList>start(Device.launcher()).get();
		view = Device.find(activity.getWindow().getDecorView(), PhotoView.class).get(0);
		// openPets taps the first green spot; here that opens the album with the green photo p129,
		// not Pets.
		openPets();
		// The page count before scrolling, to show that scrolling loads more.
		int pages = view.getPageCount();
		View seekBar = activity.findViewById(ResourceIds.Ids.albumSeekBarVert);
		assertFalse(seekBar.isShown());
		// A fast 700 px upward flick over 100 ms scrolls the long album; the vertical seek bar
		// appears only once it scrolls.
		drag(300, 1000, 300, 300, 100);
		assertTrue(seekBar.isShown());
		assertTrue(view.getPageCount() > pages);
		// With many albums the strip has its seek bar; its far end brings in the last album.
		activity.findViewById(ResourceIds.Ids.fishBowl).performLongClick();
		Device.settle(800);
		View albumBar = activity.findViewById(ResourceIds.Ids.albumSeekBarHorz);
		assertTrue(albumBar.isShown());
		// Before seeking, the magenta album is not in the strip.
		assertNull(where(BitmapSurface.frame(view), Color.MAGENTA));
		long t = SystemClock.uptimeMillis();
		// Touches run along the middle of the bar's height, from 5 px to 2 px short of its right
		// end.
		int y = albumBar.getHeight() / 2;
		albumBar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, y, 0));
		albumBar.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, albumBar.getWidth() / 2, y, 0));
		albumBar.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_MOVE, albumBar.getWidth() - 2, y, 0));
		albumBar.dispatchTouchEvent(MotionEvent.obtain(t, t + 300, MotionEvent.ACTION_UP, albumBar.getWidth() - 2, y, 0));
		// The longer settle lets the strip scroll and draw the album brought in.
		Device.settle(1500);
		assertNotNull(where(BitmapSurface.frame(view), Color.MAGENTA));
	}

	@Test
	public void j3TapAThumbnailOpensThePhotoToZoomByEdgeAndButtonsPanRotateThrowAndClose() throws Exception {
		start();
		openPets();
		// Opens the red cat thumbnail.
		tap(where(BitmapSurface.frame(view), Color.RED));
		Device.settle(1000);
		assertEquals(1, view.getImageCount());
		PhotoRenderer photo = view.getLastImage();
		// Kept to tell later whether a throw brought in a different photo.
		int cat = photo.getPageIndex();
		// The frame's centre lies inside the full-screen photo.
		assertEquals(Color.RED, BitmapSurface.frame(view).getPixel(view.getWidth() / 2, view.getHeight() / 2));
		assertEquals("quality at display size", 30, photo.getViewMode());
		float scale = photo.getScale();
		activity.findViewById(ResourceIds.Ids.button_zoom_in).performClick();
		Device.settle(500);
		assertTrue(photo.getScale() > scale);
		assertEquals("full quality once zoomed", 40, photo.getViewMode());
		scale = photo.getScale();
		activity.findViewById(ResourceIds.Ids.button_zoom_out).performClick();
		Device.settle(300);
		assertTrue(photo.getScale() < scale);
		int x = view.getWidth() / 2;
		int y = view.getHeight() / 2;
		// Horizontal origin before a slow drag of +100 px in x and +50 px in y.
		int left = photo.getOriginX();
		drag(x, y, x + 100, y + 50, 800);
		// Only x is checked; the origin moves by exactly the drag's x distance.
		assertEquals("a slow drag pans", left + 100, photo.getOriginX());
		// The rotation angle is private, so it is read through reflection.
		Field angle = PhotoRenderer.class.getDeclaredField("rotationAngle");
		angle.setAccessible(true);
		// Starts 15 px inside the photo's top-left origin and pulls up and right, a corner grab
		// that rotates instead of panning.
		drag(photo.getOriginX() + 15, photo.getOriginY() + 15, photo.getOriginX() + 200, photo.getOriginY() - 100, 800);
		assertTrue("a corner drag rotates", (Float) angle.get(photo) != 0f);
		// The same 500 px distance in only 200 ms counts as a throw rather than a pan.
		drag(x, y, x - 500, y, 200);
		Device.settle(1500);
		// A throw replaces the photo, so one image stays open.
		assertEquals(1, view.getImageCount());
		photo = view.getLastImage();
		assertTrue("a throw brings in the next photo", photo.getPageIndex() != cat);
		scale = photo.getScale();
		// 10 px above the photo's lower edge, so the drag starts on that edge.
		int bottom = photo.getOriginY() + photo.getDisplayHeight() - 10;
		drag(x, bottom, x, bottom + 150, 800);
		assertTrue("dragging the bottom edge out zooms", photo.getScale() > scale);
		// A double tap closes it: two presses of 150 ms, 300 ms apart.
		long t = SystemClock.uptimeMillis();
		// Runs twice, at t and t + 300; each press lifts 150 ms after it goes down.
		for (long at = t; at <= t + 300; at += 300) {
			view.dispatchTouchEvent(MotionEvent.obtain(at, at, MotionEvent.ACTION_DOWN, x, y, 0));
			view.dispatchTouchEvent(MotionEvent.obtain(at, at + 150, MotionEvent.ACTION_UP, x, y, 0));
		}
		Device.settle(600);
		assertEquals(0, view.getImageCount());
	}

	@Test
	public void j4AVideoShowsWithItsBadgeAndATapHandsItToAPlayer() throws Exception {
		Device.boot();
		// The video is added to Pets before start() adds the two photos.
		Device.video("DCIM/Pets/clip.mp4", 64, 48, Color.MAGENTA);
		start();
		openPets();
		Bitmap frame = BitmapSurface.frame(view);
		Point video = where(frame, Color.MAGENTA);
		assertNotNull("the video's frame shows", video);
		// The badge is located by the exact colour the test expects it to draw in.
		assertNotNull("with the video badge", where(frame, 0xff3060e0));
		tap(video);
		Device.settle(800);
		Intent play = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, play.getAction());
		// The player gets a URI in the external video collection of the media provider.
		assertTrue(play.getDataString(), play.getDataString().startsWith("content://media/external/video/media/"));
	}

	@Test
	public void j5LongPressMarksAndTapUnmarks() throws Exception {
		start();
		openPets();
		Point cat = where(BitmapSurface.frame(view), Color.RED);
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, cat.x, cat.y, 0));
		// Holding the press 1000 ms before lifting makes it a long press.
		Device.settle(1000);
		// The up event uses the current time so the press lasts as long as the settle did.
		view.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, cat.x, cat.y, 0));
		Device.settle(500);
		assertEquals(1, view.getAllItems().length);
		// Marking a thumbnail shows the Share action.
		assertTrue(Device.describe(activity).contains("text: Share"));
		tap(cat);
		Device.settle(500);
		assertEquals(0, view.getAllItems().length);
		// The menu item turns multi-select off, which the description then reports.
		assertTrue(shadowOf(activity).clickMenuItem(ResourceIds.Ids.unmark_thumbnail));
		Device.settle(300);
		assertTrue(Device.describe(activity).contains("Multi-select off"));
		// Turns multi-select back on, so the next tap marks the cat instead of opening it, and no
		// image opens.
		assertTrue(shadowOf(activity).clickMenuItem(ResourceIds.Ids.mark_thumbnail));
		tap(cat);
		Device.settle(500);
		assertEquals(1, view.getAllItems().length);
		assertEquals(0, view.getImageCount());
	}

	@Test
	public void j5MultiSelectButtonMarksAndUnmarksAlbums() throws Exception {
		start();
		// Multi-select makes album taps mark rather than open.
		activity.findViewById(ResourceIds.Ids.button_gallery_multiselect).performClick();
		Device.settle(300);
		Point pets = where(BitmapSurface.frame(view), Color.GREEN);
		tap(pets);
		Device.settle(500);
		// A marked album gets a render rect titled with its name.
		assertEquals("Pets", view.getRenderRects()[0].getTitle());
		tap(pets);
		Device.settle(500);
		assertEquals(0, view.getRenderRects().length);
		// A second press of the button turns multi-select off.
		activity.findViewById(ResourceIds.Ids.button_gallery_multiselect).performClick();
		Device.settle(300);
		assertTrue(Device.describe(activity).contains("Multi-select off"));
	}

	@Test
	public void j6DetailsDialogAndInfoOverlay() throws Exception {
		// With the data overlay on, the opened photo's title shows as text.
		prefs().edit().putBoolean("sImageShowDataOverlay", true).commit();
		start();
		openPets();
		tap(where(BitmapSurface.frame(view), Color.RED));
		Device.settle(1000);
		assertTrue(Device.describe(activity).contains("text: cat"));
		assertTrue(shadowOf(activity).clickMenuItem(ResourceIds.Ids.menu_image_details));
		Device.settle(300);
		String details = Device.describe(activity);
		// The resolution line comes from the 64x48 photo written by the device.
		assertTrue(details, details.contains("Title: cat") && details.contains("Resolution: 64 x 48px")
				&& details.contains("Size: ") && details.contains("Date Taken: "));
	}

	@Test
	public void albumRulesLeaveOutEmptyHiddenNonImageAndTrash() throws Exception {
		Device.boot();
		// A folder with no files.
		new File(Device.storage(), "DCIM/Empty").mkdirs();
		File notes = new File(Device.storage(), "DCIM/Notes/notes.txt");
		notes.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(notes)) {
			out.write("no image".getBytes());
		}
		// Scans a text file so the provider holds a non-image entry under DCIM/Notes.
		Device.provider().scanFile(notes);
		File secret = Device.photo("DCIM/Secret/a.jpg", 64, 48, Color.YELLOW);
		// A photo under the trash folder, which TrashJobsTest uses.
		Device.photo("FishBowlPhoto/.trash/old.jpg", 64, 48, Color.CYAN);
		// Hides Secret with the same lower-cased-path hash key scheme as the favourite slots.
		prefs().edit().putBoolean("hide_album" + secret.getParentFile().getAbsolutePath().toLowerCase(Locale.ROOT).hashCode(), true).commit();
		start();
		// Only the two albums that start() adds, plus Photostream, remain.
		assertEquals(List.of("Photostream", "Pets", "Trip"), albums());
		assertEquals(3, activity.photoAdapter.getAlbums()[0].flags);
	}

	@Test
	public void aFileThatIsNoImageShowsAPlaceholderAmongThePhotos() throws Exception {
		Device.boot();
		File broken = new File(Device.storage(), "DCIM/Pets/broken.jpg");
		broken.getParentFile().mkdirs();
		// Writes plain text under a .jpg name so it cannot decode.
		try (FileOutputStream out = new FileOutputStream(broken)) {
			out.write("no image".getBytes());
		}
		Device.provider().scanFile(broken);
		start();
		openPets();
		Bitmap frame = BitmapSurface.frame(view);
		// The broken file counts as an item next to cat and dog.
		assertEquals(3, activity.photoAdapter.getItemCount());
		assertNotNull("the broken file shows the placeholder", where(frame, 0xffe79221));
		assertNotNull("the photos beside it still load", where(frame, Color.RED));
	}

	/** Opens the album whose cover is green. */
	private void openPets() {
		// Taps the first green spot, then waits for the album to open.
		tap(where(BitmapSurface.frame(view), Color.GREEN));
		Device.settle(1000);
	}

	/**
	 * Album names in the adapter's order.
	 */
	private List<String> albums() {
		List<String> names = new ArrayList<>();
		for (AlbumState album : activity.photoAdapter.getAlbums()) {
			names.add(album.name);
		}
		return names;
	}

	private static android.content.SharedPreferences prefs() {
		// The tests write to this file before start() so the activity reads the values at launch.
		return RuntimeEnvironment.getApplication().getSharedPreferences("app", Context.MODE_PRIVATE);
	}

	/** The first point of a frame that shows that colour, or null. */
	static Point where(Bitmap frame, int color) {
		// Samples every 4th pixel, row by row from the top, so the first hit is the topmost, then
		// leftmost, match.
		for (int y = 0; y < frame.getHeight(); y += 4) {
			for (int x = 0; x < frame.getWidth(); x += 4) {
				int c = frame.getPixel(x, y);
				// Matches when the red, green and blue differences add up to under 40, ignoring
				// alpha; grey 0x888888 against DKGRAY 0x444444 differs by 3 × 68 = 204, so they
				// never match.
				if (Math.abs(Color.red(c) - Color.red(color)) + Math.abs(Color.green(c) - Color.green(color))
						+ Math.abs(Color.blue(c) - Color.blue(color)) < 40) {
					// Moves 8 px into the matching area so a tap lands inside it rather than on
					// its edge.
					return new Point(x + 8, y + 8);
				}
			}
		}
		// Callers assert on null to show a colour is absent.
		return null;
	}

	/** A drag of that many milliseconds in five steps, the clock settling after it. */
	private void drag(int x0, int y0, int x1, int y1, long ms) {
		// Each event shares this down time, so together they form one gesture.
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
		// Moves go out at ms·i/5 and reach i/4 of the way, so the last move hits the end point at
		// 4/5 of the time; for 800 ms they come at 160, 320, 480 and 640 ms at 25 %, 50 %, 75 %
		// and 100 %.
		for (int i = 1; i <= 4; i++) {
			view.dispatchTouchEvent(MotionEvent.obtain(t, t + ms * i / 5, MotionEvent.ACTION_MOVE,
					x0 + (x1 - x0) * i / 4, y0 + (y1 - y0) * i / 4, 0));
		}
		// The up comes at the full duration, which sets the speed that tells a pan from a throw.
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + ms, MotionEvent.ACTION_UP, x1, y1, 0));
		Device.settle(500);
	}

	private void tap(Point at) {
		// A press lifted after 60 ms; no settle follows, so callers wait themselves.
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, at.x, at.y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, at.x, at.y, 0));
	}
}
