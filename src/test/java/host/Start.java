package host;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.privono.lib.album.AlbumState;
import com.privono.lib.viewer.MediaAdapter;
import com.privono.lib.viewer.PhotoView;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import statsserver.StatsServer;

/**
 * The start command (README): runs the app from its launcher over the photos of a folder, the
 * way a device would, saves the screen to target/screen.png and prints what it shows. Not part
 * of the test run: `mvn -q test -Pstart -Dphotos=DIR`.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = BitmapSurface.class, qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	@Test
	public void start() throws Exception {
		File photos = new File(System.getProperty("photos", "photos")).getAbsoluteFile();
		StatsServer stats = new StatsServer(0);
		System.setProperty("privono.stats.url", stats.url());
		Device.boot();
		int scanned = Device.putTree(photos, new File(Device.storage(), photos.getName()));
		System.out.println("Photos and videos put on the device: " + scanned + " (from " + photos + ")");

		Activity activity = Device.start(Device.launcher()).get();
		Device.settle(3000);

		MediaAdapter adapter = (MediaAdapter) field(activity, "photoAdapter");
		System.out.println("Albums:");
		for (AlbumState album : adapter.getAlbums()) {
			System.out.println("  " + album.name + " (" + album.flags + ")");
		}
		PhotoView view = Device.find(activity.getWindow().getDecorView(), PhotoView.class).get(0);
		AlbumState open = adapter.getAlbumAt(view.getAlbum().getAlbumId());
		String name = open != null ? open.name : String.valueOf(view.getAlbum().getAlbumId());
		if (view.isSingleMode()) {
			// The start mode shows the album list; the default album opens from it.
			System.out.println("Open album: " + name + " (" + (open != null ? open.flags : 0)
					+ " items), under the album list");
		} else {
			System.out.println("Open album: " + name + ", items: " + adapter.getItemCount());
		}
		System.out.print(Device.describe(activity));

		Bitmap screen = Device.screen(activity);
		File out = new File("target/screen.png");
		try (FileOutputStream png = new FileOutputStream(out)) {
			screen.compress(Bitmap.CompressFormat.PNG, 100, png);
		}
		System.out.println("Screen saved to " + out.getAbsolutePath());
		stats.stop();
	}

	private static Object field(Object owner, String name) throws ReflectiveOperationException {
		Field f = owner.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(owner);
	}
}
