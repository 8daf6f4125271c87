/*
 * Redraws the view's surface in a loop: each pass advances the scroll state, draws into a locked
 * canvas, sleeps to fill out the frame time, then waits on the view's draw condition while paused
 * or while no draw is requested. notifyRender and resumeWork wake that wait by signalling under
 * the view's draw lock.
 */
package com.privono.lib.viewer;

import android.graphics.Canvas;
import android.view.SurfaceHolder;

import com.privono.lib.util.AppLog;
import com.privono.lib.util.PhotoSettings;

/**
 * Periodic worker thread class responsible for 
 * executing expensive surface view Canvas
 * rendering operations.
 * 
 */
public final class RenderThread extends Thread {
    
    private volatile boolean running = false;
    private volatile boolean paused = false;
    private final SurfaceHolder holder;
    private final PhotoView view;
    
    public RenderThread(final SurfaceHolder holder, final PhotoView view) {
        this.holder = holder;
        this.view = view;
    }
        
    @Override
    public void run() {   
        Canvas canvas = null;
    
        while (running) {
            final long startTime = System.currentTimeMillis();
            
            // update scroll state
            try {
                // A failure here is ignored so the frame is still drawn.
                view.updateScroll();
            } catch (Exception e) {
            }
           
            // run canvas operations with lock
            try {
                canvas = holder.lockCanvas(null);
                
                // synchronise access to the surface holder 
                // while the canvas is locked
                synchronized (holder) {
                    view.drawContent(canvas);
                }
            } catch (Exception e) {
                AppLog.logError("PhotoViewThread", e, null);
            } finally {
                // The canvas is posted only when lockCanvas returned one.
                if (canvas != null) holder.unlockCanvasAndPost(canvas);
            }
            
            // sleep to cap the frame rate
            final long drawTime = System.currentTimeMillis() - startTime;
            // The battery-tier setting acts as the target frame time in milliseconds; with 33 and
            // a 10 ms draw the thread sleeps 23 ms, and a draw of 33 ms or more skips the sleep.
            if (drawTime < PhotoSettings.getBatteryTier()) {
                try {
                    Thread.sleep(PhotoSettings.getBatteryTier() - drawTime);
                } catch (Exception e) {
                    // nothing
                }
            }
            
            try {
                view.drawLock.lock();
                // A single await, not a loop: any signal or wakeup lets the next frame draw, and
                // running is checked first so a stopping thread does not wait.
                if (running && (paused || !view.drawRequest.get())) {
                    view.drawCondition.await();
                }
            } catch (Exception e) {
            } finally {
                view.drawLock.unlock();
            }
        }
    }
    
    public synchronized void pauseWork() {
        this.paused = true;
    }
    
    public synchronized void resumeWork() {
        // Signals only when leaving a paused state.
        if (paused) {
            paused = false;
            notifyRender();
        }
    }
    
    public void notifyRender() {
        try {
            view.drawLock.lock();
            view.drawCondition.signalAll();
        } catch (Exception e) {
            AppLog.logError("PhotoViewThread", e, null);
        } finally {
            view.drawLock.unlock();
        }
    }
    
  
    public synchronized void setRunning(final boolean running) {
        this.running = running;
    }
    
    public synchronized boolean isRunning() {
        return running;
    }

}
