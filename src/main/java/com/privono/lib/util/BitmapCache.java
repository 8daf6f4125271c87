/*
 * Decodes drawable resources once and keeps each Bitmap by resource id for reuse; a single lock
 * serialises lookup, decoding and recycling.
 */
package com.privono.lib.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.util.HashMap;
import java.util.concurrent.locks.ReentrantLock;

public final class BitmapCache {

	private final ReentrantLock lock = new ReentrantLock();
	private final HashMap<Integer, Bitmap> bitmaps = new HashMap<Integer, Bitmap>();

	/**
	 * Decodes at full size in RGB_565 while holding the lock, so concurrent callers wait. A failed
	 * decode or out-of-memory error returns null and caches nothing, so the next call retries;
	 * only other exceptions are logged.
	 */
	public final Bitmap getBitmap(Context context, int resId) {
		Bitmap b = null;
		try {
			lock.lock();
			b = bitmaps.get(resId);
			if (b == null) {
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inPreferredConfig = Bitmap.Config.RGB_565;
				options.inSampleSize = 1;
				b = BitmapFactory.decodeResource(context.getResources(), resId, options);
				if (b != null) {
					bitmaps.put(resId, b);
				}
			}
		} catch (OutOfMemoryError e) {
			b = null;
		} catch (Exception e) {
			AppLog.logError("BitmapCache", e, null);
			b = null;
		} finally {
			lock.unlock();
		}
		return b;
	}

	/**
	 * Bitmaps handed out earlier are recycled too and must no longer be drawn; the next getBitmap
	 * for an id decodes it afresh.
	 */
	public final void recycleAll() {
		try {
			lock.lock();
			for (Bitmap b : bitmaps.values()) {
				try {
					if (b != null && !b.isRecycled()) {
						b.recycle();
					}
				} catch (Exception e) {
					AppLog.logError("BitmapCache", e, null);
				}
			}
			bitmaps.clear();
		} catch (Exception e) {
			AppLog.logError("BitmapCache", e, null);
		} finally {
			lock.unlock();
		}
	}
}
