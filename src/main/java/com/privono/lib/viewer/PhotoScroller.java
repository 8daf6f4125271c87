package com.privono.lib.viewer;

import android.content.Context;
import android.view.animation.Interpolator;
import android.widget.Scroller;

/**
 * Wraps a Scroller for fling and scroll animations, keeps 
 * the animation parameters and computes a rotation angle 
 * from the scrolled distance.
 * 
 * Public method invocations are synchronized at object level.
 * 
 */
public final class PhotoScroller {
    
    private Scroller scroller;
    private int angle;
    private boolean forward = true;
    private boolean finished = true;
    
    private AnimParams params = new AnimParams();
    
    /**
     * Fling constructor with unlimited maximum x and y.
     * 
     * @param context context
     * @param absStartX starting x coord
     * @param absStartY starting y coord
     * @param velocityX velocity x
     * @param velocityY velocity y
     */
    PhotoScroller(final Context context,
                  final int absStartX, 
                  final int absStartY,
                  final int velocityX,
                  final int velocityY) {
        // Integer.MAX_VALUE as the maximum leaves the fling bounded on neither axis.
        this(context, 
             absStartX, 
             absStartY, 
             velocityX, 
             velocityY, 
             Integer.MAX_VALUE, 
             Integer.MAX_VALUE);
    }
    
    /**
     * Fling constructor, bounded by maxX and maxY.
     * 
     * @param context context
     * @param absStartX start pos x
     * @param absStartY start pos y
     * @param velocityX velocity x
     * @param velocityY velocity y
     * @param maxX maximum x
     * @param maxY maximum y
     */
    PhotoScroller(final Context context,
                  final int absStartX, 
                  final int absStartY,
                  final int velocityX,
                  final int velocityY,
                  final int maxX,
                  final int maxY) {
        this.scroller = new Scroller(context);
        // Minimum bounds are always Integer.MIN_VALUE, so only maxX and maxY can stop the fling.
        this.scroller.fling(absStartX, absStartY, velocityX, velocityY, 
                            Integer.MIN_VALUE, maxX,
                            Integer.MIN_VALUE, maxY);
        
        finished = false;
        
        // store copy of start position and velocity
        params.startX = absStartX;
        params.startY = absStartY;
        // For a fling, vx and vy hold velocity; a scroll stores its displacement in the same
        // fields.
        params.vx = velocityX;
        params.vy = velocityY;
    }
    
    PhotoScroller(final Context context,
                  final int absStartX, 
                  final int absStartY, 
                  final int absEndX, 
                  final int absEndY, 
                  final int duration) {
        initScroll(context, absStartX, absStartY, absEndX, absEndY, duration, null);
    }
    
    PhotoScroller(final Context context,
                  final int absStartX, final int absStartY, 
                  final int absEndX, final int absEndY, 
                  final int duration, 
                  final Interpolator interpolator) {
        initScroll(context, absStartX, absStartY, absEndX, absEndY, duration, interpolator);
    }
    
    /**
     * Starts the scrolling animator with supplied 
     * parameters.
     * 
     * @param context context
     * @param absStartX absolute start pos x
     * @param absStartY absolute start pos y
     * @param absEndX absolute end pos x
     * @param absEndY absolute end pos y
     * @param duration duration in millis
     * @param interpolator interpolator for motion profile
     */
    private void initScroll(final Context context,
                            final int absStartX, final int absStartY, 
                            final int absEndX, final int absEndY, 
                            final int duration, 
                            final Interpolator interpolator) {
        
        if (interpolator != null) {
            scroller = new Scroller(context, interpolator);
        } else {
            scroller = new Scroller(context);
        }
        
        scroller.setFinalX(absEndX);
        scroller.setFinalY(absEndY);
        scroller.startScroll(absStartX, absStartY, 
                             absEndX - absStartX, absEndY - absStartY, 
                             duration);
        
        finished = false;
        
        // store copy
        params.startX = absStartX;
        params.startY = absStartY;
        // Start 10 and end 110 give vx = 100 (pixels, not a velocity).
        params.vx = absEndX - absStartX;
        params.vy = absEndY - absStartY;
    }
    
//////////////////////////////////////////////////////////////
//      public methods - all synchronised at instance level
//////////////////////////////////////////////////////////////
    
    public synchronized void update() {
        // finished latches true once the Scroller reports its animation is over; nothing sets it
        // back to false.
        if (!scroller.computeScrollOffset()) {
            finished = true;
        }
    }
        
    public synchronized int getCurrX() {
        return scroller.getCurrX();
    }
    
    public synchronized int getCurrY() {
        return scroller.getCurrY();
    }
    
    public synchronized AnimParams getParams() {
        return params;
    }
    
    public synchronized void setAngle(final int angle) {
        this.angle = angle;
    }
    
    public synchronized void setForward(final boolean forward) {
        this.forward = forward;
    }
    
    /**
     * Computes scroller offset and returns current angle. 
     * Internal state (scroller progress, etc) is 
     * updated at this point.
     * 
     * @return angle
     */
    public synchronized int computeAngle() {
        // Also advances the Scroller, so it can stand in for update() in the same frame.
        if (!scroller.computeScrollOffset()) finished = true;
        
        final int startX = scroller.getStartX();
        final int startY = scroller.getStartY();
        
        final int x = scroller.getCurrX() - startX;
        final int y = scroller.getCurrY() - startY;
        // Straight-line distance from the start, used directly as degrees: an offset of (30,40)
        // gives 50.
        final int delta = (int)Math.sqrt((x * x) + (y * y));
        
        // Java's % keeps the dividend's sign: forward from 350 by 50 gives 40, backward from 10 by
        // 50 gives -40.
        return forward ? (angle + delta) % 360 : (angle - delta) % 360;
    }
    
    public synchronized boolean isFinished() {
        return finished;
    }
    
    /**
     * Stops scrolling animation. 
     */
    public synchronized void abort() {
        // finished becomes true only on the next update() or computeAngle().
        scroller.forceFinished(true);
    }
    
    public synchronized String toString() {
        final StringBuffer str = new StringBuffer();
        str.append("anim (start_xy, v_xy, angle) - ");
        str.append(params.startX).append(", ");     
        str.append(params.startY).append(", ");
            
        str.append(params.vx).append(", ");     
        str.append(params.vy).append(", ");
        
        str.append(angle);
        
        return str.toString();
    }
    
//////////////////////////////////////////////////////////////
//      nested AnimParams class
//////////////////////////////////////////////////////////////
    
    public final class AnimParams {
    
        public volatile int startX = 0;
        public volatile int startY = 0;
        public volatile int vx = 0;
        public volatile int vy = 0;
        public volatile int width = 0;
        public volatile int height = 0;

        /**
         * Reads the enclosing scroller's params field, not this instance's own fields.
         */
        public synchronized String toString() {
            final StringBuffer str = new StringBuffer();
            str.append("PhotoAnim (startx, starty, vx, vy, w, h) - ");
            str.append(params.startX).append(", ");     
            str.append(params.startY).append(", ");     
            str.append(params.vx).append(", ");     
            str.append(params.vy).append(", ");     
            str.append(params.width).append(", ");     
            str.append(params.height);
            return str.toString();
        }

    }
    // end nested class AnimParams
}
