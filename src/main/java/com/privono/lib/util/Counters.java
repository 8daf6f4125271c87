/*
 * Mutable holder of a count, an index and a timestamp, created only within this package.
 */
package com.privono.lib.util;

public final class Counters {
	public int count = 0;
	public int index = 0;
	public long timestamp = 0;

	Counters() {
	}
}
