/*
 * Maps int ids to Records in a SparseArray, with every put and get done while holding one
 * ReentrantLock so callers on different threads see a single consistent map.
 */
package com.privono.lib.album;

import android.util.SparseArray;

import java.util.concurrent.locks.ReentrantLock;

public final class RecordCache {

  private ReentrantLock lock;
  private SparseArray<Record> records;

  public RecordCache() {
    this.lock = new ReentrantLock();
    this.records = new SparseArray<Record>();
  }

  public final Record put(int recId, Record r) {
    try {
      this.lock.lock();
      // SparseArray.put replaces any record already stored under the same id.
      this.records.put(recId, r);
    } finally {
      this.lock.unlock();
    }
    return r;
  }

  public final Record get(int recId) {
    Record r = null;
    try {
      this.lock.lock();
      // An unknown id gives null.
      r = this.records.get(recId);
    } finally {
      this.lock.unlock();
    }
    return r;
  }

}
