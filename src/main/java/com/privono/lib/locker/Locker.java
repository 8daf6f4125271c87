/*
 * Guards a password-protected locker whose state lives in four files under FishBowlPhoto: a
 * primary and a backup data file holding a LockerData, and a primary and a backup number file
 * holding a LockerNumber whose value must equal the data's salt. Every public operation takes the
 * shared static ReentrantLock and first writes default-password files if none exist. It then reads
 * each record from its primary file, falling back to the backup. unlockLocker checks a password
 * and, on success, copies any backup that was used back over its primary. createLocker,
 * changePassword and resetPassword all go through applyLockerChange, which writes new data to
 * temporary files and moves them into place with rename-based swaps that can be rolled back.
 */
package com.privono.lib.locker;

import com.privono.lib.util.AlbumConversionException;
import com.privono.lib.util.StorageUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.ByteBuffer;
import java.util.Random;
import java.util.concurrent.locks.ReentrantLock;

public final class Locker {
   /**
    * Static and shared by every operation here; being reentrant lets unlockLocker and
    * applyLockerChange call ensureInitialized, which locks again, while they already hold it.
    */
   public static final ReentrantLock lock = new ReentrantLock();
   /**
    * Password stored in freshly initialized files, and passed by createLocker as the old password.
    */
   private static final String DEFAULT_PASSWORD = "fiSh#!";

   /**
    * Returns true only when the locker is set up, both records can be read, their numbers agree
    * and the password matches. A wrong password gives false. Exceptions that are
    * AlbumConversionException propagate, and any other exception also yields false.
    */
   public static boolean unlockLocker(String password) throws AlbumConversionException {
      boolean unlocked = false;

      try {
         lock.lock();
         ensureInitialized();
         unlocked = isLockerSetUp();
         if(!unlocked) {
            throw new LockerStateException("Locker directory not yet setup.");
         }

         LockerData lockerData = null;
         LockerNumber lockerNumber = null;

         try {
            lockerData = readLockerData();
            lockerNumber = readLockerNumber();
         } catch (FileNotFoundException e) {
            throw new LockerKeyException("Either original and backup locker data / number file is missing.");
         }

         if(lockerData == null || lockerNumber == null) {
            throw new LockerFileException("Unable to read locker data or number file.");
         }

         // writeInitialFiles stores one random value both as the data salt and as the number, so
         // files it wrote together agree here.
         if(lockerNumber.getNumber() != lockerData.getSalt()) {
            throw new LockerNumberMismatchException("Locker number mismatch.");
         }

         unlocked = lockerData.checkPassword(password);
         if(!unlocked) {
            return unlocked;
         }

         try {
            File destFile;
            // readBackupLockerData calls lock() on the records it reads, so this branch covers
            // data that came from the backup; copying the backup over the primary lets the next
            // read succeed from the primary.
            if(lockerData.isLocked()) {
               destFile = getDataFile();
               StorageUtils.copyFileTo(getBackupDataFile(), destFile.getParentFile(), destFile.getName(), true);
            }

            // readBackupLockerNumber marks its records restore-pending, so this copies the backup
            // number file over the primary one.
            if(lockerNumber.isRestorePending()) {
               destFile = getNumberFile();
               StorageUtils.copyFileTo(getBackupNumberFile(), destFile.getParentFile(), destFile.getName(), true);
            }
         } catch (Exception e) {
            // restoring the primary files from their backups is best effort; the password already matched
         }
      } catch (AlbumConversionException e) {
         throw e;
      } catch (Exception e) {
         unlocked = false;
      } finally {
         lock.unlock();
      }

      return unlocked;
   }

