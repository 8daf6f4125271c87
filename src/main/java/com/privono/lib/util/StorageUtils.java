/*
 * Builds a lazily created, lock-guarded registry of storage volumes and offers static helpers that
 * resolve paths on those volumes and read, write, copy, move, list and delete files. On first use
 * the registry receives the Environment external storage directory and then at most one more
 * directory. That directory comes from a PhotoSettings.isBntvLarge override or a reflected
 * Environment method, then a forced PhotoSettings path, then a scan of /proc/mounts. Many helpers
 * resolve a relative base directory against the preferred volume: key 3 when
 * PhotoSettings.isForceUseSd is set, key 1 otherwise. File operations synchronize on the object
 * fileLocks.intern returns for the File involved, and many of them log through AppLog and return
 * null or false instead of throwing. reset() drops the registry so the next lookup rebuilds it.
 */
package com.privono.lib.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.StatFs;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.channels.ReadableByteChannel;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.locks.ReentrantLock;

public final class StorageUtils {
    
    /**
     * Maps the name of a possible public no-argument static method on android.os.Environment to
     * the name of its companion state method. initRegistry invokes the first key it finds and
     * records the matching value with the volume.
     */
    private final static HashMap<String, String> mountNames = new HashMap<String, String>();
    /**
     * Source of the monitor objects used to serialize file operations. Two calls lock each other
     * out only when intern returns the same object for their File arguments. File.equals compares
     * abstract pathnames, so "a/b" and "./a/b" are separate keys.
     */
    private final static WeakInterner fileLocks = new WeakInterner();

    static {
        mountNames.put("getExternalStorageDirectorySd", "getExternalStorageStateSd");
        mountNames.put("getRemovableStorageDirectory", "getRemovableStorageState");
        mountNames.put("getExtraExternalStorageDirectory", "getExtraExternalStorageState");
    }

    /**
     * Must be reentrant. initRegistry holds it while findExternalSdPath calls getStorage(1), which
     * re-enters requireRegistry and initRegistry on the same thread and locks again.
     */
    private static final ReentrantLock lock = new ReentrantLock();
    /**
     * Null means not yet built. It is set in initRegistry and cleared by reset(), both under lock.
     */
    private static volatile StorageVolumeList registry = null;
    
    /**
     * Every volume lookup passes through requireRegistry, so the first lookup of any kind triggers
     * the registry build.
     */
    private static StorageVolumeInfo getStorage(int type) {
        return requireRegistry().getVolume(type);
    }
    
    /**
     * Holds the lock across the lazy build and the read, so another thread never sees a registry
     * that is still being filled.
     */
    private static StorageVolumeList requireRegistry() {
        lock.lock();
        try {
            initRegistry();
            return registry;
        } finally {
            lock.unlock();
        }
    }

    /**
     * Runs with the lock held and does nothing when the registry already exists. Otherwise it
     * registers the primary volume and then searches for one extra directory, stopping at the
     * first source that yields one.
     */
    private static void initRegistry() {
        try {
            lock.lock();
            if (registry == null) {
                // The new list is published before it is filled. The nested getStorage(1) call
                // inside findExternalSdPath therefore finds this list with the primary volume in
                // it, instead of starting a second build. Moving this assignment below the search
                // would break that.
                registry = new StorageVolumeList();
                File sdCardDir = null;
                // Primary volume (1)
                StorageVolumeInfo primary = new StorageVolumeInfo(1,
                        (byte) 1, Environment.getExternalStorageDirectory());
                registry.addVolume(primary);

                // Records where the extra directory came from: 1 reflected Environment method, 2
                // device override, 3 /proc/mounts scan, 4 forced setting. A value of 0 means
                // nothing was found.
                int type = 0;
                String extStorState = null;
                
                // Bntv overrides
                if (PhotoSettings.isBntvLarge()) {
                    sdCardDir = new File("/mnt/ext_sdcard");
                    type = 2;
                } else {
                    // Class.getMethods returns methods in no particular order, so if a build
                    // exposes several of the mapped names, which one wins is unspecified.
                    for (Method m : Environment.class.getMethods()) {
                        if (m.getParameterTypes().length == 0) {
                            String mname = m.getName();
                            if (mountNames.containsKey(mname)) {
                                try {
                                    // Static method, so the receiver is null. Reflection failures
                                    // from this call are swallowed and the loop moves on to the
                                    // next method.
                                    Object result = m.invoke(null, (Object[]) null);
                                    if (result == null || !(result instanceof File)) {
                                        // A null or non-File result ends the whole search.
                                        // Remaining names are not tried, and the fallbacks below
                                        // take over.
                                        break;
                                    }
                                    sdCardDir = ((File) result);
                                    type = 1;
                                    extStorState = mountNames.get(mname);
                                    break;
                                } catch (IllegalArgumentException e) {
                                } catch (IllegalAccessException e) {
                                } catch (InvocationTargetException e) {
                                }
                            }
                        }
                    }
                }
                
                // Fallbacks run only when neither the override nor reflection produced a
                // directory. A forced path takes precedence over scanning mounts.
                if (sdCardDir == null) {
                    // Try forced method
                    if (PhotoSettings.getForceUseSdDir() != null) {
                        sdCardDir = new File(PhotoSettings.getForceUseSdDir());
                        type = 4;
                    } else {
                        // Now, fallback to hunting for it!
                        String sdPath = findExternalSdPath();
                        if (sdPath != null) {
                            sdCardDir = new File(sdPath);
                            type = 3;
                        }
                    }
                }
                    
                // The volume keeps the source code from type. Only the reflected case carries the
                // state method name; the others use the (int, byte, File) constructor.
                if (sdCardDir != null) {
                    // Secondary volume (3); a directory found through Environment also keeps its state method name
                    StorageVolumeInfo secondary = type == 1 ?
                            new StorageVolumeInfo((byte) type, sdCardDir, extStorState) :
                            new StorageVolumeInfo(3, (byte) type, sdCardDir);
                    registry.addVolume(secondary);
                }
            }            
        } finally {
            lock.unlock();
        }
        return;
    }
    
