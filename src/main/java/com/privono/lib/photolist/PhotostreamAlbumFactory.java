/*
 * Builds the photostream album with id Integer.MIN_VALUE. Its name comes from a cached record when
 * one exists and is "Photostream" otherwise. It holds the given file count and lock level -1, and
 * it starts disabled so that the caller decides whether to enable it.
 */
package com.privono.lib.photolist;

import com.privono.lib.album.AlbumState;
import com.privono.lib.album.Record;
import com.privono.lib.album.RecordCache;

public final class PhotostreamAlbumFactory {

	public static AlbumState createAlbum(int size, RecordCache records) {
		
		AlbumState allPics = new AlbumState(Integer.MIN_VALUE);
		Record record = records==null
				? null : records.get(Integer.MIN_VALUE);
		if (record != null) {
			allPics.name = record.title;
			allPics.tag = record.path;
		} else {
			allPics.name = "Photostream";
		}
		allPics.flags = size;
		allPics.lockLevel = -1;
		allPics.enabled = false;
		return allPics;
	}
}