   /**
    * Creates the initial files only when the temp dir, the primary data file and the primary
    * number file are all absent. If writing fails partway, every locker file and the temp dir are
    * removed so the next call starts fresh. Any failure, including its own exceptions, reaches the
    * caller as an AlbumConversionException with a generic message.
    */
   private static void ensureInitialized() throws AlbumConversionException {
      try {
         lock.lock();
         boolean lockerDirInit = !StorageUtils.fileExists(getTempDir()) && !StorageUtils.fileExists(getDataFile()) && !StorageUtils.fileExists(getNumberFile());
         if(lockerDirInit) {
            if(!isTempDirWritable()) {
               throw new AlbumConversionException("Unable to create Locker directories.");
            }

            boolean wroteInitialFiles = writeInitialFiles(DEFAULT_PASSWORD);
            if(!wroteInitialFiles) {
               boolean deleted = StorageUtils.deleteRecursively(getTempDir(), false);
               deleted = StorageUtils.deleteIfPresent(getDataFile());
               deleted = StorageUtils.deleteIfPresent(getBackupDataFile());
               deleted = StorageUtils.deleteIfPresent(getNumberFile());
               deleted = StorageUtils.deleteIfPresent(getBackupNumberFile());
               throw new AlbumConversionException("Unable to initialize Locker Data Files.");
            }
         }
      } catch (Exception e) {
         throw new AlbumConversionException("Error occurred while trying to initialize Locker");
      } finally {
         lock.unlock();
      }

   }

   /**
    * Module 1 checks oldPassword against the stored password; null question and answer leave both
    * as they are.
    */
   public static boolean changePassword(String oldPassword, String newPassword) throws AlbumConversionException {
      return applyLockerChange(oldPassword, newPassword, (String)null, (String)null, 1);
   }

   /**
    * Module 0 succeeds only while the stored password is still the default one, and also stores
    * the reset question and answer.
    */
   public static boolean createLocker(String newPassword, String resetQuestion, String resetAnswer) throws AlbumConversionException {
      return applyLockerChange(DEFAULT_PASSWORD, newPassword, resetQuestion, resetAnswer, 0);
   }

   /**
    * Module 2 verifies the recovery answer instead of a password before setting newPassword.
    */
   public static boolean resetPassword(String answer, String newPassword) throws AlbumConversionException {
      return applyLockerChange(answer, newPassword, (String)null, (String)null, 2);
   }

