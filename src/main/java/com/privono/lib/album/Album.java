/*
 * Identifies an album by an int id plus an optional directory string, and carries that pair
 * through an Android Bundle and back. Equality needs the same id and directories that match
 * ignoring case, and hashCode folds case the same way so equal albums hash alike. isMinId and
 * isSpecialId test the id against two fixed values, and isLockerDir hands the directory to
 * LockerFileNames.
 */
package com.privono.lib.album;

import android.os.Bundle;

import com.privono.lib.locker.LockerFileNames;
import com.privono.lib.util.AlbumConversionException;

import java.io.Serializable;

public class Album implements Serializable {

    private static String ID_KEY = "album_id";
    private static String DIR_KEY = "album_dir";


    protected final int albumId;
    protected final String albumDir;

    public Album(int albumId) {
        this.albumId = albumId;
        this.albumDir = null;
    }

    public Album(String albumDir, int minRootId) {
        this.albumDir = albumDir;
        this.albumId  = minRootId;
    }

    /**
     * Bundle.getInt gives 0 for a missing key, so an id of 0 is treated as absent. For the same
     * reason, an album whose real id is 0 cannot be rebuilt from a bundle.
     */
    public Album(Bundle bundle) throws AlbumConversionException {
        int id = bundle.getInt(ID_KEY);
        if (id == 0) {
            throw new AlbumConversionException("Invalid bundle. Album Id not found.");
        }
        this.albumDir  = bundle.getString(DIR_KEY);
        this.albumId = id;
    }

    public final Bundle toBundle() {
        Bundle b = new Bundle();
        b.putInt(ID_KEY, this.albumId);

        // The directory key is written only when set; a missing key reads back as null in the
        // bundle constructor.
        if ( this.albumDir != null ) {
            b.putString(DIR_KEY, this.albumDir);
        }

        return b;
    }

    public final int getAlbumId() {
        return albumId;
    }

    public final String getAlbumDir() {
        return albumDir;
    }

    public final boolean isMinId() {
        return ( this.albumId == Integer.MIN_VALUE );
    }

    // reserved id just above Integer.MIN_VALUE
    public final boolean isSpecialId() {
        // This value is Integer.MIN_VALUE + 1.
        return ( this.albumId == -2147483647 );
    }

    public final boolean isLockerDir() {
        return LockerFileNames.isTempFile( this.albumDir);
    }

    public final boolean hasDir() {return ( this.albumDir != null );}
    public final boolean hasNoDir() {return ( this.albumDir == null );}

    public String toString() {
        // With a directory, it is shown as is; without one, the id is shown, e.g. 42 gives "42".
        return   this.albumDir == null ? this.albumId +"" : this.albumDir;
    }


    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + albumId;
        result = prime * result + ((albumDir == null) ? 0 : dirHash(albumDir));
        return result;
    }

    private static int dirHash(String dir) {
        int h = 0;
        for (int i = 0; i < dir.length(); i++) {
            // Each char is upper-cased and then lower-cased, the same folding compareToIgnoreCase
            // uses, so "Pics" and "PICS" hash to the same value and hashCode stays consistent with
            // equals.
            h = 31 * h + Character.toLowerCase(Character.toUpperCase(dir.charAt(i)));
        }
        return h;
    }

    @Override
    public boolean equals(Object obj) {
        if ( this == obj ) {
            return true;
        }
        if ( obj == null ) {
            return false;
        }
        // Exact class match, so an Album never equals an AlbumState with the same id and
        // directory.
        if ( getClass() != obj.getClass() ) {
            return false;
        }

        final Album other = (Album) obj;
        if ( this.albumId != other.albumId ) {
            return false;

        }

        if ( this.albumDir == null ) {
            if ( other.albumDir != null ) {
                return false;
            }
        } else if ( other.albumDir == null || this.albumDir.compareToIgnoreCase( other.albumDir) != 0 ) {
            return false;
        }
        return true;
    }

}
