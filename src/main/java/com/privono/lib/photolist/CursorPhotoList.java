/*
 * Runs MediaStore-style queries on the content URI chosen by the list type and serves them in two
 * ways: as a photo list read forward row by row, and as a one-pass grouping of rows into albums.
 * loadCursor builds a selection from the album id and the excluded and default id lists, then
 * keeps the cursor open; moveToNext copies up to 64 rows at a time into parallel arrays under
 * cursorLock, and the getters read the slot at position. loadAlbums opens its own cursor, walks
 * runs of rows with the same bucket id, and creates or updates AlbumState entries in the cache.
 * Subclasses supply projections, sort orders and the base selection; this class only sets the
 * column indexes to -1.
 */
package com.privono.lib.photolist;

import android.app.Activity;
import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

import com.privono.lib.album.AlbumState;
import com.privono.lib.album.Album;
import com.privono.lib.album.MediaItem;
import com.privono.lib.album.Record;
import com.privono.lib.album.RecordCache;
import com.privono.lib.util.AlbumIdCache;
import com.privono.lib.util.AppLog;
import com.privono.lib.util.MediaStoreUris;
import com.privono.lib.util.PhotoSettings;
import com.privono.lib.util.PhotoUtil;

import java.util.concurrent.locks.ReentrantLock;

public abstract class CursorPhotoList implements PhotoList {
	
	private static String TAG = "PhotoListBase";
	
	protected final Activity activity;
	
	// database access for thumbnails and list views
	private volatile Cursor cursor;
	private final ReentrantLock cursorLock;
	protected final int type;
	/**
	 * Album id taken from the last loadCursor call; Integer.MIN_VALUE selects every photo, while 0
	 * and -1 make loadCursor return false without a query.
	 */
	protected volatile int type2; // used to cache the album ID.
	protected final Uri uri;
	protected volatile PhotoSettings.PageSort sort;
	protected volatile int[] excludedIds;
	/**
	 * Built once from PhotoSettings in the constructor and, like excludedIds, put into a " not in
	 * (...)" clause when listing every photo.
	 */
	protected volatile int[] defaultIds;
	
	// primary cursor data columns
	protected volatile int idColumn;
	protected volatile int dateColumn;
	protected volatile int dateSecColumn;
	protected volatile int sizeColumn;
	protected volatile int pathColumn;
	protected volatile int orientationColumn;
	
	// additional album cursor data columns
	protected volatile int typeColumn;
	protected volatile int bucketIdColumn;
	protected volatile int bucketNameColumn;
	protected volatile int albumOrientationColumn;
	protected volatile int dateTakenColumn;
	protected volatile int dateAddedColumn;
	
	// chunk max
	private static final int CHUNK_SIZE = 64;
	
	// data chunk
	private volatile int[] ids;
	/**
	 * Milliseconds; a row whose date column is 0 or below takes the seconds column times 1000
	 * instead.
	 */
	private volatile long[] dates;
	private volatile long[] sizes;
	private volatile String[] paths;
	/**
	 * Holds -1 for rows read while no orientation column is set.
	 */
	private volatile short[] orientations;
	
	// data chunk bounds
	private volatile int position;
	/**
	 * Index of the last filled slot in the chunk arrays, or -1 before the first fill; a position
	 * above it means the chunk is used up.
	 */
	private volatile int fillIndex;
	/**
	 * Row count of the open photo cursor, set by loadCursor.
	 */
	private volatile int count;
	/**
	 * Row count of the last album query, set by loadAlbums.
	 */
	private volatile int totalCount;
	