    /**
     * Find the external SD path using the /proc/mounts file. We have
     * to do our own filtering here, so we don't pick up the android_secure
     * or asec paths.
     */
    private static String findExternalSdPath() {
        // Returns the first mount point from a /proc/mounts line that starts with /dev and passes
        // isExternalMount. It returns null when the file is unreadable, nothing matches, or any
        // exception is logged.
        try {
            File mounts = new File("/proc/mounts");
            if (!mounts.canRead()) {
                return null;
            }
            
            ArrayList<String> lines = readLines(mounts);
            
            // Works only because initRegistry has already published the registry with the primary
            // volume. getFile() is read twice, and the primary path is used to exclude the primary
            // mount from the candidates.
            String primaryPath = getStorage(1).getFile() == null ? null :
                getStorage(1).getFile().getAbsolutePath();
            
            for (String line : lines) {
                // Limits candidates to device-backed mounts, so lines such as tmpfs or proc
                // entries are skipped.
                if (line.startsWith("/dev")) {
                    String path = mountPointOf(line);
                    if (path != null && isExternalMount(path, primaryPath)) {
                        return path;
                    }
                }
            }
            return null;
        } catch (Exception e) {
            AppLog.logError("Storage", e, null);
        }
        return null;
    }

    /**
     * Accepts a mount path whose last segment does not start with "." and contains "ext" or "sd"
     * (case-sensitive). The path must not be under /mnt/secure or /mnt/asec and must differ,
     * ignoring case, from the primary path. For example "/mnt/extSdCard" passes and
     * "/mnt/.android_secure" fails. Errors are logged and give false.
     */
    private static boolean isExternalMount(String path, String primaryPath) {
        try {
            /*
             * Make sure it's not one of these android secure or asec mounts. 
             */
            if (path != null
                    && !path.startsWith("/mnt/secure") && !path.startsWith("/mnt/asec")) {
                int i = path.lastIndexOf("/");
                // A single top-level segment such as "/data" (slash at index 0) is rejected unless
                // the path contains "sdcard". For "/sdcard", i is 0 and the segment checked is
                // "sdcard".
                if (i > 1 || path.contains("sdcard")) {
                    String potential = path.substring(i + 1);
                    return (!potential.startsWith(".") && (potential.contains("ext") || potential.contains("sd"))
                            && !path.equalsIgnoreCase(primaryPath));
                }
            }
        } catch (Exception e) {
            AppLog.logError("Storage", e, null);
        }
        
        return false;
    }
    
    /**
     * Get the token that follows the first whitespace in a /proc/mounts line
     * (the mount point).
     * 
     * @param text text line
     * @return the token or null if two whitespace characters follow each
     *          other before the token ends.
     */
    public static String mountPointOf(String text) {
        // Scans for the token between the first and second whitespace run. For
        // "/dev/block/vold/179:1 /mnt/sdcard vfat rw" the first space sets the flag and '/' then
        // sets idx. The next space sets end, which yields "/mnt/sdcard". A line with no
        // whitespace, or with nothing after it, returns null.
        char[] chars = text.toCharArray();
        int idx = -1;
        int end = -1;
        boolean foundWhiteSpace = false;
        for (int i = 0; i < chars.length; i++) {
            if (chars[i] == ' ' || chars[i] == '\t') {
                // Two whitespace characters in a row return null wherever they occur before the
                // token ends, even between the first and second field.
                if (foundWhiteSpace)
                    return null;
                foundWhiteSpace = true;

                if (idx != -1) {
                    end = i;
                    break;
                }
            }
            else if (foundWhiteSpace) {
                if (idx == -1)
                    idx = i;
                foundWhiteSpace = false;
            }
        }

        String charString = null;
        if (idx != -1) {
            // When the token runs to the end of the line, no closing whitespace set end, so the
            // array length bounds the substring.
            int dist = end != -1? end : chars.length;
            charString = new String(chars, idx, dist - idx);
        }

        return charString;
    }

    public static StorageVolumeList getRegistry() {
        return requireRegistry();
    }
    
    /**
     * Takes the same lock as the build, so a rebuild in progress completes before the registry is
     * cleared. The next lookup rescans all sources.
     */
    public static void reset() {
        try {
            lock.lock();
            registry = null;
        } finally {
            lock.unlock();
        }
    }

    /**
     * Key 3 is chosen when the setting forces SD use, key 1 otherwise. The result can be whatever
     * getVolume returns for that key, including a volume absent from the registry.
     */
    public static StorageVolumeInfo getPreferredStorage() {
        StorageVolumeInfo storageVol = PhotoSettings.isForceUseSd()?
                getStorage(3) : getStorage(1);
        return storageVol;
    }

    public static StorageVolumeInfo getPrimaryStorage() {
        return getStorage(1);
    }

    public static StorageVolumeInfo getSecondaryStorage() {
        return getStorage(3);
    }

