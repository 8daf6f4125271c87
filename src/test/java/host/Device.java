package host;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Environment;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.privono.lib.util.StorageUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

/**
 * The device's part around the app under Robolectric: mounted storage with the user's photos,
 * the media provider that lists them, the launcher start, a surface for each SurfaceView, and a
 * look at the screen. Used by the start command and by the tests that run the app as it starts.
 */
public final class Device {

	private static MediaProvider provider;

	private Device() {
	}

	/**
	 * Mounts external storage (16 GiB, half of it free, as every other volume) and registers the media provider
	 * stand-in; returns it.
	 */
	public static MediaProvider boot() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowStatFs.registerStats(storage(), 4 * 1024 * 1024, 2 * 1024 * 1024, 2 * 1024 * 1024);
		ShadowStatFs.registerStats("/", 4 * 1024 * 1024, 2 * 1024 * 1024, 2 * 1024 * 1024);
		provider = Robolectric.setupContentProvider(MediaProvider.class, "media");
		scanOnMount();
		StorageUtils.reset();
		return provider;
	}

	public static MediaProvider provider() {
		return provider;
	}

	public static File storage() {
		return Environment.getExternalStorageDirectory();
	}

	/** Copies a folder tree into storage (folders kept, so each is an album) and scans it. */
	public static int putTree(File from, File into) throws IOException {
		File[] files = from.listFiles();
		if (files == null) {
			return 0;
		}
		into.mkdirs();
		for (File f : files) {
			File to = new File(into, f.getName());
			if (f.isDirectory()) {
				putTree(f, to);
			} else {
				Files.copy(f.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
		}
		return provider.scanTree(into);
	}

	/** Writes a JPEG photo of one colour at a path under storage and scans it in. */
	public static File photo(String path, int width, int height, int color) throws IOException {
		File file = new File(storage(), path);
		file.getParentFile().mkdirs();
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		provider.scanFile(file);
		return file;
	}

	/** The launcher intent that the manifest names. */
	public static Intent launcher() {
		Context context = RuntimeEnvironment.getApplication();
		return context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
	}

	/** Starts the activity of an intent, gives its SurfaceViews their surface and its window the focus, and lets it settle. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> ActivityController<T> start(Intent intent) throws ClassNotFoundException {
		Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
		ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
		for (SurfaceView view : find(controller.get().getWindow().getDecorView(), SurfaceView.class)) {
			int w = view.getWidth() > 0 ? view.getWidth() : view.getResources().getDisplayMetrics().widthPixels;
			int h = view.getHeight() > 0 ? view.getHeight() : view.getResources().getDisplayMetrics().heightPixels;
			BitmapSurface.give(view, w, h);
		}
		controller.windowFocusChanged(true);
		settle(1500);
		return controller;
	}

	/**
	 * Lets the app run for about that many milliseconds: the worker threads in real time, the main
	 * looper's clock along with it, so that delayed messages come due.
	 */
	public static void settle(long millis) {
		for (long t = 0; t < millis; t += 20) {
			shadowMainLooper().idleFor(Duration.ofMillis(20));
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return;
			}
		}
		shadowMainLooper().idle();
	}

	/** Every view of a type under a root, depth first. */
	public static <V extends View> List<V> find(View root, Class<V> type) {
		List<V> found = new ArrayList<>();
		if (type.isInstance(root)) {
			found.add(type.cast(root));
		}
		if (root instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) root;
			for (int i = 0; i < group.getChildCount(); i++) {
				found.addAll(find(group.getChildAt(i), type));
			}
		}
		return found;
	}

	/** The screen as drawn: the window, with what each SurfaceView shows composed in where it stands. */
	public static Bitmap screen(Activity activity) {
		View decor = activity.getWindow().getDecorView();
		Bitmap shot = Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(shot));
		return shot;
	}

	/** The visible texts of the window, the open dialog's texts and the last toast. */
	public static String describe(Activity activity) {
		StringBuilder out = new StringBuilder();
		for (TextView text : find(activity.getWindow().getDecorView(), TextView.class)) {
			if (text.isShown() && text.getText().length() > 0) {
				out.append("text: ").append(text.getText()).append('\n');
			}
		}
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			for (TextView text : find(dialog.getWindow().getDecorView(), TextView.class)) {
				if (text.isShown() && text.getText().length() > 0) {
					out.append("dialog: ").append(text.getText()).append('\n');
				}
			}
		}
		if (ShadowToast.getTextOfLatestToast() != null) {
			out.append("toast: ").append(ShadowToast.getTextOfLatestToast()).append('\n');
		}
		return out.toString();
	}

	/** Decodes a PNG or JPEG file's bounds; a quick check that a file is a picture. */
	public static boolean isPicture(File file) {
		BitmapFactory.Options o = new BitmapFactory.Options();
		o.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(file.getPath(), o);
		return o.outWidth > 0;
	}

	/** The system scanner's part: a mount broadcast (file: URI of a volume) scans that volume in. */
	private static void scanOnMount() {
		IntentFilter mount = new IntentFilter(Intent.ACTION_MEDIA_MOUNTED);
		mount.addDataScheme("file");
		RuntimeEnvironment.getApplication().registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				provider.scanTree(new File(intent.getData().getPath()));
			}
		}, mount);
	}

	/**
	 * Writes a video file at a path under storage whose first frame is one colour (the host reads
	 * frames through ShadowMediaMetadataRetriever, as it cannot decode video) and scans it in.
	 */
	public static File video(String path, int width, int height, int color) throws IOException {
		File file = new File(storage(), path);
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(new byte[2048]);
		}
		Bitmap frame = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		frame.eraseColor(color);
		ShadowMediaMetadataRetriever.addFrame(file.getPath(), 0, frame);
		provider.scanFile(file);
		return file;
	}
}