	public CursorPhotoList(Activity activity, int type, int[] excludedIds, PhotoSettings.PageSort sort) {
		
		this.cursorLock = new ReentrantLock();
		
		this.ids = new int[CHUNK_SIZE];
		this.dates = new long[CHUNK_SIZE];
		this.paths = new String[CHUNK_SIZE];
		this.sizes = new long[CHUNK_SIZE];
		this.orientations = new short[CHUNK_SIZE];
		
		// Both start at -1, so the first moveToNext moves position to 0, which is above fillIndex,
		// and triggers a fill.
		this.position = -1;
		this.fillIndex = -1;
		this.count = 0;
		this.totalCount = 0;
		
		this.idColumn = -1;
		this.dateColumn = -1;
		this.dateSecColumn = -1;
		this.sizeColumn = -1;
		this.pathColumn = -1;
		this.orientationColumn = -1;
		
		this.typeColumn = -1;
		this.bucketIdColumn = -1;
		this.bucketNameColumn = -1;
		this.albumOrientationColumn = -1;
		this.dateTakenColumn = -1;
		this.dateAddedColumn = -1;
		
		this.activity = activity;
		this.type = type;
		this.uri = MediaStoreUris.uriForType(type);
		this.sort = sort;
		
		this.excludedIds = excludedIds;
		// Keeps only the nonzero settings, in count-then-limit order: count 5 and limit 0 gives
		// {5}, and both zero gives null.
		this.defaultIds = PhotoSettings.sharedPhotoCount != 0 && PhotoSettings.sharedPhotoLimit != 0
				? new int[] {PhotoSettings.sharedPhotoCount, PhotoSettings.sharedPhotoLimit}
				: PhotoSettings.sharedPhotoCount != 0 ? new int[] {PhotoSettings.sharedPhotoCount}
				: PhotoSettings.sharedPhotoLimit != 0 ? new int[] {PhotoSettings.sharedPhotoLimit} : null;
	}
	
	@Override
	public final boolean loadCursor(Album album) {
		
		try {
			cursorLock.lock();
			
			type2 = album.getAlbumId();
			
			// type2 is already overwritten when this returns false, so later calls see the
			// rejected id.
			if(type2 == 0 || type2 == -1 || album.hasDir()) {
				return false;
			}
			
			String[] projection = getProjection();
			String selection;
			
			// Listing every photo with nothing to exclude needs no WHERE clause, so every row is
			// returned.
			if(type2 == Integer.MIN_VALUE && excludedIds == null && defaultIds == null) {
				selection = null;
			}
			else {
				StringBuffer buffer = new StringBuffer();
				buffer.append(getBaseSelection());
				
				if(type2 == Integer.MIN_VALUE) {
					
					// all photos: exclude both the excluded and the default albums
					int excludedCount = excludedIds == null ? 0 : excludedIds.length;
					int defaultCount = defaultIds == null ? 0 : defaultIds.length;
					
					// Both arrays may be non-null but empty; the selection then falls back to null
					// and the buffer is discarded.
					if(excludedCount + defaultCount <= 0) {
						selection = null;
					}
					else {
						// Default ids come first, then excluded ids: defaults {5,7} and excluded
						// {12} give "<base> not in (5,7,12)".
						int[] total = new int[excludedCount + defaultCount];
						
						if(defaultIds != null) {
							System.arraycopy(defaultIds, 0, total, 0, defaultCount);
						}
						if(excludedIds != null) {
							System.arraycopy(excludedIds, 0, total, defaultCount, excludedCount);
						}
						
						buffer.append(" not in (");
						
						for(int index = 0; index < total.length; index++) {
							if(index == 0) {
								buffer.append(total[index]);
							}
							else {
								buffer.append(",").append(total[index]);
							}
						}
						
						buffer.append(")");
						selection = buffer.toString();
					}
				}
				else {
					// One album: the single placeholder is bound to type2 as text in the query
					// call below.
					buffer.append(" = ?");
					selection = buffer.toString();
				}
			}
			
			// Selection arguments are passed only for one album; the "not in" form has no
			// placeholder.
			cursor = activity.managedQuery(
					uri,
					projection,
					selection,
					type2 != Integer.MIN_VALUE ? new String[] {Integer.toString(type2)} : null,
					getSortOrder());
			
			if(cursor == null) {
				return false;
			}
			
			// Resetting position and fillIndex makes the next moveToNext fill from the row
			// moveToFirst selects.
			count = cursor.getCount();
			position = -1;
			fillIndex = -1;
			
			// move cursor in window to its first entry
			return cursor.moveToFirst();
		}
		catch(Exception e) {
			// Any failure is logged and reported as false; the finally block still releases the
			// lock.
			AppLog.logError(TAG, e, "Cannot open cursor.");
			return false;
		}
		finally {
			cursorLock.unlock();
		}
	}
	