    /**
     * Returns null for a null subPath or when there is no preferred volume. Callers that pass this
     * to new File(String, String) then resolve the child against nothing, that is, relative to the
     * working directory.
     */
    public static String resolvePreferredPath(String subPath) {
        String path = null;
        if (subPath != null) {
            StorageVolumeInfo preferredStorage = StorageUtils.getPreferredStorage();
            if (preferredStorage != null)
                path = preferredStorage.pathFor(subPath);
        }
        return path;
    }
    
    public static String resolvePrimaryPath(String subPath) {
        String path = null;
        if (subPath != null) {
            StorageVolumeInfo primaryStorage = getStorage(1);
            if (primaryStorage != null)
                path = primaryStorage.pathFor(subPath);
        }
        return path;
    }
    
    public static String resolveSecondaryPath(String subPath) {
        String path = null;
        if (subPath != null) {
            StorageVolumeInfo secondaryStorage = getStorage(3);
            if (secondaryStorage != null)
                path = secondaryStorage.pathFor(subPath);
        }
        return path;
    }
    
    /**
     * Picks the secondary volume when it exists, is not inferred, differs from the preferred
     * volume, and is mounted. Otherwise it picks the preferred volume when mounted, and otherwise
     * returns null.
     */
    public static StorageVolumeInfo getWritableStorage() {
        StorageVolumeInfo writable = null;
        StorageVolumeInfo secondary = null;
        try {
            secondary = getStorage(3);
            StorageVolumeInfo preferred = getPreferredStorage();
            // When the secondary equals the preferred volume, as with the force-SD setting, this
            // test fails and the choice falls through to the preferred check. That check returns
            // the same volume if it is mounted.
            if (secondary != null && !secondary.isInferred() && !secondary.equals(preferred)
                    && secondary.isMounted()) {
                writable = secondary;
            }

            if (writable != null) {
                return secondary;
            } else if (preferred.isMounted()) {
                return preferred;
            } else {
                return writable;
            }
        } catch (Exception e) {
            // Any exception reaching here, including a null preferred volume at the mounted check,
            // is raised before writable is assigned, so null is returned.
            AppLog.logError("Storage", e, null);
            return writable;
        }
    }

    /** 
     * Build the media path /mnt/media/name
     */
    public static String getMediaPath(String name) {
        // A null name is appended by StringBuffer as the text "null", giving "/mnt/media/null".
        StringBuffer buf = new StringBuffer();
        buf.append("/mnt/media");
        buf.append("/").append(name);
        return buf.toString();
    }

    /**
     * Check whether the file lies in your preferred storage.
     * @param file The file
     * @return True if the file is in your preferred storage.
     */
    public static boolean removeFromPreferred(File file) throws IOException {
        // Only reports whether the preferred volume contains the file; nothing is deleted here.
        // Null file or missing volume gives false. IOException from contains propagates.
        boolean result = false;
        if (file != null) {
            StorageVolumeInfo preferredVol = getPreferredStorage();
            if (preferredVol != null) {
                result = preferredVol.contains(file);
            }
        }
        return result;
    }
    
    /**
     * Same containment check against volume key 1.
     */
    public static boolean removeFromPrimary(File file) throws IOException {
        boolean result = false;
        if (file != null) {
            StorageVolumeInfo primaryVol = getStorage(1);
            if (primaryVol != null) {
                result = primaryVol.contains(file);
            }
        }
        return result;
    }
    
    /**
     * Same containment check against volume key 3. It is false when no secondary volume was
     * registered and getVolume yields null.
     */
    public static boolean removeFromSecondary(File file) throws IOException {
        boolean result = false;
        if (file != null) {
            StorageVolumeInfo secondaryVol = getStorage(3);
            if (secondaryVol != null) {
                result = secondaryVol.contains(file);
            }
        }
        return result;
    }

    /**
     * Check whether the path is a trash path
     * @param parent The parent path
     * @return True if not null and trash dir
     */
    public static boolean isTrashPath(String parent) {
        // Case-insensitive substring test after trimming, so
        // "/mnt/sdcard/FishBowlPhoto/.Trash/a.jpg" returns true, and so does any path that merely
        // contains that segment deeper down.
        return parent == null? false : parent.trim().toLowerCase().contains("FishBowlPhoto/.trash".toLowerCase());
    }

    /**
     * Read all bytes from a file
     * @param file The file
     * @return A buffer wrapping the bytes
     */
    public static ByteBuffer readFileBytes(File file) throws IOException {
        // Bytes are accumulated in memory while the per-file lock is held and wrapped only after
        // the lock is released. A missing file throws FileNotFoundException from the
        // FileInputStream constructor.
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        synchronized (fileLocks.intern(file)) { 
            BufferedInputStream stream = new BufferedInputStream(new FileInputStream(file), 2048);
            try {
                byte data[] = new byte[2048];
                int nbytes = 0;
                // A read of -1 at end of stream stops the loop. With a non-empty buffer read
                // blocks until at least one byte arrives, so 0 is not returned mid-file.
                while((nbytes = stream.read(data)) > 0) {
                    output.write(data, 0, nbytes);
                }       
                output.flush();
                stream.close();
            } finally {
                PhotoUtil.closeQuietly(stream);
            }
        }
        
        byte[] data = output.toByteArray();
        // The returned buffer has position 0 and limit equal to the file length; an empty file
        // gives a zero-length buffer.
        ByteBuffer bb = ByteBuffer.wrap(data);
        return bb;
    }

    /**
     * Writes the buffer's remaining bytes, from position to limit, and advances its position. The
     * caller must flip a freshly filled buffer first or nothing is written.
     */
    public static void writeFileBytes(ByteBuffer buffer, File file) throws IOException {
        synchronized (fileLocks.intern(file)) {
            FileChannel channel = null;
            try {
                // FileOutputStream without append truncates any existing file before the write.
                channel = new FileOutputStream(file).getChannel();
                channel.write(buffer);
            } finally {
                PhotoUtil.closeQuietly(channel);
            }     
        }
    }
    
