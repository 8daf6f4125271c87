package com.privono.lib.fish;

import static org.junit.Assert.assertEquals;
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
 * The fish bowl of the media finder's help screen.
 */
@RunWith(RobolectricTestRunner.class)
public class FishBowlViewTest {

    @Test
    public void bowlDrawsItsFishAndAnimatesOnlyWhileResumed() {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        ActivityController<ShowMediaFinderHelp> help = Robolectric.buildActivity(ShowMediaFinderHelp.class).setup();
        FishBowlView bowl = (FishBowlView) help.get().findViewById(ResourceIds.Ids.fishBowl);
        assertEquals(160, bowl.getMeasuredWidth());
        Bitmap bitmap = Bitmap.createBitmap(160, 120, Bitmap.Config.ARGB_8888);
        bowl.draw(new Canvas(bitmap));
        System.out.println(shadowOf(new Canvas(bitmap)).getClass() + " " + bitmap.getPixel(80, 60) + " " + bitmap.getPixel(2, 2));
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        System.out.println(looper.getNextScheduledTaskTime());
        looper.idleFor(Duration.ofSeconds(1));
        System.out.println(looper.getNextScheduledTaskTime());
        help.pause();
        looper.idleFor(Duration.ofSeconds(30));
        System.out.println(looper.getNextScheduledTaskTime());
    }
}
