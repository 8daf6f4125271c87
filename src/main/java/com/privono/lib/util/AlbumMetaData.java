/*
 * Keeps the app's album metadata as tab-separated text files in the "FishBowlPhoto/.data"
 * directory. album.dat holds one ExportRecord line per album, and album_s.dat holds a snapshot of
 * the storage volumes those lines were last resolved against. Each photo or video can also have
 * its own small file with a title line and a description line. loadAlbumIndex compares the live
 * volume registry with the snapshot; when they differ, convertAlbumMetaData rewrites album.dat
 * entries against the new volumes and then saves a fresh snapshot. Methods that read or rewrite
 * album.dat or album_s.dat hold one static reentrant lock, and most failures come back as false,
 * null or an empty result.
 */
package com.privono.lib.util;

import android.util.SparseArray;

import com.privono.lib.album.AlbumState;
import com.privono.lib.album.ExportRecord;
import com.privono.lib.album.ImageData;
import com.privono.lib.album.MediaItem;
import com.privono.lib.album.Record;
import com.privono.lib.album.RecordCache;
import com.privono.lib.album.VideoEntry;
import com.privono.lib.locker.LockerFileNames;
import com.privono.lib.viewer.MediaAdapter;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Media meta data utility.
 */
public final class AlbumMetaData {
    
    /**
     * Shared by every method that reads or rewrites album.dat or album_s.dat. It must be reentrant
     * because convertAlbumMetaData holds it while calling loadAlbumIndex, readAlbumSnapshot and
     * convertEntries, and each of these locks it again.
     */
    private static final ReentrantLock lock = new ReentrantLock();
    
    /**
     * Returns the live volume registry when no snapshot was saved or when the registry differs
     * from the saved one. Returns null when they match or when any step throws;
     * convertAlbumMetaData treats null as nothing to convert.
     */
    public static StorageVolumeList loadAlbumIndex() {
        try {
            lock.lock();
            StorageVolumeList list = StorageUtils.getRegistry();
            StorageVolumeList listSnapshot = null;
            try {
                // If reading album_s.dat raises FileNotFoundException, listSnapshot stays null and
                // the registry is returned as changed.
                listSnapshot = readAlbumSnapshot();
            } catch (FileNotFoundException ex) {
                // doesn't exist
            }
            return listSnapshot == null ? list : (list.differsFrom(listSnapshot) ? list : null);
        } catch (Exception ex) {
            // ignore
            return null;
        } finally {
            lock.unlock();
        }
    }
    
    /**
     * Runs a conversion only when loadAlbumIndex reports changed volumes, then saves the volumes
     * it used, so later calls return early until the registry changes again. The result is
     * convertEntries' outcome, or false on any exception.
     */
    public static boolean convertAlbumMetaData(MediaAdapter adapter,
            AlbumIdCache idCache, AlbumIdCache folderIdCache) {
        boolean converted = false;
        try {
            lock.lock();
            StorageVolumeList snapshot = loadAlbumIndex();
            if (snapshot == null) {
                // nothing to do
                return false;
            }
            // If convertEntries throws, the outer catch returns false before the snapshot below is
            // written, so the same conversion is attempted again on a later call.
            converted = convertEntries(adapter, idCache, folderIdCache, snapshot);
            try {
                // The lock is already held here; the reentrant lock only raises its hold count,
                // and the unlock in this inner finally lowers it again.
                lock.lock();
                // save snapshot
                if (StorageUtils.isPrimaryAvailable()
                        && StorageUtils.hasFreeSpace(
                                StorageUtils.resolvePreferredPath("FishBowlPhoto/.data"), 
                                20 * 1024 * 1024)) {
                    // Reached only when primary storage is available with at least 20 MiB (20 ×
                    // 1024 × 1024 bytes) free in the data directory. Otherwise the old snapshot
                    // stays, still differs from the registry, and the conversion runs again next
                    // time.
                    StorageVolumeList list = snapshot.copy();
                    int size = list.size();
                    ArrayList<String> records = new ArrayList<String>();
                    for (int i = 0; i < size; i++) {
                        StorageVolumeInfo volume = list.getVolumeAt(i);
                        StringBuffer sb = new StringBuffer();
                        // Each snapshot line is the type, a tab, then the absolute path; a type-1
                        // volume at /storage/sdcard0 becomes "1", tab, "/storage/sdcard0".
                        // escapeTab turns any tab inside the path into a space, so
                        // parseSnapshotLine still sees exactly two fields.
                        sb.append(volume.getType()).append("\t");
                        sb.append(escapeTab(volume.getFile().getAbsolutePath()));
                        records.add(sb.toString());
                    }
                    // An empty volume list writes nothing, leaving any earlier album_s.dat in
                    // place.
                    if (records.size() > 0) {
                        StorageUtils.writeLines(
                                "FishBowlPhoto/.data", 
                                "album_s.dat", 
                                records);
                    }
                }
            } finally {
                lock.unlock();
            }
        } catch (FileNotFoundException ew) {
            AppLog.logDebug("MetaData", null,
                    "checkAlbumMetaDataFileFormat - album meta data file doesn't exist. Nothing to do.");
            return false;
        } catch (Exception ew) {
            // handle exception, nothing to do
            return false;
        } finally {
            lock.unlock();
        }
        return converted;
    }
    