    /**
     * Returns null when either argument is null. base is resolved against the preferred volume,
     * and a missing file throws FileNotFoundException from readLines.
     */
    public static ArrayList<String> readLinesFrom(String base, String fileName) throws IOException {
        ArrayList<String> lines = null;
        if (fileName != null && base != null) {
            lines = readLines(new File(resolvePreferredPath(base), fileName));
        }
        return lines;
    }
    
    /**
     * Returns every line without terminators. Null input gives null and an empty file gives an
     * empty list.
     */
    public static ArrayList<String> readLines(File file) throws IOException {
        BufferedReader reader = null;
        ArrayList<String> lines = null;
        // The reader is always null here, so this close call has no stream to act on.
        if (file == null) {
            PhotoUtil.closeQuietly(reader);
            return lines;
        }
        
        try {
            synchronized (fileLocks.intern(file)) {
                reader = new BufferedReader(new FileReader(file), 2048);
                String line;
                lines = new ArrayList<String>();
                while ((line = reader.readLine()) != null) {
                    lines.add(line);
                }
            }
        } finally {
            PhotoUtil.closeQuietly(reader);
        }
        return lines;
    }
    
    /**
     * Replaces the file under the preferred volume with one line per element, each followed by the
     * platform line separator. It returns false on null arguments, on directory creation failure,
     * or on any write error.
     */
    public static boolean writeLines(String base, String fileName, 
           ArrayList<String> lines) {
        BufferedWriter writer = null;
        if (fileName == null || base == null || lines == null) {
            PhotoUtil.closeQuietly(writer);
            return false;
        }
        
        try {
            // An empty list returns true before the file is touched, so an existing file keeps its
            // old contents.
            if (lines.size() <= 0) {
                return true;
            }
            
            File file = new File(resolvePreferredPath(base), fileName);
            File parentDir = file.getParentFile();
            // Parent directories are created before writing; if that fails nothing is written.
            if (!ensureDirectory(parentDir)) {
                return false;
            }
            
            synchronized (fileLocks.intern(file)) {
                writer = new BufferedWriter(new FileWriter(file, false), 2048);
                for (String content : lines) {
                    writer.write(content);
                    writer.newLine();
                }
            }
        } catch (FileNotFoundException e) {
            // A FileNotFoundException, such as when the path is a directory or cannot be opened,
            // returns false without logging. Other errors are logged.
            return false;
        } catch (Exception e) {
            AppLog.logError("Storage", e, null);
            return false;
        } finally {
            PhotoUtil.closeQuietly(writer);
        }
        
        return true;
    }
    
    /** 
     * Decode a bitmap below the preferred storage
     * @param baseDir The base directory relative to the preferred storage
     * @param photoPath The file path inside the base directory
     * @param opts Options to decode. Specify bounds decoding to only return
     *  the bounds and not the bitmap.
     * @return Returns the decoded bitmap or null
     */
    public static Bitmap decodeBitmap(String baseDir, String photoPath, BitmapFactory.Options opts) {
        // Null arguments or any exception yield null. With inJustDecodeBounds set in opts,
        // BitmapFactory fills the size fields and also returns null.
        Bitmap bitmap = null;
        try {
            if (photoPath != null && baseDir != null) {
                File file = new File(resolvePreferredPath(baseDir), photoPath);
                synchronized (fileLocks.intern(file)) {
                   bitmap = BitmapFactory.decodeFile(file.toString(), opts);
                }
            }
        } catch (Exception e) {
            AppLog.logError("Storage", e, null);
        }
        return bitmap;
    }

    /**
     * Always overwrites, with baseDir resolved against the preferred volume. A null resolved path
     * makes saveBitmapTo return null.
     */
    public static File saveBitmap(String baseDir, String destPath,
            Bitmap bitmap, int quality) {
        return saveBitmapTo(resolvePreferredPath(baseDir), destPath, bitmap, quality, true);
    }
    
    /** Saves the bitmap as JPEG to a file at the specified path. An existing file is
     * overwritten if overwrite is true, otherwise a numbered file name is used.
     * @param baseDir The base directory
     * @param destPath The desired path to save the bitmap
     * @param bitmap The source bitmap
     * @param quality The quality of the bitmap
     * @param overwrite True if you want to overwrite, false otherwise.
     * @return The saved file
     */
    public static File saveBitmapTo(String baseDir, String destPath,
            Bitmap bitmap, int quality, boolean overwrite) {
        // Returns the file actually written, which may carry a numbered name, or null on null
        // input, directory failure or IOException. Exceptions from Bitmap.compress are not caught
        // here.
        FileOutputStream sdOut = null;
        File file = null;
        if (bitmap == null || destPath == null || baseDir == null)
            return file;
        
        try {
            file = new File(baseDir, destPath);       
            File parentDir = file.getParentFile();
            if (!StorageUtils.ensureDirectory(parentDir)) {
                return null;
            }
            
            synchronized (fileLocks.intern(file)) {
                // Existence check and creation share one lock so another caller using the same
                // lock object cannot claim the name in between.
                if (file.exists()) {
                    if (overwrite) {
                        file.delete();
                        file.createNewFile();
                    } else {
                        /*
                         * Get a unique file. Add a numeric suffix
                         * e.g., separationBoothShot-1.jpg
                         */
                        file = StorageUtils.uniqueFile(baseDir, destPath);
                        file.createNewFile();
                    }
                } else {
                    file.createNewFile();
                }
            }
            
            // Locks again by the final File, which after uniqueFile may differ from the one locked
            // above.
            synchronized (fileLocks.intern(file)) {
                sdOut = new FileOutputStream(file);
                // Encodes as JPEG with the given quality. Bitmap.compress documents 0 to 100, with
                // higher meaning better quality.
                bitmap.compress(Bitmap.CompressFormat.JPEG, quality, sdOut);
            }

        } catch (IOException e) {
            AppLog.logError("Storage", e, null);
            return null;
        } finally {
            PhotoUtil.closeQuietly(sdOut);
        }

        return file;
    }
    
