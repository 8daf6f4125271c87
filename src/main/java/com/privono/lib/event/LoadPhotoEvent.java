/*
 * Low-priority gallery request to load one GalleryItem at a given quality; the inherited
 * comparison runs these oldest first. toString reports High only for MODE_FIT and reads the item's
 * title, so the item must be non-null there.
 */
package com.privono.lib.event;

import com.privono.lib.render.GalleryItem;

public final class LoadPhotoEvent extends GalleryEvent {
	
	private final GalleryItem image;
	private final int quality;
	
	public LoadPhotoEvent(GalleryItem image, int quality) {
		super(1);
		this.image = image;
		this.quality = quality;
	}
	
	public final GalleryItem getImage() {
		return image;
	}
	
	public final int getQuality() {
		return quality;
	}
	
	public final String toString() {
		String a = "UNKNOWN";
		switch (action) {
			case 1:
				a = "GALLERY_LOAD_PHOTO";
				break;
		}
		String q = "Low";
		if (quality == GalleryItem.MODE_FIT) {
			q = "High";
		}
		return super.toString() + " Action: " + a + " Item: " + image.getTitle() + " Quality: " + q;
	}
}