	@Override
	public final boolean loadAlbums(AlbumIdCache cache, RecordCache records) {
		
		// The photostream entry is kept under the bucket key Integer.MIN_VALUE.
		AlbumState item = cache.getByBucketId(Integer.MIN_VALUE);
		MediaItem streamPref = PhotoSettings.getAlbumPref(Integer.MIN_VALUE);
		int defaultAlbumId = streamPref != null ? streamPref.itemId : 0;
		
		// cursor
		Cursor cursor = null;
		
		try {
			ContentResolver resolver = activity.getContentResolver();
			String[] projection = getAlbumProjection();
			String selection;
			
			// Only excludedIds filter the album query; defaultIds are not applied here.
			if(excludedIds != null) {
				StringBuffer buffer = new StringBuffer();
				buffer.append(getBaseSelection());
				buffer.append(" not in (");
				
				int[] excluded = excludedIds;
				for(int index = 0; index < excluded.length; index++) {
					if(index == 0) {
						buffer.append(excluded[index]);
					}
					else {
						buffer.append(",").append(excluded[index]);
					}
				}
				
				selection = buffer.append(")").toString();
			}
			else {
				selection = null;
			}
			
			cursor = resolver.query(uri, projection, selection, null, getAlbumSortOrder());
			
			if(cursor != null) {
				
				// save total non-album columns
				totalCount = cursor.getCount();
				
				// get all media details here
				int allCount = cursor.getCount();
				
				// A missing photostream entry is created only when the query returned rows and the
				// stream is suppressed or not hidden; an existing one has the row count added to
				// its flags, e.g. flags 3 plus 10 rows gives 13.
				if(item == null) {
					if((PhotoSettings.isSuppressed() || !PhotoSettings.isAlbumHidden(Integer.MIN_VALUE)) && allCount > 0) {
						item = PhotostreamAlbumFactory.createAlbum(allCount, records);
						cache.add(item);
					}
				}
				else {
					item.flags = allCount + item.flags;
				}
				
				// Consecutive rows with the same bucket id form one run; a run's row count is
				// added to its album when the bucket id changes and once more after the loop.
				if(!cursor.isClosed() && cursor.moveToFirst()) {
					
					// data+local vars init
					long mostRecentAdded = 0;
					boolean newAlbum = true;
					int albumCount = 0;
					// Starting at Integer.MIN_VALUE makes the first row count as a bucket change.
					int currentBucketId = Integer.MIN_VALUE;
					int albumItemId = 0;
					MediaItem albumPref = null;
					AlbumState album = null;
					
					do {
						// A frozen cache stops the walk with false; albums already added stay in
						// the cache and the finally block closes the cursor.
						if(cache.isFrozen()) {
							return false;
						}
						
						int albumId = cursor.getInt(bucketIdColumn);
						int sourceType = cursor.getInt(typeColumn);
						
						if(albumId != currentBucketId) {
							// On the first run there is no previous album to close, so the
							// photostream entry takes its lock state from the first row instead.
							if(album == null) {
								if(item != null && !item.isLocked()) {
									readAlbumInfo(item, sourceType, type, cursor);
									item.enabled = streamPref == null;
								}
							}
							else {
								// Closes the previous run; an album found in the cache keeps its
								// place and only has its count added.
								album.flags = albumCount + album.flags;
								if(newAlbum) {
									cache.add(album);
								}
							}
							
							album = cache.getByBucketId(albumId);
							albumPref = PhotoSettings.getAlbumPref(albumId);
							albumItemId = albumPref != null ? albumPref.itemId : 0;
							long added = cursor.getLong(dateAddedColumn);
							// Only the first row of each run is checked, so this is the latest
							// date added among run-start rows.
							mostRecentAdded = added > mostRecentAdded ? added : mostRecentAdded;
							
							// This records all needed information for each album before closing the cursor.
							if(album == null) {
								album = new AlbumState(albumId);
								album.flags = 0;
								album.updateLastSeen(added);
								
								// A stored record's title and path win over the bucket name from
								// the row; a null bucket name becomes "Album".
								Record record = records == null ? null : records.get(albumId);
								
								if(record != null) {
									album.name = record.title;
									album.tag = record.path;
								}
								else {
									album.name = cursor.getString(bucketNameColumn);
									if(album.name == null) {
										album.name = "Album";
									}
								}
								
								readAlbumInfo(album, sourceType, type, cursor);
								album.enabled = albumPref == null;
								
								newAlbum = true;
							}
							else {
								newAlbum = false;
								album.updateLastSeen(added);
							}
							
							albumCount = 0;
							currentBucketId = albumId;
						}
						
						// Once a row's source type matches the stream preference's item id for
						// this list type, the stream entry is enabled and its lock state is
						// re-read from that row; being enabled stops later matches.
						if(sourceType == defaultAlbumId && item != null && !item.enabled && streamPref != null && type == streamPref.sourceType) {
							item.enabled = true;
							readAlbumInfo(item, sourceType, type, cursor);
						}
						// Same rule for the current album, using its own preference.
						if(sourceType == albumItemId && !album.enabled && albumPref != null && type == albumPref.sourceType) {
							album.enabled = true;
							readAlbumInfo(album, sourceType, type, cursor);
						}
						
						// processed row
						albumCount++;
					}
					while(cursor != null && !cursor.isClosed() && cursor.moveToNext());
					
					// The last run has no following bucket change, so it is closed here.
					if(album != null) {
						album.flags = albumCount + album.flags;
						if(newAlbum) {
							cache.add(album);
						}
					}
					if(item != null) {
						item.updateLastSeen(mostRecentAdded);
					}
				}
			}
			
			// Also true when the query returned no cursor; only a frozen cache or an exception
			// gives false.
			return true;
		}
		catch(Exception e) {
			AppLog.logError(TAG, e, null);
			return false;
		}
		finally {
			// Runs on every path, including the early return on a frozen cache.
			PhotoUtil.closeCursor(cursor);
		}
	}
	
