/*
 * Holds the locker number that Locker compares with the LockerData salt, and converts it to and
 * from a 144-byte file form: a 128-byte block with the int in its first four bytes, followed by
 * the 16-byte MD5 of that block. The file constructor rejects data whose MD5 does not match.
 * restorePending marks an instance read from the backup file so Locker knows to restore the
 * primary.
 */
package com.privono.lib.locker;

import com.privono.digest.Digests;
import com.privono.lib.util.StorageUtils;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;

public final class LockerNumber {
   private boolean restorePending = false;
   private int number;

   public LockerNumber(int number) {
      this.number = number;
   }

   /**
    * Reads the first 144 bytes; a shorter file makes ByteBuffer.get throw
    * BufferUnderflowException, and bytes past 144 are ignored.
    */
   public LockerNumber(File lockerNumberFile) throws ChecksumException, IOException {
      ByteBuffer lockerNumberBytes = StorageUtils.readFileBytes(lockerNumberFile);
      byte[] serializedData = new byte[128];
      byte[] checksum = new byte[16];
      lockerNumberBytes.get(serializedData);
      lockerNumberBytes.get(checksum);
      ByteBuffer serializedDataBytes = ByteBuffer.wrap(serializedData);
      if(!Arrays.equals(checksum, Digests.md5(serializedDataBytes.array()))) {
         throw new ChecksumException("Checksum does not match, file: " + lockerNumberFile);
      }
      // Uses ByteBuffer's default big-endian order, matching serialize; for example, number 5 is
      // stored as 00 00 00 05 followed by 124 zero bytes.
      this.number = serializedDataBytes.getInt();
   }

   /**
    * The block is zero-filled after the int, and the checksum covers all 128 bytes, exactly as the
    * file constructor recomputes it.
    */
   public final synchronized byte[] serialize() {
      ByteBuffer serializedDataBytes = ByteBuffer.allocate(128);
      serializedDataBytes.putInt(this.number);
      byte[] serializedData = serializedDataBytes.array();
      byte[] checksum = Digests.md5(serializedData);
      byte[] checksummedData = new byte[serializedData.length + checksum.length];
      System.arraycopy(serializedData, 0, checksummedData, 0, serializedData.length);
      System.arraycopy(checksum, 0, checksummedData, serializedData.length, checksum.length);
      return checksummedData;
   }

   public final synchronized int getNumber() {
      return this.number;
   }

   public final synchronized boolean isRestorePending() {
      return this.restorePending;
   }

   public final synchronized void markRestorePending() {
      this.restorePending = true;
   }
}
