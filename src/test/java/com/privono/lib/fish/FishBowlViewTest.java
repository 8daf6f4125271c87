package com.privono.lib.fish;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;

import com.privono.lib.ResourceIds;
import com.privono.lib.fileviewer.ShowMediaFinderHelp;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/**
 * The fish bowl where the media finder's help places it.
 */
@RunWith(RobolectricTestRunner.class)
public class FishBowlViewTest {

    private static String draw(FishBowlView bowl) {
        Canvas canvas = new Canvas(Bitmap.createBitmap(160, 120, Bitmap.Config.ARGB_8888));
        bowl.draw(canvas);
        return shadowOf(canvas).getDescription();
    }

    @Test
    public void bowlDrawsItsFishAndAnimatesOnlyWhileResumed() throws InterruptedException {
        ActivityController<ShowMediaFinderHelp> help = Robolectric.buildActivity(ShowMediaFinderHelp.class).setup();
        FishBowlView bowl = (FishBowlView) help.get().findViewById(ResourceIds.Ids.fishBowl);
        assertEquals(160, bowl.getMeasuredWidth());
        String first = draw(bowl);
        assertTrue(first, first.contains("drawable/fishbowl_empty") && first.contains("drawable/fish_"));

        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // The fish keeps wall-clock time: its first frame blinks, and half a second later it
        // shows another face.
        for (int i = 0; i < 10; i++) {
            Thread.sleep(50);
            looper.idleFor(Duration.ofMillis(50));
        }
        assertNotEquals(first, draw(bowl));
        assertTrue(looper.getNextScheduledTaskTime().toMillis() > 0);

        // A frame already posted (at most 10.5 s ahead) still comes once, and posts no other.
        help.pause();
        looper.idleFor(Duration.ofSeconds(11));
        assertEquals(Duration.ZERO, looper.getNextScheduledTaskTime());
    }
}
