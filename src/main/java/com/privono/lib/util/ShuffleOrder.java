package com.privono.lib.util;

import com.privono.lib.album.Album;

import java.util.ArrayList;
import java.util.Collections;

/**
 * A shuffled order of the integers 0 to capped size - 1; indexes from the
 * capped size up to size map to themselves.
 * 
 * Index Range: -1 (Invalid) --> 0 --> Capped Size (getCappedSize()) --> Size --> MaxInt
 */
public final class ShuffleOrder{
	private int cappedSize = 0;
	private int size = 0;
	private ArrayList<Integer> order;
	private Album source;
	
	public ShuffleOrder(Album album, int size) throws Exception{
		if(size <= 0){
			throw new Exception("Size must be larger than 0, size: " + size);
		}
		else{
			this.size = size;
			// Only the first 5000 indexes are shuffled. For size 12000, indexes 5000 to 11999
			// always map to themselves.
			if(size > 5000){
				cappedSize = 5000;
			}
			else cappedSize = size;
			source = album;
			//an array list to map the indexes
			order = new ArrayList<Integer>(size);
			reset();
		}
	}
	
	public final synchronized void shuffle(){
		Collections.shuffle(order);
	}
	
	/**
	 * For size 12000, index 7000 returns 7000. A negative index, or one at or above size, returns
	 * -1.
	 */
	public final synchronized int mappedIndex(int index){
		if(index >= 0 && index < cappedSize){
			return order.get(index);
		}
		else if (index < size && index >= 0){
			return index;
		}
		else return -1;
	}
	
	
	/**
	 * An index outside the shuffled part is returned unchanged.
	 */
	public final synchronized int positionOf(int index){
		int position = order.indexOf(index);
		if(position != -1){
			return position;
		}
		else return index;
	}
	
	public final synchronized void reset(){
		order.clear();
		for(int i =0; i < cappedSize; i++){
			order.add(i);
		}
	}
	
	public final synchronized boolean matchesSource(Album album){
		return source.equals(album);
	}
	
	public final synchronized int getCappedSize(){
		return cappedSize;
	}
}
