/*
 * Groups the intents built for a set of media items into a main list and an extra list, alongside
 * the item array, a count and an enabled flag given at construction.
 */
package com.privono.lib.album;

import android.content.Intent;

import java.util.ArrayList;

public final class IntentBundle {
    private boolean enabled = false;
    private int count = 0;
    private ArrayList<Intent> intents = new ArrayList<Intent>();
    private ArrayList<Intent> extraIntents = new ArrayList<Intent>();
    private final MediaItem[] items;

    public IntentBundle(MediaItem[] items, int count, boolean enabled) {
        this.items = items;
        // count is stored as given and is not checked against items.length.
        this.count = count;
        this.enabled = enabled;
    }

    public void addIntent(Intent intent) {
        // Null intents are dropped, so both lists only ever hold non-null entries.
        if (intent != null) {
            intents.add(intent);
        }
    }

    public void addExtraIntent(Intent intent) {
        if (intent != null) {
            extraIntents.add(intent);
        }
    }

    public ArrayList<Intent> getIntents() {
        return intents;
    }

    public ArrayList<Intent> getExtraIntents() {
        return extraIntents;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public int getCount() {
        return count;
    }

    public MediaItem[] getItems() {
        return items;
    }
}