    /**
     * Rewrites album.dat line by line, resolving each entry's location against the given volume
     * list. Returns true only when the file was rewritten, and false when it was empty or reading
     * it raised FileNotFoundException. Other exceptions propagate to the caller.
     */
    private static boolean convertEntries(MediaAdapter adapter, AlbumIdCache idCache,
            AlbumIdCache folderIdCache, final StorageVolumeList snapshot)
            throws IOException, AlbumConversionException {
        try {
            lock.lock();
            final ArrayList<String> entries = StorageUtils.readLinesFrom(
                    "FishBowlPhoto/.data", "album.dat");
            final ArrayList<String> convertedEntries = new ArrayList<String>();
            // convert entry paths
            String path;
            ExportRecord exportedEntry;
            int key;
            for (String entry : entries) {
                try {
                    exportedEntry = ExportRecord.parse(entry);
                    if (exportedEntry.sourceId == Integer.MIN_VALUE) {
                        convertedEntries.add(entry); // already converted
                        continue;
                    }
                    // With no adapter the loop stops. Stopping on the first line leaves nothing
                    // collected, so the method returns false. If earlier lines were already
                    // collected, the count check below fails and AlbumConversionException leaves
                    // album.dat unchanged.
                    if (adapter == null) {
                        break; // nothing to do
                    } else if (exportedEntry.note == null) {
                        // Entries without a note are located through the album id cache: the
                        // album's lock fields are passed to the adapter, and the resulting item's
                        // file path gives the volume key and folder.
                        AlbumState albumInfo = idCache.getByBucketId(exportedEntry.sourceId);
                        if (albumInfo == null) {
                            convertedEntries.add(entry); // couldn't resolve album/folder
                            continue;
                        }
                        MediaItem item = adapter.createItem(
                                albumInfo.lockToken, 
                                albumInfo.lockLevel, 
                                albumInfo.lockMode);
                        // fillEntryFromFile sets count and note from the item's path, using its
                        // parent folder when the path is a regular file.
                        fillEntryFromFile(exportedEntry, snapshot, new File(item.filePath));
                    } else if (exportedEntry.count == 0) {
                        // A note with no volume key gets up to four lookups after any leading
                        // slash is dropped, each try removing the first segment.
                        // "/mnt/sdcard/Pictures/Cats" is tried as "mnt/sdcard/Pictures/Cats",
                        // "sdcard/Pictures/Cats", "Pictures/Cats" and "Cats", stopping at the
                        // first non-zero key or when no slash is left.
                        path = exportedEntry.note.startsWith("/")
                                ? exportedEntry.note.substring(1) : exportedEntry.note;                 
                        for (int i = 0; i < 4; i++) {
                            key = snapshot.keyForRelativePath(path);
                            if (key != 0) {
                                exportedEntry.count = key;
                                break;
                            } else {
                                int pos = path.indexOf("/");
                                if (pos < 0) {
                                    break;
                                } else {
                                    path = path.substring(pos + 1);
                                }
                            }
                        }
                        // Only a found key changes the entry; path then holds the suffix that
                        // matched, so the location is rebuilt as that volume's root plus the
                        // suffix.
                        if (exportedEntry.count != 0) {
                            fillEntryFromPath(exportedEntry, snapshot, exportedEntry.count, path);
                            // The folder cache is queried after fillEntryFromPath because that
                            // call replaces sourceId with the hash of the resolved folder. A
                            // matching folder album receives the entry's path field as its tag.
                            AlbumState folderAlbumInfo = folderIdCache.getByBucketId(exportedEntry.sourceId);
                            if (folderAlbumInfo != null) {
                                folderAlbumInfo.setTag(exportedEntry.path);
                            }
                        }
                    } else {
                        // Entries that already carry a volume key are looked up using the whole
                        // note; on a zero key the entry's fields are written back unchanged.
                        key = snapshot.keyForRelativePath(exportedEntry.note);
                        if (key != 0) {
                            fillEntryFromPath(exportedEntry, snapshot, key, exportedEntry.note);
                            AlbumState folderAlbumInfo = folderIdCache.getByBucketId(exportedEntry.sourceId);
                            if (folderAlbumInfo != null) {
                                folderAlbumInfo.setTag(exportedEntry.path);
                            }
                        }
                    }
                    convertedEntries.add(exportedEntry.toTsv());
                } catch (Exception ex) {
                    // Keeping the original line on any failure keeps one output line per input
                    // line, which the size check below relies on.
                    convertedEntries.add(entry); // couldn't resolve album/folder
                    continue;
                }
            }
            if (convertedEntries.size() > 0) {
                // A length mismatch throws instead of writing, so this method never replaces
                // album.dat with a list of a different length.
                if (convertedEntries.size() != entries.size()) {
                    throw new AlbumConversionException(
                            "Error occurred while converting album data file. " +
                            "Length of converted file is different from original.");
                }
                StorageUtils.writeLines(
                        "FishBowlPhoto/.data", 
                        "album.dat", 
                        convertedEntries);
                return true;
            }
        } catch (FileNotFoundException ew) {
            // Only a missing file is handled here; other exceptions leave through the finally
            // block to the caller.
            AppLog.logError("MetaData", ew, null);
        } finally {
            lock.unlock();
        }
        return false;
    }
    