    /** Writes the input stream to the specified directory and filename.
     * @param destDir The destination directory
     * @param fileName The filename
     * @param stream The input stream
     * @return The saved file or null
     */
    public static File writeStreamToFile(File destDir, String fileName, InputStream stream) {
        // Copies the whole stream into destDir/fileName and never overwrites: an existing name
        // gets a numeric suffix. It returns null for null arguments or after a logged IOException.
        // Both channels are closed, and closing the read channel also closes the caller's stream.
        ReadableByteChannel inStream = null;
        FileChannel channelOut = null;
        File file = null;
        if (stream == null || destDir == null || fileName == null) {
            return file;
        }
        
        try {
            file = new File(destDir, fileName);

            synchronized (fileLocks.intern(file)) {
                // Unlike saveBitmapTo there is no overwrite option; any clash leads to a numbered
                // file.
                if (file.exists()) {
                    /*
                     * Get a unique file. Add a numeric suffix
                     * e.g., separationBoothShot-1.jpg
                     */
                    String baseDir = destDir.getAbsolutePath();
                    file = StorageUtils.uniqueFile(baseDir, fileName);
                    file.createNewFile();
                } else {
                    file.createNewFile();
                }
            }
            
            synchronized (fileLocks.intern(file)) {
                // A 4096-byte direct buffer carries data between the two channels.
                ByteBuffer buffer = ByteBuffer.allocateDirect(4096);
                inStream = Channels.newChannel(stream); 
                channelOut =new FileOutputStream(file).getChannel();
                
                while (true)
                {
                    // A read returning 0 is not treated specially. The loop simply writes whatever
                    // is buffered and reads again.
                    int lim = inStream.read(buffer);
                    if (lim == -1)
                    {
                        // End of data, so flush the buffer then exit
                        buffer.flip();
                        while (buffer.hasRemaining())
                        {
                            // After end of stream the buffer is drained completely, since a single
                            // write call may leave bytes unwritten.
                            channelOut.write(buffer);
                        }
                        break;
                    }
                    // Write available data to the output channel
                    buffer.flip();
                    // Any bytes this write leaves behind are moved to the front by compact(), so
                    // the next read appends after them and no data is lost.
                    channelOut.write(buffer);
                    // Leave buffer with remaining data
                    buffer.compact();
                }
            }
        } catch (IOException e) {
            AppLog.logError("Storage", e, null);
            // A file that was already created stays on disk even though null is returned.
            file = null;
        } finally {
            PhotoUtil.closeQuietly(inStream);
            PhotoUtil.closeQuietly(channelOut);
        }
        
        return file;
    }
    
    /**
     * Produces the first nonexistent "name-N.ext" in baseDir, counting from 1, without creating
     * it. For example "capture.jpg" gives "capture-1.jpg", or "capture-2.jpg" if that exists.
     * Blank or null input gives null.
     */
    private static File uniqueFile(String baseDir, String filePath) {
        String newFilePath = null;
        String originalPath = null;
        String ext = null;
        if (baseDir == null || filePath == null || filePath.trim().length() <= 0)
            return null;
        
        originalPath = StorageUtils.stripExtension(filePath);
        ext = StorageUtils.getExtension(filePath);
        
        /*
         * See if we have a nested locker file extension
         * e.g., capture.jpg.locker
         */
        int i = 1;
        // For a name FileTypeMap reports as a locker file, such as "capture.jpg.locker", two
        // extensions are kept together. originalPath becomes "capture", ext becomes ".jpg.locker",
        // and the result is "capture-1.jpg.locker".
        if (FileTypeMap.isLockerFile(filePath)) {
            String ext2 = getExtension(originalPath);
            originalPath = stripExtension(originalPath);
            ext = ext2 + ext;
        }
        
        do {
            newFilePath = originalPath + "-" + i + ext;
            i++;
        } while (new File(baseDir, newFilePath).exists());
        
        return new File(baseDir, newFilePath);
    }
    
    /**
     * Returns the last dot and everything after it, so "a.tar.gz" gives ".gz" and ".nomedia" gives
     * ".nomedia". A null name or a name with no dot gives "".
     */
    public static String getExtension(String name) {
        int idx = name != null? name.lastIndexOf(".") : -1;
        return idx < 0? "" : name.substring(idx);
    }
    
    /**
     * Get the file names from the specified directory.
     */
    public static String[] listNames(File sourceDir, FilenameFilter filter) {
        // Returns null when the directory is missing, when File.list returns null for a
        // non-directory, or when an exception such as a null sourceDir is logged.
        String names[] = null;
        try {
            if (sourceDir.exists()) {
                names = filter != null? sourceDir.list(filter) :sourceDir.list();
            }
        } catch (Exception e) {
            AppLog.logError("Storage", e, null);
        }
        return names;
    }

