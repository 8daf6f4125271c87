package com.privono.lib.render;

import com.privono.lib.event.Event;
import com.privono.lib.util.AppLog;

/**
 * Takes events from the GalleryOverlay queue and processes them while running is set.
 * setRunning(true) must come before start, or run returns at once.
 */
public final class LoaderThread extends Thread {
	
	private volatile boolean running;
	private volatile boolean paused;
	
	private final GalleryOverlay loader;
	
	public LoaderThread(GalleryOverlay loader) {
		
		super();
		
		this.running = false;
		this.paused = false;
		
		this.loader = loader;
	}
	
	@Override
	public final void run() {
		
		while(running) {
			
			try {
				
				// load next event off queue, process
				Event evt = loader.takeNextTask();
				// Any exception is logged, so one failing event never ends the loop.
				loader.processEvent(evt);
				
			}
			catch(Exception e) {
				AppLog.logError("GalleryLoaderThread", e, null);
			}
			
			// if paused, wait for resume signal
			if(paused) {
				
				// Paused is checked only after an event. The wait ends on resumeLoading's
				// signalAll.
				try {
					
					loader.queueLock.lock();
					while(paused) {
						loader.queueCondition.await();
					}
				}
				catch(Exception e) {
					// do nothing
				}
				finally {
					loader.queueLock.unlock();
				}
			}
		}
	}
	
	/**
	 * Sets the paused state so that the thread stops work.
	 */
	public synchronized final void pauseLoading() {
		
		if(!paused) {
			paused = true;
		}
	}
	
	/**
	 * Removes the paused state so that the thread resumes work.
	 */
	public synchronized final void resumeLoading() {
		
		if(paused) {
			
			paused = false;
			
			try {
				
				loader.queueLock.lock();
				loader.queueCondition.signalAll();
			}
			catch(Exception e) {
				AppLog.logError("GalleryLoaderThread", e, null);
			}
			finally {
				loader.queueLock.unlock();
			}
		}
	}
	
	public synchronized final void setRunning(boolean running) {
		
		this.running = running;
	}
	
	public final boolean isRunning() {
		
		return running;
	}
}
