package com.privono.lib.fish;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.widget.Scroller;

import com.privono.lib.ResourceIds;
import com.privono.lib.util.AppLog;

import java.util.Random;

/*
 * Models the decorative fish swimming in the fish bowl.
 */
public final class FishAnimator {
	/**
	 * The indices of these arrays are the values held in the pose, action and mood fields.
	 */
	public static final String[] POSE_NAMES = {"Open","Half","Close","Sleep","Skeptic","Angry"};
	public static final String[] ACTION_NAMES = {"New","Idle","Moving","Sprint","Rotating","Sleeping"};
	public static final String[] MOOD_NAMES = {"Awake","Tired","Asleep","Dead","Angry"};
	
	private int offsetX; // offset of the fish from corner
	private int offsetY; // offset of the fish from corner
	private Bitmap currentBitmap = null; // current fish image
	private final Paint paint;
	private final Rect srcRect; // source bitmap
	private final Rect fishSize; // target fish bitmap size
	private final Rect wanderBounds;// inner wander zone of fishbowl
	private final Rect bowlBounds;// outer zone of fishbowl
	private final Scroller scroller;
	private final BitmapFactory.Options options;
	private final Resources res;
	
    private final Bitmap closeBitmap;
    private final Matrix flip;
	private final Random rand = new Random();
	/**
	 * Starts Awake, Idle and Open. The scroller has not been started, so the first update finds it
	 * finished and selects a new action.
	 */
	private int mood = 0, action = 1, pose = 0;
	private long poseTime = 0;
	private long tiltTime = 0; // last time the tilt was changed
	private boolean tiltTrend = false; // Fish tilt: false: tilt further; true: return towards level
	private int rotateAngle = 0;
	private boolean facingRight = true;// false = flipped horizontally pointing left, true = pointing right
	private int direction = 2;// 0: moving up, 1: moving down, 2: spinning
	private int tilt = 0;// 0: no tilt, otherwise rotation angle in degrees
	
	/**
	 * Only right and bottom of fishSize and bowlBounds are read, as width and height, so both
	 * rects must start at 0,0.
	 */
	public FishAnimator(Context context, final Rect fishSize, final Rect bowlBounds) {
		scroller = new Scroller(context);
		res = context.getResources();
		//Decoding options
		options = new BitmapFactory.Options();
		options.inSampleSize = 1;
		options.inPreferredConfig = Bitmap.Config.RGB_565;// Enhance memory usage
		
		//Obtain basic opened fish as initial bitmap
        currentBitmap = BitmapFactory.decodeResource(res, ResourceIds.Drawables.fish_open, options);

        //Obtain image for closed fish
        closeBitmap = BitmapFactory.decodeResource(res, ResourceIds.Drawables.fish_close, options);

        //Prepare flip matrix
        flip = new Matrix();
        flip.preScale(-1f, 1f);
        
        //Setup depiction parameters
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setFilterBitmap(true);
        // This source rect comes from the open image and is used for every pose, so all fish
        // images must share its dimensions.
        srcRect = new Rect(0, 0, currentBitmap.getWidth(), currentBitmap.getHeight());
        
        //Target fish size as set in XML
        this.fishSize = fishSize;
        
        //Keep 12% of the height and 8% of the width free on each side
        int padY = (int) (bowlBounds.bottom * .12f), padX = (int) (bowlBounds.right * .08f);
        // For example, a 300x200 bowl gives padX 24 and padY 24, so the wander zone is (24, 24,
        // 276, 176).
        this.wanderBounds = new Rect(padX, padY, bowlBounds.right - padX, bowlBounds.bottom - padY);
        
        //Outer borders of the whole bowl
        this.bowlBounds = bowlBounds;
        
        //The fish originates in center
        offsetX = (bowlBounds.right / 2) - (this.fishSize.right / 2);
        // The fish is centred, e.g. bowl width 300 and fish width 60 give offsetX 120.
        offsetY = (bowlBounds.bottom / 2) - (this.fishSize.bottom / 2);
	}
	
	/**
	 * <b>Draw the fish.</b><p>
	 * Moves the fish to the correct co-ordinates.
	 * Draws the correct fish & flips it if required.
	 * Then resets the view.
	 * 
	 * @param canvas
	 */
	public final void draw(Canvas canvas) {
		// A nonzero spin angle overrides the natural tilt. The sleeping pose (3) is never
		// mirrored.
		int angle = rotateAngle != 0 ? rotateAngle : tilt;
		
		//Save canvas state
		canvas.save();

		//Move to the fish position
		canvas.translate(offsetX, offsetY);

		// Flip the fish if it is swimming left
		if (!facingRight && pose != 3) {
			//Scale around the center of the fish
			canvas.scale(-1f, 1f, fishSize.right / 2, fishSize.bottom / 2);
		}

		// Tilt the fish by rotating the matrix
		if (angle != 0) {
			//Rotate around the center of the fish
			canvas.rotate(angle, fishSize.right / 2, fishSize.bottom / 2);
		}
		
		// The closed image stays decoded for blinks, so closing needs no decode. Every other pose
		// uses currentBitmap, which update() replaces.
		if (pose == 2) {
			canvas.drawBitmap(closeBitmap, srcRect, fishSize, paint);
		} else {
			// Finally draw the fish
			canvas.drawBitmap(currentBitmap, srcRect, fishSize, paint);
		}
		
		// Undoes the translate, scale and rotate so the caller's canvas is unchanged.
		canvas.restore();
	}
	
