/*
 * Runs page tasks taken from the owning view on this thread until running is cleared, and while
 * paused blocks between tasks on the view's load lock and condition. busy is true only while a
 * task runs, and resumeWork clears the pause flag and signals the condition so the loop continues.
 */
package com.privono.lib.viewer;

import com.privono.lib.event.PageEvent;
import com.privono.lib.util.AppLog;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Worker thread which processes page tasks in the PhotoView
 * request queue. Can be paused, and signalled to resume 
 * by calling resumeWork() from application code. 
 * 
 */
public final class PageLoader extends Thread {
  
    /**
     * Must be set through setRunning(true) before start, or run exits at once.
     */
    private volatile boolean running = false;
    private volatile boolean paused = false;
    private final AtomicBoolean busy = new AtomicBoolean(false);
    
    private final PhotoView view;
    
    public PageLoader(final PhotoView view) {
        this.view = view;
    }
   
    @Override
    public void run() {
        while (running) {
            PageEvent task = null;
            try {
                task = view.takePageTask(); 
                if (task != null) {
                    // busy is set only for a non-null task and is cleared in finally even when the
                    // task throws.
                    busy.set(true);
                    view.runPageTask(task);  
                }
            } catch (InterruptedException e) {
                // empty
            } catch (Exception ex) {
                AppLog.logError("PageLoaderThread", ex, null);
            } finally {
                busy.set(false);
            }
            
            // paused, so wait until resume is signalled
            if (paused) {
                try {
                    view.loadLock.lock();
                    // The flag is rechecked after each wake, so a spurious wakeup keeps the thread
                    // waiting.
                    while (paused) {
                        view.loadCondition.await();
                    }
                } catch (Exception e) {
                } finally {
                    view.loadLock.unlock();
                }
            }
        }
    }
    
    public synchronized void pauseWork() {
        if (!paused) paused = true;
    }
    
    public synchronized void resumeWork() {
        if (paused) {
            // The flag is cleared before signalling, under the same lock the waiter holds, so the
            // woken loop sees it false and leaves its wait.
            paused = false;
            try {
                view.loadLock.lock();
                view.loadCondition.signalAll();
            } catch (Exception e) {
                AppLog.logError("PageLoaderThread", e, null);
            } finally {
                view.loadLock.unlock();
            }
        }
    }
    
    public synchronized void setRunning(final boolean running) {
        this.running = running;
    }
    
    public boolean isRunning() {
        return running;
    }
    
    public boolean isBusy() {
        return busy.get();
    }
}