   /**
    * Returns false for a null or blank new password before taking the lock. Otherwise it verifies
    * the old password or answer, updates the LockerData in memory, and replaces the primary and
    * backup data files; the number files are not rewritten. Returns true only when both
    * replacements succeed. AlbumConversionException is rethrown and other failures return false.
    */
   private static boolean applyLockerChange(String oldPasswordOrAnswer, String newPassword, String resetQuestion, String resetAnswer, int applyModule) throws AlbumConversionException {
      boolean newPasswordSet = false;
      if(newPassword == null || newPassword.trim().length() <= 0) {
         return false;
      } else {
         File tempDataFile = null;
         File tempNumberFile = null;

         try {
            lock.lock();
            ensureInitialized();
            if(!isLockerSetUp()) {
               throw new LockerStateException("Locker directory not yet setup.");
            }

            LockerData lockerData = null;
            LockerNumber lockerNumber = null;

            try {
               lockerData = readLockerData();
               lockerNumber = readLockerNumber();
            } catch (FileNotFoundException e) {
               throw new LockerKeyException("Either original and backup locker data / number file is missing.");
            }

            if(lockerData == null || lockerNumber == null) {
               throw new LockerFileException("Unable to read locker data or number file.");
            }

            // creating a locker (module 0) is only possible while the initial password is still in place;
            // a reset (module 2) is checked against the recovery answer
            boolean passwordMatch = false;
            if(applyModule == 2 ? lockerData.checkAnswer(oldPasswordOrAnswer) : lockerData.checkPassword(oldPasswordOrAnswer)) {
               if(lockerNumber.getNumber() != lockerData.getSalt()) {
                  throw new LockerNumberMismatchException("Locker number mismatch.");
               }

               // Any applyModule value other than 0, 1 or 2 leaves passwordMatch false, so the
               // call returns false.
               if(applyModule == 0) {
                  passwordMatch = true;
               } else if(applyModule == 1) {
                  passwordMatch = true;
               } else if(applyModule == 2) {
                  passwordMatch = true;
               }
            }

            if(passwordMatch) {
               try {
                  lockerData.setPassword(newPassword);
                  // The question text goes to its own file through LockerResetQuestion before the
                  // data files are written. saveAnswer's result is not checked, and a later
                  // failure here does not undo it.
                  if(resetQuestion != null) {
                     LockerResetQuestion lockerResetQuestion = new LockerResetQuestion();
                     lockerResetQuestion.setAnswer(resetQuestion);
                     lockerResetQuestion.saveAnswer();
                  }

                  if(resetAnswer != null) {
                     lockerData.setAnswer(resetAnswer);
                  }

                  // the same data goes to two temporary files, one for the primary and one for the backup data file
                  ByteBuffer lockerDataBytes = ByteBuffer.wrap(lockerData.serialize());
                  // createTempFile only picks an unused name without creating it, so the first
                  // file must be written before the second name is chosen; otherwise both calls
                  // would return the same path.
                  tempDataFile = createTempFile();
                  StorageUtils.writeFileBytes(lockerDataBytes, tempDataFile);
                  lockerDataBytes.rewind();
                  tempNumberFile = createTempFile();
                  StorageUtils.writeFileBytes(lockerDataBytes, tempNumberFile);
               } catch (Exception e) {
                  StorageUtils.deleteIfExists(tempDataFile);
                  StorageUtils.deleteIfExists(tempNumberFile);
                  return false;
               }

               // After the swap, the primary path holds the new data and tempDataFile holds the
               // old primary contents.
               boolean replaced = swapFiles(getDataFile(), tempDataFile);
               if(!replaced) {
                  return false;
               }

               replaced = swapFiles(getBackupDataFile(), tempNumberFile);
               if(!replaced) {
                  // Swapping back puts the old primary contents, now in tempDataFile, back at the
                  // primary path, so primary and backup stay matched.
                  replaced = swapFiles(tempDataFile, getDataFile());
                  return false;
               }

               newPasswordSet = true;
               // Both temp files now hold the replaced old contents and are no longer needed.
               boolean deleted = StorageUtils.deleteIfPresent(tempDataFile);
               deleted = StorageUtils.deleteIfPresent(tempNumberFile);
            } else {
               return false;
            }
         } catch (AlbumConversionException e) {
            throw e;
         } catch (Exception e) {
            return false;
         } finally {
            lock.unlock();
         }

         return newPasswordSet;
      }
   }

   /**
    * Checks the exception types in this order. For example, a LockerNumberMismatchException gives
    * 4, while a plain AlbumConversionException or null gives 0.
    */
   public static int getErrorCode(AlbumConversionException albumConversionException) {
      int errCode = 0;
      if(albumConversionException instanceof ChecksumException) {
         errCode = 1;
      } else if(albumConversionException instanceof LockerKeyException) {
         errCode = 2;
      } else if(albumConversionException instanceof LockerFileException) {
         errCode = 3;
      } else if(albumConversionException instanceof LockerNumberMismatchException) {
         errCode = 4;
      } else if(albumConversionException instanceof LockerStateException) {
         errCode = 5;
      }

      return errCode;
   }

   /**
    * Returns the text stored through LockerResetQuestion, or null when the file is missing, its
    * first line is blank, or reading fails.
    */
   public static String getResetQuestion() {
      String resetQuestion = null;

      try {
         LockerResetQuestion resetQuestionObj = new LockerResetQuestion();
         resetQuestion = resetQuestionObj.getAnswer();
      } catch (Exception e) {
      }

      return resetQuestion;
   }

