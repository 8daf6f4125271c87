/*
 * Base for photo lists backed by directories. It holds the current row's fields and the cursor
 * position, and asks subclasses to list, sort and convert files. loadCursor opens one album
 * directory through countFiles and resets the position. Each moveToNext advances the position,
 * clears the row fields and has setItem refill them from getItem; the getters return those fields
 * only while position is below count. loadAlbums separately walks listSourceDirs and adds or
 * updates one AlbumState per directory, plus the shared photostream album, in the given
 * AlbumIdCache.
 */
package com.privono.lib.photolist;

import android.app.Activity;

import com.privono.lib.ResourceIds;
import com.privono.lib.album.Album;
import com.privono.lib.album.AlbumState;
import com.privono.lib.album.MediaItem;
import com.privono.lib.album.Record;
import com.privono.lib.album.RecordCache;
import com.privono.lib.util.AlbumIdCache;
import com.privono.lib.util.AppLog;
import com.privono.lib.util.PhotoSettings;
import com.privono.lib.util.PhotoUtil;
import com.privono.lib.util.StorageUtils;
import com.privono.lib.util.UriUtil;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Arrays;
import java.util.Comparator;
import java.util.concurrent.locks.ReentrantLock;

@SuppressWarnings("ALL")
public abstract class PhotoListBase implements PhotoList {

	private static String TAG = "PhotoListFileBase";
	
	protected volatile PhotoSettings.PageSort sort;
	protected volatile String path;
	/**
	 * Held by loadCursor and moveToNext while they change path, count, position and the row
	 * fields; the getters read those fields without taking it.
	 */
	protected final ReentrantLock lock = new ReentrantLock();
	protected volatile int position = -1;
	protected volatile String fullPath = null;
	protected volatile long modified = -1;
	protected volatile String fileName = null;
	protected volatile short type = 0;
	protected volatile int count = 0;
	protected volatile int totalCount = 0;
	protected final Activity activity;
	/**
	 * The source's type id, which getType returns. loadAlbums shadows it with a local
	 * per-directory bucket id, so there it is read as this.bucketId.
	 */
	protected int bucketId;
	
	public PhotoListBase(Activity activity, int bucketId, PhotoSettings.PageSort sort) {
		
		this.activity = activity;
		this.bucketId = bucketId;
		this.sort = sort;
	}
	
	@Override
	public final boolean loadCursor(Album album) {
		
		try {
			lock.lock();
			path = album.getAlbumDir();
			if (path == null)
				return false;
			count = countFiles(path);
			// Set to -1 so that the first moveToNext lands on index 0.
			position = -1;
			if (count < 0)
				return false;
			return true;
			
		} catch (Exception e) {
			AppLog.logError(TAG, e, "Cannot open directory: " + path);
		} finally {
			lock.unlock();
		}
		return false;
	}
	
