/*
 * Gallery request with action 1 whose ordering keeps higher priority first but, unlike the base
 * class, puts the earlier-created event first within one priority, giving first-in-first-out among
 * equals.
 */
package com.privono.lib.event;

public class GalleryEvent extends Event {

	GalleryEvent(int priority) {
		super(1, priority);
	}
	
	@Override
	public final int compareEvents(Event event) {
		
		int result = 0;
		if (priority > event.getPriority()) { 
			result = -1;
		} else if (priority < event.getPriority()) {
			result = 1;
		} else if (priority == event.getPriority()) {
			if (sequence > event.getSequence()) {
				result = 1;
			} else if (sequence < event.getSequence()) {
				result = -1;
			}
		}
		return result;
	}

}
