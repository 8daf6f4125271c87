/*
 * Lists the media files of one directory for paging, and scans its configured source directories
 * for albums, on top of PhotoListBase. loadCursor in the base calls countFiles, which fills and
 * sorts the volatile files array. moveToNext then reads entries by position through getItem, and
 * setItem copies each entry's name, file URI and modification time into the base fields.
 * countFiles must therefore run before any getItem, and the array it leaves is what later row
 * reads use.
 */
package com.privono.lib.photolist;

import android.app.Activity;

import com.privono.lib.util.AppLog;
import com.privono.lib.util.FileTypeMap;
import com.privono.lib.util.PhotoSettings;
import com.privono.lib.util.StorageUtils;
import com.privono.lib.util.UriUtil;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Arrays;
import java.util.Comparator;

public final class FileListSource extends PhotoListBase {

	/**
	 * Filled only by countFiles, so it is null or stale until a directory has been listed.
	 */
	private volatile File[] files;
	
	private static FilenameFilter NAME_FILTER = new FilenameFilter() {
		
		@Override
		public final boolean accept(File dir, String filename) {
			return FileTypeMap.isMediaFile(filename);
		}
	};
	
	/**
	 * Compares the two longs directly instead of subtracting them, because casting the difference
	 * of two large millisecond values to int could flip its sign.
	 */
	private static Comparator<File> dateAscComparator = new Comparator() {
		
		@Override
		public final int compare(Object o1, Object o2) {
			File f1 = (File) o1;
			File f2 = (File) o2;
			long l1 = f1.lastModified();
			long l2 = f2.lastModified();
			return l1 < l2 ? -1 : l1 > l2 ? 1 : 0;
		}
	};
	private static Comparator<File> dateDescComparator = new Comparator() {
		
		@Override
		public final int compare(Object o1, Object o2) {
			File f1 = (File) o1;
			File f2 = (File) o2;
			long l1 = f1.lastModified();
			long l2 = f2.lastModified();
			return l1 > l2 ? -1 : l1 < l2 ? 1 : 0;
		}
	};
	private static Comparator<File> nameAscComparator = new Comparator() {
		
		@Override
		public final int compare(Object o1, Object o2) {
			File f1 = (File) o1;
			File f2 = (File) o2;
			return f1.getName().compareToIgnoreCase(f2.getName());
		}
	};
	/**
	 * The arguments are swapped relative to nameAscComparator, so "b.jpg" sorts before "A.jpg".
	 */
	private static Comparator<File> nameDescComparator = new Comparator() {
		
		@Override
		public final int compare(Object o1, Object o2) {
			File f1 = (File) o1;
			File f2 = (File) o2;
			return f2.getName().compareToIgnoreCase(f1.getName());
		}
	};

	public FileListSource(Activity activity, PhotoSettings.PageSort sort) {
		// 9 becomes the base bucketId, which getType reports and loadAlbums matches against a
		// saved preference's sourceType.
		super(activity, 9, sort);
	}
	
	@Override
	protected final FilenameFilter getFileFilter() {
		return NAME_FILTER;
	}

	@Override
	protected final int countFiles(String path) {
		files = new File(path).listFiles(NAME_FILTER);
		
		// An empty or unreadable directory gives -1, which loadCursor turns into false rather than
		// a list with zero rows.
		if (files == null || files.length <= 0)
			return -1;
		
		Comparator<File> comparator;
		switch (sort) {
		case DATE_ASC:
		case DATE_ADD_ASC:
			comparator = dateAscComparator;
			break;
		case DATE_DESC:
		case DATE_ADD_DESC:
			comparator = dateDescComparator;
			break;
		case FILENAME_ASC:
			comparator = nameAscComparator;
			break;
		case FILENAME_DESC:
			comparator = nameDescComparator;
			break;
		// Plain files have no separate title, so the title sorts fall back to case-insensitive
		// file name order.
		case TITLE_ASC:
			comparator = nameAscComparator;
			break;
		case TITLE_DESC:
			comparator = nameDescComparator;
			break;
		default:
			comparator = dateAscComparator;
		}
		Arrays.sort(files, 0, files.length, comparator);
		return files.length;
	}

	@Override
	protected final Object getItem(int position) {
		return files[position];
	}

	@Override
	protected final void setItem(String path, Object item) {
		if (item == null)
			return;
		
		try {
			File file = (File) item;
			fileName = file.getName();
			fullPath = UriUtil.buildFileUri(path, fileName);
			modified = file.lastModified();
			type = 0;
			// Overwrites the shared bucketId field, so after a video row getType reports 10 until
			// a non-video row sets it back to 9.
			bucketId = FileTypeMap.isVideoFile(fileName)
					? 10 : 9;
			
		} catch (Exception e) {
			AppLog.logError("PhotoListFileOnly", e, null);
		}
	}

	@Override
	protected final File[] listSourceDirs() {
		// Returns a single directory resolved from a fixed relative path through StorageUtils, so
		// loadAlbums scans only that directory for this source.
		return new File[] {new File(StorageUtils.resolvePreferredPath("FishBowlPhoto/.trash"))};
	}

	@Override
	protected final Comparator<File> getSortComparator() {
		// Newest first, so loadAlbums takes files[0] as the album's cover and its latest time.
		return dateDescComparator;
	}

	@Override
	protected final long getModifiedTime(File file) {
		return file.lastModified();
	}
}
