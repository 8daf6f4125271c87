/*
 * Holds an ordered list of AlbumState objects plus a SparseArray index by album id, both guarded
 * by one read/write lock so reads run together and writes run alone. Two flags set the order of
 * calls. clearAndFreeze empties both structures and makes add refuse entries until unfreeze is
 * called. markLoaded must come before getAlbum, indexOfBucketId or saveToBundle return anything.
 * The list can be saved to a Bundle and restored from it, and copy yields a separate container
 * that shares the same album objects.
 */
package com.privono.lib.util;

import android.os.Bundle;
import android.util.SparseArray;

import com.privono.lib.album.AlbumState;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public final class AlbumIdCache {

	/**
	 * NOT_SORTED is only the starting value of sortOrder; passed to sort it orders names
	 * descending, because only SORT_BY_NAME_ASC selects the ascending comparator.
	 */
	public enum Sort {
		SORT_BY_NAME_ASC, SORT_BY_NAME_DESC, NOT_SORTED
	}

	/**
	 * Both comparators ignore case, and the descending one just swaps its arguments, so "apple"
	 * and "Apple" compare equal and keep their relative order under the stable Collections.sort.
	 */
	private final static Comparator<AlbumState> nameAscComparator = new Comparator() {
		public final int compare(Object x0, Object x1) {
			return ((AlbumState) x0).name.compareToIgnoreCase(((AlbumState) x1).name);
		}
	};
	private final static Comparator<AlbumState> nameDescComparator = new Comparator() {
		public final int compare(Object x0, Object x1) {
			return ((AlbumState) x1).name.compareToIgnoreCase(((AlbumState) x0).name);
		}
	};

	/**
	 * One lock pair guards the list, the map and the flags; being reentrant, it lets a thread
	 * already holding the write or read lock call getByBucketId, which takes the read lock again.
	 */
	protected final ReentrantReadWriteLock rwLock = new ReentrantReadWriteLock();
	protected final Lock readLock = rwLock.readLock();
	protected final Lock writeLock = rwLock.writeLock();

	private volatile ArrayList<AlbumState> albums = new ArrayList<AlbumState>(32);
	private volatile SparseArray<AlbumState> albumsById = new SparseArray<AlbumState>();
	private volatile Sort sortOrder = Sort.NOT_SORTED;

	/**
	 * 0 is open and 1 is frozen; clearAndFreeze sets it, unfreeze clears it, and add checks it.
	 */
	private volatile int state = 0;
	private volatile boolean loaded = false;

	public AlbumIdCache() {
	}

	/**
	 * Reads keys "0", "1", ... until the first missing key, matching what saveToBundle writes, so
	 * a gap ends the restore there; loaded stays false until markLoaded is called.
	 */
	public AlbumIdCache(Bundle data) {
		if (data == null)
			return;
		try {
			writeLock.lock();
			int idx = 0;
			while (true) {
				AlbumState ob = (AlbumState) data.getSerializable("" + idx);
				if (ob == null)
					break;
				albums.add(ob);
				albumsById.put(ob.getAlbumId(), ob);
				idx++;
			}
		} finally {
			writeLock.unlock();
		}
	}

	/**
	 * Adopts the given list and map without copying them; state and loaded keep their defaults, so
	 * the result is unfrozen and not loaded.
	 */
	private AlbumIdCache(ArrayList<AlbumState> list, SparseArray<AlbumState> map, Sort order) {
		albums = list;
		albumsById = map;
		sortOrder = order;
	}

	/**
	 * Returns null while not loaded; otherwise each album is stored under its list position as a
	 * string key.
	 */
	public final Bundle saveToBundle() {
		try {
			readLock.lock();
			if (!loaded)
				return null;
			Bundle outState = new Bundle();
			int i = 0;
			for (AlbumState ii : albums) {
				outState.putSerializable("" + i, ii);
				i++;
			}
			return outState;
		} finally {
			readLock.unlock();
		}
	}

	/**
	 * The list and map are new but hold the same AlbumState objects, so field changes on an album
	 * show in both caches; the frozen and loaded flags are not carried over.
	 */
	public final AlbumIdCache copy() {
		try {
			readLock.lock();
			ArrayList<AlbumState> list = new ArrayList<AlbumState>(this.albums);
			SparseArray<AlbumState> map = new SparseArray<AlbumState>();
			int l = this.albumsById.size();
			for (int i = 0; i < l; i++) {
				map.put(albumsById.keyAt(i), albumsById.valueAt(i));
			}
			AlbumIdCache x = new AlbumIdCache(list, map, this.sortOrder);
			return x;
		} finally {
			readLock.unlock();
		}
	}

	/**
	 * Iterates a snapshot taken under the read lock, so walking it needs no lock and later changes
	 * to the cache do not reach it.
	 */
	public final Iterator<AlbumState> iterator() {
		try {
			readLock.lock();
			return new ArrayList<AlbumState>(this.albums).iterator();
		} finally {
			readLock.unlock();
		}
	}

	/**
	 * While frozen nothing is stored and false is returned. An id already present replaces the map
	 * entry, while the list keeps both albums.
	 */
	public final boolean add(AlbumState ai) {
		try {
			writeLock.lock();
			if (state == 1) {
				return false;
			}
			albums.add(ai);
			albumsById.put(ai.getAlbumId(), ai);
			return true;
		} finally {
			writeLock.unlock();
		}
	}

	public final AlbumState getAlbum(int idx) {
		try {
			readLock.lock();
			if (!loaded)
				return null;
			if (idx < 0 || idx >= albums.size())
				return null;
			return albums.get(idx);
		} finally {
			readLock.unlock();
		}
	}

	/**
	 * An id missing from the map gives null, and indexOf(null) yields -1 when the list holds no
	 * null entry.
	 */
	public final int indexOfBucketId(int bucketId) {
		try {
			readLock.lock();
			if (!loaded)
				return -1;
			AlbumState ai = getByBucketId(bucketId);
			return albums.indexOf(ai);
		} finally {
			readLock.unlock();
		}
	}

	/**
	 * Ignores loaded, unlike the positional lookups, so it answers even before markLoaded.
	 */
	public final AlbumState getByBucketId(int key) {
		try {
			readLock.lock();
			return albumsById.get(key);
		} finally {
			readLock.unlock();
		}
	}

	public final AlbumState[] toArray() {
		try {
			readLock.lock();
			AlbumState[] x = new AlbumState[albums.size()];
			albums.toArray(x);
			return x;
		} finally {
			readLock.unlock();
		}
	}

	/**
	 * Two case-insensitive passes, prefix first and substring second. With "My Holidays" then
	 * "Holiday 2019", " holi " becomes "holi" and returns "Holiday 2019" from the first pass;
	 * "days" matches no prefix and returns "My Holidays". Null or blank input returns null.
	 */
	public final AlbumState findByName(String name) {
		try {
			readLock.lock();
			if (name == null || name.trim().length() <= 0)
				return null;
			name = name.trim().toLowerCase();
			for (AlbumState ii : albums) {
				if (ii.name.toLowerCase().startsWith(name)) {
					return ii;
				}
			}
			for (AlbumState ii : albums) {
				if (ii.name.toLowerCase().contains(name)) {
					return ii;
				}
			}
			return null;
		} finally {
			readLock.unlock();
		}
	}

	public final int size() {
		try {
			readLock.lock();
			return albums.size();
		} finally {
			readLock.unlock();
		}
	}

	/**
	 * Besides emptying both structures, resets loaded so the positional lookups return nothing
	 * until markLoaded.
	 */
	public final void clearAndFreeze() {
		try {
			writeLock.lock();
			state = 1;
			loaded = false;
			albums.clear();
			albumsById.clear();
		} finally {
			writeLock.unlock();
		}
	}

	public final void unfreeze() {
		try {
			writeLock.lock();
			state = 0;
		} finally {
			writeLock.unlock();
		}
	}

	/**
	 * isFrozen and isLoaded read their volatile fields without taking the lock.
	 */
	public final boolean isFrozen() {
		return state == 1;
	}

	public final void markLoaded() {
		try {
			writeLock.lock();
			loaded = true;
		} finally {
			writeLock.unlock();
		}
	}

	public final boolean isLoaded() {
		return loaded;
	}

	public final void sort(Sort newSortOrder) {
		try {
			writeLock.lock();
			if (albums.size() <= 0)
				return;
			// the two special albums are taken out and put back at the top after sorting
			AlbumState a1 = null;
			// Looking up through the map takes the read lock inside the held write lock, which the
			// reentrant lock permits; the indexOf check drops an album that is in the map but not
			// in the list.
			a1 = getByBucketId(Integer.MIN_VALUE);
			if (a1 != null) {
				int idx = albums.indexOf(a1);
				if (idx >= 0)
					a1 = albums.remove(idx);
				else
					a1 = null;
			}
			AlbumState a2 = null;
			a2 = getByBucketId(-2147483647);
			if (a2 != null) {
				int idx = albums.indexOf(a2);
				if (idx >= 0)
					a2 = albums.remove(idx);
				else
					a2 = null;
			}
			Comparator<? super AlbumState> comp = newSortOrder == Sort.SORT_BY_NAME_ASC ? nameAscComparator
					: nameDescComparator;
			Collections.sort(albums, comp);
			sortOrder = newSortOrder;

			// a2 is inserted first and a1 then goes in front of it, so the Integer.MIN_VALUE album
			// ends at index 0 and the Integer.MIN_VALUE + 1 album at index 1.
			if (a2 != null) {
				albums.add(0, a2);
			}
			if (a1 != null) {
				albums.add(0, a1);
			}
		} finally {
			writeLock.unlock();
		}
	}

	public final void markAllUpdated() {
		try {
			writeLock.lock();
			for (AlbumState ii : albums) {
				ii.enabled = true;
			}
		} finally {
			writeLock.unlock();
		}
	}

	/**
	 * After the header line, writes one row per album in list order with its id, name, flags,
	 * lockLevel and lockFlags.
	 */
	public final String toString() {
		StringBuffer sb = new StringBuffer();
		try {
			readLock.lock();
			sb.append("bucketid, name, numPhoto, imageid, orientation\n");
			for (AlbumState ai : albums) {
				sb.append(ai.getAlbumId()).append(", ");
				sb.append(ai.name).append(", ");
				sb.append(ai.flags).append(", ");
				sb.append(ai.lockLevel).append(", ");
				sb.append(ai.lockFlags).append("\n");
			}
		} finally {
			readLock.unlock();
		}
		return sb.toString();
	}
}
