/*
 * Combines several photo sources into one position-indexed list. The constructor picks source
 * types from settings and builds one PhotoList per type; reload loads the lists that fit an album,
 * and the position getters then merge rows lazily, at least 256 at a time, into a RowCache in date
 * or name order. stateLock guards the row cache and merge position, listLock guards the list
 * arrays, and reload holds both, stateLock first. Before the first reload and after reset, size is
 * 0 and the getters return their null or -1 sentinels.
 */
package com.privono.lib.photolist;

import android.app.Activity;

import com.privono.lib.album.Album;
import com.privono.lib.album.RecordCache;
import com.privono.lib.util.AlbumIdCache;
import com.privono.lib.util.AppLog;
import com.privono.lib.util.MediaStoreUris;
import com.privono.lib.util.PhotoSettings;
import com.privono.photo.metadata.AppStatsManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.concurrent.locks.ReentrantLock;

public final class PhotoListMaster {
   /**
    * Guards index, loadedCount and the merge state; being reentrant, it lets getters call
    * ensureLoaded, which locks again, while already holding it.
    */
   private ReentrantLock stateLock;
   /**
    * Merged rows for positions 0 through loadedCount; null until the first reload.
    */
   private volatile RowCache index;
   /**
    * Highest position filled in index, -1 when none.
    */
   private volatile int loadedCount;
   private ReentrantLock listLock;
   /**
    * One list per entry of itemTypes, in the same order, built once by the constructor.
    */
   private volatile PhotoList[] items;
   private volatile int[] itemTypes;
   /**
    * The lists reload kept; sortedIds holds each one's type and sortedDone whether it has run out
    * of rows. The three arrays share indices.
    */
   private volatile PhotoList[] sortedItems;
   private volatile int[] sortedIds;
   private volatile boolean[] sortedDone;
   /**
    * Total rows across the lists reload kept; positions at or past it are out of range.
    */
   private volatile int count;
   private volatile PhotoSettings.PageSort sortOrder;

   public PhotoListMaster(Activity activity, int[] ids, PhotoSettings.PageSort sort, boolean includeAll) throws Exception {
      this.stateLock = new ReentrantLock();
      this.index = null;
      this.loadedCount = -1;
      this.listLock = new ReentrantLock();
      this.items = null;
      this.itemTypes = null;
      this.sortedItems = null;
      this.sortedIds = null;
      this.count = 0;
      this.sortOrder = sort;

      try {
         this.listLock.lock();
         // Type 1 is always included. Example: video hidden, internal storage, trash hidden, not
         // paused and includeAll false give [1, 2]; includeAll with internal storage gives [1, 5,
         // 2, 6, 9, 11]. Each type is added at most once.
         ArrayList<Integer> types = new ArrayList<>();
         types.add(1);
         if(!PhotoSettings.isShowVideo() && !includeAll) {
            if(PhotoSettings.isInternalStorage()) {
               types.add(2);
            }
         } else {
            types.add(5);
            if(PhotoSettings.isInternalStorage()) {
               types.add(2);
               types.add(6);
            }
         }

         if(PhotoSettings.isShowTrash() || includeAll) {
            types.add(9);
         }

         if(PhotoSettings.isPaused() || includeAll) {
            types.add(11);
         }

         this.itemTypes = new int[types.size()];
         Iterator<Integer> iterator = types.iterator();

         for(int position = 0; iterator.hasNext(); ++position) {
            Integer type = iterator.next();
            this.itemTypes[position] = type.intValue();
         }

         this.items = new PhotoList[this.itemTypes.length];

         for(int position = 0; position < this.itemTypes.length; ++position) {
            PhotoList list;
            // The tests run in this order and the first match decides the class; a type matching
            // none gets MediaStoreListSource.
            if(MediaStoreUris.isFileThumbnailType(this.itemTypes[position])) {
               list = new PhotoListLocker(activity, sort);
            } else if(MediaStoreUris.isFileImageType(this.itemTypes[position])) {
               list = new FileListSource(activity, sort);
            } else if(MediaStoreUris.isVideoType(this.itemTypes[position])) {
               list = new BucketPhotoListLocker(activity, this.itemTypes[position], ids, sort);
            } else {
               list = new MediaStoreListSource(activity, this.itemTypes[position], ids, sort);
            }

            this.items[position] = list;
         }

         // The finally block releases listLock on this return and on any exception.
         return;
      } finally {
         this.listLock.unlock();
      }

   }

