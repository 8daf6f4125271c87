package com.privono.lib.album;

/**
 * A media item found by its path, together with its folder's name.
 */
public class FolderItem extends MediaItem {
	public volatile String folderName = null;

	public FolderItem(String uri, int sourceType, short orientation, String folderName) {
		super(uri, sourceType, orientation);
		this.folderName = folderName;
	}
}
