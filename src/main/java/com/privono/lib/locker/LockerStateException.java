/*
 * A final AlbumConversionException subtype that passes its description string to the superclass
 * constructor.
 */
package com.privono.lib.locker;

import com.privono.lib.util.AlbumConversionException;

public final class LockerStateException extends AlbumConversionException {
	
	public LockerStateException(String description) {
		super(description);
	}

}
