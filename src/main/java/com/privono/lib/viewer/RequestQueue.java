package com.privono.lib.viewer;

import com.privono.lib.event.PageEvent;

import java.util.SortedMap;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * This modified queue implementation organises tasks into buckets and 
 * nested sets so tasks are organised by priority and associated page 
 * index. Tasks with higher priority and that match current page
 * index are chosen first. Buckets of increasingly higher priority are 
 * used to group tasks together according to their priority value 
 * (signed int).
 * 
 * The organisation of tasks is similar to the following:
 * 
 * TreeMap{
 *   key = 1 (priority) 
 *   value = TreeMap{
 *      key = 0  (page index)
 *      value = TreeSet{task, ...},
 *      key = 5  (page index) 
 *      value = TreeSet{task, ...} 
 *   },
 *   key = 2 (priority) 
 *   value = TreeMap{
 *      key = 2  (page index) 
 *      value = TreeSet{task, ...} 
 *   }
 * }
 * 
 */
public final class RequestQueue {
    
    // priority key, bucket of requests
    private final TreeMap<Integer, RequestBucket> buckets = new TreeMap<Integer, RequestBucket>();
    
    /**
     * take() and isEmpty() go by the bucket map, not by this counter.
     */
    private AtomicInteger count = new AtomicInteger(0);
    
    RequestQueue() {
    }
    
//////////////////////////////////////////////////////////////////
//                               add
//////////////////////////////////////////////////////////////////
    
    /**
     * Adds event to correct priority bucket.
     * 
     * @param e page event
     */
    public synchronized void add(final PageEvent e) {
        // Events of equal priority share one bucket; take() serves the highest key first.
        final Integer priority = e.getPriority();
        if (buckets.containsKey(priority)) {
            buckets.get(priority).add(e);
        } else {
            buckets.put(priority, new RequestBucket(e));
        }
        count.incrementAndGet();
        // Wakes any thread blocked in take().
        notifyAll();
    }
    
//////////////////////////////////////////////////////////////////
//                              take
//////////////////////////////////////////////////////////////////
    
    /**
     * Waits while the queue is empty, then removes and returns the 
     * event with the highest priority closest to the page index.  
     * 
     * @param index page index
     * @return page event
     * @throws InterruptedException
     */
    public synchronized PageEvent take(final int index) throws InterruptedException {
        // Waiting in a loop re-checks emptiness after every wake-up, so take() never reads an
        // empty map.
        try {
            while (isEmpty()) wait();
        } catch (final InterruptedException e) {
            throw e;
        }
        
        // get most important bucket
        final Integer key = buckets.lastKey();
        final RequestBucket curr = buckets.get(key);
        final PageEvent req = curr.take(index);
        count.decrementAndGet();
        
        // remove empty buckets 
        if (curr.isEmpty()) buckets.remove(key);
        return req;
    }
    
//////////////////////////////////////////////////////////////////
//                             state
//////////////////////////////////////////////////////////////////
    
    private synchronized boolean isEmpty() {
        return buckets.isEmpty();
    }
    
    public synchronized void clear() {
        this.buckets.clear();
        this.count.set(0);
    }
    
//////////////////////////////////////////////////////////////////
//                     nested class RequestBucket
//////////////////////////////////////////////////////////////////
    
    /**
     * Helper class for storing set of requests with the given 
     * priority, grouped by index.
     */
    private final class RequestBucket {
        
        // index key, set of requests
        private volatile TreeMap<Integer, RequestSet> groups = new TreeMap<Integer, RequestSet>();
        
        RequestBucket(final PageEvent request) {
            add(request);
        }
        
        public synchronized void add(final PageEvent request) {
            // Events are grouped by their page's source id, the value compared with the index
            // passed to take().
            final Integer index = request.getPage().getPageNumber();
            if (groups.containsKey(index)) {
                groups.get(index).add(request);
            } else {
                final RequestSet set = new RequestSet(request);
                groups.put(index, set);
            }
        }
        
        public synchronized PageEvent take(final int index) {
            // Returns null only for an empty bucket.
            if (isEmpty()) return null;
            
            PageEvent req = null;
            final Integer intIndex = index;
            
            // request with matching index
            if (groups.containsKey(intIndex)) {
                final RequestSet set = groups.get(intIndex);
                // A TreeSet orders events by their compareTo; events that compare equal are stored
                // only once.
                req = set.peek();
                set.remove(req);
                if (set.isEmpty()) groups.remove(intIndex);
            } 
            
            // find request with closest index 
            else {
                // headMap holds keys strictly below the index, tailMap keys strictly above it; the
                // exact key is handled by the branch above.
                final SortedMap<Integer, RequestSet> headMap = groups.headMap(intIndex);
                final SortedMap<Integer, RequestSet> tailMap = groups.tailMap(intIndex + 1);
                
                // lowest difference
                int aboveDiff = Integer.MAX_VALUE;
                Integer aboveKey = null;
                int belowDiff = Integer.MAX_VALUE;
                Integer belowKey = null;
                
                // calculate differences
                if (!tailMap.isEmpty()) {
                    aboveKey = tailMap.firstKey();
                    aboveDiff = aboveKey.intValue() - intIndex.intValue();
                }                
                if (!headMap.isEmpty()) {
                    belowKey = headMap.lastKey();
                    belowDiff = intIndex.intValue() - belowKey.intValue();
                }
                
                // use request with lowest difference
                if ((belowKey != null) || (aboveKey != null)) {
                    // Ties go to the higher index. Index 5 with groups 3 and 7 gives diffs 2 and 2
                    // and picks 7; with groups 4 and 7 it picks 4 (1 < 2).
                    if (belowDiff < aboveDiff) {
                        final RequestSet set = groups.get(belowKey);
                        req = set.peek();
                        set.remove(req);
                        if (set.isEmpty()) groups.remove(belowKey);
                    } else if (belowDiff >= aboveDiff) {
                        final RequestSet set = groups.get(aboveKey);
                        req = set.peek();
                        set.remove(req);
                        if (set.isEmpty()) groups.remove(aboveKey);
                    }
                }
            }
            
            return req;
        }
        
        public synchronized boolean isEmpty() {
            return groups.isEmpty();
        }
    }   
    // end nested private class
    
//////////////////////////////////////////////////////////////////
//                     nested class RequestSet
//////////////////////////////////////////////////////////////////
    
    /**
     * Helper class storing a sorted set of requests
     * for one page index.
     */
    private final class RequestSet {
        
        private volatile TreeSet<PageEvent> requests = new TreeSet<PageEvent>();
        
        RequestSet(final PageEvent request) {
            add(request);
        }
        
        public synchronized void add(final PageEvent request) {
            requests.add(request);
        }
        
        public synchronized boolean remove(final PageEvent request) {
            return requests.remove(request);
        }
        
        public synchronized PageEvent peek() {
            return requests.first();
        }
        
        public synchronized boolean isEmpty() {
            return requests.isEmpty();
        }
    }
    // end nested private class
}