    /**
     * Returns album.dat in the preferred data directory, or null when it does not exist.
     */
    public static File getAlbumFile() {
        File metaFile = new File(StorageUtils.resolvePreferredPath("FishBowlPhoto/.data"), 
                "album.dat");
        return StorageUtils.fileExists(metaFile) ? metaFile : null;
    }
    
    /**
     * Copies album.dat to album.dat.1 in the same directory at most once per 1,296,000,000 ms (15
     * × 86,400,000 ms per day). The backup time is stored only after the copy returns a file. A
     * failed copy, or a missing album.dat, is therefore tried again on the next call.
     */
    public static void rotateAlbumBackup() {
        try {
            lock.lock();
            long timeMillis = System.currentTimeMillis();
            long lastRotate = PhotoSettings.getLastBackupTime();
            // 15 days
            if (timeMillis - lastRotate >= 1296000000L) {
                File srcFile = getAlbumFile();
                if (srcFile != null
                        && StorageUtils.copyFileTo(
                                srcFile, 
                                new File(StorageUtils.resolvePreferredPath("FishBowlPhoto/.data")), 
                                "album.dat.1",
                                true) != null) {
                    PhotoSettings.setLastBackupTime(System.currentTimeMillis());
                }
            }
        } catch (Exception ex) {
            // ignore
        } finally {
            lock.unlock();
        }
    }
    
    /**
     * Points the entry at the folder of targetFile. count becomes the key from keyForFile. note
     * becomes the folder path relative to that volume, or the folder's absolute path when the key
     * is 0. A regular file contributes its parent directory; a directory, or a path that does not
     * exist, is used as given.
     */
    private static void fillEntryFromFile(
            ExportRecord entry, 
            StorageVolumeList snapshot, 
            File targetFile) throws IOException {
        entry.count = snapshot.keyForFile(targetFile);
        File dir = targetFile.isFile() ? targetFile.getParentFile() : targetFile;
        if (entry.count == 0) {
            entry.note = dir.getAbsolutePath();
        } else {
            entry.note = snapshot.getVolume(entry.count).relativePath(dir);
        }
    }
    
