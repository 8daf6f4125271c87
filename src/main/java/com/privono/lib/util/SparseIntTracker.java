/*
 * Thread-safe wrapper over a SparseIntArray that also records the highest index ever passed to
 * hasValue, put or valueAt. The first index changes only through setFirstIndex, and clear resets
 * both indexes to -1.
 */
package com.privono.lib.util;

import android.util.SparseIntArray;

public final class SparseIntTracker{
	private int firstIndex = -1; 
	private int lastIndex = -1;
	private SparseIntArray values = new SparseIntArray();

	public final synchronized boolean hasValue(final int index){
		if(index > lastIndex){
			lastIndex = index;
		}
		// Absent keys read as 0, so a stored value of 0 also counts as no value.
		return values.get(index) != 0;
	}
	
	public final synchronized void put(final int index, final int value){
		if(index > lastIndex){
			lastIndex = index;
		}
		values.put(index, value);
	}
	
	public final synchronized void setFirstIndex(final int index){
		firstIndex = index;
	}	
	
	public final synchronized int getFirstIndex(){
		return firstIndex;
	}
	
	public final synchronized int getLastIndex(){
		return lastIndex;
	}
	
	public final synchronized int valueAt(final int index){
		if(index > lastIndex){
			lastIndex = index;
		}
		return values.get(index);
	}
	
	public final synchronized void clear(){
		values.clear();
		firstIndex = -1;
		lastIndex = -1;
	}
	
	public final synchronized int size(){
		return values.size(); 
	}
	
}
