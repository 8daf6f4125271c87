/*
 * Checked exception for failed album data conversion; only the message constructor is public.
 */
package com.privono.lib.util;

public class AlbumConversionException extends Exception {

    AlbumConversionException() {
        super();
    }

    public AlbumConversionException(String message) {
        super(message);
    }
}