    /**
     * Rebuilds an absolute location as the volume root, "/" and path, so root /storage/sdcard1
     * with "Pictures/Cats" gives /storage/sdcard1/Pictures/Cats. count becomes prefixKey. When
     * that location is a regular file, its parent folder is hashed into sourceId and note becomes
     * the folder's volume-relative path. Otherwise the location itself is hashed and note keeps
     * its previous value.
     */
    private static void fillEntryFromPath(
            ExportRecord entry,
            StorageVolumeList snapshot,
            int prefixKey, 
            String path) throws IOException {
        StorageVolumeInfo volume = snapshot.getVolume(prefixKey);
        File volumeDir = volume.getFile();
        StringBuffer sb = new StringBuffer(volumeDir.getAbsolutePath());
        sb.append("/").append(path);
        entry.count = prefixKey;
        File targetFile = new File(sb.toString());
        if (targetFile.isFile()) {
            File dir = targetFile.getParentFile();
            entry.sourceId = PhotoUtil.pathHash(dir);
            entry.note = snapshot.getVolume(entry.count).relativePath(dir);
        } else {
            entry.sourceId = PhotoUtil.pathHash(targetFile);
        }
    }
    
    /**
     * Reads album_s.dat into a new volume list, skipping lines that fail to parse. Exceptions from
     * readLinesFrom, such as FileNotFoundException, reach loadAlbumIndex.
     */
    private static StorageVolumeList readAlbumSnapshot() throws IOException {
        try {
            lock.lock();
            ArrayList<String> records = StorageUtils.readLinesFrom(
                    "FishBowlPhoto/.data", "album_s.dat");
            StorageVolumeList result = new StorageVolumeList();
            for (String record : records) {
                try {
                    StorageVolumeInfo volume = parseSnapshotLine(record);
                    if (volume != null) {
                        result.addVolume(volume);
                    }
                } catch (Exception ex) {
                    // ignore
                }
            }
            return result;
        } finally {
            lock.unlock();
        }
    }
    
    /**
     * Splits a line on tabs: the first field is parsed as the integer type, the second becomes the
     * volume file, further fields are ignored and the byte argument is 0. StringTokenizer drops
     * empty tokens, so repeated tabs do not shift fields. A line such as "2", tab,
     * "/storage/extSdCard" yields type 2 with that file. A non-numeric type returns null, and a
     * line with only the type field passes a null file to the constructor.
     */
    private static StorageVolumeInfo parseSnapshotLine(String line) {
        if (line == null) {
            return null;
        }
        StorageVolumeInfo volume = null;
        try {
            int type = 0;
            File file = null;
            int field = 0;
            StringTokenizer st = new StringTokenizer(line, "\t");
            while (st.hasMoreTokens()) {
                String token = st.nextToken();
                switch (field) {
                case 0:
                    type = Integer.parseInt(token);
                    break; 
                case 1:
                    if (token != null) {
                        file = new File(token);
                    }
                    break; 
                }
                field++;
            }
            volume = new StorageVolumeInfo(type, (byte) 0, file);
        } catch (Exception ex) {
            // ignore
        }
        return volume;
    }
    
    /**
     * Loads each parseable album.dat line into a RecordCache keyed by sourceId. A missing or
     * unreadable file, or lines that fail to parse, only leave the cache smaller, so the result is
     * never null.
     */
    public static RecordCache loadAlbumMap() {
        RecordCache newMap = new RecordCache();
        try {
            lock.lock();
            ArrayList<String> records = StorageUtils.readLinesFrom(
                    "FishBowlPhoto/.data", "album.dat");
            if (records != null) {
                for (String line : records) {
                    try {
                        ExportRecord entry = ExportRecord.parse(line);
                        if (entry != null) {
                            newMap.put(entry.sourceId, entry);
                        }
                    } catch (Exception ex) {
                        // ignore
                    }
                }
            }
        } catch (FileNotFoundException ew) {
            // file doesn't exist
        } catch (Exception ew) {
            // ignore
        } finally {
            lock.unlock();
        }
        return newMap;
    }
    
