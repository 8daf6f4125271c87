/*
 * Gallery request at the highest priority, 20, so it sorts ahead of album updates and photo loads.
 */
package com.privono.lib.event;

public final class ReloadPageEvent extends GalleryEvent {
	
	public ReloadPageEvent() {
		super(20);
	}
	
	public final String toString() {
		String a = "UNKNOWN";
		switch (action) {
			case 1:
				a = "GALLERY_RELOAD_PAGE";
				break;
		}
		return super.toString() + " Action: " + a;
	}
}
