/*
 * Stores rows in parallel int, long, short and String arrays that must be written in order. Each
 * row holds either a key and a time or a name, plus a tag and a flag. Writes may only extend the
 * filled range by one or rewrite a row inside it, and reading past the last written index throws.
 * Lookups scan linearly and return the first matching index, or -1 when nothing matches.
 */
package com.privono.lib.photolist;

@SuppressWarnings("ALL")
public final class RowCache {
	
	private int capacity = 512;
	private int[] keys = new int[capacity];
	private int[] tags = new int[capacity];
	private long[] times = new long[capacity];
	private short[] flags = new short[capacity];
	private String[] names = new String[capacity];
	/**
	 * Index of the last written row; -1 while the cache is empty.
	 */
	private int lastIndex = -1;
	
	public final int findIndex(int key, int tag) {
		
		int index = -1;
		// Runs in time linear in the number of rows and returns the lowest matching index.
		for (int i=0; i<=lastIndex; i++) {
			if (keys[i] == key && tags[i] == tag) {
				index = i;
				break;
			}
		}
		return index;
	}
	
	public final int findIndexByName(String name, int tag) {
		
		int index = -1;
		for (int i=0; i<=lastIndex; i++) {
			// Matches names case-insensitively; rows stored by putRow have a null name and never
			// match.
			if (tags[i] == tag && names[i] != null && names[i].equalsIgnoreCase(name)) {
				index = i;
				break;
			}
		}
		return index;
	}
	
	public final void putRow(int i, int key, int tag, long time, short flag) throws Exception {
		
		// Writing at an index below lastIndex also moves lastIndex down to that index, so the rows
		// after it become unreadable.
		if (i > lastIndex+1) {
			throw new Exception("Must fill cache sequentially.  Index: "
					+ i + ", lastValidIndex: " + lastIndex);
		}
		if (i >= capacity) {
			// Rounds up to the next multiple of 512 above i: i = 512 gives 512 - 0 + 512 = 1024.
			// Because writes are sequential, this runs only when i equals capacity, so the arrays
			// grow by 512 each time.
			ensureCapacity(512-(i%512)+i);
		}
		lastIndex = i;
		keys[i] = key;
		tags[i] = tag;
		times[i] = time;
		flags[i] = flag;
		// Clears any name left at this index by an earlier named row.
		names[i] = null;
	}
	
	public final void putNamedRow(int i, String name, int tag, short flag) throws Exception {
		
		if (i > lastIndex+1) {
			throw new Exception("Must fill cache sequentially.  Index: "
					+ i + ", lastValidIndex: " + lastIndex);
		}
		if (i >= capacity) {
			ensureCapacity(512-(i%512)+i);
		}
		lastIndex = i;
		names[i] = name;
		tags[i] = tag;
		flags[i] = flag;
		// Key and time are zeroed, so findIndex with key 0 and the same tag can match a named row.
		keys[i] = 0;
		times[i] = 0;
	}
	
	public final int getTag(int i) throws Exception {
		
		// Only the upper bound is checked; a negative index fails with the array's own exception.
		if (i > lastIndex) {
			throw new Exception("Unable to read from an uninitialized index: " + i + ", lastValidIndex: " + lastIndex);
		}
		return tags[i];
	}
	
	public final short getFlag(int i) throws Exception {
		
		if (i > lastIndex) {
			throw new Exception("Unable to read from an uninitialized index: " + i + ", lastValidIndex: " + lastIndex);
		}
		return flags[i];
	}
	
	public final String getName(int i) throws Exception {
		
		if (i > lastIndex) {
			throw new Exception("Unable to read from an uninitialized index: " + i + ", lastValidIndex: " + lastIndex);
		}
		return names[i];
	}
	
	public final int getKey(int i) throws Exception {
		
		if (i > lastIndex) {
			throw new Exception("Unable to read from an uninitialized index: " + i + ", lastValidIndex: " + lastIndex);
		}
		return keys[i];
	}
	
	public final long getTime(int i) throws Exception {
		
		if (i > lastIndex) {
			throw new Exception("Unable to read from an uninitialized index: " + i + ", lastValidIndex: " + lastIndex);
		}
		return times[i];
	}
	
	private void ensureCapacity(int newCapacity) throws Exception {
		
		// putRow and putNamedRow always pass a value larger than the current capacity, so this
		// check is never triggered through them.
		if (newCapacity < capacity) {
			throw new Exception("New size: " + newCapacity + " smaller than original: " + keys.length);
		}
		int[] temp = new int[newCapacity];
		System.arraycopy(keys, 0, temp, 0, keys.length);
		keys = temp;
		temp = new int[newCapacity];
		System.arraycopy(tags, 0, temp, 0, tags.length);
		tags = temp;
		long[] tempTime = new long[newCapacity];
		System.arraycopy(times, 0, tempTime, 0, times.length);
		times = tempTime;
		short[] tempFlags = new short[newCapacity];
		System.arraycopy(flags, 0, tempFlags, 0, flags.length);
		flags = tempFlags;
		String[] tempNames = new String[newCapacity];
		System.arraycopy(names, 0, tempNames, 0, names.length);
		names = tempNames;
		capacity = newCapacity;
	}
}
