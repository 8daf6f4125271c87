package com.privono.lib.fish;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.privono.lib.ResourceIds;
import com.privono.lib.util.AppLog;
import com.privono.lib.util.PhotoSettings;
import com.privono.photo.metadata.AppStatsManager;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Draws the empty bowl and, outside fallback, a FishAnimator fish on top. Frames are driven by
 * RedrawHandler messages only while the state is running.
 */
public class FishBowlView extends View {
	static private int STATE_RUNNING = 0;
	static private int STATE_PAUSED = 1;
	static private int STATE_FALLBACK = 2;
	
	private Context context = null;
	/**
	 * Starts paused, and resume() moves it to running. Fallback is never left: pause and resume
	 * only swap running and paused.
	 */
	private AtomicInteger state = new AtomicInteger(STATE_PAUSED);
    private long lastUpdateTime = 0;
    private Bitmap background = null;
    private Paint paint = null;
    private Rect srcRect = null;
    private Rect fishSize = null, bowlBounds = null;
    private FishAnimator fishAnimator = null;
    private RedrawHandler redrawHandler = new RedrawHandler();
    
	public FishBowlView(final Context context, AttributeSet attrs) {
		super(context, attrs);
		
		this.context = context;
		
		//read fish bowl bounds and fish size from XML attrs
		try {
			TypedArray typedArray = context.obtainStyledAttributes(attrs, ResourceIds.Styleables.FishBowlView);
			
			// Attributes 2 and 3 give the fish size and attributes 0 and 1 give the bowl size. A
			// missing attribute yields 0.
			int width = typedArray.getDimensionPixelSize(2, 0);
			int height = typedArray.getDimensionPixelSize(3, 0);
			fishSize = new Rect(0, 0, width, height);
			
			width = typedArray.getDimensionPixelSize(0, 0);
			height = typedArray.getDimensionPixelSize(1, 0);
			bowlBounds = new Rect(0, 0, width, height);
			
			typedArray.recycle();
			
			//load background image
			try {
				background = loadBitmap(ResourceIds.Drawables.fishbowl_empty);
			}
			catch (OutOfMemoryError me) {
				// Without the background, no FishAnimator is built, and the fish is never drawn or
				// animated.
				state.set(STATE_FALLBACK); //low memory, don't do the fish
			}
			
			//set up common drawing stuff
			paint = new Paint(Paint.ANTI_ALIAS_FLAG);
			paint.setFilterBitmap(true);
			
			//setup background image source bounds
			if (background == null) {
				state.set(STATE_FALLBACK);
			}
			else {
				srcRect = new Rect(0, 0, background.getWidth(), background.getHeight());
			}

	        //if no bowl bounds specified use background image bounds
	        if ((bowlBounds == null || bowlBounds.isEmpty()) && srcRect != null) {
	        	bowlBounds = new Rect(srcRect);
	        }
	        
	        if (state.get() != STATE_FALLBACK) { //if no OOMe's yet, try and load fish bitmap
		        //fish animator
				try {
					// State is still paused here, so this scheduleFrame posts nothing. The loop
					// starts at resume().
					fishAnimator = new FishAnimator(this.context, fishSize, bowlBounds);
					//initial draw
					scheduleFrame();
				}
				//still low memory, tough luck, switch to fallback
				catch (OutOfMemoryError oomE) {
					//this leaves the background drawn,
					//but doesn't do anything else
					state.set(STATE_FALLBACK);
					//try and swap bitmaps to just use icon
					try {
						if (background != null) {
							// The large background is recycled before the icon is decoded, so both
							// bitmaps are never held at once.
							background.recycle();
							background = null;
						}
						background = loadBitmap(ResourceIds.Drawables.fishbowl_icon);
						if (background != null) {
							srcRect = new Rect(0, 0, background.getWidth(), background.getHeight());
						}
					}
					//ran out trying to load this image, nothing for it but leave it
					catch (OutOfMemoryError oomE2) {
						//do nothing
					}
					catch (Exception e2) {
						AppLog.logError("FishBowlView", e2, null);
					}
				}
	        }
		}
		catch (Exception e) {
			AppLog.logError("FishBowlView", e, null);
		}
	}
	
