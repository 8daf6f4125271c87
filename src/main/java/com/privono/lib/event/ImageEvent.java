/*
 * Image work item that is either an action on one PhotoRenderer with a target quality, or a frame
 * update (action 4, priority 1) on a ThumbnailPage, with the unused reference left null. Ordering
 * puts higher priority first. Within one priority, two frame updates run oldest first and any
 * other pair runs newest first.
 */
package com.privono.lib.event;

import com.privono.lib.viewer.PhotoRenderer;
import com.privono.lib.viewer.ThumbnailPage;

public final class ImageEvent extends Event {	

	private final PhotoRenderer image;
	private final int toQual;
	private final ThumbnailPage page;
	private final int frame;
	
	public ImageEvent(int action, PhotoRenderer image, int toQual, int priority) {
		this(action, null, image, priority, 0, toQual);		
	}
	
	// frame update event (action 4) with low priority
	public ImageEvent(ThumbnailPage page, int frame) {
		this(4, page, null, 1, frame, 0);		
	}
	
	private ImageEvent(int action, ThumbnailPage page, PhotoRenderer image, int priority, int frame, int toQual) {		
		super(action, priority);
		this.image = image;
		this.toQual = toQual;
		this.page = page;
		this.frame = frame;
	}
		
	public final PhotoRenderer getImage() {
		return image;
	}
	
	public final int getToQual() {
		return toQual;
	}
	
	public final ThumbnailPage getPage() {
		return page;
	}
	
	public final int getFrame() {
		return frame;
	}
		
	public final String toString() {
		String a = "OTHERS";
		switch (action) {
			case 1:
				a = "UPGRADE";
				break;
			case 2:
				a = "DOWNGRADE";
				break;
			case 4:
				a = "UP_FRAME";
				break;
		}
		String f = "MEDIUM";
		switch (priority) {
			case 1:
				f = "LOW";
				break;
			case 20:
				f = "HIGH";
				break;
		}
		String q = "Image event " + a;
		// Frame updates carry no image and other events carry no page, so this branch picks the
		// non-null reference; dereferencing the other one would throw.
		if (action == 4) {
			q += " (pageNum, priority, frame) : (" + page.getPageNumber() + ", " + f + ", " + frame + " )";
		} else {
			q += " (image, fromQual, toQual, priority, invalid, preload) : (" + 
				image.getPageIndex() + ", " + image.getViewMode() + ", " + toQual + ", " + f + ", " + image.isRecycled() + " )";
		}
		return q;
	}
	
	@Override
	public final int compareEvents(Event event) {		
		
		int result = 0;
		// Because of this cast, comparing against an event that is not an ImageEvent throws
		// ClassCastException, so a queue ordered this way must hold only ImageEvents.
		ImageEvent ie = (ImageEvent)event;
		if (priority > ie.getPriority()) { 
			result = -1;
		} else if (priority < ie.getPriority()) {
			result = 1;
		} else if (priority == ie.getPriority()) {
			// Sequence order is reversed only when both events are frame updates; a frame update
			// compared with an upgrade still uses newest first.
			if (action == 4 && ie.getAction() == 4) {
				if (sequence > ie.getSequence()) {
					result = 1;
				} else if (sequence < ie.getSequence()) {
					result = -1;
				}
			} else {
				if (sequence > ie.getSequence()) {
					result = -1;
				} else if (sequence < ie.getSequence()) {
					result = 1;
				}
			}
		}
		return result;
	}
}