   public PhotoListMaster(Activity activity, int[] ids, PhotoSettings.PageSort sort) throws Exception {
      this(activity, ids, sort, false);
   }

   public final void reload(Album album) {
      try {
         // The getters take stateLock, so no merge can run while the lists are being reloaded.
         this.stateLock.lock();
         this.listLock.lock();
         LinkedHashMap<Integer, PhotoList> loaded = new LinkedHashMap<>();
         this.count = 0;
         boolean lockerDir = album.isLockerDir();
         boolean noDir = album.hasNoDir();
         int[] types = this.itemTypes;
         int length = types.length;
         int itemIndex = 0;

         // itemIndex advances with typeIndex, so items[itemIndex] is the list for
         // types[typeIndex].
         for(int typeIndex = 0; typeIndex < length; ++typeIndex) {
            int type = types[typeIndex];
            PhotoList list = this.items[itemIndex];
            boolean wanted;
            // An album without a directory takes only provider types. Otherwise provider types are
            // skipped and, of the rest, locker thumbnail types are taken only for a locker
            // directory and all other types only for a non-locker one.
            if(noDir) {
               wanted = MediaStoreUris.isProviderType(type);
            } else {
               wanted = !MediaStoreUris.isProviderType(type)
                     && (lockerDir ? MediaStoreUris.isFileThumbnailType(type) : !MediaStoreUris.isFileThumbnailType(type));
            }

            if(wanted) {
               // A list whose loadCursor returns false adds nothing to count and is left out of
               // the merge.
               if(list.loadCursor(album)) {
                  this.count += list.getCount();
                  // LinkedHashMap keeps insertion order, so sortedItems follows itemTypes order.
                  loaded.put(this.itemTypes[itemIndex], list);
               } else {
                  MediaStoreUris.isProviderType(type);
               }
            }

            ++itemIndex;
         }

         // With no rows the sorted arrays are not rebuilt; count 0 makes every getter return
         // before reaching them.
         if(this.count > 0) {
            int size = loaded.size();
            this.sortedItems = new PhotoList[size];
            this.sortedIds = new int[size];
            this.sortedDone = new boolean[size];
            Iterator<Integer> iterator = loaded.keySet().iterator();

            for(int position = 0; iterator.hasNext(); ++position) {
               Integer type = iterator.next();
               this.sortedIds[position] = type.intValue();
               this.sortedItems[position] = loaded.get(type);
               // moveToNext is called once so each list stands on the first row the merge reads;
               // false marks it exhausted from the start.
               this.sortedDone[position] = !this.sortedItems[position].moveToNext();
            }
         }

         // A fresh cache and loadedCount -1 make the next getter merge from position 0.
         this.index = new RowCache();
         this.loadedCount = -1;
      } finally {
         this.listLock.unlock();
         this.stateLock.unlock();
      }

   }

   public final String getNameAt(int position) throws Exception {
      String name;
      // Positions at or past count return null without taking the lock; the other getters below
      // follow the same pattern with -1.
      if(position >= this.count) {
         name = null;
      } else {
         try {
            this.stateLock.lock();
            // Positions up to loadedCount are already cached; a later one first extends the merge.
            if(position > this.loadedCount) {
               this.ensureLoaded(position);
            }

            name = this.index.getName(position);
         } finally {
            this.stateLock.unlock();
         }
      }

      return name;
   }

   public final int getBucketIdAt(int position) throws Exception {
      if(position >= this.count) {
         return -1;
      } else {
         try {
            this.stateLock.lock();
            if(position > this.loadedCount) {
               this.ensureLoaded(position);
            }

            return this.index.getKey(position);
         } finally {
            this.stateLock.unlock();
         }
      }
   }

   public final int getIdAt(int position) throws Exception {
      if(position >= this.count) {
         return -1;
      } else {
         try {
            this.stateLock.lock();
            if(position > this.loadedCount) {
               this.ensureLoaded(position);
            }

            return this.index.getTag(position);
         } finally {
            this.stateLock.unlock();
         }
      }
   }

