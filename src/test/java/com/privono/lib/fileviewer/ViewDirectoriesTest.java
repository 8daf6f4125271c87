/*
 * Builds a temporary DCIM tree and starts ViewDirectories through Robolectric with an intent that
 * carries a saved AlbumIdCache and the folder to open first, then drives it through its list rows,
 * breadcrumbs and menu items. start() registers Camera as a known album before launch, so that row
 * shows an extra line, and rowText() renders one adapter row to read its text. The scan tests
 * replace the AsyncTask executor before starting the activity: one runs work inline, and the other
 * holds it so a cancel can arrive first. Results are read back from the result intent through
 * Album's bundle constructor.
 */
package com.privono.lib.fileviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.privono.lib.ResourceIds;
import com.privono.lib.album.Album;
import com.privono.lib.album.AlbumState;
import com.privono.lib.util.AlbumIdCache;
import com.privono.lib.util.PhotoUtil;

import java.io.File;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/**
 * The media finder started as ViewPhotoList starts it (request 10), on a folder holding Camera
 * (an album already, one photo), Hidden (.nomedia, one photo), a video and a text file.
 */
@RunWith(RobolectricTestRunner.class)
public class ViewDirectoriesTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * JUnit makes a new instance for each test method, so setUp rebuilds these folders under a
     * fresh temporary root every time.
     */
    private File root, camera, hidden;

    @Before
    public void setUp() throws Exception {
        // TemporaryFolder deletes this tree after each test, so the files made here never carry
        // over between tests.
        root = tmp.newFolder("DCIM");
        camera = new File(root, "Camera");
        hidden = new File(root, "Hidden");
        camera.mkdir();
        hidden.mkdir();
        new File(camera, "a.jpg").createNewFile();
        new File(hidden, "b.jpg").createNewFile();
        // The .nomedia marker sits only in Hidden, so Camera's a.jpg and the root's c.mp4 are the
        // two media files outside a marked folder, which matches the count the scan test expects.
        new File(hidden, ".nomedia").createNewFile();
        new File(root, "c.mp4").createNewFile();
        new File(root, "notes.txt").createNewFile();
    }

    private ViewDirectories start() {
        AlbumIdCache cache = new AlbumIdCache();
        // The album is keyed by Camera's absolute path and its pathHash, the same pair the first
        // test later reads back from the result.
        AlbumState album = new AlbumState(camera.getAbsolutePath(), PhotoUtil.pathHash(camera));
        album.flags = 1;
        cache.add(album);
        cache.markLoaded();
        // The whole cache goes in as intent extras, and "currentDirectory" is the folder the
        // activity lists first.
        Intent intent = new Intent().putExtras(cache.saveToBundle());
        intent.putExtra("currentDirectory", root.getAbsolutePath());
        // setup() takes the activity through create, start and resume, so the list is filled
        // before the test reads it.
        return Robolectric.buildActivity(ViewDirectories.class, intent).setup().get();
    }

    private static String rowText(ViewDirectories activity, int position) {
        ListView list = activity.getListView();
        // Passing a null convertView makes the adapter build a fresh row, so the text can be read
        // without the ListView being laid out.
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(ResourceIds.Ids.file_text)).getText().toString();
    }

    @Test
    public void listsFolderBrowsesByCrumbAndReturnsItAsTheCallerReadsIt() throws Exception {
        ViewDirectories activity = start();
        ListView list = activity.getListView();
        // The root holds four entries: Camera, Hidden, c.mp4 and notes.txt.
        assertEquals(4, list.getAdapter().getCount());
        // Only Camera gets a second line, because only Camera is in the cache built by start().
        assertEquals("Camera\n1 file already added to the Gallery.", rowText(activity, 0));
        assertEquals("Hidden", rowText(activity, 1));
        assertEquals("c.mp4", rowText(activity, 2));

        // Clicking row 0 opens Camera, which leaves its single photo as the only row.
        shadowOf(list).performItemClick(0);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("a.jpg", rowText(activity, 0));
        LinearLayout crumbs = (LinearLayout) activity.findViewById(ResourceIds.Ids.bread_crumbs);
        // Counting from the end, the crumb before last leads back to the root, as the count of 4
        // that follows confirms.
        crumbs.getChildAt(crumbs.getChildCount() - 2).performClick();
        assertEquals(4, list.getAdapter().getCount());

        // Menu id 4 opens the help screen, which is checked through the next activity the shadow
        // records as started.
        activity.onOptionsItemSelected(new RoboMenuItem(4));
        assertEquals(ShowMediaFinderHelp.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // Row 0 is Camera again, so Camera is the folder that menu id 1 hands back before the
        // activity finishes.
        shadowOf(list).performItemClick(0);
        activity.onOptionsItemSelected(new RoboMenuItem(1));
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent data = shadowOf(activity).getResultIntent();
        // The result is read the way the caller reads it: an Album built from the extras, whose id
        // and folder must match Camera's pathHash and path.
        Album album = new Album(data.getExtras());
        assertEquals(PhotoUtil.pathHash(camera), album.getAlbumId());
        assertEquals(camera.getAbsolutePath(), album.getAlbumDir());
        assertTrue(data.getBooleanExtra("mustRefresh", false));
    }

    @Test
    public void scanFindsMediaOutsideHiddenFoldersAndAsksForRefresh() throws Exception {
        // Runnable::run makes the scan execute on the submitting thread as soon as it is queued,
        // and idling the main looper then delivers the toast and the result it posts.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ViewDirectories activity = start();
        activity.onOptionsItemSelected(new RoboMenuItem(2));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("2 photos and videos found", ShadowToast.getTextOfLatestToast());
        // The progress dialog shown for the scan has to be closed again once the scan is done.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        Album album = new Album(shadowOf(activity).getResultIntent().getExtras());
        assertTrue(album.isMinId());
        assertTrue(shadowOf(activity).getResultIntent().getBooleanExtra("mustRefresh", false));
    }

    @Test
    public void cancelledScanReportsAndChangesNothing() {
        // The paused executor holds the queued scan until runAll(), so the dialog's cancel reaches
        // the task before it has read any file, and the toast reports 0 files.
        PausedExecutorService executor = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(executor);
        ViewDirectories activity = start();
        activity.onOptionsItemSelected(new RoboMenuItem(2));
        ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
        dialog.cancel();
        shadowOf(Looper.getMainLooper()).idle();
        // The held work runs only after the cancel, and the second idle delivers whatever it posts
        // to the main thread.
        executor.runAll();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Search cancelled after 0 files.", ShadowToast.getTextOfLatestToast());
        // The test reads scanTask directly, so that field must stay visible to this package.
        assertTrue(activity.scanTask.isCancelled());
        // A cancelled scan sets no result, so the activity keeps RESULT_CANCELED.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }

    @Test
    public void hidesAndUnhidesTickedFolder() {
        ViewDirectories activity = start();
        ((FileListAdapter) activity.getListAdapter()).setSelectedPositions(new Integer[] {0});
        // With position 0 (Camera) ticked, menu id 3 creates .nomedia in Camera; ticking it again
        // and repeating the action removes the marker.
        activity.onOptionsItemSelected(new RoboMenuItem(3));
        assertTrue(new File(camera, ".nomedia").exists());
        assertTrue(shadowOf(activity).getResultIntent().getBooleanExtra("mustRefresh", false));
        ((FileListAdapter) activity.getListAdapter()).setSelectedPositions(new Integer[] {0});
        activity.onOptionsItemSelected(new RoboMenuItem(3));
        assertFalse(new File(camera, ".nomedia").exists());
    }
}