    /**
     * Collects directories up to depth levels below sourceDir. All immediate subdirectories come
     * first, followed by each one's nested results in order. Depth 0 or less, a missing directory,
     * or a directory with no subdirectories gives null, never an empty array.
     */
    public static File[] listSubdirectories(File sourceDir, int depth) {
        File[] files = null;
        try {
            ArrayList<File[]> arrList = null;
            int size = 0;
            if (depth <= 0 || !sourceDir.exists()) {
                return files;
            }
            
            File[] subDirs = sourceDir.listFiles(new FileFilter() {
                @Override
                public boolean accept(File path) {
                    return path.isDirectory();
                }
            });

            // A null from listFiles, as for a regular file, throws here and is logged, returning
            // null.
            if (subDirs.length > 0) {
                for (File dir : subDirs) {
                    File[] nestedDirs = listSubdirectories(dir, depth - 1);
                    if (nestedDirs != null && nestedDirs.length > 0) {
                        size += nestedDirs.length;
                        if (arrList == null)
                            arrList = new ArrayList<File[]>();
                        arrList.add(nestedDirs);
                    }
                }
            } else {
                return null;
            }

            // Example with depth 2: A holds B and C, and B holds D. The call for B returns [D] and
            // the call for C returns null, so size is 1. The result is [B, C, D].
            if (size > 0) {
                int totalLen = subDirs.length + size;
                files = new File[totalLen];
                System.arraycopy(subDirs, 0, files, 0, subDirs.length);
                int idx = subDirs.length;
                for (File[] dirs : arrList) {
                    System.arraycopy(dirs, 0, files, idx, dirs.length);
                    idx = idx + dirs.length;
                }
            } else {
                files = subDirs;
            }
        } catch (Exception e) {
            AppLog.logError("Storage", e, null);
            return null;
        }

        return files;
    }

    /**
     * Strip the trailing extension from the filepath
     * @param fullPath
     * @return Filepath without extension
     */
    public static String stripExtension(String fullPath) {
        // Cuts at the last dot anywhere in the string, so "photo.jpg" gives "photo" and ".nomedia"
        // gives "". Null is passed through.
        if (fullPath == null) {
           return fullPath;
        }
 
        int offset = fullPath.lastIndexOf(".");
        if (offset >= 0) {
           fullPath = fullPath.substring(0, offset);
        }
        return fullPath;
    }
    
    /**
     * Delete a file below the preferred storage
     * @param dir Directory relative to the preferred storage
     * @param filepath File path inside the directory
     * @return True unless an error occurred.
     */
    public static boolean deleteFileIn(String dir, String filepath) {
        // Returns true whenever both arguments are non-null and no exception escapes.
        // deleteIfExists swallows its own errors and ignores File.delete's result, so true does
        // not prove the file is gone.
        boolean result = false;
        if (filepath != null && dir != null) {
            try {
                File file = new File(resolvePreferredPath(dir), filepath);
                deleteIfExists(file);
                result = true;
            } catch (Exception e) {
                AppLog.logError("Storage", e, null);
            }
        }
        return result;
    }
    
    /**
     * Checks the preferred volume, key 3 under the force-SD setting, and treats a missing volume
     * as unavailable.
     */
    public static boolean isPrimaryAvailable() {
        StorageVolumeInfo preferredInfo = getPreferredStorage();
        return preferredInfo != null? preferredInfo.isMounted() : false; 
    }

    /**
     * Read-only media counts as mounted here, unlike write-oriented checks that go through
     * isMounted().
     */
    public static boolean isPrimaryMounted() {
        StorageVolumeInfo preferredInfo = getPreferredStorage();
        if (preferredInfo == null) {
            return false;
        }
        
        String state = preferredInfo.getState();
        if (Environment.MEDIA_MOUNTED.equals(state)
                || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            return true;
        }
        
        return false;
    }

    /**
     * A missing secondary volume counts as unavailable.
     */
    public static boolean isSecondaryAvailable() {
        StorageVolumeInfo secondaryInfo = getStorage(3);
        return secondaryInfo != null? secondaryInfo.isMounted() : false; 
    }
    
    /**
     * Creates the path as directories if it does not exist, because StatFs needs an existing path.
     * Any exception, for example from StatFs on an unusable path, gives false.
     */
    public static boolean hasFreeSpace(String path, long bytes) {
        boolean result = false;
        try {
            if (path != null) {
                File file = new File(path);
                synchronized (fileLocks.intern(file)) {
                    if (!file.exists()) {
                        file.mkdirs();
                    }
                    StatFs stat = new StatFs(path);
                    // The cast comes before the multiplication to avoid int overflow. For example
                    // 1,000,000 blocks of 4096 bytes is 4,096,000,000, which exceeds
                    // Integer.MAX_VALUE.
                    long availBytes = (long) stat.getAvailableBlocks()
                            * stat.getBlockSize();
                    result = availBytes >= bytes;
                }
            }
        } catch (Exception e) {
            AppLog.logError("Storage", e, null);
        }
        return result;
    }
    
    /**
     * Returns true when the path already exists, or when mkdirs creates it and any missing
     * parents. A failed mkdirs or a logged exception gives false.
     */
    public static boolean ensureDirectory(File dir) {
        boolean result = false;
        try {
            synchronized (fileLocks.intern(dir)) {
                if (!dir.exists()) {
                    result = dir.mkdirs();
                } else {
                    result = true;
                }   
            }
        } catch (Exception e) {
            AppLog.logError("Storage", e, null);
        }
        return result;
    }
    
    /**
     * baseDir is used as given and is not resolved against the preferred volume, unlike
     * readLinesFrom or decodeBitmap.
     */
    public static boolean existsIn(String fileName, String baseDir) {
        return fileExists(new File(baseDir, fileName));
    }
    
