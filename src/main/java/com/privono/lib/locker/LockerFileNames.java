package com.privono.lib.locker;

import com.privono.lib.album.MediaItem;
import com.privono.lib.util.AppLog;
import com.privono.lib.util.MediaStoreUris;
import com.privono.lib.util.StorageUtils;

import java.io.File;

/**
 * Contains static routines for constructing file names for the locked album,
 * and for extracting values from the locked file name.
 */
public final class LockerFileNames {
	
	/**
	 * Builds the file name for the locked copy of the given item. Items of an
	 * unknown type keep their file name. Other file names have the following
	 * format:
	 * 
	 * <pre>
	 * [TIMESTAMP]_[ORIENTATION]_[FILE_NAME].[fbv|fbi]
	 * </pre>
	 * 
	 * <code>null</code> will be returned if the item or its path is
	 * <code>null</code>.
	 * 
	 * @param item
	 * @return the newly formatted file name
	 */
	public static String buildFileName(MediaItem item) {
		String result = null;
		
		if (item != null) {
			String filePath = item.filePath;
			try {
				if (filePath != null) {
					int sourceType = item.sourceType;
					File sourceFile = new File(item.filePath);
					String fileNameBody = sourceFile.getName();
					boolean unsupportedSourceType = MediaStoreUris.isUnknownType(sourceType);
					if (unsupportedSourceType) {
						// Keep the original file name
						result = fileNameBody;
					} else {
						StringBuffer buffer = new StringBuffer();
						// Use the date taken, else the date modified in milliseconds,
						// else "0"
						long dateTaken = item.dateTaken;
						if (dateTaken > 0) {
							buffer.append(dateTaken);
						} else if (item.dateModified * 1000L > 0) {
							buffer.append(item.dateModified * 1000L);
						} else {
							buffer.append("0");
						}
						buffer.append("_");
						buffer.append(item.orientation).append("_");
						buffer.append(fileNameBody).append(".");
						if (MediaStoreUris.isVideoType(sourceType)) {
							buffer.append("fbv");
						} else {
							buffer.append("fbi");
						}
						result = buffer.toString();
					}
				}
			} catch (Exception ex) {
				AppLog.logError("LockerFileUtil", ex, null);
			}
		}
		
		return result;
	}

	/**
	 * Returns true if the file is a temporary file.
	 * @param fileName
	 * @return true if the file is a temporary file
	 */
	public static boolean isTempFile(String fileName) {
		boolean result;
		
		if (fileName != null) {
			String normalFileName = fileName.toLowerCase(); 
			result = normalFileName.contains("FishBowlPhoto/.ztmp".toLowerCase());
		} else {
			result = false;
		}
		
		return result;
	}
	
	/**
	 * Search and return the tag portion of the file name, which is the text
	 * between the second underscore and the last '.' of the given file name.
	 * @param fileName
	 * @return the tag extracted from the given file name
	 */
	public static String extractTag(final String fileName) {
		String result = "";
		
		if (fileName != null) {
			try {
				int secondLastUnderscorePos = fileName.indexOf('_', fileName.indexOf('_') + 1);
				int lastDotPos = fileName.lastIndexOf('.');
				if (secondLastUnderscorePos < lastDotPos) {
					result = fileName.substring(secondLastUnderscorePos + 1, lastDotPos);
				}
			} catch (Exception ex) {
				AppLog.logError("LockerFileUtil", ex, null);
			}
		}
		
		return result;
	}
	
	/**
	 * Extract the number between the first and the second underscore of the
	 * given file name.
	 * @param fileName
	 * @return 0 if the file name holds no such number, or the number
	 */
	public static short extractShort(final String fileName) {
		short result = 0;
		
		if (fileName != null) {
			try {
				int firstUnderscorePos = fileName.indexOf('_');
				int secondUnderscorePos = fileName.indexOf('_', fileName.indexOf('_') + 1);
				if (firstUnderscorePos < secondUnderscorePos) {
					String data = fileName.substring(firstUnderscorePos + 1, secondUnderscorePos);
					result = Short.parseShort(data);
				}
			} catch (Exception ex) {
				AppLog.logError("LockerFileUtil", ex, null);
			}
		}
		
		return result;
	}
	/**
	 * Extract the timestamp in front of the first underscore of the given
	 * file name.
	 * @param fileName
	 * @return the timestamp of the given file
	 */
	public static long extractTimestamp(String fileName) {
		long result = 0;
		
		if (fileName != null) {
			try {
				int first_underscore_pos = fileName.indexOf('_');
				if (first_underscore_pos > 0) {
					String timestamp = fileName.substring(0, first_underscore_pos);
					result = Long.parseLong(timestamp);
				}
			} catch (Exception ex) {
				AppLog.logError("LockerFileUtil", ex, null);
			}
		}
		
		return result;
	}
	
	/**
	 * Construct a new path from the given path, tag and extension.
	 * @param pathWithExtension
	 * @param tag
	 * @param customizedExtension will be used if provided, otherwise the extension from
	 * the input path will be used
	 * @return the new path
	 */
	public static String rebuildPath(String pathWithExtension, String tag,
			String customizedExtension) {
		// Retrieve the extension from the full path
		String extension = StorageUtils.getExtension(pathWithExtension);
		String pathWithoutExtension = StorageUtils.stripExtension(pathWithExtension);
		String file = StorageUtils.stripExtension(pathWithoutExtension);
		
		String ext;
		if (customizedExtension != null) {
			ext = customizedExtension;
		} else {
			ext = StorageUtils.getExtension(pathWithoutExtension);
		}
		
		StringBuffer buffer = new StringBuffer();
		buffer.append(file);
		buffer.append(tag);
		buffer.append(ext);
		buffer.append(extension);
		
		return buffer.toString();
	}
	
}
