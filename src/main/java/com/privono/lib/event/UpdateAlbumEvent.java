/*
 * Gallery request at priority 10, ordered between page reloads (20) and photo loads (1).
 */
package com.privono.lib.event;

public final class UpdateAlbumEvent extends GalleryEvent {
	
	public UpdateAlbumEvent() {
		super(10);
	}
	
	public final String toString() {
		String a = "UNKNOWN";
		switch (action) {
			case 1:
				a = "GALLERY_UPDATE_ALBUM";
				break;
		}
		return super.toString() + " Action: " + a;
	}
}
