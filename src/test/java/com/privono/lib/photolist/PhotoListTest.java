/*
 * Makes files under StorageUtils' preferred path with rising modification times, then loads them
 * through FileListSource, PhotoListLocker and PhotoListMaster, stepping each list with moveToNext
 * and reading its path, type, date and orientation. The trash album is keyed by -2147483647, which
 * is Integer.MIN_VALUE + 1, and locker folders are keyed by PhotoUtil.pathHash. The last test
 * boots the Device helper, adds photos and a video, and rewrites their date_added so the merged
 * order and an album's lastSeen can be checked.
 */
package com.privono.lib.photolist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ContentValues;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.privono.lib.album.Album;
import com.privono.lib.album.AlbumState;
import com.privono.lib.album.MediaItem;
import com.privono.lib.util.AlbumIdCache;
import com.privono.lib.util.PhotoSettings;
import com.privono.lib.util.PhotoUtil;
import com.privono.lib.util.StorageUtils;
import com.privono.lib.util.UriUtil;

import host.Device;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

/** The photo lists over the trash and locker folders, and PhotoListMaster over them. */
@RunWith(RobolectricTestRunner.class)
public class PhotoListTest {

    private Activity activity;

    @Before
    public void setUp() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        StorageUtils.reset();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // PhotoSettings is attached to the activity before any list is built, because the cover
        // test later reads and writes album preferences through it.
        PhotoSettings.attachPreferences(activity);
    }

    private static File dirWith(String sub, String... names) throws Exception {
        File dir = new File(StorageUtils.resolvePreferredPath(sub));
        dir.mkdirs();
        // The += runs before each use, so the first name gets 2,000,000 ms and each later one
        // another 1,000,000; for a, c, b and notes that gives 2e6, 3e6, 4e6 and 5e6.
        long time = 1000000L;
        for (String name : names) {
            File f = new File(dir, name);
            f.createNewFile();
            f.setLastModified(time += 1000000L);
        }
        return dir;
    }

    @Test
    public void trashFilesNewestFirstAndTheTrashAlbum() throws Exception {
        File trash = dirWith("FishBowlPhoto/.trash", "a.jpg", "c.mp4", "b.png", "notes.txt");
        FileListSource list = new FileListSource(activity, PhotoSettings.PageSort.DATE_DESC);
        assertTrue(list.loadCursor(new Album(trash.getAbsolutePath(), -2147483647)));
        // notes.txt is not counted, leaving three files; with DATE_DESC the newest, b.png at 4e6,
        // comes first, then c.mp4 and then a.jpg.
        assertEquals(3, list.getCount());
        String[] order = { "b.png", "c.mp4", "a.jpg" };
        // The two picture files report type 9 and the mp4 reports 10.
        int[] types = { 9, 10, 9 };
        for (int i = 0; i < 3; i++) {
            assertTrue(list.moveToNext());
            assertEquals(order[i], list.getPath());
            assertEquals(types[i], list.getType());
        }
        assertFalse(list.moveToNext());

        AlbumIdCache albums = new AlbumIdCache();
        // loadAlbums with a null second argument puts exactly one album, Trash, into the cache.
        assertTrue(new FileListSource(activity, PhotoSettings.PageSort.DATE_DESC).loadAlbums(albums, null));
        AlbumState album = albums.getByBucketId(-2147483647);
        assertEquals("Trash", album.name);
        assertEquals(3, album.flags);
        assertEquals(1, albums.size());
    }

    @Test
    public void lockedFilesParsedFromTheirNames() throws Exception {
        // The modification times would order these as b, IMG_1, clip, plain; plain.jpg has neither
        // the .fbi nor the .fbv suffix, so three files are listed.
        File dir = dirWith("FishBowlPhoto/.ztmp/Holiday", "1800_0_b.jpg.fbi", "1600_90_IMG_1.jpg.fbi",
                "1700_0_clip.mp4.fbv", "plain.jpg");
        PhotoListLocker list = new PhotoListLocker(activity, PhotoSettings.PageSort.DATE_ASC);
        assertTrue(list.loadCursor(new Album(dir.getAbsolutePath(), PhotoUtil.pathHash(dir))));
        assertEquals(3, list.getCount());
        assertTrue(list.moveToNext());
        // With DATE_ASC, IMG_1 comes first with date 1600, read from its name prefix rather than
        // its modification time, and clip with 1700 comes next.
        assertEquals(1600, list.getDateTaken());
        assertEquals(90, list.getOrientation());
        // The path is the bare name without extension or suffix, and the type is 11 for .fbi and
        // 12 for .fbv.
        assertEquals("IMG_1", list.getPath());
        assertEquals(11, list.getType());
        assertTrue(list.moveToNext());
        assertEquals("clip", list.getPath());
        assertEquals(12, list.getType());

        // saved covers: the album's own stays, a Photostream cover whose file is gone is dropped
        int id = PhotoUtil.pathHash(dir);
        // The album's own cover points at a file that exists in the folder.
        String cover = UriUtil.buildFileUri(dir.getAbsolutePath(), "1600_90_IMG_1.jpg.fbi");
        PhotoSettings.setAlbumPref(id, new MediaItem(cover, 11, (short) 0));
        // The Integer.MIN_VALUE entry points at gone.jpg.fbi, which was never created.
        PhotoSettings.setAlbumPref(Integer.MIN_VALUE,
                new MediaItem(UriUtil.buildFileUri(dir.getAbsolutePath(), "gone.jpg.fbi"), 11, (short) 0));
        AlbumIdCache albums = new AlbumIdCache();
        // A single loadAlbums call both fills the album, taking its lockToken from the saved
        // cover, and drops the entry whose file is missing.
        new PhotoListLocker(activity, PhotoSettings.PageSort.DATE_ASC).loadAlbums(albums, null);
        AlbumState album = albums.getByBucketId(id);
        assertEquals("Holiday", album.name);
        assertEquals(3, album.flags);
        assertEquals(cover, album.lockToken);
        assertNotNull(PhotoSettings.getAlbumPref(id));
        assertNull(PhotoSettings.getAlbumPref(Integer.MIN_VALUE));
    }

    @Test
    public void masterKeepsItsOrderAndSizeOnReload() throws Exception {
        // With times a=2e6, c=3e6 and b=4e6, DATE_ASC gives a, c, b.
        File trash = dirWith("FishBowlPhoto/.trash", "a.jpg", "c.mp4", "b.png");
        PhotoListMaster master = new PhotoListMaster(activity, null, PhotoSettings.PageSort.DATE_ASC, true);
        Album album = new Album(trash.getAbsolutePath(), -2147483647);
        // Reloading the same master twice must still give 3 items, not 6, in the same order.
        for (int pass = 0; pass < 2; pass++) {
            master.reload(album);
            assertEquals(3, master.size());
            assertTrue(master.getNameAt(0).endsWith("/a.jpg"));
            assertTrue(master.getNameAt(2).endsWith("/b.png"));
            // The middle item, c.mp4, gives 10, the same number the trash list reported as its
            // type.
            assertEquals(10, master.getIdAt(1));
        }
    }

    private void added(Uri table, String name, long seconds) {
        ContentValues values = new ContentValues();
        values.put("date_added", seconds);
        // Exactly one row must match the display name, so a name clash fails here instead of
        // skewing the order.
        assertEquals(1, activity.getContentResolver().update(table, values, "_display_name = ?", new String[] { name }));
    }

    @Test
    public void photosAndVideosByDateAddedAndTheAlbumsLastAdded() throws Exception {
        Device.boot();
        Device.photo("DCIM/Trip/a.jpg", 8, 8, Color.RED);
        Device.video("DCIM/Trip/b.mp4", 8, 8, Color.BLUE);
        Device.photo("DCIM/Trip/c.jpg", 8, 8, Color.GREEN);
        // The rows get a=1000, b=2000 and c=3000 seconds, which interleaves the two tables.
        added(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "a.jpg", 1000);
        added(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "b.mp4", 2000);
        added(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "c.jpg", 3000);

        // oldest added first across the photo and the video list: photo, video, photo
        PhotoListMaster master = new PhotoListMaster(activity, null, PhotoSettings.PageSort.DATE_ADD_ASC, true);
        master.reload(new Album(Integer.MIN_VALUE));
        assertEquals(3, master.size());
        // getIdAt gives 1 for each photo and 5 for the video, so the order a, b, c reads as 1, 5,
        // 1.
        assertEquals(1, master.getIdAt(0));
        assertEquals(5, master.getIdAt(1));
        assertEquals(1, master.getIdAt(2));

        // the album's last-added date is the newest photo's date added
        AlbumIdCache albums = new AlbumIdCache();
        new MediaStoreListSource(activity, 1, null, PhotoSettings.PageSort.DATE_ADD_DESC).loadAlbums(albums, null);
        // The album's bucket id is the pathHash of DCIM/Trip under the device storage, and its
        // lastSeen must equal c.jpg's 3000.
        assertEquals(3000, albums.getByBucketId(PhotoUtil.pathHash(new File(Device.storage(), "DCIM/Trip"))).lastSeen);
    }
}
