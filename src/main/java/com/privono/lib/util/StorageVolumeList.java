/*
 * Holds at most one StorageVolumeInfo per type code, keyed by that type, and answers which volume
 * holds a path or file. Lookups return the volume key, with 0 meaning no match.
 */
package com.privono.lib.util;

import android.util.SparseArray;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public final class StorageVolumeList{
	/**
	 * Adding a volume whose type is already present replaces the earlier one.
	 */
	protected final SparseArray<StorageVolumeInfo> volumes = new SparseArray<StorageVolumeInfo>();
	
	@Override
	public final Object clone() throws CloneNotSupportedException {
		return copy();
	}
	
	public final synchronized StorageVolumeInfo getVolume(int type){
		return volumes.get(type);
	}
	
	public final synchronized StorageVolumeInfo getVolumeAt(int i){
		return volumes.valueAt(i);
	}
	
	public final synchronized void addVolume(StorageVolumeInfo vol){
		volumes.put(vol.getType(), vol);
	}
	
	public final synchronized int size(){
		return volumes.size();
	}
	
	/**
	 * Tries volumes in ascending key order and returns the key of the first whose root joined with
	 * path names an existing file; the buffer is emptied after each try.
	 */
	public final synchronized int keyForRelativePath(String path){
		if(path != null){
			int size = size();
			StorageVolumeInfo vol;
			StringBuffer tempPath = new StringBuffer();
			for(int i=0; i < size; i++){
				vol = volumes.valueAt(i);
				if(vol.getFile() != null){
					tempPath.append(vol.getFile().getAbsolutePath()).append("/").append(path);
					if(StorageUtils.fileExists(new File(tempPath.toString()))){
						return volumes.keyAt(i);
					}
				}
				tempPath.setLength(0);
			}
		}
		return 0;
	}
	
	public final synchronized int keyForFile(File f) throws IOException{
		if(f != null){
			//may be a number in the case the volume is nested inside another
			ArrayList<Integer> matches = new ArrayList<Integer>();
			int size = size();
			for(int i=0; i < size; i++){
				if(volumes.valueAt(i).contains(f)){
					matches.add(volumes.keyAt(i));
				}
			}
			if(matches.size() == 1){
				return matches.get(0);
			}
			/* in this case simply return the longest mount name */
			else if(matches.size() > 1){
				int result = 0;
				int tempStore = 0;
				int cutoffLength = 0;
				StorageVolumeInfo tempVol;
				for(int key:matches){
					tempVol = volumes.get(key);
					cutoffLength = tempVol.getFile().getAbsolutePath().length();
					if(result == 0 || cutoffLength > tempStore){
						result = key;
						tempStore = cutoffLength;
					}
				}
				return result;
			}
		}			
		return 0;
	}
	
	/**
	 * Checks only that each local volume has an equal volume of the same type in otherList;
	 * volumes present only in otherList do not make the lists differ. Null counts as different.
	 */
	public final synchronized boolean differsFrom(StorageVolumeList otherList){
		if(otherList != null){
			int size = size();
			StorageVolumeInfo localVolume;
			StorageVolumeInfo otherVolume;
			for(int i=0; i < size; i++){
				localVolume = volumes.valueAt(i);
				otherVolume = otherList.getVolume(localVolume.getType());
				if(otherVolume == null) return true;
				else if(localVolume.equals(otherVolume) ){
					continue;
				}
				else return true;
			}
			return false;
		}
		else return true;
	}
	
	@Override
	public final synchronized String toString(){
		int size = size();
		StorageVolumeInfo vol;
		StringBuffer out = new StringBuffer();
		for(int i=0; i < size; i++){
			vol = volumes.valueAt(i);
			out.append(vol.toString() + "\n");
		}
		return out.toString();
	}
	
	/**
	 * The new list shares the same StorageVolumeInfo objects; only the array is new.
	 */
	public final synchronized StorageVolumeList copy() {
		StorageVolumeList clone = new StorageVolumeList();
		int size = volumes.size();
		StorageVolumeInfo volume;
		for(int i=0; i<size; i++){
			volume = volumes.valueAt(i);
			if(volume != null){
				clone.addVolume(volume);
			}
		}
		return clone;
	}
	
}