   public final long getDateAt(int position) throws Exception {
      if(position >= this.count) {
         return -1L;
      } else {
         try {
            this.stateLock.lock();
            if(position > this.loadedCount) {
               this.ensureLoaded(position);
            }

            return this.index.getTime(position);
         } finally {
            this.stateLock.unlock();
         }
      }
   }

   public final short getFlagsAt(int position) throws Exception {
      if(position >= this.count) {
         return -1;
      } else {
         try {
            this.stateLock.lock();
            if(position > this.loadedCount) {
               this.ensureLoaded(position);
            }

            return this.index.getFlag(position);
         } finally {
            this.stateLock.unlock();
         }
      }
   }

   public final int findIndex(int id, int type) throws Exception {
      try {
         this.stateLock.lock();
         // Gives -1 when no cache exists, before the first reload or after reset.
         if(this.index == null) {
            return -1;
         }

         return this.index.findIndex(id, type);
      } finally {
         this.stateLock.unlock();
      }
   }

   public final int findIndexByName(String name, int type) throws Exception {
      try {
         this.stateLock.lock();
         if(this.index == null) {
            return -1;
         }

         return this.index.findIndexByName(name, type);
      } finally {
         this.stateLock.unlock();
      }
   }

   /**
    * Calls loadAlbums on every list, not only those reload kept, and records totals for types 1, 2
    * and 5.
    */
   public final boolean refresh(AlbumIdCache cache, RecordCache records) {
      try {
         PhotoList[] lists = this.items;
         int length = lists.length;

         for(int position = 0; position < length; ++position) {
            PhotoList list = lists[position];
            list.loadAlbums(cache, records);
            // Once the cache reports frozen, refresh stops and returns false; lists already
            // processed keep their updates and markAllUpdated is skipped.
            if(cache.isFrozen()) {
               return false;
            }

            int type = list.getType();
            if(type == 1) {
               AppStatsManager.recordPhotos(list.getTotalCount());
            } else if(type == 2) {
               AppStatsManager.recordPhotoInt(list.getTotalCount());
            } else if(type == 5) {
               AppStatsManager.recordVideo(list.getTotalCount());
            }
         }

         cache.markAllUpdated();
         return true;
      } catch (Exception e) {
         AppLog.logError("PhotoListMaster", e, null);
         return false;
      }
   }

