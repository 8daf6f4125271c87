package com.privono.lib.photolist;

import com.privono.lib.album.Album;
import com.privono.lib.album.RecordCache;
import com.privono.lib.util.AlbumIdCache;

/**
 * Forward-only reader over photo rows. The per-row getters refer to the row reached by the last
 * successful moveToNext, and give their empty values once it has failed.
 */
public interface PhotoList {
	
	/**
	 * Open a cursor to load photo data.
	 * @param album - The album to open.
	 * @return success - Whether a cursor was opened successfully, and contains data.
	 */
	public boolean loadCursor(Album album);
	
	/**
	 * Opens a cursor to load album data, and loads information used to group photos into albums.
	 * @param cache - The AlbumIdCache to load data into.
	 * @param records - Known album records, may be null.
	 * @return success - Whether the album data was loaded.
	 */
	public boolean loadAlbums(AlbumIdCache cache, RecordCache records);
	
	/**
	 * Moves the cursor to the next position and reads data from the database.
	 * @return whether data is available at the new position.
	 */
	public boolean moveToNext();
	
	public long getDateTaken();
	
	public String getPath();
	
	public int getType();
	
	// up to date cursor count from DB
	public int getCount();
	
	public short getOrientation();
	
	// total included photos count from DB
	public int getTotalCount();
}
