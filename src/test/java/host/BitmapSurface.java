package host;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadow.api.Shadow;

/**
 * The window system's part for a SurfaceView, which Robolectric leaves out: a surface backed by
 * a bitmap. lockCanvas draws into it, unlockCanvasAndPost shows the frame, and {@link #give}
 * creates and sizes the surface as the window system would.
 */
@Implements(SurfaceView.class)
public class BitmapSurface extends ShadowSurfaceView {

	private final Holder holder = new Holder();

	@Override
	@Implementation
	protected SurfaceHolder getHolder() {
		return holder;
	}

	/**
	 * Shows the last posted frame where the view stands, as the window system composes a surface
	 * into the hole that the view punches in the window.
	 */
	@Implementation
	protected void dispatchDraw(Canvas canvas) {
		Bitmap frame;
		synchronized (holder) {
			frame = holder.posted;
		}
		if (frame != null) {
			canvas.drawBitmap(frame, 0, 0, null);
		}
	}

	/** Gives a SurfaceView (created under this shadow) a surface of the given size. */
	public static void give(SurfaceView view, int width, int height) {
		Holder h = ((BitmapSurface) Shadow.extract(view)).holder;
		h.size(width, height);
	}

	/** The last frame posted to the view's surface, or null before the first. */
	public static Bitmap frame(SurfaceView view) {
		Holder h = ((BitmapSurface) Shadow.extract(view)).holder;
		synchronized (h) {
			return h.posted == null ? null : h.posted.copy(Bitmap.Config.ARGB_8888, false);
		}
	}

	static final class Holder implements SurfaceHolder {
		private final List<Callback> callbacks = new ArrayList<>();
		private Bitmap back;
		private Bitmap posted;

		void size(int width, int height) {
			boolean created;
			synchronized (this) {
				created = back != null;
				back = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			}
			for (Callback cb : new ArrayList<>(callbacks)) {
				if (!created) {
					cb.surfaceCreated(this);
				}
				cb.surfaceChanged(this, android.graphics.PixelFormat.RGBA_8888, width, height);
			}
		}

		@Override public void addCallback(Callback callback) { callbacks.add(callback); }
		@Override public void removeCallback(Callback callback) { callbacks.remove(callback); }
		@Override public boolean isCreating() { return false; }
		@Override public void setType(int type) { }
		@Override public void setFixedSize(int width, int height) { }
		@Override public void setSizeFromLayout() { }
		@Override public void setFormat(int format) { }
		@Override public void setKeepScreenOn(boolean screenOn) { }
		@Override public Canvas lockCanvas() { return lockCanvas(null); }

		@Override
		public Canvas lockCanvas(Rect dirty) {
			synchronized (this) {
				return back == null ? null : new Canvas(back);
			}
		}

		@Override
		public void unlockCanvasAndPost(Canvas canvas) {
			synchronized (this) {
				posted = back.copy(Bitmap.Config.ARGB_8888, false);
			}
		}

		@Override
		public synchronized Rect getSurfaceFrame() {
			return back == null ? new Rect() : new Rect(0, 0, back.getWidth(), back.getHeight());
		}

		@Override public Surface getSurface() { return null; }
	}
}
