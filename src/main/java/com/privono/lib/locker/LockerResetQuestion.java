/*
 * Keeps one trimmed line of text in the file .lkq under FishBowlPhoto/.data, loading it on
 * construction and writing it back with saveAnswer. Locker stores the reset question through it
 * and reads it back in getResetQuestion.
 */
package com.privono.lib.locker;

import com.privono.lib.util.AppLog;
import com.privono.lib.util.StorageUtils;

import java.util.ArrayList;

public final class LockerResetQuestion {
   /**
    * Null until a nonblank value is loaded or set.
    */
   private String answer = null;

   /**
    * Only the first line is used; read errors are logged and leave the value null.
    */
   public LockerResetQuestion() {
      try {
         ArrayList<String> lines = StorageUtils.readLinesFrom("FishBowlPhoto/.data", ".lkq");
         if(lines != null && lines.size() > 0) {
            String data = (String)lines.get(0);
            this.setAnswer(data);
         }
      } catch (Exception e) {
         AppLog.logError("LockerResetQuestion", e, null);
      }

   }

   /**
    * Null or blank input is ignored and keeps the current value; otherwise the value is trimmed,
    * so "  x " becomes "x".
    */
   public final synchronized void setAnswer(String answer) {
      if(answer != null && answer.trim().length() > 0) {
         this.answer = answer.trim();
      }

   }

   /**
    * Returns true without writing when no value is set, and false when writeLines reports failure
    * or throws.
    */
   public final synchronized boolean saveAnswer() {
      boolean saved = true;

      try {
         if(this.answer != null) {
            ArrayList<String> lines = new ArrayList<>(1);
            lines.add(this.answer.trim());
            saved = StorageUtils.writeLines("FishBowlPhoto/.data", ".lkq", lines);
         }
      } catch (Exception e) {
         AppLog.logError("LockerResetQuestion", e, null);
         saved = false;
      }

      return saved;
   }

   public final synchronized String getAnswer() {
      return this.answer;
   }
}