   /**
    * True when the temp dir exists and at least one complete pair exists, primary or backup. For
    * example, a missing primary data file still counts as set up if both backup files are present.
    */
   private static boolean isLockerSetUp() throws LockerKeyException {
      boolean lockerSetUp = StorageUtils.fileExists(getTempDir());
      lockerSetUp = lockerSetUp && (StorageUtils.fileExists(getDataFile()) && StorageUtils.fileExists(getNumberFile()) || StorageUtils.fileExists(getBackupDataFile()) && StorageUtils.fileExists(getBackupNumberFile()));
      return lockerSetUp;
   }

   /**
    * Any failure on the primary file, whether it is missing, fails its checksum or throws anything
    * else, falls back to the backup.
    */
   private static LockerData readLockerData() throws FileNotFoundException {
      LockerData lockerData = null;

      try {
         lockerData = new LockerData(getDataFile());
      } catch (ChecksumException | FileNotFoundException e) {
         lockerData = readBackupLockerData();
      } catch (Exception e) {
         lockerData = readBackupLockerData();
      }

      return lockerData;
   }

   /**
    * lock() marks the record as coming from the backup, which unlockLocker uses to restore the
    * primary. A missing backup propagates as FileNotFoundException, which callers turn into
    * LockerKeyException. Other errors give null, which callers report as LockerFileException.
    */
   private static LockerData readBackupLockerData() throws FileNotFoundException {
      LockerData lockerDataObj = null;

      try {
         lockerDataObj = new LockerData(getBackupDataFile());
         lockerDataObj.lock();
      } catch (FileNotFoundException e) {
         throw e;
      } catch (Exception e) {
      }

      return lockerDataObj;
   }

   /**
    * Same fallback as readLockerData, applied to the number file.
    */
   private static LockerNumber readLockerNumber() throws FileNotFoundException {
      LockerNumber lockerNumber = null;

      try {
         lockerNumber = new LockerNumber(getNumberFile());
      } catch (ChecksumException | FileNotFoundException e) {
         lockerNumber = readBackupLockerNumber();
      } catch (Exception e) {
         lockerNumber = readBackupLockerNumber();
      }

      return lockerNumber;
   }

   /**
    * markRestorePending tells unlockLocker to copy this backup over the primary number file. A
    * missing file is rethrown and other errors return null.
    */
   private static LockerNumber readBackupLockerNumber() throws FileNotFoundException {
      LockerNumber lockerNumberObj = null;

      try {
         lockerNumberObj = new LockerNumber(getBackupNumberFile());
         lockerNumberObj.markRestorePending();
      } catch (FileNotFoundException e) {
         throw e;
      } catch (Exception e) {
      }

      return lockerNumberObj;
   }

   /**
    * True only when primary storage is available and the temp dir can be prepared as a no-media
    * directory.
    */
   private static boolean isTempDirWritable() {
      boolean writable = false;

      try {
         if(StorageUtils.isPrimaryAvailable()) {
            String tempDir = StorageUtils.resolvePreferredPath("FishBowlPhoto/.ztmp");
            writable = StorageUtils.prepareNoMediaDir(tempDir) != null;
         }
      } catch (Exception e) {
      }

      return writable;
   }

   /**
    * Writes default-password data to both data files and a matching LockerNumber to both number
    * files, so the salt and the number start equal. Returns false if any write fails or the number
    * file's directory cannot be prepared; the caller then deletes whatever was written.
    */
   private static boolean writeInitialFiles(String defaultPassword) {
      boolean writtenInitialFiles = false;
      File dataFile = getDataFile();
      File backupDataFile = getBackupDataFile();
      File numberFile = getNumberFile();
      File backupNumberFile = getBackupNumberFile();
      // Math.abs keeps the value nonnegative except for Integer.MIN_VALUE, which it returns
      // unchanged.
      int lockerNumber = Math.abs((new Random()).nextInt());

      try {
         LockerData lockerData = new LockerData(defaultPassword, lockerNumber);
         ByteBuffer lockerDataBytes = ByteBuffer.wrap(lockerData.serialize());
         StorageUtils.writeFileBytes(lockerDataBytes, dataFile);
         lockerDataBytes.rewind();
         StorageUtils.writeFileBytes(lockerDataBytes, backupDataFile);
         String numberFileDir = numberFile.getParent();
         if(StorageUtils.prepareNoMediaDir(numberFileDir) != null) {
            LockerNumber lockerNumberObj = new LockerNumber(lockerNumber);
            ByteBuffer lockerNumberBytes = ByteBuffer.wrap(lockerNumberObj.serialize());
            StorageUtils.writeFileBytes(lockerNumberBytes, numberFile);
            lockerNumberBytes.rewind();
            StorageUtils.writeFileBytes(lockerNumberBytes, backupNumberFile);
            writtenInitialFiles = true;
         }
      } catch (Exception e) {
      }

      return writtenInitialFiles;
   }

