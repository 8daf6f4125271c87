/*
 * Page load work item tied to a ThumbnailPage with a fill mode and a frame, created at a fixed
 * priority of 10. Unlike the other events, its ordering ignores priority: lower action codes come
 * first (1 reload, 2 load, 3 load frame, as toString names them), and within one action the oldest
 * comes first.
 */
package com.privono.lib.event;

import com.privono.lib.viewer.ThumbnailPage;

public final class PageEvent extends Event {
	
	private final ThumbnailPage page;
	private final int fill;
	private final int frame;
	
	public PageEvent(int action, ThumbnailPage page, int fill, int frame) {
		super(action, 10);
		this.page = page;
		this.fill = fill;
		this.frame = frame;
	}
	
	public final ThumbnailPage getPage() {
		return page;
	}
	
	public final int getFill() {
		return fill;
	}
	
	public final int getFrame() {
		return frame;
	}
	
	public final String toString() {
		String a = "UNKNOWN";
		switch (action) {
			case 2:
				a = "PAGE_LOAD";
				break;
			case 1:
				a = "PAGE_RELOAD";
				break;
			case 3:
				a = "PAGE_LOAD_FRAME";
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
		String fil = "NONE";
		// Fill codes 1, 2 and 3 print as ASC, DESC and RAND; any other value prints NONE.
		switch (fill) {
			case 1:
				fil = "ASC";
				break;
			case 2:
				fil = "DESC";
				break;
			case 3:
				fil = "RAND";
				break;
		}
		String q = "Page event " + a;
		// Reads the page directly, so toString throws on a PageEvent built with a null page.
		q += " (pageNum, startIndex, priority, fill, frame) : (" + page.getPageNumber() + ", " + page.getPageIndex() + ", " + f + ", " 
		+ fil + ", " + frame + " )";
		return q;
	}
	
	// ordered by action, then by sequence
	@Override
	public final int compareEvents(Event event) {		
		
		int result = 0;
		// A positive result means this event sorts later, so action 1 seq 9 precedes action 2 seq
		// 0. Only Event getters are used, so the other event need not be a PageEvent.
		if (action > event.getAction()) { 
			result = 1;
		} else if (action < event.getAction()) {
			result = -1;
		} else if (action == event.getAction()) {
			if (sequence > event.getSequence()) {
				result = 1;
			} else if (sequence < event.getSequence()) {
				result = -1;
			}
		}
		return result;
	}
}
