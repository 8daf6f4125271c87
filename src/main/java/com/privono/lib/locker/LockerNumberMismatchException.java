/*
 * Signals that the number file's value differs from the locker data's salt; Locker.getErrorCode
 * maps it to code 4.
 */
package com.privono.lib.locker;

import com.privono.lib.util.AlbumConversionException;

public final class LockerNumberMismatchException extends AlbumConversionException {
   public LockerNumberMismatchException(String message) {
      super(message);
   }
}
