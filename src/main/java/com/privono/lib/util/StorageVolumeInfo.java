/*
 * Describes one storage volume: its root directory, a type code (1 external, 2 internal, 3
 * removable) and a source code (1 ENV, 2 FIXED, 3 INFERRED, 4 MANUAL) telling where the path came
 * from. getState chooses how to find the mount state from type and source and caches the answer,
 * and isMounted reads it. contains and relativePath compare other files against the cached
 * canonical root. Instances are equal when type and root path match.
 */
package com.privono.lib.util;

import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.List;

public final class StorageVolumeInfo{
	protected final byte source;
	protected final int type;
	protected final File file;
	protected final String mountProperty;
	
	protected volatile String cachedState = null;
	protected volatile String cachedPath = null;
	
	/**
	 * Computed once on first use and then kept; it stays null while file is null.
	 */
	private synchronized String canonicalPath() throws IOException{
		if(file != null){
			//need to cache the cannonical path for comparison checks
			if(cachedPath == null){
				cachedPath = file.getCanonicalPath();
			}
		}
		return cachedPath;
	}	
	
	/**
	 * Always records type 3; mountProperty names a static no-argument Environment method that
	 * readEnvState calls to read this volume's state.
	 */
	public StorageVolumeInfo(final byte source, 
					  final File file,
					  final String mountProperty){
		//removable volume
		type = 3;
		this.source = source;
		this.file = file;
		this.mountProperty = mountProperty;
	}
	
	public StorageVolumeInfo(final int type, final byte source,
			final File file){
		this.type = type;
		this.source = source;
		this.file = file;
		mountProperty = null;
	}
	
	@Override
	public final String toString(){
		String typeName = "UNKNOWN";
		switch(type){
			case 1: 
				typeName = "EXTERNAL";
				break;
			case 2: 
				typeName = "INTERNAL";
				break;
			case 3: 
				typeName = "REMOVABLE";
				break;
		}
		String sourceName = "UNKNOWN";
		switch(source){
			case 1: 
				sourceName = "ENV";
				break;
			case 3: 
				sourceName = "INFERRED";
				break;
			case 2: 
				sourceName = "FIXED";
				break;
			case 4: 
				sourceName = "MANUAL";
				break;
		}
		StringBuffer out = new StringBuffer();
		out.append("Type: ").append(typeName);
		out.append(" Source: ").append(sourceName);
		out.append(" Path: ").append(file);
		return out.toString();
	}
	
	public final int getType() {
		return type;
	}

	public final boolean isExternal(){
		return (type == 1);
	}
	
	public final boolean isRemovable(){
		return (type == 3);
	}
	
	public final boolean isInferred(){
		return (source == 3);
	}
	
	public final boolean isManual(){
		return (source == 4);
	}
	
	public final File getFile(){
		return file;
	}
	
	public final String pathFor(String path){
		if(file != null){
			StringBuffer out = new StringBuffer(file.getAbsolutePath());
			out.append("/").append(path);
			return out.toString();
		}
		else return null;
	}
	
	/**
	 * The first answer for a non-null file is cached and returned on every later call, so a later
	 * mount or unmount is not seen by this instance. A null file gives unmounted each time without
	 * caching.
	 */
	@SuppressWarnings("deprecation")
	public final synchronized String getState(){
		if(cachedState == null){
			if(file == null){
				return Environment.MEDIA_UNMOUNTED;
			}
			//internal volume
			if(type == 2){
				cachedState = Environment.MEDIA_MOUNTED;
			}
			//Only try to use Environment if the path variable was set from it
			else if(source == 1){
				//the external volume's state comes straight from Environment
				if(type == 1){
					cachedState = Environment.getExternalStorageState();
				}
				else{
					// Non-external volumes whose path came from Environment read their state
					// through the reflective method named by mountProperty.
					cachedState = readEnvState();
				}
			}
			//otherwise read the system mount state
			else{
				cachedState = readProcMountsState();
			}
		}
		return cachedState;
	}
	
	@SuppressWarnings("unchecked")
	private String readEnvState(){
		try{
			if(mountProperty != null){
				Class c = Environment.class;
				try{
					Method m = c.getMethod(mountProperty);
					if(m != null){
						Object stateObject = m.invoke(null);
						if(stateObject != null && stateObject instanceof String){
							return (String) stateObject;
						}
					}
				}
				catch (IllegalArgumentException e) {}
				catch (IllegalAccessException e) {}
				catch (InvocationTargetException e) {}
			}
		}
		catch(Exception e){
			AppLog.logError("Storage", e, null);
		} 
		return Environment.MEDIA_UNMOUNTED;
	}
	
	/**
	 * Mounted only if a /proc/mounts line starting with /dev has a mount point equal to the
	 * absolute path, ignoring case. Writability then decides read-write or read-only. An
	 * unreadable file or no match gives unmounted.
	 */
	private String readProcMountsState(){
		try{
			File mountFile = new File("/proc/mounts");
			//check the path is in the mount list
			if(mountFile.canRead() ){
				List<String> volumes = StorageUtils.readLines(mountFile);
				Iterator<String> volIt = volumes.iterator();
				String volume;
				while(volIt.hasNext()){
					volume = volIt.next();
					if(volume.startsWith("/dev")){
						String mountName = StorageUtils.mountPointOf(volume);
						if(mountName != null && mountName.equalsIgnoreCase(file.getAbsolutePath())){
							if(file.canWrite()){
								return Environment.MEDIA_MOUNTED;
							}
							else{
								return Environment.MEDIA_MOUNTED_READ_ONLY;
							}
						}
					}
				}
			}
		}
		catch(Exception e){
			AppLog.logError("Storage", e, null);
		} 
		return Environment.MEDIA_UNMOUNTED;
	}
	
	/**
	 * Only the plain mounted state counts, so a read-only volume returns false.
	 */
	public final boolean isMounted(){
		//whether the current Environment state says it is mounted.
		return Environment.MEDIA_MOUNTED.equals(getState());
	}
	
	/**
	 * Case-insensitive prefix test of the file's canonical path against the volume's canonical
	 * root; symlinks are resolved on both sides before comparing.
	 */
	public final boolean contains(File searchFile) throws IOException{
		if(searchFile != null && file != null){
			String path = canonicalPath();
			if(path != null){	
				String searchPath = searchFile.getCanonicalPath().toLowerCase();
				if(searchPath.startsWith(path.toLowerCase())){
					return true;
				}
			}
		}
		return false;
	}
	
	public final String relativePath(File containedFile) throws IOException{
		if(containedFile != null){
			//make sure that the containedFile is located in the volume
			if(contains(containedFile)){
				String root = file.getAbsolutePath();
				//plus one to take off the separating slash
				int cutOff = root.length() + 1;
				String containedPath = containedFile.getAbsolutePath();
				return containedPath.substring(Math.min(cutOff, containedPath.length())).trim();
			}
		}
		return null;
	}

	@Override
	public final boolean equals(Object o){
		if(o != null && o instanceof StorageVolumeInfo){
			StorageVolumeInfo other = (StorageVolumeInfo) o;
			if(other.type == type){
				// Two volumes of the same type with no root are equal; source and mountProperty
				// are not compared.
				if(file == null && other.file == null) return true;
				if(file != null && other.file != null){
					if(file.compareTo(other.file) == 0) return true;
				}
			}
			
		}
		return false;
	}
}