	/**
	 * Helper method to load a bitmap with common options set.<br/>
	 * Returns null if there is an error, can be OutOfMemoryError,
	 * in which case caller needs to catch error.
	 * 
	 * @param resId Drawable ID to load
	 * @return Bitmap, or null
	 */
	private Bitmap loadBitmap(final int resId) {
		Bitmap b = null;
		
		try {
			//get bitmap options
			BitmapFactory.Options opts = new BitmapFactory.Options();
			// RGB_565 takes 2 bytes per pixel instead of 4 and has no alpha channel, which halves
			// the memory of each decoded bitmap.
			opts.inPreferredConfig = Bitmap.Config.RGB_565;
			opts.inDither = false;
			opts.inSampleSize = 1;
			
			//load background image
			b = BitmapFactory.decodeResource(context.getResources(), resId, opts);
		}
		catch (Exception e) {
			AppLog.logError("FishBowlView", e, null);
		}
		return b;
	}

	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);	
		if (background != null) {
			// The save and restore pair keeps the padding translation from leaking into later
			// drawing on this canvas.
			canvas.save();
			
			//translate out padding
			canvas.translate(getPaddingLeft(), getPaddingTop());
			
			//draw the empty fish bowl
			canvas.drawBitmap(background, srcRect, bowlBounds, paint);
			
			// Fallback is set whenever FishAnimator could not be created for lack of memory.
			if (state.get() != STATE_FALLBACK) {
				//draw the fish
				fishAnimator.draw(canvas);
			}
			
			canvas.restore();
		}
	}

	/**
	 * <b>Schedules another frame for drawing.<b>
	 * Uses a handler so that multiple frame
	 * schedules will not be able to stack.
	 */
	public final void scheduleFrame() {
		// The fish state advances at most once per frame interval. The next frame waits for the
		// larger of update()'s delay and the interval, e.g. a 40 ms interval with 10500 returned
		// gives 10500 ms, and 0 returned gives 40 ms. A hidden view posts nothing, which ends the
		// loop.
		if (state.get() == STATE_RUNNING) {
			long now = System.currentTimeMillis();
	        long elapsed = now - lastUpdateTime;
	        int result = 0;
	        
	        // Update animation variables at most once per frame interval
	        if (elapsed > PhotoSettings.getFrameInterval()) {
	        	result = fishAnimator.update();
	            lastUpdateTime = now;
	        }
	        
	        if (getVisibility() == VISIBLE) {
	        	if (result > PhotoSettings.getFrameInterval()) {
	        		//next update is more then a frame away
	        		redrawHandler.scheduleDelayed(result);
	        	}
	        	else {
	        		redrawHandler.scheduleDelayed(PhotoSettings.getFrameInterval());
	        	}
	        }
		}
	}
	
	/**
	 * This is the handler that will get all the animation ticks.
	 * It is useful to use an inner class to do this because the 
	 * handler is inherently connected to our enclosing view. 
	 */
	final class RedrawHandler extends Handler {
		/**
		 * The next frame is scheduled before invalidating, so the loop continues. If scheduleFrame
		 * throws, the error is logged and no further frame is posted.
		 */
		@Override public final void handleMessage(Message msg) {
			try {
				scheduleFrame();
				invalidate();
			}
			catch (Exception e) {
				AppLog.logError("FishBowlView", e, null);
			}
		}

		/**
		 * Schedules a new frame.
		 * 
		 * Any previously scheduled frame will be removed.
		 * 
		 * @param delayMs milliseconds until next frame is drawn
		 */
		public final void scheduleDelayed(long delayMs) {
			// clear any other messages
			removeMessages(0); 
			
			// Clearing what=0 first keeps at most one frame pending, so repeated calls replace
			// each other rather than stack.
			Message m = obtainMessage(0);
			sendMessageDelayed(m, delayMs);
		}
	}
	
	public final synchronized void pause() {
		state.compareAndSet(STATE_RUNNING, STATE_PAUSED);
    }
	
	public final synchronized void resume() {
		if (state.get() != STATE_FALLBACK) {			
	        state.compareAndSet(STATE_PAUSED, STATE_RUNNING);
			
	        try {
	        	scheduleFrame();
			}
			catch (Exception e) {
				AppLog.logError("FishBowlView", e, null);
			}
			
		}
	}
	
	@Override
	protected void onDetachedFromWindow() {
	    super.onDetachedFromWindow();
	    // A message already posted is still delivered once. Its scheduleFrame then sees the paused
	    // state and stops the loop.
	    pause();
	}

	@Override
    public boolean onTouchEvent(MotionEvent event) { 
        boolean consumed = false;
        
        // In fallback every touch is consumed here and never reaches the base View.
        if (state.get() == STATE_FALLBACK) {
        	consumed = true;
        }
        else {
	        switch (event.getAction()) {
		    	case MotionEvent.ACTION_DOWN:
		    		// Finishing the scroller makes the next update pick a new action. A redraw is
		    		// posted even while paused, though it schedules no further frames.
		    		fishAnimator.stop();
		    		redrawHandler.scheduleDelayed(PhotoSettings.getFrameInterval());
		    		AppStatsManager.recordFishInteract();
		    	break;
	        }
	        
	    	consumed = super.onTouchEvent(event);
        }

        return consumed;
    }

	@Override 
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        if (!hasWindowFocus) {
        	pause();
        }
        if (hasWindowFocus) {
        	resume();
        }
    }
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
	  int widthMode = MeasureSpec.getMode(widthMeasureSpec);
	  int widthSize = MeasureSpec.getSize(widthMeasureSpec);
	
	  int width;

	  //Measure Width
	  if (widthMode == MeasureSpec.EXACTLY) {
	      //Must be this size
	      width = widthSize;
	  }
	  else {
	      //Can't be bigger than...
		  width = bowlBounds.right + getPaddingLeft() + getPaddingRight();
		  // Unless the width is exact, it is the bowl width plus padding, capped by AT_MOST. For
		  // example, bowl 200 and padding 10+10 give 220, and AT_MOST 180 gives 180.
		  if (widthMode == MeasureSpec.AT_MOST) {
			  width = Math.min(width, widthSize);
		  }
	  }

	  int heightMode = MeasureSpec.getMode(heightMeasureSpec);
	  int heightSize = MeasureSpec.getSize(heightMeasureSpec);
	
	  int height;
	  
	  //Measure Height
	  if (heightMode == MeasureSpec.EXACTLY) {
	      //Must be this size
	      height = heightSize;
	  }
	  else {
	      //Can't be bigger than...
		  height = bowlBounds.bottom + getPaddingTop() + getPaddingBottom();
	      // The height follows the same rule as the width, using the bowl height and the vertical
	      // padding.
	      if (heightMode == MeasureSpec.AT_MOST) {
	          height = Math.min(height, heightSize);
	      }
	  }

	  //MUST CALL THIS
	  setMeasuredDimension(width, height);
	}
}
