/*
 * Lists locker files from a directory, orders their names for the chosen sort, and parses each
 * name into the path, timestamp, type, display name and bucket fields that setItem writes.
 * countFiles must run first: it fills the name array that getItem indexes. Which files qualify
 * depends on the video setting at the moment of listing. The source directories are the
 * subdirectories of a temp folder under the preferred storage path.
 */
package com.privono.lib.photolist;

import android.app.Activity;

import com.privono.lib.album.AlbumState;
import com.privono.lib.locker.LockerFileNames;
import com.privono.lib.util.AppLog;
import com.privono.lib.util.FileTypeMap;
import com.privono.lib.util.PhotoSettings;
import com.privono.lib.util.StorageUtils;
import com.privono.lib.util.UriUtil;

import java.io.File;
import java.io.FileFilter;
import java.io.FilenameFilter;
import java.util.Arrays;
import java.util.Comparator;

public final class PhotoListLocker extends PhotoListBase {
   /**
    * Keeps only directories, for listSourceDirs.
    */
   private static FileFilter directoryFilter = new FileFilter() {
      @Override
      public final boolean accept(File file) {
         return file.isDirectory();
      }
   };
   private static FilenameFilter photoFilter = new FilenameFilter() {
      @Override
      public final boolean accept(File dir, String name) {
         // With video shown, any locker type passes; otherwise the type must also be an image
         // type. PhotoSettings is read on every call, so the result follows the current setting.
         int typeId = FileTypeMap.extensionToTypeId(name);
         boolean accepted;
         if(PhotoSettings.isShowVideo()) {
            accepted = FileTypeMap.isLockerType(typeId);
         } else {
            accepted = FileTypeMap.isLockerType(typeId) && FileTypeMap.isImageType(typeId);
         }

         return accepted;
      }
   };
   /**
    * Case-insensitive whole-name order; descNameComparator below is the same with its arguments
    * swapped.
    */
   private static Comparator<String> ascNameComparator = new Comparator() {
      @Override
      public final int compare(Object first, Object second) {
         return ((String)first).compareToIgnoreCase((String)second);
      }
   };
   private static Comparator<String> descNameComparator = new Comparator() {
      @Override
      public final int compare(Object first, Object second) {
         return ((String)second).compareToIgnoreCase((String)first);
      }
   };
   private static Comparator<File> fileDescComparator = new Comparator() {
      @Override
      public final int compare(Object first, Object second) {
         return ((File)second).getName().compareToIgnoreCase(((File)first).getName());
      }
   };
   /**
    * Compares the values LockerFileNames.extractTag returns for the two names, ignoring case,
    * instead of the whole names.
    */
   private static Comparator<String> titleAscComparator = new Comparator() {
      @Override
      public final int compare(Object first, Object second) {
         String firstName = (String)first;
         String secondName = (String)second;
         return LockerFileNames.extractTag(firstName).compareToIgnoreCase(LockerFileNames.extractTag(secondName));
      }
   };
   private static Comparator<String> titleDescComparator = new Comparator() {
      @Override
      public final int compare(Object first, Object second) {
         return LockerFileNames.extractTag((String)second).compareToIgnoreCase(LockerFileNames.extractTag((String)first));
      }
   };
   /**
    * Written by countFiles and read by getItem; holds the sorted names from the last listing, or
    * null when the directory could not be listed.
    */
   private volatile String[] fileNames;

   public PhotoListLocker(Activity activity, PhotoSettings.PageSort sort) {
      super(activity, 11, sort);
   }

   @Override
   protected final int countFiles(String dirPath) {
      File dir = new File(dirPath);
      // File.list returns null when the path is not a readable directory, which leaves result at
      // -1.
      this.fileNames = dir.list(photoFilter);
      int result = -1;
      if(this.fileNames != null) {
         // An empty directory also yields -1, not 0.
         if(this.fileNames.length > 0) {
            String[] names = this.fileNames;
            int length = this.fileNames.length;
            Comparator comparator;
            // Date sorts compare whole names, which begin with the modified value; filename and
            // title sorts both compare extracted tags; any other sort uses ascending names.
            switch(sort) {
            case DATE_ASC:
            case DATE_ADD_ASC:
               comparator = ascNameComparator;
               break;
            case DATE_DESC:
            case DATE_ADD_DESC:
               comparator = descNameComparator;
               break;
            case FILENAME_ASC:
            case TITLE_ASC:
               comparator = titleAscComparator;
               break;
            case FILENAME_DESC:
            case TITLE_DESC:
               comparator = titleDescComparator;
               break;
            default:
               comparator = ascNameComparator;
            }

            // names is the same array as fileNames, so the in-place sort is what getItem sees.
            Arrays.sort(names, 0, length, comparator);
            result = this.fileNames.length;
         }
      }

      return result;
   }

   @Override
   protected final Object getItem(int position) {
      // position must be below the count countFiles returned.
      return this.fileNames[position];
   }

   @Override
   protected final FilenameFilter getFileFilter() {
      return photoFilter;
   }

   @Override
   protected final void setItem(String dirPath, Object item) {
      if(item != null) {
         try {
            // Name layout: <modified>_<type>_<name>.<...>.<extension>
            String name = (String)item;
            this.fullPath = UriUtil.buildFileUri(dirPath, name);
            // 95 is '_' and 46 is '.'. Each field is parsed only when its separator exists, and
            // fields not assigned keep the value from the previous item. Example:
            // "123_4_pic.jpg.fbv" gives modified 123, type 4, fileName "pic" and bucketId 12.
            int firstSeparator = name.indexOf(95);
            if(firstSeparator >= 0) {
               this.modified = Long.parseLong(name.substring(0, firstSeparator));
            }

            // With no '_' at all, both separators are -1, so typeStart and nameStart fall back to
            // index 0.
            int typeStart = firstSeparator + 1;
            int secondSeparator = name.indexOf(95, typeStart);
            if(secondSeparator >= 0) {
               this.type = Short.parseShort(name.substring(typeStart, secondSeparator));
            }

            int lastDot = name.lastIndexOf(46);
            int nameStart = secondSeparator + 1;
            // The display name ends at the second-to-last dot; with fewer than two dots, or that
            // dot at or before nameStart, fileName is left unchanged.
            int previousDot = name.lastIndexOf(46, lastDot - 1);
            if(previousDot >= 0 && previousDot > nameStart) {
               this.fileName = name.substring(nameStart, previousDot);
            }

            int extensionStart = lastDot + 1;
            // Extension "fbv" maps to bucket 12, anything else to 11.
            if(name.substring(extensionStart).equals("fbv")) {
               this.bucketId = 12;
            } else {
               this.bucketId = 11;
            }
         } catch (Exception e) {
            AppLog.logError("PhotoListLocker", e, null);
         }

      }
   }

   @Override
   protected final File[] listSourceDirs() {
      // listFiles returns null when the folder does not exist.
      return (new File(StorageUtils.resolvePreferredPath("FishBowlPhoto/.ztmp"))).listFiles(directoryFilter);
   }

   @Override
   protected final Comparator<File> getSortComparator() {
      // Reverse case-insensitive order of file names.
      return fileDescComparator;
   }

   @Override
   protected final long getModifiedTime(File file) {
      return LockerFileNames.extractTimestamp(file.getName());
   }

   @Override
   protected final void initAlbum(AlbumState state, String path, int position) {
      // The lock key gets the value LockerFileNames.extractShort reads from the file name of path.
      state.setLockKey(path, position, LockerFileNames.extractShort(UriUtil.fileUriToName(path)));
   }
}