    public static boolean fileExists(File file) {
        boolean result = false;
        synchronized (fileLocks.intern(file)) {
            result = file.exists();
        }
        return result;
    }

    /**
     * Replaces each of \ / : * ? < > " | ' with a space, trims, strips trailing whitespace and
     * dots, and trims again. For example "My:Photo?. " becomes "My Photo". Interior runs of spaces
     * are kept.
     */
    public static String sanitizeFileName(String origName) {
        if (origName == null)
            return origName;
        String sanitized = origName.trim();
        sanitized = sanitized.replaceAll("[\\\\/:\\*\\?<>\\\"\\|\\']", " ");
        sanitized = sanitized.trim();
        // Trailing dots are removed along with whitespace, so a name ending in "..." keeps none of
        // them.
        sanitized = sanitized.replaceAll("[\\s\\.]*$", "");
        sanitized = sanitized.trim();
        return sanitized;
    }
    
    /**
     * Best effort: the result of File.delete and any exception are ignored.
     */
    public static void deleteIfExists(File file) {
        try {
            if (file != null) {
                synchronized (fileLocks.intern(file)) {
                    if (file.exists()) {
                        file.delete();
                    }
                }
            }
        } catch (Exception e) {
            /*
             * Ignore
             */
        }
    }
    
    /**
     * Returns true when the file existed, even if File.delete then failed. Errors are logged and
     * give false.
     */
    public static boolean deleteIfPresent(File file) {
        boolean result = false;
        try {
            if (file != null) {
                synchronized (fileLocks.intern(file)) {
                    if (file.exists()) {
                        result = true;
                        file.delete();
                    }
                }
            }
        } catch (Exception e) {
            AppLog.logError("Storage", e, null);
        }
        return result;
    }
    
    /**
     * A missing target counts as success. Each child is removed in turn, and the method returns
     * false at the first child it cannot remove, leaving later children in place.
     */
    public static boolean deleteRecursively(File target, boolean deleteExternal) {
        boolean result = false;
        try {
            if (target != null) {
                // Nothing exists to delete, so true is returned before any listing.
                if (!target.exists())
                    return true;
                
                if (target.isDirectory()) {
                    File[] children = target.listFiles();
                    if (children != null) {
                        for (File child : children) {
                            // Subdirectories are only descended into when deleteExternal is set
                            if (child.isDirectory() && deleteExternal
                                    ? !deleteRecursively(child, deleteExternal)
                                    : !child.delete()) {
                                return result;
                            }
                        }
                    }

                    // The directory itself is removed only after every child was deleted; its
                    // result is what the method reports.
                    result = target.delete();
                } 
            }
        } catch (Exception e) {
            /*
             * Ignore
             */
        }
        return result;
    }
    
    /**
     * Deletes regular files in the trash directory of the preferred volume, keeping .nomedia and
     * any subdirectories. Individual failures are ignored, so true only means the listing
     * succeeded.
     */
    public static boolean clearTrash() {
        boolean result = false;
        try {
            File trashDir = new File(resolvePreferredPath("FishBowlPhoto/.trash"));
            FileFilter trashFileFilter = new FileFilter() {
                @Override
                public boolean accept(File path) {
                    return path.isFile() && !path.getName().equalsIgnoreCase(".nomedia");
                }  
            };
            
            // listFiles returns null when the directory does not exist. The loop then throws,
            // which is logged at debug level and yields false.
            File[] trashedFiles = trashDir.listFiles(trashFileFilter);
            for (File trashed : trashedFiles) {
                try {
                    synchronized (fileLocks.intern(trashed)) {
                        // Each deletion takes that file's lock, and a failure on one file does not
                        // stop the others.
                        trashed.delete();
                    }
                } catch (Exception e) {
                    /*
                     * Ignore
                     */
                }
            }
            
            result = true;
        } catch (Exception e) {
            AppLog.logDebug("Storage", e, null);
        }
        return result;
    }
    
    /**
     * Ensures the directory exists and then adds a .nomedia file to it. The directory is returned
     * even when .nomedia was already there, and null is returned on failure.
     */
    public static File prepareNoMediaDir(String path) {
        try {
            File newDir = new File(path);
            if (ensureDirectory(newDir)) {
                createNoMediaFile(newDir.getAbsolutePath());
                return newDir;
            }
        } catch (Exception e) {
            AppLog.logError("Storage", e, null);
        }
        return null;
    }
    
    /**
     * Returns null when the preferred volume is not mounted; otherwise the trash directory is
     * created on demand along with its .nomedia file.
     */
    public static File getTrashDir() {
        File trashDir = null;
        if (isPrimaryAvailable()) {
            trashDir = prepareNoMediaDir(resolvePreferredPath("FishBowlPhoto/.trash"));
        }
        
        return trashDir;
    }
    
    /**
     * Delegates with overwrite set to true.
     */
    public static File moveFile(File sourceFile, File targetDir, String targetName) throws IOException {
        return moveFileTo(sourceFile, targetDir, targetName, true);
    }
    