	/**
	 * <b>Move the fish image.</b>
	 * <p>Work out if the fish needs to be flipped, 
	 * animate the fish and capture the scroll actions.</p>
	 * 
	 * @return Milliseconds until next relevant event
	 */
	public final int update() {
        // Returns 0, except 10500 while idle or sleeping with the scroller still running. The view
        // uses this value as its minimum delay.
        int duration = 0;
        
    	//Pick or continue the current action
        switch (action) {
        	// New situation
            case 0:
            	// The values 1-9 pick idle, 10-74 pick move, 75-79 pick rotate, and 80-100 pick
            	// sleep, out of 100 equally likely values.
            	int randResult = randomInRange(1, 100);
            	if (randResult > 0 && randResult < 10) {              //9% chance - idle
            		action = 1;
            		// Change mood
            		if (mood == 1) {
            			mood = 0;
            		} else if (mood == 2) {
            			mood = 1;
                    } else if (mood == 0) {
                    	mood = 4;
                    }
            		
            		// Setup duration for rotation
            		startSpin(20000);
            	} else if (randResult >= 10 && randResult < 60) {     //50% chance - move
            		action = 2;

            		if (mood == 2) {
            			mood = 1;
            		}
            		
            		//Prepare wander destination
            		startWander();
            	} else if (randResult >= 60 && randResult < 75) {     //15% chance - move
            		action = 2;
            		
            		if (mood == 2) {
            			mood = 1;
            		}
            		
            		startWander();
            	} else if (randResult >= 75 && randResult < 80) {     //5% chance - rotate
            		action = 4;
                    
                    // Only Awake or Angry fish spin. Otherwise Tired turns Awake and the fish goes
                    // idle without a new scroll.
                    if (mood == 0 || mood == 4) {
                        //Spin 360 degrees over 5s
                        scroller.startScroll(0, 0, 360, 0, 5000);
                    } else {
                    	if (mood == 1) {
                    		mood = 0;
                    	}
                    	action = 1;
                    }
            	} else if (randResult >= 80 && randResult <= 100) {   //21% chance - sleep
            		action = 5;
                    
                    // Tired falls asleep for 30 s. Angry turns Awake and other moods turn Tired,
                    // each for 20 s. In idle or sleep the spin only times the wait, because
                    // rotateAngle is read only in action 4.
                    if (mood == 1) {
                    	mood = 2;
                    	startSpin(30000);
                    } else if (mood == 4) {
                    	mood = 0;
                    	startSpin(20000);
                    } else {
                    	mood = 1;
                    	startSpin(20000);
                    }
            	} else {
            		action = 0;
            	}
            break;
        	// Idle: pick a new action once the scroller has finished
            case 1:
            	{
            		boolean isIdle = false;
            		
                	if (scroller.computeScrollOffset()) {
                		isIdle = false;
                    } else {
                    	isIdle = true;
                    }
                	
                	if (isIdle) {
                		action = 0;
                	}

                	//Scroller still running, next update in 10.5s
                	if (!isIdle) {
                		duration = 10000 + 500;
                	}
            	}
            break;

            // Swim in random direction with proper orientation
            case 2:
            {
            	//Scroll finished: pick a new action next time
            	if (!scroller.computeScrollOffset()) {
            		action = 0;
            	}
            	
            	// Scroller positions are absolute, because startWander starts from the current
            	// offset. On the finishing update they equal the final position, which is still
            	// applied.
            	int x = scroller.getCurrX();
		        int y = scroller.getCurrY();
		
		        //Only move along an axis while the fish stays inside the wander zone
		        final boolean okX = x >= wanderBounds.left && fishSize.right + x <= wanderBounds.right,
		            	okY = y >= wanderBounds.top && fishSize.bottom + y <= wanderBounds.bottom;
		
		        // Each axis is frozen separately when it would leave the wander zone, so the fish
		        // may keep sliding along the other axis.
		        if (okX) {
		        	offsetX = x;
		        }
		
		        if (okY) {
		        	offsetY = y;
		        } 
		}
	    break;
	
	    // Rotating
	    case 4:
	        // Mark the angle if it's still spinning
	        if (!scroller.computeScrollOffset()) {
	        	action = 0;
	        	// A full spin ends level, so the natural tilt is shown again.
	        	rotateAngle = 0;
	        } else {
	        	rotateAngle = scroller.getCurrX();
	        }
	    break;
	
	    // Sleeping: pick a new action once the scroller has finished
	    case 5:
	    	{
	    		boolean isIdle = false;

	    		if (!scroller.computeScrollOffset()) {
	    			isIdle = true;
	            } else {
	            	isIdle = false;
	            }
	    		
	    		//Decide the effective state
	    		if (isIdle) {
	    			action = 0;
	    		}

	    		//Scroller still running, next update in 10.5s
	    		if (!isIdle) {
	    			duration = 10000 + 500;
	    		}
	    	}
	}
        
    	// Pose determination
    	final long interval = System.currentTimeMillis() - poseTime;
        Bitmap newSource = null;
        // The previous pose is kept so that a bitmap is decoded only when the pose changes.
        final int lastPose = pose;

        switch (mood) {
            // Awake
            case 0:
            	// A blink (pose 2) lasts more than 300 ms, then returns to Open. After 6 s open,
            	// the fish blinks again. Idle forces Open on every update, so an idle fish never
            	// blinks.
            	if (((pose != 0 && pose != 2)) || (pose == 2 && interval > 300)) {
                    pose = 0;
                    poseTime = System.currentTimeMillis();
                }
                // Close if 6s passed Open
                else if (pose == 0 && interval > 6000) {
                    pose = 2;
                    poseTime = System.currentTimeMillis();
                }

                if (action == 1) {
                    pose = 0;
                    poseTime = System.currentTimeMillis();
                }
            break;

            // Tired
            case 1:
            	// Tired blinks the same way from Half. Idle and sleeping both hold it at Half.
            	if ((pose != 1 && pose != 2) || (pose == 2 && interval > 300)) {
                    pose = 1;
                    poseTime = System.currentTimeMillis();
                }
                // Close if 6s passed Half
                else if (pose == 1 && interval > 6000) {
                    pose = 2;
                    poseTime = System.currentTimeMillis();
                }

                if (action == 1 || action == 5) {
                    pose = 1;
                    poseTime = System.currentTimeMillis();
                }
            break;

            // Asleep
            case 2:
            	// Asleep and Dead reset poseTime on every update, so a later blink timer starts
            	// fresh.
            	pose = 3;
                poseTime = System.currentTimeMillis();
            break;

            // Dead
            case 3:
            	pose = 4;
                poseTime = System.currentTimeMillis();
            break;

            // Angry
            case 4:
                if ((pose != 5 && pose != 2) || (pose == 2 && interval > 300)) {
                    pose = 5;
                    poseTime = System.currentTimeMillis();
                }
                // Close if 6s passed Angry
                else if (pose == 5 && interval > 6000) {
                    pose = 2;
                    poseTime = System.currentTimeMillis();
                }

                if (action == 1) {
                    pose = 5;
                    poseTime = System.currentTimeMillis();
                }
            break;
        };

        // Pose change mainly brings the bitmap change
        if (pose != lastPose) {
            // Decode the proper resource
            
            // Pose 2 has no case here, so currentBitmap keeps the last open, half or angry image
            // for when the blink ends.
            switch (pose) {
                case 0:
                	try {
                		// On OutOfMemoryError, newSource stays null and the previous face keeps
                		// being drawn.
                		newSource = BitmapFactory.decodeResource(res, ResourceIds.Drawables.fish_open, options);
                	}
                	catch (OutOfMemoryError noMems) {
                		//ignore, keep the current bitmap
                	}
                	catch (Exception e) {
                		AppLog.logError("Fish", e, null);
                	}
                break;

                case 1:
                	try {
                		newSource = BitmapFactory.decodeResource(res, ResourceIds.Drawables.fish_half, options);
                	}
                	catch (OutOfMemoryError noMems) {
                		//ignore, keep the current bitmap
                	}
                	catch (Exception e) {
                		AppLog.logError("Fish", e, null);
                	}
                break;
                
                case 3:
                	try {
                		newSource = BitmapFactory.decodeResource(res, ResourceIds.Drawables.fish_sleep, options);
                	}
                	catch (OutOfMemoryError noMems) {
                		//ignore, keep the current bitmap
                	}
                	catch (Exception e) {
                		AppLog.logError("Fish", e, null);
                	}
                break;
                
                case 4:
                	try {
                		newSource = BitmapFactory.decodeResource(res, ResourceIds.Drawables.fish_skeptic, options);
                	}
                	catch (OutOfMemoryError noMems) {
                		//ignore, keep the current bitmap
                	}
                	catch (Exception e) {
                		AppLog.logError("Fish", e, null);
                	}
                break;
                
                case 5:
                	try {
                		newSource = BitmapFactory.decodeResource(res, ResourceIds.Drawables.fish_angry, options);
                	}
                	catch (OutOfMemoryError noMems) {
                		//ignore, keep the current bitmap
                	}
                	catch (Exception e) {
                		AppLog.logError("Fish", e, null);
                	}
                break;
            }
            
            if (newSource != null) {
            	currentBitmap = newSource;
            }
        }

        // Natural tilting by 1 degree per 50ms
        long turn = System.currentTimeMillis() - tiltTime;
        // Tilt changes by one degree per update, with updates at least 50 ms apart, and only while
        // nonzero. It grows to +15 or -20, then walks back to 0 and stays level until startWander
        // sets ±1 again.
        if (turn > 50 && tilt != 0) {
        	// Tilt further until -20 or 15 degrees is passed, then return to level
            if (tilt < 0) {
                // Return towards level
                if (tiltTrend) {
                    tilt = (tilt + 1) <= 0 ? tilt + 1 : 0;
                }
                // Tilt further
                else {
                    if (tilt - 1 < -20) {
                        tiltTrend = true;
                    } else {
                    	tilt -= 1;
                    }
                }
            } else {
                // Return towards level
                if (tiltTrend) {
                    tilt = (tilt - 1) >= 0 ? (tilt - 1) : 0;
                }
                // Tilt further
                else {
                    if (tilt + 1 > 15) {
                        tiltTrend = true;
                    } else {
                    	tilt += 1;// Increase one degree per step
                    }
                }
            }

            tiltTime = System.currentTimeMillis();
        }
        
        return duration;
	}
	
