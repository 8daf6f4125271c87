package com.privono.lib.album;

/**
 * A media provider item (id and bucket) together with its bucket's display name.
 */
public class BucketItem extends MediaItem {
	public volatile String folderName = null;

	public BucketItem(int itemId, int rotation, int sourceType, long ts, short orientation, String folderName) {
		super(itemId, rotation, sourceType, ts, orientation);
		this.folderName = folderName;
	}
}
