/*
 * Robolectric test of a vertical seek bar: one touch down and up over a 40x400 bar with max 10
 * must call onStartTrackingTouch, report progress for each position, then call
 * onStopTrackingTouch.
 */
package com.privono.lib.widget;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The page seek bar is dragged vertically and tells its listener when tracking starts and stops,
 * which ViewPhotoList's listener needs before it acts on progress.
 */
@RunWith(RobolectricTestRunner.class)
public class VerticalSeekBarTest {

	@Test
	public void verticalDragReportsTrackingAndProgress() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		VerticalSeekBar bar = new VerticalSeekBar(activity, null);
		// Zero padding lets the whole 400 px height serve as the track.
		bar.setPadding(0, 0, 0, 0);
		bar.setMax(10);
		bar.layout(0, 0, 40, 400);
		final StringBuilder seen = new StringBuilder();
		bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public void onStartTrackingTouch(SeekBar s) {
				seen.append("start ");
			}

			public void onProgressChanged(SeekBar s, int progress, boolean fromUser) {
				seen.append(progress).append(' ');
			}

			public void onStopTrackingTouch(SeekBar s) {
				seen.append("stop");
			}
		});
		long t = SystemClock.uptimeMillis();
		// 120 of 400 px is 3 tenths of max 10, the 3 expected first.
		bar.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 120, 0));
		// 300 of 400 px gives 7.5, expected as 8; the up event also ends tracking.
		bar.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 20, 300, 0));
		assertEquals("start 3 8 stop", seen.toString());
		assertEquals(8, bar.getPositionForProgress(bar.getProgress()));
	}
}
