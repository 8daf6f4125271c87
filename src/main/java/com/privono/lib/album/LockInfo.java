/*
 * Holds lock timing and labels and renders them as one compact diagnostic line through describe,
 * while toString prints only a line break.
 */
package com.privono.lib.album;

import com.privono.lib.util.PhotoSettings;

public final class LockInfo {

    public volatile long expiresAt = 0;
    public volatile long lockedUntil = 0;
    public volatile String albumName;
    public volatile String action;
    public volatile String source;

    private static String orNa(String value) {
        return ( value == null) ? "na" : value;
    }

    public final String describe() {
        // The line starts with " D" and the current PhotoSettings.overrideMode, then the labels,
        // with "na" for missing ones.
        StringBuffer s = new StringBuffer(" D");
        s.append(PhotoSettings.overrideMode).append(" ");
        s.append(orNa(this.albumName)).append(" ");
        s.append(orNa(this.action)).append(" ");
        // Hours left until expiry, cut toward zero; expiresAt 2.5 hours ahead gives 2, and a past
        // time gives a negative number.
        s.append((int)((this.expiresAt - System.currentTimeMillis())/1000f/3600f)).append(" ");
        s.append(orNa(this.source)).append(" ");
        s.append((int)((this.lockedUntil - System.currentTimeMillis())/1000f/3600f));
        return s.toString();

    }

    /**
     * Prints no field values; use describe for details.
     */
    public final String toString() {
        return "\n";
    }
}
