/*
 * Extends Album with mutable display fields and lock fields, all volatile so that other threads
 * read current values. A lock takes one of two forms: a level with mode, time and flags, or a
 * token with mode and flags. Each setter clears the other form's fields, and isLocked reports
 * either form. clone copies every field into a fresh instance.
 */
package com.privono.lib.album;

public final class AlbumState extends Album {

    public volatile int flags = 0x00;
    public volatile String name = "";
    public volatile String tag = "";
    public volatile boolean visible = false;
    public volatile boolean enabled = true;
    public volatile boolean marked = false;

    public volatile long lastSeen = 0;

    public volatile String lockToken = null;
    public volatile int lockLevel = -1;
    public volatile long lockTime = 0;
    public volatile int lockMode = 0;
    public volatile short lockFlags = 0;

    @Override
    public final Object clone() throws CloneNotSupportedException {

        // Built through the constructor instead of Object.clone, so no CloneNotSupportedException
        // arises and every field must be copied by hand below.
        AlbumState c = new AlbumState(this.albumDir, this.albumId);
        c.flags = this.flags;
        c.name = this.name;
        c.tag = this.tag;
        c.visible = this.visible;
        c.enabled = this.enabled;
        c.marked = this.marked;

        c.lockToken = this.lockToken;
        c.lockLevel = this.lockLevel;
        c.lockFlags = this.lockFlags;
        c.lockMode = this.lockMode;
        c.lockTime = this.lockTime;

        c.lastSeen = this.lastSeen;

        return c;
    }

    public AlbumState(int albumId) {
        super(albumId);
    }

    public AlbumState(String albumDir, int minRootId) {
        super(albumDir, minRootId);
    }

    public final synchronized void setTag( String tag) {
        this.tag = tag;
    }

    /**
     * A level-based lock clears any token, so the two lock forms never hold at once.
     */
    public final synchronized void setLockState(int lockLevel, int lockMode, long lockTime, short lockFlags) {
        this.lockToken = null;
        this.lockLevel = lockLevel;
        this.lockMode = lockMode;
        this.lockTime = lockTime;
        this.lockFlags = lockFlags;
    }

    /**
     * A token-based lock resets level to -1 and time to 0, which isLocked reads as "no level
     * lock".
     */
    public final synchronized void setLockKey(String lockToken, int lockMode, short lockFlags) {
        this.lockToken = lockToken;
        this.lockLevel = -1;
        this.lockTime = 0;
        this.lockMode = lockMode;
        this.lockFlags = lockFlags;

    }

    public final boolean isLocked() {
        // Locked by a token, or by a level above 0; levels 0 and -1 with no token count as
        // unlocked.
        return ( this.lockToken != null || this.lockLevel > 0 );
    }

    public final synchronized void updateLastSeen(long dateAdded) {
            // Only moves forward: with lastSeen at 100, a call with 90 leaves it at 100.
            if (dateAdded > this.lastSeen) {
                this.lastSeen = dateAdded;
            }
    }



    @Override
    public final String toString() {
        StringBuffer s = new StringBuffer();
        // For example, name "Trip" with no directory and id 5 gives "Trip id: 5".
        s.append(this.name).append(" id: ");
        s.append(super.toString());
        return s.toString();
    }


}