    /**
     * Adds or replaces the album.dat entry for folderId and rewrites the file, returning
     * writeLines' result. Returns false when primary storage is unavailable, less than 20 MiB is
     * free, or any step throws.
     */
    public static boolean saveAlbumEntry(int folderId, String note, String shortcut, File targetFile) {
        try {
            lock.lock();
            if (StorageUtils.isPrimaryAvailable()
                    && StorageUtils.hasFreeSpace(
                            StorageUtils.resolvePreferredPath("FishBowlPhoto/.data"), 
                            20 * 1024 * 1024)) {
                ArrayList<String> records = null;
                try {
                    records = StorageUtils.readLinesFrom(
                            "FishBowlPhoto/.data", "album.dat");
                } catch (FileNotFoundException ex) {
                    // doesn't exist
                }
                // With no existing file the list starts empty, so the new entry becomes the only
                // line.
                if (records == null) {
                    records = new ArrayList<String>(2);
                }
                String targetLine = null;
                int id = 0;
                // The first line whose leading tab-separated field parses to folderId is the one
                // replaced; lines whose first field is not a number are skipped.
                for (String line : records) {
                    try {
                        StringTokenizer st = new StringTokenizer(line, "\t");
                        if (!st.hasMoreTokens()) {
                            continue;
                        }
                        id = Integer.parseInt(st.nextToken());
                        if (id == folderId) {
                            targetLine = line;
                            break;
                        }
                    } catch (Exception ex) {
                        // ignore
                    }
                }
                ExportRecord entry = null;
                if (targetLine != null) {
                    // replace entry
                    entry = ExportRecord.parse(targetLine);
                    entry.sourceId = folderId;
                    entry.title = note;
                    entry.path = shortcut;
                    // Apart from sourceId, only title and path change here; count and note stay as
                    // parsed and targetFile is not used. Because the old line is removed and the
                    // new one appended, a replaced entry moves to the end of the file.
                    records.remove(targetLine);
                } else {
                    // add entry
                    entry = new ExportRecord();
                    entry.sourceId = folderId;
                    entry.title = note;
                    entry.path = shortcut;
                    // A new entry takes its location from targetFile, resolved against the current
                    // registry rather than a saved snapshot.
                    fillEntryFromFile(entry, StorageUtils.getRegistry(), targetFile);
                }
                records.add(entry.toTsv());
                return StorageUtils.writeLines(
                        "FishBowlPhoto/.data", 
                        "album.dat", 
                        records);
            }
        } catch (Exception ew) {
            // handle exception, return false
        } finally {
            lock.unlock();
        }
        return false;
    }
    
