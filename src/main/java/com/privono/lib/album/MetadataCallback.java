package com.privono.lib.album;

/**
 * Told, on a worker thread, when an album's metadata has been loaded or one of its fields changed.
 */
public interface MetadataCallback {
	void onMetadataLoaded(AlbumState album);

	void onMetadataChanged(AlbumState album, int field, String value, long timestamp);
}
