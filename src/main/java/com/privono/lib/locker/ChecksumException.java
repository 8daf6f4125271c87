package com.privono.lib.locker;

import com.privono.lib.util.AlbumConversionException;

/**
 * Thrown when the checksum of a file does not match the calculated checksum.
 */
public final class ChecksumException extends AlbumConversionException {
	
	public ChecksumException(String description) {
		super(description);
	}

}