   /**
    * Probes .tmp-1, .tmp-2 and so on in the temp dir and returns the first name not on disk,
    * without creating it; with .tmp-1 and .tmp-2 present it returns .tmp-3.
    */
   private static File createTempFile() {
      String tempDirHome = StorageUtils.resolvePreferredPath("FishBowlPhoto/.ztmp");
      File tempFile = null;
      int tempFileCounter = 1;
      boolean available = false;

      while(!available) {
         tempFile = new File(tempDirHome, ".tmp-" + tempFileCounter);
         if(!tempFile.exists()) {
            available = true;
         } else {
            ++tempFileCounter;
         }
      }

      return tempFile;
   }

   /**
    * Exchanges the contents of two paths by three renames: dest to a fresh temp name, source to
    * dest, then temp to source. A missing dest is created empty first, so swapping into an absent
    * file leaves an empty file at source. Returns true only when all three renames succeed;
    * earlier failures try to move the files back.
    */
   private static boolean swapFiles(File dest, File source) {
      boolean swapped = false;
      if(dest != null && source != null) {
         try {
            boolean destExists = StorageUtils.fileExists(dest);
            if(!destExists) {
               destExists = dest.createNewFile();
            }

            boolean sourceExists = StorageUtils.fileExists(source);
            if(!sourceExists) {
               return false;
            }

            File temp = createTempFile();
            boolean destFileRenamed = dest.renameTo(temp);
            if(!destFileRenamed) {
               return false;
            }

            boolean sourceFileRenamed = source.renameTo(dest);
            if(!sourceFileRenamed) {
               destFileRenamed = temp.renameTo(dest);
               return false;
            }

            destFileRenamed = temp.renameTo(source);
            if(!destFileRenamed) {
               sourceFileRenamed = dest.renameTo(source);
               destFileRenamed = temp.renameTo(dest);
            } else {
               swapped = true;
            }
         } catch (Exception e) {
            return false;
         }
      }

      return swapped;
   }

   /**
    * Paths are resolved on every call, so they follow whatever location resolvePreferredPath gives
    * at that moment.
    */
   private static File getTempDir() {
      String tempDir = StorageUtils.resolvePreferredPath("FishBowlPhoto/.ztmp");
      return new File(tempDir);
   }

   /**
    * The primary data file sits inside the temp dir, both backups sit directly in FishBowlPhoto,
    * and the primary number file sits in .data.
    */
   private static File getDataFile() {
      String datafile = StorageUtils.resolvePreferredPath("FishBowlPhoto/.ztmp/.ldata");
      return new File(datafile);
   }

   private static File getBackupDataFile() {
      String backupDataFile = StorageUtils.resolvePreferredPath("FishBowlPhoto/.fdatab");
      return new File(backupDataFile);
   }

   private static File getNumberFile() {
      String dataPath = StorageUtils.resolvePreferredPath("FishBowlPhoto/.data/.ln");
      return new File(dataPath);
   }

   private static File getBackupNumberFile() {
      String numberFile = StorageUtils.resolvePreferredPath("FishBowlPhoto/.fnumb");
      return new File(numberFile);
   }
}
