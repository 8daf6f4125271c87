/*
 * Base queue entry that carries an action code and a priority and takes a creation sequence number
 * from one counter shared by all subclasses. compareTo casts to Event and delegates to
 * compareEvents, which subclasses override, so the receiver's class decides the order.
 */
package com.privono.lib.event;

import java.util.concurrent.atomic.AtomicLong;

public class Event implements Comparable {

	protected final int action;
	protected final int priority;
	protected final long sequence;
	
	protected static AtomicLong sequenceCounter = new AtomicLong();
	
	@Override
	public int compareTo(Object object) {
		return this.compareEvents((Event) object);
	}
	
	Event(int action, int priority) {
		this.action = action;
		this.priority = priority;		
		this.sequence = sequenceCounter.getAndIncrement();
	}
	
	public final int getAction() {
		return action;
	}
	
	public final int getPriority() {
		return priority;
	}
	
	public final long getSequence() {
		return sequence;
	}
	
	/**
	 * A negative result means this event sorts first: higher priority first, and within equal
	 * priority the later-created event first, e.g. priority 10 seq 5 before priority 10 seq 3.
	 */
	public int compareEvents(Event event) {		
		int result = 0;
		if (priority > event.priority) { 
			result = -1;
		} else if (priority < event.priority) {
			result = 1;
		} else if (priority == event.priority) {
			if (sequence > event.sequence) {
				result = -1;
			} else if (sequence < event.sequence) {
				result = 1;
			}
		}
		return result;
	}
	
	public String toString() {		
		String f = "MEDIUM";
		switch (priority) {
			case 1:
				f = "LOW";
				break;
			case 20:
				f = "HIGH";
				break;
		}
		return "Event Priority: " + f;
	}

}