   // Merges the sorted lists into the row cache, at least 256 rows past what is already loaded.
   private void ensureLoaded(int position) throws Exception {

      try {
         this.stateLock.lock();
         // Another caller may have merged this far while this one waited for the lock.
         if(position <= this.loadedCount) {
            return;
         }

         // Example: loadedCount -1 and position 10 give target 255, filling positions 0 to 255;
         // loadedCount 255 and position 600 give 511, raised to 600.
         int target = 256 + this.loadedCount;
         if(target < position) {
            target = position;
         }

         // No reload with rows has built the sorted arrays yet.
         if(this.sortedIds == null) {
            return;
         }

         // The head arrays are rebuilt each call from the current row of each list not yet
         // exhausted. The lists keep their cursor position, so merging resumes where it stopped.
         int length = this.sortedIds.length;
         int[] order = new int[length];
         // Date order is descending except for DATE_ASC and DATE_ADD_ASC. Any other sort,
         // including null, merges by path, ascending only for FILENAME_ASC and TITLE_ASC.
         boolean byDate = this.sortOrder == PhotoSettings.PageSort.DATE_ASC
               || this.sortOrder == PhotoSettings.PageSort.DATE_DESC
               || this.sortOrder == PhotoSettings.PageSort.DATE_ADD_ASC
               || this.sortOrder == PhotoSettings.PageSort.DATE_ADD_DESC;
         boolean dateAscending = this.sortOrder == PhotoSettings.PageSort.DATE_ASC
               || this.sortOrder == PhotoSettings.PageSort.DATE_ADD_ASC;
         long[] dates;
         String[] names;
         int live = 0;
         if(byDate) {
            dates = new long[length];

            for(int k = 0; k < length; ++k) {
               if(!this.sortedDone[k]) {
                  dates[live] = this.sortedItems[k].getDateTaken();
                  order[live++] = k;
               }
            }

            // Exhausted lists are padded at the tail with -1 and order -1; isBeforeDate puts
            // negative dates last, so padding never moves ahead of a live entry.
            for(int k = live; k < length; ++k) {
               dates[k] = -1L;
               order[k] = -1;
            }

            if(live > 0) {
               this.quickSortDates(dates, order, 0, live - 1, dateAscending);
            }
            names = null;
         } else {
            names = new String[length];

            for(int k = 0; k < length; ++k) {
               if(!this.sortedDone[k]) {
                  names[live] = this.sortedItems[k].getPath();
                  order[live++] = k;
               }
            }

            for(int k = live; k < length; ++k) {
               names[k] = null;
               order[k] = -1;
            }

            if(live > 0) {
               this.quickSortNames(names, order, 0, live - 1,
                     this.sortOrder == PhotoSettings.PageSort.FILENAME_ASC || this.sortOrder == PhotoSettings.PageSort.TITLE_ASC);
            }
            dates = null;
         }

         // order[0] always points at the list whose current row comes next.
         while(this.loadedCount < target) {
            int head = order[0];
            // -1 here means every list is exhausted, so the merge stops short of target.
            if(head == -1) {
               return;
            }

            PhotoList list = this.sortedItems[head];
            ++this.loadedCount;
            // Cursor lists store id, the list's type from sortedIds, size and orientation;
            // file-based lists store the full path and their own type instead.
            if(list instanceof CursorPhotoList) {
               this.index.putRow(this.loadedCount, ((CursorPhotoList)list).getCurrentId(), this.sortedIds[head],
                     ((CursorPhotoList)list).getCurrentSize(), list.getOrientation());
            } else if(list instanceof PhotoListBase) {
               this.index.putNamedRow(this.loadedCount, ((PhotoListBase)list).getFullPath(),
                     ((PhotoListBase)list).getType(), list.getOrientation());
            } else {
               this.index.putNamedRow(this.loadedCount, (String)null, 0, (short)0);
            }

            // Advancing moves the list to its next row, whose key is reinserted into the already
            // sorted head arrays.
            if(list.moveToNext()) {
               if(byDate) {
                  long date = list.getDateTaken();

                  // Slot 0 was just consumed, so entries shift down one until the new key goes
                  // before the next one. Example, descending: dates [50, 40, 30], order [a, b, c];
                  // a yields 35, so 40 moves to slot 0 and 35 lands in slot 1, giving [40, 35, 30]
                  // and [b, a, c]. On a tie the new key goes after the equal entry.
                  for(int k = 0; k < length; ++k) {
                     if(k + 1 >= length) {
                        dates[k] = date;
                        order[k] = head;
                        break;
                     }

                     if(isBeforeDate(date, dates[k + 1], dateAscending)) {
                        dates[k] = date;
                        order[k] = head;
                        break;
                     }

                     dates[k] = dates[k + 1];
                     order[k] = order[k + 1];
                  }
               } else {
                  String name = list.getPath();

                  for(int k = 0; k < length; ++k) {
                     if(k + 1 >= length) {
                        names[k] = name;
                        order[k] = head;
                        break;
                     }

                     if(isBeforeName(name, names[k + 1],
                           this.sortOrder == PhotoSettings.PageSort.FILENAME_ASC || this.sortOrder == PhotoSettings.PageSort.TITLE_ASC)) {
                        names[k] = name;
                        order[k] = head;
                        break;
                     }

                     names[k] = names[k + 1];
                     order[k] = order[k + 1];
                  }
               }
            } else {
               // The exhausted list is dropped by shifting every entry left one slot and padding
               // the last with -1 and null.
               this.sortedDone[head] = true;
               for(int k = 0; k < length; ++k) {
                  if(k + 1 >= length) {
                     if(byDate) {
                        dates[k] = -1L;
                     } else {
                        names[k] = null;
                     }

                     order[k] = -1;
                  } else {
                     if(byDate) {
                        dates[k] = dates[k + 1];
                     } else {
                        names[k] = names[k + 1];
                     }

                     order[k] = order[k + 1];
                  }
               }
            }
         }
      } finally {
         this.stateLock.unlock();
      }

   }