    /**
     * Re-keys album.dat entries onto the files in albumFiles, which maps an entry's current
     * sourceId to its file. Each file's new key is PhotoUtil.pathHash(file). If an entry already
     * exists under that key the two are merged; otherwise the old entry is moved to the new key.
     * album.dat is rewritten only when something changed.
     */
    public static void syncAlbumFiles(HashMap<Integer, File> albumFiles) {    
        if (albumFiles == null || albumFiles.size() <= 0) {
            return;
        }
        
        try {
            lock.lock();
            
            // albumMap holds sourceId to line for entries named in albumFiles; locketMap holds
            // file hash to the line already stored under that hash.
            SparseArray<String> albumMap = new SparseArray<String>();
            SparseArray<String> locketMap = new SparseArray<String>();
            ArrayList<String> entries = StorageUtils.readLinesFrom(
                    "FishBowlPhoto/.data", "album.dat");
            
            // build locket map
            int key;
            // Each file hash is first added with a null value, so that indexOfKey below recognises
            // it. SparseArray.get returns null both for these placeholders and for absent keys, so
            // a null later means no line exists under the hash.
            for (File f : albumFiles.values()) {
                key = PhotoUtil.pathHash(f);
                locketMap.put(key, null); // dummy entry
            }
            
            // build existing map from metadata
            ExportRecord entry;
            for (String line : entries) {
                try {
                    entry = ExportRecord.parse(line);
                    if (entry == null) {
                        continue;
                    }
                    // A line can enter both maps when its sourceId is both an albumFiles key and
                    // the hash of one of the files.
                    if (albumFiles.containsKey(entry.sourceId)) {
                        albumMap.put(entry.sourceId, line);
                    }
                    if (locketMap.indexOfKey(entry.sourceId) >= 0) {
                        // existing line for locket file
                        locketMap.put(entry.sourceId, line);
                    }
                } catch (Exception ex) {
                    // ignore
                }
            }
            
            // start sync
            boolean modified = false;
            Set<Integer> keys = albumFiles.keySet();
            StorageVolumeList registry = StorageUtils.getRegistry();
            ExportRecord newEntry, oldEntry;
            String oldLine, newLine, locketLine;
            File targetFile;
            int locketKey;
            if (keys != null && keys.size() > 0) {
                for (int id : keys) {
                    try {
                        // Ids that have no album.dat line are skipped.
                        oldLine = albumMap.get(id);
                        if (oldLine == null) {
                            continue;
                        }
                        oldEntry = ExportRecord.parse(oldLine);
                        if (oldEntry == null) {
                            continue;
                        }
                        targetFile = albumFiles.get(id);
                        locketKey = PhotoUtil.pathHash(targetFile);
                        locketLine = locketMap.get(locketKey);
                        // When a line already exists under the file's hash, that line survives. It
                        // inherits the old entry's path only if its own is empty and has its
                        // location refreshed from the file; the old entry's line is then dropped.
                        if (locketLine != null) {
                            // entry found for locket file
                            ExportRecord locketEntry = ExportRecord.parse(locketLine);
                            // copy folder shortcut if available
                            if (locketEntry.path == null || locketEntry.path.length() <= 0) {
                                locketEntry.path = oldEntry.path;
                            }
                            // place up-to-date file paths in locket entry
                            fillEntryFromFile(locketEntry, registry, targetFile);
                            // The rebuilt line is added only when the earlier line was actually
                            // found and removed from entries.
                            if (entries.remove(locketLine)) {
                                entries.add(locketEntry.toTsv());
                            }
                            // remove old entry
                            entries.remove(oldLine);
                            modified = true;
                        } else {
                            // update entry and add to locket map
                            newEntry = ExportRecord.parse(oldLine);
                            // Otherwise the old entry is re-keyed to the file's hash, takes the
                            // file name as title when it had none, and has its location refreshed
                            // from the file.
                            newEntry.sourceId = locketKey;
                            if (newEntry.title == null || newEntry.title.length() <= 0) {
                                newEntry.title = targetFile.getName();
                            }
                            fillEntryFromFile(newEntry, registry, targetFile);
                            if (entries.remove(oldLine)) {
                                newLine = newEntry.toTsv();
                                entries.add(newLine);
                                // Recording the new line under the hash lets a later id that maps
                                // to the same file merge into this entry instead of creating a
                                // second one.
                                locketMap.put(locketKey, newLine);
                                modified = true;
                            }
                        }
                    } catch (Exception ex) {
                        // ignore
                    }
                }
            }

            // Writes only when some entry changed; otherwise album.dat is left as read.
            if (modified) {
                StorageUtils.writeLines(
                        "FishBowlPhoto/.data", "album.dat", entries);
            }
        } catch (FileNotFoundException ew) {
            // ignore
        } catch (Exception ew) {
            // ignore
        } finally {
            lock.unlock();
        }
    }
    
    public static Record loadMetaRecord(String photoName, long fileSize, int sourceType) {
        // get description and dimension
        try {
            ArrayList<String> records = StorageUtils.readLinesFrom(
                    "FishBowlPhoto/.data", 
                    metaFileName(photoName, fileSize, MediaStoreUris.isFileThumbnailType(sourceType)));
            if (records != null) {
                int size = records.size();
                Record meta = new Record();
                if (size > 0) {
                    meta.title = records.get(0);
                }
                if (size >= 2) {
                    meta.path = records.get(1);
                }
                return meta;
            }
        } catch (FileNotFoundException ew) {
            // file doesn't exist
        } catch (Exception ex) {
            // ignore
        }
        return null;
    }
    
    /**
     * Writes a two-line metadata file, title then path. escapeTab writes null values as empty
     * lines. Requires primary storage with at least 20 MiB free; otherwise, or on any exception,
     * returns false.
     */
    public static boolean saveMetaRecord(String photoName, long fileSize, int sourceType, String title, String path) {
        try {
            if (StorageUtils.isPrimaryAvailable()
                    && StorageUtils.hasFreeSpace(
                            StorageUtils.resolvePreferredPath("FishBowlPhoto/.data"), 
                            20 * 1024 * 1024)) {
                ArrayList<String> records = new ArrayList<String>(3);
                records.add(escapeTab(title)); // 0: title
                records.add(escapeTab(path)); // 1: path
                return StorageUtils.writeLines(
                        "FishBowlPhoto/.data", 
                        metaFileName(
                                photoName, 
                                fileSize, 
                                MediaStoreUris.isFileThumbnailType(sourceType)), 
                        records);
            }
        } catch (Exception ex) {
            // ignore
        }
        return false;
    }
    