	@Override
	public final boolean moveToNext() {
		
		// NOTE: this is called synchronously, no issues expected.
		position++;
		
		// need to refill?
		if(position > fillIndex) {
			
			try {
				
				cursorLock.lock();
				
				if(cursor == null
						|| cursor != null && cursor.isClosed()
						|| (position > 0 && !cursor.moveToNext())) {
					return false;
				}
				
				fillIndex = -1;
				
				do {
					fillIndex++;
					
					ids[fillIndex] = cursor.getInt(idColumn);
					dates[fillIndex] = cursor.getLong(dateColumn);
					dates[fillIndex] = dates[fillIndex] <= 0 ? 1000l * cursor.getLong(dateSecColumn) : dates[fillIndex];
					sizes[fillIndex] = cursor.getLong(sizeColumn);
					paths[fillIndex] = cursor.getString(pathColumn);
					orientations[fillIndex] = orientationColumn >= 0 ? cursor.getShort(orientationColumn) : -1;
				}
				// The loop stops at 64 slots without moving past the last row read, which is why a
				// later refill first calls moveToNext. With 100 rows: the first fill reads rows 0
				// to 63; the 65th call refills rows 64 to 99 (fillIndex 35) and resets position to
				// 0; the call after that finds no next row and returns false.
				while(fillIndex < CHUNK_SIZE - 1
						&& cursor != null
						&& !cursor.isClosed()
						&& cursor.moveToNext());
				
				// chunk filled, start reading at its beginning
				position = 0;
			}
			catch(Exception e) {
				AppLog.logError(TAG, e, null);
				return false;
			}
			finally {
				cursorLock.unlock();
			}
		}
		
		return true;
	}
	
	public final int getCurrentId() {
		
		// Each getter returns a sentinel (-1 or null) once position has passed the filled part of
		// the chunk.
		return position > fillIndex ? -1 : ids[position];
	}
	
	public final long getDateTaken() {
		
		// Negative dates are reported as 0.
		return position > fillIndex ? -1 : dates[position] < 0 ? 0 : dates[position];
	}
	
	public final long getCurrentSize() {
		
		return position > fillIndex ? -1 : sizes[position];
	}
	
	public final String getPath() {
		
		// A stored null path is reported as an empty string.
		return position > fillIndex ? null : paths[position] == null ? "" : paths[position];
	}
	
	public final short getOrientation() {
		
		// -1 unless a row is current and the orientation column index is above 0.
		return position > fillIndex || orientationColumn <= 0 ? -1 : orientations[position];
	}
	
	public final int getType() {
		
		return type;
	}
	
	public final int getCount() {
		
		return count;
	}
	
	public final int getTotalCount() {
		
		return this.totalCount;
	}
	
	/**
	 * Orientation defaults to 0 when no album orientation column is set; the date taken comes from
	 * the cursor's current row.
	 */
	private final void readAlbumInfo(AlbumState album, int sourceType, int destType, Cursor cursor) {
		
		// default value
		short orientation = 0;
		
		// read from cursor
		if(albumOrientationColumn != -1) {
			orientation = cursor.getShort(albumOrientationColumn);
		}
		
		album.setLockState(sourceType, destType, cursor.getLong(dateTakenColumn), orientation);
	}
	
	protected abstract String[] getProjection();
	protected abstract String getSortOrder();
	protected abstract String[] getAlbumProjection();
	protected abstract String getAlbumSortOrder();
	/**
	 * The base selection is followed directly by " = ?" or " not in (...)", so it must end in a
	 * column expression.
	 */
	protected abstract String getBaseSelection();
}
