/*
 * Groups media items by the File they belong to, one HashSet per file, with every public method
 * synchronized on the map. Adds create a file's set on first use, and the count methods sum over
 * all sets. firstFileName and files read the key set for naming and listing.
 */
package com.privono.lib.album;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

public final class FileItemMap {

    private HashMap<File, HashSet<MediaItem>> itemsByFile = new HashMap<File, HashSet<MediaItem>>();

    public final synchronized void add(MediaItem item, File file) {
        // getOrCreate creates the set on first use, so add never meets a null set; the same item
        // added twice is kept once.
        HashSet<MediaItem> items = this.getOrCreate(file);
        items.add(item);
    }

    public final synchronized void add(MediaItem[] items, File file) {
        HashSet<MediaItem> newItems = this.getOrCreate(file);
        for (MediaItem item : items) {
            newItems.add(item);
        }
    }

    private synchronized HashSet<MediaItem> getOrCreate(File file) {

        HashSet<MediaItem> items = this.itemsByFile.get(file);
        if (items == null) {
            items = new HashSet<MediaItem>();
            this.itemsByFile.put(file, items);
        }

        return items;
    }

    public final synchronized HashSet<MediaItem> get(File file) {
        // Gives null for a file never added; otherwise the live set, not a copy.
        return this.itemsByFile.get(file);
    }

    private synchronized int countFor(File file) {
        HashSet<MediaItem> items = this.itemsByFile.get(file);
        return (items == null) ? 0 : items.size();
    }

    public final synchronized int fileCount() {
        return this.itemsByFile.size();
    }

    public final synchronized int totalCount() {

        int count = 0;
        // Sums set sizes: file A with 2 items and file B with 3 gives 5.
        for (File file : this.itemsByFile.keySet()) {
            count += this.countFor(file);
        }
        return count;
    }

    public final synchronized String firstFileName() {

        String name = "";
        // HashMap order is not defined, so with several files the chosen name can be any one of
        // them; an empty map gives "".
        Iterator<File> iter = this.itemsByFile.keySet().iterator();
        if (iter.hasNext()) {
            name = iter.next().getName();
        }

        return name;
    }

    public final synchronized HashSet<File> files() {

        HashSet<File> files = new HashSet<File>();
        for (File f : this.itemsByFile.keySet()) {
            // HashMap accepts a null key, which is left out of the returned set.
            if (f != null) {
                files.add(f);
            }
        }

        return files;
    }

  }