    /**
     * Returns true unless deleteFileIn throws, in which case the exception is logged.
     */
    public static boolean deleteMetaRecord(String photoName, long fileSize, int sourceType) {
        boolean success = false;
        try {
            StorageUtils.deleteFileIn(
                    "FishBowlPhoto/.data", 
                    metaFileName(photoName, fileSize, MediaStoreUris.isFileThumbnailType(sourceType)));
            success = true;
        } catch (Exception ex) {
            AppLog.logError("MetaData", ex, null);
        }
        return success;
    }
    
    /**
     * The source name uses the thumbnail-type flag from sourceType, while the destination name
     * uses secureMove. With secureMove set, the file is stored under the tag that
     * LockerFileNames.extractTag takes from newPhotoName. A missing source file counts as success
     * because there is nothing to move.
     */
    public static boolean moveMetaRecord(String oldPhotoName, long fileSize, int sourceType, String newPhotoName, boolean secureMove) {
        boolean success = false;
        try {
            File srcFile = new File(
                    StorageUtils.resolvePreferredPath("FishBowlPhoto/.data"), 
                    metaFileName(oldPhotoName, fileSize, MediaStoreUris.isFileThumbnailType(sourceType)));
            if (!StorageUtils.fileExists(srcFile) || StorageUtils.moveFileTo(
                    srcFile, 
                    new File(StorageUtils.resolvePreferredPath("FishBowlPhoto/.data")), 
                    metaFileName(newPhotoName, fileSize, secureMove), 
                    false) != null) {
                success = true;
            }
        } catch (Exception ex) {
            // ignore
        }
        return success;
    }
    
    /**
     * Builds the name part, "-", the size and ".dat"; "IMG_1.jpg" with 2048 bytes gives
     * "IMG_1.jpg-2048.dat". With the flag set, the name part comes from LockerFileNames.extractTag
     * instead of the photo name.
     */
    private static String metaFileName(String photoName, long fileSize, boolean secureMove) {
        StringBuffer sb = new StringBuffer();
        if (secureMove) {
            sb.append(LockerFileNames.extractTag(photoName));
        } else {
            sb.append(photoName);
        }
        sb.append("-").append(fileSize).append(".dat");
        return sb.toString();
    }
    
    /**
     * Keeps a value inside one tab-separated field: tabs become spaces and null becomes the empty
     * string.
     */
    public static String escapeTab(String s) {
        return s == null ? "" : s.replace("\t", " ");
    }
    
    /**
     * Copies a stored title and description onto the image, looking the record up by file name
     * without its folder, plus size and source type. Null fields in the record leave the image's
     * values unchanged, and the record's path line becomes the description.
     */
    public static void applyMetaRecord(ImageData imageData) {
        
        if (imageData == null || imageData.filePath == null) {
            return;
        }
        
        final File file = new File(imageData.filePath);
        
        Record meta = AlbumMetaData.loadMetaRecord(file.getName(), imageData.size, imageData.sourceType);
        
        if (meta != null) {
            if (meta.title != null) {
                imageData.title = meta.title;
            }
            if (meta.path != null) {
                imageData.description = meta.path;
            }
        }
    }
    
    /**
     * Same lookup and copy as the image overload, applied to a video entry's title and
     * description.
     */
    public static void applyMetaRecord(VideoEntry videoEntry) {
        
        if (videoEntry == null || videoEntry.filePath == null) {
            return;
        }
        
        final File file = new File(videoEntry.filePath);
        
        Record meta = AlbumMetaData.loadMetaRecord(file.getName(), videoEntry.size, videoEntry.sourceType);
        
        if (meta != null) {
            if (meta.title != null) {
                videoEntry.title = meta.title;
            }
            if (meta.path != null) {
                videoEntry.description = meta.path;
            }
        }
    }
}