	@Override
	public final boolean loadAlbums(AlbumIdCache albums, RecordCache records) {
		
		// Integer.MIN_VALUE is the photostream album's id, the same id PhotostreamAlbumFactory
		// gives it.
		AlbumState allPics = albums.getByBucketId(Integer.MIN_VALUE);
		MediaItem allPicsPref = PhotoSettings.getAlbumPref(Integer.MIN_VALUE);
		boolean allPicsHidden = PhotoSettings.isAlbumHidden(Integer.MIN_VALUE);
		try {
			File[] dirs = listSourceDirs();
			// Having no source directories counts as success with nothing added.
			if (dirs == null)
				return true;
			for (File dir : dirs) {
				try {
					// A frozen cache stops the scan and reports failure, but albums already added
					// stay in the cache.
					if (albums.isFrozen())
						return false;
					String pathName = dir.getAbsolutePath();
					File[] files = dir.listFiles(getFileFilter());
					if (files == null || files.length <= 0)
						continue;
					// Counts every listed file, including those in trash directories.
					totalCount += files.length;
					Arrays.sort(files, 0, files.length, getSortComparator());
					// Trash directories share the fixed id -2147483647 (Integer.MIN_VALUE + 1)
					// instead of a hash of their path.
					int bucketId = StorageUtils.isTrashPath(pathName)
									? -2147483647
									: PhotoUtil.pathHash(dir);
					AlbumState albumState = albums
						.getByBucketId(bucketId);
					// After sorting, the first file gives the cover name and the latest time; with
					// a newest-first comparator it is the most recent file.
					String filename = files[0].getName();
					long latest = getModifiedTime(files[0]);
					MediaItem albumPref = PhotoSettings.getAlbumPref(bucketId);

					if (albumState == null) {
						albumState = new AlbumState(pathName, bucketId);
						Record record = records==null
								? null: records.get(bucketId);
						if (record != null) {
							albumState.name = record.title;
							albumState.tag = record.path;
						} else {
							albumState.name = albumState.isSpecialId()
									? activity.getString(ResourceIds.Strings.trash_name)
									: dir.getName();
						}
						if (albumState.name == null)
							albumState.name = "Album";
						
						albumState.flags = files.length;
						albumState.updateLastSeen(latest);
						initAlbum(albumState, UriUtil
								.buildFileUri(albumState.getAlbumDir(), filename),
								this.bucketId);
						// A new album starts enabled only when no preference is saved for it, and
						// the block below may still enable it.
						albumState.enabled = albumPref == null;
						albums.add(albumState);
					} else {
						// When the id is already known, the directory adds its file count and time
						// to the existing album.
						albumState.flags += files.length;
						albumState.updateLastSeen(latest);
					}
					// Enable an album whose saved preference belongs to this source.
					if (!albumState.enabled && albumPref != null
							&& this.bucketId == albumPref.sourceType) {

						albumState.enabled = true;
						// The saved cover is used only if its file still exists; otherwise the
						// stale preference is cleared, but the album stays enabled.
						String albumPath = UriUtil.fileUriToPath(albumPref.uri, true);
						if (StorageUtils.fileExists(new File(albumPath))) {
							initAlbum(albumState, albumPref.uri, this.bucketId);
						} else {
							PhotoSettings.clearAlbumPref(bucketId);
						}
					}
					if (allPics == null) {
						// The photostream is created once, from the first non-trash directory,
						// when albums are suppressed or the photostream is not hidden. Later
						// non-trash directories only add their counts and times.
						if ((PhotoSettings.isSuppressed() || !allPicsHidden) && !albumState.isSpecialId()) {
							int count = files.length;
							if (count > 0) {
								allPics = PhotostreamAlbumFactory
									.createAlbum(count, records);
								allPics.updateLastSeen(latest);
								// The photostream takes the lock token and lock mode of the
								// directory album that created it.
								initAlbum(allPics, albumState.lockToken,
										albumState.lockMode);
								allPics.enabled = allPicsPref == null;
								albums.add(allPics);
							}
						}
					} else if (!albumState.isSpecialId()){
						allPics.flags += files.length;
						allPics.updateLastSeen(latest);
					}
					// Applies the same preference override as for directory albums, keyed by
					// Integer.MIN_VALUE.
					if (allPics != null && (!allPics.enabled && allPicsPref != null && this.bucketId == allPicsPref.sourceType)) {
						allPics.enabled = true;
						String albumPath2 = UriUtil.fileUriToPath(allPicsPref.uri, true);
						if (StorageUtils.fileExists(new File(albumPath2))) {
							initAlbum(allPics, allPicsPref.uri, this.bucketId);
						} else {
							PhotoSettings.clearAlbumPref(Integer.MIN_VALUE);
						}
					}
					
				} catch (Exception e) {
					// A failure in one directory is logged, and the scan goes on with the next
					// directory.
					AppLog.logError(TAG, e, null);
					
				} finally {
				}
			}
		} catch (Exception e) {
			AppLog.logError(TAG, e, null);
			return false;
		}
		return true;
	}
	
	@Override
	public final boolean moveToNext() {
		
		try {
			lock.lock();
			// Once position reaches count it stays past the end, and the getters return their
			// empty values.
			if (++position >= count)
				return false;
			fullPath = null;
			modified = 0;
			fileName = null;
			type = 0;
			setItem(path, getItem(position));
			return true;
		} catch (Exception e) {
			AppLog.logError(TAG, e, null);
		} finally {
			lock.unlock();
		}
		// Reached only after an exception; the row fields keep the cleared values set above, and
		// true is still returned.
		return true;
	}
	
	public final String getFullPath() {
		// Before the first moveToNext, position is -1, so the getters return the initial or
		// cleared values.
		return position < count ? fullPath : null;
	}
	
	@Override
	public final long getDateTaken() {
		return position < count ? modified : -1;
	}
	
	@Override
	public final String getPath() {
		return position < count ? fileName : null;
	}

	@Override
	public final short getOrientation() {
		return position < count ? type : 0;
	}

	@Override
	public final int getType() {
		return bucketId;
	}

	@Override
	public final int getCount() {
		return count;
	}
	
	@Override
	public final int getTotalCount() {
		return totalCount;
	}
	
	protected void initAlbum(AlbumState albumState, String tokenStr, int bucketId) {
		albumState.setLockKey(tokenStr, bucketId, (short)0);
	}
	protected abstract int countFiles(String path);
	protected abstract long getModifiedTime(File file);
	protected abstract Object getItem(int position);
	protected abstract void setItem(String path, Object item);
	protected abstract FilenameFilter getFileFilter();
	protected abstract File[] listSourceDirs();
	protected abstract Comparator<File> getSortComparator();
}