   /**
    * Strict order used by both the quicksort and the merge: negative dates count as missing and
    * sort after every real date in either direction, while equal values or two missing ones give
    * false. Example, descending: 5 before 3 is true, -1 before 3 is false, 3 before -1 is true.
    */
   private static boolean isBeforeDate(long date, long other, boolean ascending) {
      boolean result;
      boolean less;
      boolean greater;
      if(date < 0L && other < 0L) {
         result = false;
      } else if(date == other) {
         result = false;
      } else if(other < 0L) {
         result = true;
      } else if(date < 0L) {
         result = false;
      } else if(ascending) {
         if(date < other) {
            less = true;
         } else {
            less = false;
         }

         result = less;
      } else {
         if(date > other) {
            greater = true;
         } else {
            greater = false;
         }

         result = greater;
      }

      return result;
   }

   /**
    * Same rules for names, with null as the missing value; case is ignored, so names differing
    * only in case count as equal and give false.
    */
   private static boolean isBeforeName(String name, String other, boolean ascending) {
      boolean result;
      boolean less;
      boolean greater;
      // Reference equality catches two nulls; equal but distinct strings reach compareToIgnoreCase
      // and also give false.
      if(name == other) {
         result = false;
      } else if(other == null) {
         result = true;
      } else if(name == null) {
         result = false;
      } else if(ascending) {
         int comparison = name.compareToIgnoreCase(other);
         if(comparison < 0) {
            less = true;
         } else {
            less = false;
         }

         result = less;
      } else {
         int comparison = name.compareToIgnoreCase(other);
         if(comparison > 0) {
            greater = true;
         } else {
            greater = false;
         }

         result = greater;
      }

      return result;
   }

   /**
    * Sorts dates[low..high] inclusive by isBeforeDate, swapping order entries alongside so each
    * list index stays with its date; it recurses on the left part and loops on the right instead
    * of recursing.
    */
   private void quickSortDates(long[] dates, int[] order, int low, int high, boolean ascending) {
      while(true) {
         long pivot = dates[low + (high - low) / 2];
         int left = low;
         int right = high;

         while(left <= right) {
            while(isBeforeDate(dates[left], pivot, ascending)) {
               ++left;
            }

            while(isBeforeDate(pivot, dates[right], ascending)) {
               --right;
            }

            if(left <= right) {
               long date = dates[left];
               dates[left] = dates[right];
               dates[right] = date;
               int position = order[left];
               order[left] = order[right];
               order[right] = position;
               ++left;
               --right;
            }
         }

         if(low < right) {
            this.quickSortDates(dates, order, low, right, ascending);
         }

         if(left >= high) {
            return;
         }

         low = left;
      }
   }

   /**
    * Same partition as quickSortDates, over names with isBeforeName.
    */
   private void quickSortNames(String[] names, int[] order, int low, int high, boolean ascending) {
      while(true) {
         String pivot = names[low + (high - low) / 2];
         int left = low;
         int right = high;

         while(left <= right) {
            while(isBeforeName(names[left], pivot, ascending)) {
               ++left;
            }

            while(isBeforeName(pivot, names[right], ascending)) {
               --right;
            }

            if(left <= right) {
               String name = names[left];
               names[left] = names[right];
               names[right] = name;
               int position = order[left];
               order[left] = order[right];
               order[right] = position;
               ++left;
               --right;
            }
         }

         if(low < right) {
            this.quickSortNames(names, order, low, right, ascending);
         }

         if(left >= high) {
            return;
         }

         low = left;
      }
   }

   /**
    * Total rows counted by the last reload, not the number merged so far.
    */
   public final int size() {
      return this.count;
   }

   /**
    * count, loadedCount and sortOrder are cleared before either lock is taken; each lock then
    * guards only its own fields.
    */
   public final void reset() {
      this.count = 0;
      this.loadedCount = -1;
      this.sortOrder = null;

      try {
         this.stateLock.lock();
         this.index = null;
      } finally {
         this.stateLock.unlock();
      }

      try {
         this.listLock.lock();
         this.itemTypes = null;
         this.sortedIds = null;
         // Each slot is nulled before the array itself is dropped.
         if(this.sortedItems != null) {
            int position = 0;

            while(position < this.sortedItems.length) {
               if(this.sortedItems[position] != null) {
                  PhotoList[] current = this.sortedItems;
                  this.sortedItems[position] = null;
               }

               ++position;
            }
         }

         this.sortedItems = null;
         this.items = null;
      } catch (Exception e) {
         AppLog.logError("PhotoListMaster", e, null);
      } finally {
         this.listLock.unlock();
      }

   }
}
