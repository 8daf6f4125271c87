package com.privono.lib.viewer;

import com.privono.lib.event.ImageEvent;
import com.privono.lib.util.AppLog;

/**
 * ImageLoaderThread is a decode thread that performs the loading of bitmaps.
 */
public final class ImageLoaderThread extends Thread
	{

	private final PhotoView photoView;
	
	// Control flags.
	private volatile boolean running = false;
	/**
	 * The flags are volatile because they are written under the object lock but read in run
	 * without it.
	 */
	private volatile boolean paused = false;

	/**
	 * Load images referenced by ImageEvent objects.
	 * 
	 *  @param photoView  PhotoView to load images from.
	 */
	public ImageLoaderThread(PhotoView photoView)
		{ this.photoView = photoView; }

	/**
	 * Take and run image tasks while running; wait while paused.
	 */
	@Override
	public final void run()
		{
		ImageEvent event;
		// running starts false, so setRunning(true) must come before start() or the loop exits at
		// once.
		while (running)
			{
			// Exceptions, interrupts included, are caught so a failed task does not end the
			// thread. Only running going false stops the loop.
			try {
				// Wait for the next task.
				event = photoView.takeImageTask();
				photoView.runTask(event);
				}
			catch (InterruptedException e1)
				{ }
			catch (Exception e1)
				{ AppLog.logError("ImageLoaderThread", e1, null); }
				
			// Pause is checked only between tasks, so the task in progress finishes. The wait goes
			// on while paused and running, rechecked under the queue lock on every signal.
			if (paused)
				{ try {
				// await requires the queue lock to be held.
				photoView.queueLock.lock();
				while (paused && running)
					photoView.queueNotEmpty.await();
				} catch (Exception e1)
					{ } 
				finally { photoView.queueLock.unlock(); }
				}
			}
		}
	
	/**
	 * Pause the task temporarily.
	 */
	public final synchronized void pauseWork() 
		{ if (!paused) paused = true; }

	/**
	 * Restart the task if it had been paused.
	 */
	public final synchronized void resumeWork() 
		{ 
		if (paused) 
			{ 
			// paused is cleared before the signal, so the woken loop does not wait again.
			paused = false; 
			try {
			photoView.queueLock.lock();
			photoView.queueNotEmpty.signalAll(); 
			}
			catch (Exception e1)
				{ AppLog.logError("ImageLoaderThread", e1, null); }
			finally
				{ photoView.queueLock.unlock(); }
			}
		}

	/**
	 * Set the running state of the task.
	 * 
	 * @param running  True to start the task, false to stop it.
	 */
	public final synchronized void setRunning(boolean running)
		{ this.running = running; }

	/**
	 * Return the running state of the task.
	 * 
	 * @return  True if running, false otherwise.
	 */
	public final boolean isRunning()
		{ return running; }

	}