	/**
	 * <b>Stop the fish</b>
	 * <p>Called when the screen is touched, stops the fish from moving 
	 * so that it doesn't restart onscreen somewhere random after touched and released.</p>
	 */
	public final void stop() {
		// After this, computeScrollOffset returns false, so the fish keeps its last applied
		// position and the next update picks a new action.
		if (!scroller.isFinished()) {
			scroller.forceFinished(true);
		}
	}
	
	/**
     * <b>Move the wandering fish.</b>
     * <p>Used for decorative fish animation.</p>
     */
    private void startWander() {
		int freeHeight = wanderBounds.bottom - wanderBounds.top;
		int freeWidth = wanderBounds.right - wanderBounds.left;

    	// Room left for the fish inside the wander zone
    	final int freeV = freeHeight - fishSize.bottom;
    	final int freeH = freeWidth - fishSize.right;
    	
    	// The fish must fit inside the wander zone. If freeH or freeV is negative, randomInRange
    	// gets max below min and throws. For example, a zone 252 wide with a fish 60 wide gives
    	// freeH 192 and dx 96 to 192.
    	int dx = randomInRange(freeH / 2, freeH);
    	int dy = randomInRange(freeV / 2, freeV);

    	//Offer movement in any direction
    	if (randomInRange(-1, 1) >= 0) {
    		// This is reached for 0 and 1 of the three values -1 to 1, so two moves in three go
    		// left (and likewise upward).
    		dx = -dx;
    	}

    	if (randomInRange(-1, 1) >= 0) {
    		dy = -dy;
    	}

    	//Adjust the way fish facing due to direction
    	facingRight = dx > 0 ? true : false;
    	// A dx of 0 counts as facing left, and a dy of 0 counts as moving up.
    	direction = dy > 0 ? 1 : 0;// 0: up, 1: down
    	
    	// Adjust natural tilt according to 'direction'
    	if (direction == 0) {
    		// Moving up starts a positive tilt and moving down a negative one. A nonzero value is
    		// needed, because tilt only evolves while nonzero.
    		tilt = 1;
    	} else if (direction == 1) {
    		tilt = -1;
    	}
    	
    	// Start by tilting further away from level
    	tiltTrend = false;
    	
    	//Move over 5 seconds
    	scroller.startScroll(offsetX, offsetY, dx, dy, 5000);
    }
    
    /**
     * <b>Fish rotation.</b>
     * <p>Used for activity.</p>
     */
    private void startSpin(int duration) {
    	//Rotate 360 degree in the duration
    	scroller.startScroll(0, 0, 360, 0, duration);
    	// The first step is computed at once, so the scroller reports as running on the next
    	// update.
    	scroller.computeScrollOffset();
    	
    	// Mark as spinning
    	direction = 2;
    }
    
    /**
     * <b>Find number in range.</b>
     * 
     * @param min minimum value
     * @param max maximum value
     * @return A value between min and max, inclusive
     */
    private int randomInRange(int min, int max) {
        // Both ends are inclusive, e.g. (1, 100) yields 1 to 100. If max is below min, nextInt
        // gets a non-positive bound and throws IllegalArgumentException.
        return rand.nextInt(max - min + 1) + min;
    }
}
