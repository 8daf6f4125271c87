/*
 * A final AlbumConversionException subtype that passes its description string to the superclass
 * constructor.
 */
package com.privono.lib.locker;

import com.privono.lib.util.AlbumConversionException;

public final class LockerFileException extends AlbumConversionException {
	
	public LockerFileException(String description) {
		super(description);
	}

}
