/*
 * Calls Locker's static methods against files on shadow external storage; before each test,
 * freshStorage mounts that storage and resets StorageUtils. The tests cover create, unlock, reset
 * by answer and password change; a LockerNumber written to two files that no longer matches the
 * locker; recovery from a zeroed primary data file; and LockerFileNames turning a MediaItem into a
 * locked file name and parsing it back.
 */
package com.privono.lib.locker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.os.Environment;

import com.privono.lib.album.MediaItem;
import com.privono.lib.util.StorageUtils;

import java.io.File;
import java.nio.ByteBuffer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

/** The locker's files on external storage, and the locked file names. */
@RunWith(RobolectricTestRunner.class)
public class LockerTest {

    @Before
    public void freshStorage() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        StorageUtils.reset();
    }

    @Test
    public void createUnlockAndResetByAnswer() throws Exception {
        // the first use writes the files with the default password
        assertTrue(Locker.unlockLocker("fiSh#!"));
        // Create takes the new password, the reset question and its answer.
        assertTrue(Locker.createLocker("secret", "First pet?", "Tom Cat"));
        assertFalse("set up only once", Locker.createLocker("other", "q", "a"));
        // The password " secret " with spaces still unlocks but "Secret" does not, so surrounding
        // spaces are dropped while letter case counts.
        assertTrue(Locker.unlockLocker(" secret "));
        assertFalse(Locker.unlockLocker("fiSh#!"));
        assertFalse(Locker.unlockLocker("Secret"));
        assertEquals("First pet?", Locker.getResetQuestion());

        // A reset checks the stored answer, not the password, so passing the password as the
        // answer fails and the password is left unchanged.
        assertFalse("the password is not the answer", Locker.resetPassword("secret", "new"));
        assertFalse(Locker.resetPassword("dog", "new"));
        assertTrue(Locker.unlockLocker("secret"));
        // spaces and case of the answer do not count
        assertTrue(Locker.resetPassword("tomcat", "new"));
        assertTrue(Locker.unlockLocker("new"));
        assertFalse(Locker.unlockLocker("secret"));
        // A change needs the current password; after "new" becomes "newer", a second change from
        // "new" is refused.
        assertTrue(Locker.changePassword("new", "newer"));
        assertFalse(Locker.changePassword("new", "x"));
        assertTrue(Locker.unlockLocker("newer"));
    }

    @Test
    public void numberMismatchIsRefused() throws Exception {
        assertTrue(Locker.unlockLocker("fiSh#!"));
        // The same serialized LockerNumber(7) is written to both files; rewind() puts the buffer
        // position back to zero so the second write also starts from its first byte.
        ByteBuffer other = ByteBuffer.wrap(new LockerNumber(7).serialize());
        StorageUtils.writeFileBytes(other, new File(StorageUtils.resolvePreferredPath("FishBowlPhoto/.data/.ln")));
        other.rewind();
        StorageUtils.writeFileBytes(other, new File(StorageUtils.resolvePreferredPath("FishBowlPhoto/.fnumb")));
        try {
            // The unlock has to throw, so fail() stops the test if it returns normally.
            Locker.unlockLocker("fiSh#!");
            fail();
        } catch (LockerNumberMismatchException e) {
            // getErrorCode maps this exception to 4.
            assertEquals(4, Locker.getErrorCode(e));
        }
    }

    @Test
    public void damagedPrimaryFallsBackToBackup() throws Exception {
        assertTrue(Locker.createLocker("secret", "q", "a"));
        // The primary data file under .ztmp is overwritten with 528 zero bytes.
        File data = new File(StorageUtils.resolvePreferredPath("FishBowlPhoto/.ztmp/.ldata"));
        StorageUtils.writeFileBytes(ByteBuffer.wrap(new byte[528]), data);
        // The unlock still succeeds, and afterwards the primary file alone accepts the password
        // again.
        assertTrue(Locker.unlockLocker("secret"));
        // the primary is restored from the backup
        assertTrue(new LockerData(data).checkPassword("secret"));
    }

    @Test
    public void lockedNamesParseBack() {
        // The second argument is 1 here and 5 for the video below; the short is the orientation,
        // which appears as the second field of the name.
        MediaItem photo = new MediaItem("file:///sdcard/DCIM/IMG_1.jpg", 1, (short) 90);
        photo.filePath = "/sdcard/DCIM/IMG_1.jpg";
        // For a photo, the date taken in milliseconds becomes the name's prefix, followed by the
        // orientation, the original file name and the .fbi suffix.
        photo.dateTaken = 1700000000000L;
        String name = LockerFileNames.buildFileName(photo);
        assertEquals("1700000000000_90_IMG_1.jpg.fbi", name);
        assertEquals(1700000000000L, LockerFileNames.extractTimestamp(name));
        assertEquals(90, LockerFileNames.extractShort(name));
        assertEquals("IMG_1.jpg", LockerFileNames.extractTag(name));

        MediaItem video = new MediaItem("file:///sdcard/DCIM/v.mp4", 5, (short) 0);
        video.filePath = "/sdcard/DCIM/v.mp4";
        // The video's dateModified is in seconds, 1700000000, and the name carries it times 1000
        // as 1700000000000, with .fbv as the suffix.
        video.dateModified = 1700000000L;
        assertEquals("1700000000000_0_v.mp4.fbv", LockerFileNames.buildFileName(video));
    }
}