    /**
     * Move the source file to the specified target directory.
     */
    public static File moveFileTo(File sourceFile, File targetDir, String targetName, boolean overwrite) {
        // Moves with File.renameTo, so a rename the platform refuses, such as across file systems,
        // leaves newFile null. The target directory is created first, and the name defaults to the
        // source name.
        File newFile = null;
        try {
            if (sourceFile != null && targetDir != null && StorageUtils.ensureDirectory(targetDir)) {
                 String name = targetName != null? targetName
                                : sourceFile.getName();
                 File checkFile = new File(targetDir, name);
                synchronized (fileLocks.intern(checkFile)) {
                    if (checkFile.exists()) {
                        if (overwrite) {
                            /*
                             * Get a unique file. Add a numeric suffix
                             * e.g., separationBoothShot-1.jpg
                             */
                            checkFile = 
                                StorageUtils.uniqueFile(targetDir.toString(), 
                                        checkFile.getName());    
                        } else {
                            // With overwrite off, an existing target aborts the move and returns
                            // null.
                            return null;
                        }
                    }
                }
                
                synchronized (fileLocks.intern(checkFile)) {
                    synchronized (fileLocks.intern(sourceFile)) {
                        // The target lock is taken before the source lock, and both are held
                        // across the rename.
                        if (sourceFile.renameTo(checkFile)) {
                            newFile = checkFile;
                        }
                    }
                }
            }
         } catch (Exception e) {
             AppLog.logError("Storage", e, null);
         }
         return newFile;
    }

    /**
     * Delegates with overwrite false, so an existing target name gets a numeric suffix.
     */
    public static File copyFile(File sourceFile, File targetDir,
            String targetFileName) throws FileNotFoundException {
        return copyFileTo(sourceFile, targetDir, targetFileName, false);
    }
    
    /** 
     * Copies the source file into the target directory. An existing target file is
     * replaced if overwrite is true, otherwise a numbered file name is used.
     * @return The copied file or null
     * @throws FileNotFoundException If the source file doesn't exist
     */
    public static File copyFileTo(File sourceFile, File targetDir,
            String targetFileName, boolean overwrite)
        throws FileNotFoundException {
        
        // Returns the copy, or null when an argument is null, the target directory cannot be made,
        // or the copy fails. A missing source is the one case that throws instead of returning
        // null.
        File newFile = null;
        try {
            if (sourceFile != null && targetDir != null) { 
                synchronized (fileLocks.intern(sourceFile)) {
                    if (!sourceFile.exists()) {
                        // Thrown inside the try but rethrown by the matching catch below, so
                        // callers see it rather than a null result.
                        throw new FileNotFoundException("Source file doesn't exist: " + sourceFile);
                    }
                }
                
                if (StorageUtils.ensureDirectory(targetDir)) {
                    String fileName = targetFileName == null ? sourceFile.getName() : targetFileName;
                    
                    newFile = new File(targetDir, fileName);
                    synchronized (fileLocks.intern(newFile)) {
                        // Overwrite deletes and recreates the existing target. Otherwise the first
                        // free numbered name from uniqueFile is created.
                        if (newFile.exists()) {
                            if (overwrite) {
                                newFile.delete();
                                newFile.createNewFile();
                            } else {
                                /*
                                 * Get a unique file. Add a numeric suffix
                                 * e.g., separationBoothShot-1.jpg
                                 */
                                newFile = StorageUtils.uniqueFile(targetDir.toString(), newFile.getName());
                                newFile.createNewFile();
                            }
                        } else {
                            newFile.createNewFile();
                        }
                    }
                    
                    synchronized (fileLocks.intern(newFile)) {
                        FileChannel in = null;
                        FileChannel out = null;
                        try {
                            synchronized (fileLocks.intern(sourceFile)) {
                                in = new FileInputStream(sourceFile).getChannel();
                                out = new FileOutputStream(newFile).getChannel();
                                // Copies the full source length in a single transferTo call from
                                // offset 0.
                                in.transferTo(0, in.size(), out);
                            }
                        } catch (Exception e) {
                            AppLog.logError("Storage", e, null);
                            // A failed copy removes the partly written target so no truncated file
                            // is left behind.
                            deleteIfExists(newFile);
                            newFile = null;
                        } finally {
                            if (in != null)
                                in.close();
                            if (out != null)
                                out.close();
                        }
                    }
                }
            }
        } catch (FileNotFoundException e) {
            // Rethrow
            throw e;
        } catch (Exception e) {
            AppLog.logError("Storage", e, null);
            newFile = null;
        }
        
        return newFile;
    }

    /**
     * Returns true only when it created .nomedia. It returns false if the file already existed or
     * baseDir is null, and a creation IOException becomes AlbumConversionException.
     */
    private static boolean createNoMediaFile(String baseDir) 
        throws AlbumConversionException {
        boolean result = false;
        if (baseDir != null) {
            File trashDir = new File(baseDir);
            File uploadNoMedia = new File(trashDir, ".nomedia");
            synchronized (fileLocks.intern(uploadNoMedia)) {
                if (!uploadNoMedia.exists()) {
                    try {
                        result = uploadNoMedia.createNewFile();
                    } catch (IOException e) {
                        // The original IOException is not attached; only the directory is named in
                        // the message.
                        throw new AlbumConversionException("Unable to add no media file to directory: " + baseDir);
                    }
                }
            }
        }
        
        return result;
    }
    
    /**
     * Counts direct children only, with no recursion. For regular files it adds each length to
     * timestamp and increments count; other entries increment index. A null or unlistable dir
     * throws, is logged at debug level, and leaves the counters at their values so far.
     */
    public static Counters getDirStats(File dir) {
        Counters result = new Counters();
        try {
            File[] children = dir.listFiles();
            // listFiles returns null for a missing directory, which makes this loop throw into the
            // catch.
            for (File child : children) {
                if (child.isFile()) {
                    result.timestamp += child.length();
                    result.count++;
                } else {
                    result.index++;
                }
            }
        } catch (Exception e) {
            AppLog.logDebug("Storage", e, null);
        }
        
        return result;
    }
    
}
