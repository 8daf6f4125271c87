/*
 * Keeps one image as an offscreen bitmap sized to the view and draws it onto a caller's canvas
 * under a translation plus a scale-and-rotation matrix pivoting on the view center. Two transform
 * states are kept. The working scale, rotationAngle, origin and baseMatrix change on every
 * gesture, zoom and animation step. The committed renderScale, renderRotation, panOffset and
 * renderMatrix are what gestures measure from, and applyScale, applyRotation and
 * updateRenderMatrix bring them up to date. An image is put in place by loadBitmap or
 * loadBitmapWithMode, draw is called per frame, and updateAnimations advances any pan, fade or
 * rotate PhotoScroller between frames. Every method is synchronized on the instance, so all of
 * this state is shared under one lock.
 */
package com.privono.lib.viewer;

import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Region;

import com.privono.lib.album.ImageData;
import com.privono.lib.util.AlbumConversionException;
import com.privono.lib.util.AppLog;
import com.privono.lib.util.MediaStoreUris;
import com.privono.lib.util.PhotoSettings;
import com.privono.lib.util.PhotoUtil;
import com.privono.lib.util.StorageUtils;
import com.privono.lib.util.UriUtil;
import com.privono.lib.viewer.PhotoSensor.Side;

public final class PhotoRenderer
{
    /**
     * Image that draw paints. It is either allocated by createCanvas at viewRect size or, in view
     * mode 40, the caller's Bitmap itself. It is recycled by release and whenever it is replaced.
     */
    private Bitmap  bitmap       = null;
    private Canvas  canvas       = null;
    /**
     * bitmapPaint anti-aliases and is used when the working transform scales or rotates; fastPaint
     * is used when it does neither.
     */
    private Paint   bitmapPaint;
    private Paint   fastPaint;
    private Paint   shadowPaint;
    private Paint   borderPaint;

    /**
     * pageIndex is what matchesSource compares a provider id against; sourceId is only stored and
     * returned.
     */
    private int     pageIndex    = 0;
    private int     sourceType   = 0;
    private int     sourceId     = 0;
    private short   orientation  = 0;
    private long    timestamp    = 0;
    private String  uri          = null;


    private ImageData listener          = null;
    /**
     * Sized by the constructor's width and height; it is both the offscreen bitmap size and the
     * unscaled image space that touch points are mapped back into.
     */
    private Rect    viewRect            = null;     // entire image
    /**
     * Size of the last image passed to loadBitmapWithMode; updateScaleMatrix divides by it.
     */
    private Rect    sourceRect          = null;
    /**
     * Size of the bitmap draw actually paints; rotatedRect holds the same size with width and
     * height swapped, for 90 and 270 degree orientations.
     */
    private Rect    scaledRect          = null;
    private Rect    rotatedRect         = null;    // init rotated rect
    private Rect    viewport            = null;
    /**
     * Committed pan: the base that onGesture adds finger movement to, the offset in getCenterX and
     * getCenterY, and what mapToView subtracts.
     */
    private Point   panOffset           = new Point(0,0); // displayed diff on screen
    /**
     * Committed scale and rotation, copied from scale and rotationAngle by applyScale and
     * applyRotation. Gestures compute new values relative to these, so repeated calls within one
     * gesture do not compound.
     */
    private float   renderScale         = 1f;
    private float   renderRotation      = 0f;      // 0 - 360 degrees
    private int     alpha               = 255;


    // --- Matrices ---

    private Matrix renderMatrix         = new Matrix(); // Used for rendering the view region 
    private Matrix inverseRenderMatrix  = new Matrix(); // Inverse of above
    private Matrix inverseBaseMatrix    = new Matrix(); // Inverse of baseMatrix

    /**
     * Working translation: draw moves the canvas by it (through drawOffset) before applying the
     * matrix, and mapToImage subtracts it first.
     */
    private Point origin                = new Point(0,0); // scaled point on screen
    /**
     * viewRect scaled by the working scale and kept at 0,0 by setScale; its center is the point
     * the matrices move back onto the view center.
     */
    private Rect displayRect            = null;         // scaled size
    /**
     * Working scale and rotation, changed by every gesture, zoom and animation step and folded
     * into baseMatrix by updateBaseMatrix.
     */
    private float scale                 = 1f;
    private float rotationAngle         = 0f;           // 0 - 360 degrees
    private Matrix baseMatrix           = new Matrix(); // base matrix for scale and rotation
    private Matrix scaledMatrix         = new Matrix(); // base matrix plus scaling image to view.
    private Matrix drawMatrix           = new Matrix(); // active matrix


    // --- Drawing ---

    private Rect activeRect             = null;
    /**
     * drawOffset, activePaint and activeRect are set on a full draw and kept for draws with reuse
     * until setVisible(false) clears activeRect.
     */
    private Point drawOffset            = new Point(0,0);
    private Paint activePaint           = null;        
    /**
     * Scratch arrays reused across onGesture calls instead of being allocated per event.
     */
    private float touchPoint[]          = new float[2];
    private float mappedPoint[]         = new float[2];
    /**
     * Set to 6 on a full draw in most modes, and to 6 divided by the image-to-view factor in mode
     * 40, so the border stays 6 pixels after scaling.
     */
    private float strokeWidth           = 6f;   // Border stroke width
    private float margin                = 0f;   // Visible margin when drawing borders
    /**
     * Only a clipping draw changes it, setting it to whether the image was found visible.
     */
    private boolean needsDraw           = true; // Render image on next draw()
    private boolean clipped             = false;
    /**
     * Mode in effect at the last full draw setup; the shadow, clip and orientation branches of
     * draw test this rather than viewMode.
     */
    private int lastViewMode            = 10;

    /**
     * True while any animation is registered; cleared when all three have finished or by
     * finishAnimations.
     */
    private boolean busy                = false;
    private PhotoScroller translateAnimation = null;    // Pan animation
    private PhotoScroller rotateAnimation    = null;    // Rotate animation
    private PhotoScroller alphaAnimation     = null;    // Fade animation
    /**
     * Snapshot of the pan animation's parameters, taken when draw finds the image out of view.
     */
    private PhotoScroller.AnimParams gestureState = null;


    private int viewMode                = 10;
    private boolean recycled            = false;
    /**
     * Set by draw once the image leaves the visible area; nothing in this class clears it.
     */
    private boolean outOfBounds         = false;
    /**
     * Lets loadBitmapWithMode create the bitmap itself when none exists.
     */
    private boolean preload             = false;
    private boolean autoFit             = true;
    private boolean showing             = true;
    private boolean enabled             = true;
    private boolean failed              = false;
    /**
     * View size and sides from the constructor or the last fit; rotateToFit compares its arguments
     * against them.
     */
    private int     cachedWidth         = 0;
    private int     cachedHeight        = 0;
    private Side    verticalSide        = Side.UNKNOWN;
    private Side    horizontalSide      = Side.UNKNOWN;


    // Create a renderer for a source id

    public PhotoRenderer(
        int sourceId,
        int pageIndex, 
        int sourceType, 
        long timestamp, 
        short orientation, 
        int width, 
        int height, 
        int cachedWidth, 
        int cachedHeight, 
        Side horizontalSide, 
        Side verticalSide,
        boolean createCanvas)
    throws AlbumConversionException
    {
        // With no uri, matchesSource compares ids for this renderer and isInTrash returns false.
        this.sourceId = sourceId;
        this.pageIndex = pageIndex;
        this.sourceType = sourceType;
        this.timestamp = timestamp;
        this.orientation = orientation;
        
        configure(
            width, 
            height, 
            cachedWidth, 
            cachedHeight, 
            horizontalSide, 
            verticalSide, 
            createCanvas);
    }


    // Create a renderer for a uri

    public PhotoRenderer(
        String uri, 
        int sourceType, 
        short orientation, 
        int width, 
        int height, 
        int cachedWidth, 
        int cachedHeight, 
        Side horizontalSide, 
        Side verticalSide,
        boolean createCanvas)
    throws AlbumConversionException
    {
        // matchesSource and isInTrash rely on uri for this kind of renderer; sourceId and
        // pageIndex stay 0.
        if (uri == null)
            throw new AlbumConversionException("Uri cannot be null.");
        
        this.uri = uri;
        this.sourceType = sourceType;
        this.orientation = orientation;

        configure(
            width, 
            height, 
            cachedWidth, 
            cachedHeight, 
            horizontalSide, 
            verticalSide, 
            createCanvas);
    }


    /**
     * Rejects zero or negative sizes before anything is allocated. It then optionally allocates
     * the bitmap and sets every size rect to the view size, so the matrices and draw work before
     * any image is loaded; rotatedRect starts swapped.
     */
    private void configure(
        int width, 
        int height, 
        int cachedWidth, 
        int cachedHeight, 
        Side horizontalSide, 
        Side verticalSide,
        boolean createCanvas)
    throws AlbumConversionException
    {
        if (width <= 0 || height <= 0)
            throw new AlbumConversionException("Width and Height must be greater than zero: " 
                + width + "," + height);
        else
            viewRect = new Rect(0, 0, width, height);

        if (createCanvas)
            createCanvas();

        displayRect = new Rect(0, 0, viewRect.right, viewRect.bottom);
        sourceRect = new Rect(0, 0, viewRect.right, viewRect.bottom);
        scaledRect = new Rect(0, 0, viewRect.right, viewRect.bottom);
        rotatedRect = new Rect(0, 0, viewRect.bottom, viewRect.right);
        // bitmapPaint anti-aliases and dithers, while fastPaint only dithers; bitmap filtering is
        // turned on for both only when touch is enabled in PhotoSettings.
        bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG 
           | Paint.DITHER_FLAG);
        
        fastPaint = new Paint(Paint.DITHER_FLAG);
        
        if (PhotoSettings.isTouchEnabled()) {
            bitmapPaint.setFilterBitmap(true);
            fastPaint.setFilterBitmap(true);
        }
        
        borderPaint = new Paint();
        borderPaint.setAntiAlias(true);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setColor(PhotoSettings.getBorderColor());

        // The shadow is the border rectangle stroked at twice the border width and blurred with
        // radius 6.
        shadowPaint = new Paint();
        shadowPaint.setAntiAlias(true);
        shadowPaint.setStyle(Paint.Style.STROKE);
        shadowPaint.setColor(PhotoSettings.getShadowColor());
        shadowPaint.setMaskFilter(
            new BlurMaskFilter(6, BlurMaskFilter.Blur.NORMAL));

        // The cached size and sides come from their own parameters, not width and height; the
        // first rotateToFit compares against these values.
        setSizeAndSides(
            cachedWidth,
            cachedHeight, 
            horizontalSide, 
            verticalSide);
    }

    private synchronized void setSizeAndSides(
        int width, 
        int height, 
        Side horizontalSide, 
        Side verticalSide)
    {
        cachedWidth = width;
        cachedHeight = height;
        this.horizontalSide = horizontalSide;
        this.verticalSide = verticalSide;
    }


    /**
     * Drops the canvas, recycles the bitmap and stops animations. The bitmap field is cleared in
     * finally even if recycling or finishing throws, so every later draw returns false. In view
     * mode 40 the recycled bitmap is the Bitmap the caller passed to loadBitmapWithMode.
     */
    public final synchronized void release()
    {
        try {

            canvas = null;
            recycled = true;

            if (bitmap != null)
                bitmap.recycle();

            if (isBusy())
                finishAnimations();
        }
        catch (Exception ex) {
            AppLog.logError("Image", ex, null);
        }
        finally {
            bitmap = null;
        }
    }


    /**
     * Resets pan, origin and rotation, then scales the image to fit a width by height view. Both
     * the working and the committed transforms are set, so the next gesture starts from the fitted
     * state.
     */
    public final synchronized void fitToView(
        int width, 
        int height, 
        Side horizontalSide, 
        Side verticalSide)
    {
        finishAnimations();
        setVisible(true);
        setPanOffset(0, 0);
        setOrigin(0, 0);

        rotationAngle = 0f;
        renderRotation = 0f;

        // Takes the height ratio first and falls back to the width ratio when the image would then
        // be too wide. Example: a 400x300 image in a 200x300 view gives 300/300 = 1, and 1 * 400 >
        // 200, so scale becomes 200/400 = 0.5.
        scale = ((float) height * 1) / viewRect.bottom;
        if (scale * viewRect.right > width)
            scale = ((float) width * 1) / viewRect.right;

        setSizeAndSides(
            width, 
            height, 
            horizontalSide, 
            verticalSide);

        // setScale clamps and snaps the ratio and sizes displayRect. Committing it and rebuilding
        // both matrices leaves the working and committed transforms equal.
        setScale(scale);
        applyScale();
        updateBaseMatrix();
        updateRenderMatrix();
    }


    // Update scale and rotation matrix
    
    private synchronized void updateBaseMatrix()
    {
        // Builds a scale and then a rotation pivoting on the view center. The matrix scales at
        // 0,0, rotates about the scaled image's center, then translates that center onto
        // viewRect's center. Example: a 100x50 view at scale 2 gives displayRect 200x100; center
        // (50,25) scales to (100,50), the rotation keeps it there, and the translate of (-50,-25)
        // returns it to (50,25).
        if (scale != 1f) {
            baseMatrix.setTranslate(
                viewRect.exactCenterX() - displayRect.exactCenterX(),
                viewRect.exactCenterY() - displayRect.exactCenterY());

            if (rotationAngle != 0)
                baseMatrix.preRotate(
                    rotationAngle, 
                    displayRect.exactCenterX(), 
                    displayRect.exactCenterY());

            baseMatrix.preScale(scale, scale, 0, 0);
        }
        else {
            // At scale 1 displayRect equals viewRect, so only a rotation about the view center is
            // needed; with no rotation the matrix stays identity.
            baseMatrix.reset();

            if (rotationAngle != 0)
                baseMatrix.preRotate(
                    rotationAngle, 
                    viewRect.exactCenterX(), 
                    viewRect.exactCenterY());
        }

        // Kept in step so mapToImage can turn screen points back into image coordinates.
        baseMatrix.invert(inverseBaseMatrix);
    }

    // Same as updateBaseMatrix but with the render scale and rotation

    public final synchronized void updateRenderMatrix()
    {
        // Same layout as baseMatrix, built from the committed renderScale and renderRotation. Its
        // pivot still comes from displayRect, which setScale sizes from the working scale; calling
        // this after applyScale, as fitToView does, keeps the two in agreement.
        if (renderScale != 1f) {
            renderMatrix.setTranslate(
                viewRect.exactCenterX() - displayRect.exactCenterX(),
                viewRect.exactCenterY() - displayRect.exactCenterY());

            if (renderRotation != 0)
                renderMatrix.preRotate(
                    renderRotation, 
                    displayRect.exactCenterX(), 
                    displayRect.exactCenterY());

            renderMatrix.preScale(renderScale, renderScale, 0, 0);
        }
        else {
            renderMatrix.reset();

            if (renderRotation != 0)
                renderMatrix.preRotate(
                    renderRotation, 
                    viewRect.exactCenterX(), 
                    viewRect.exactCenterY());
        }

        // The inverse is used by mapToView.
        renderMatrix.invert(inverseRenderMatrix);

    }

    
    /**
     * When the view is resized, turns the image by a quarter or half turn and moves its center to
     * keep its place relative to the new view. A same-width landscape view, or a same-height
     * portrait view, whose side changed gets a half turn. A view that shrank in either dimension
     * gets a quarter turn. Any other change returns after only finishing animations. Only
     * baseMatrix is rebuilt; renderMatrix keeps its old value until updateRenderMatrix is called.
     */
    public final synchronized void rotateToFit(
        int width, 
        int height,
        Side horizontalSide, 
        Side verticalSide
    )
    {
        finishAnimations();
        int angle = -90;
        Matrix m = new Matrix();

        if (width > height 
        && cachedWidth == width 
        && this.horizontalSide != horizontalSide) {
            
            // Rotating and then translating maps a point (x, y) to (width - x, height - y). Angles
            // 180 and -180 map points the same way; the sign only changes the angle added to
            // rotationAngle.
            m.preTranslate(width, height);

            if (horizontalSide == Side.LEFT)
                angle = 180;
            else 
                angle = -180;

            m.preRotate(angle, 0, 0);
        }
        else if (height > width 
        && cachedHeight == height 
        && this.verticalSide != verticalSide) { 

            m.preTranslate(width, height);

            if (verticalSide == Side.TOP)
                angle = 180;
            else 
                angle = -180;

            m.preRotate(angle, 0, 0);
        }
        else if (cachedWidth > width || cachedHeight > height) {
                
            // These four side changes use 90 degrees with (x, y) mapped to (width - y, x); every
            // other shrink keeps -90 with (x, y) mapped to (y, height - x).
            if ((this.verticalSide == Side.TOP && this.horizontalSide == Side.LEFT
                && verticalSide == Side.BOTTOM && horizontalSide == Side.LEFT)
            ||  (this.verticalSide == Side.BOTTOM && this.horizontalSide == Side.LEFT
                && verticalSide == Side.BOTTOM && horizontalSide == Side.RIGHT)
            ||  (this.verticalSide == Side.BOTTOM && this.horizontalSide == Side.RIGHT
                && verticalSide == Side.TOP && horizontalSide == Side.RIGHT)
            ||  (this.verticalSide == Side.TOP && this.horizontalSide == Side.RIGHT
                && verticalSide == Side.TOP && horizontalSide == Side.LEFT)) { 

                angle = 90;
                m.preTranslate(width, 0);
            }
            else {
                m.preTranslate(0, height);
            }

            m.preRotate(angle, 0, 0);
        }
        else {
            // View fits no matter the rotation
            return;
        }
        
        // Example: with viewRect 200x100 and panOffset (0,0) the center is (100,50). A half turn
        // in an 800x400 view maps it to (700,350), so pan and origin become (600,300).
        float values[] = new float[2];
        values[0] = (float) getCenterX();
        values[1] = (float) getCenterY();
        
        // Map rotated center point to new view dimensions and calculate new origin
        m.mapPoints(values);

        setPanOffset((int) values[0] - viewRect.centerX(), (int) values[1] - viewRect.centerY());
        setOrigin((int) values[0] - viewRect.centerX(), (int) values[1] - viewRect.centerY());

        // The turn is added to the working angle and copied straight into renderRotation with no
        // wrapping into 0 to 360; a -90 turn from 0 leaves both at -90.
        rotationAngle = angle + rotationAngle;
        renderRotation = rotationAngle;

        setSizeAndSides(
            width, 
            height, 
            horizontalSide, 
            verticalSide);
        
        updateBaseMatrix();
    }

    /**
     * Steps the scale additively, commits it and rebuilds baseMatrix. It returns the resulting
     * scale, or -1 if anything throws.
     */
    public final synchronized float zoomIn(float factor)
    {
        try {
            setScale(scale + factor);
            applyScale();
            updateBaseMatrix();
        }
        catch (Exception ex) {
            AppLog.logError("Image", ex, null);
            return -1f;
        }

        return scale;
    }


    /**
     * Mirror of zoomIn, with the result clamped at 0.2. zoomOut(0.03) from 1 gives 0.97, which
     * setScale snaps back to 1, so the scale does not change.
     */
    public final synchronized float zoomOut(float factor)
    {
        try {
            setScale(scale - factor);
            applyScale();
            updateBaseMatrix();
        }
        catch (Exception ex) {
            AppLog.logError("Image", ex, null);
            return -1f;
        }

        return scale;
    }


    /**
     * Replaces any bitmap with a new ARGB_8888 one of viewRect size and prefills it with black at
     * alpha 170. At 4 bytes per pixel, a 1000x800 view takes 3,200,000 bytes.
     */
    private synchronized void createCanvas()
    {
        if (bitmap != null)
            bitmap.recycle();

        bitmap = Bitmap.createBitmap(
            viewRect.right, 
            viewRect.bottom,
            Bitmap.Config.ARGB_8888);

        canvas = new Canvas(bitmap);
        canvas.drawColor(
            Color.argb(170, 0, 0, 0));
    }

    /**
     * Loads without forcing a new canvas, so an existing bitmap is drawn over.
     */
    public final synchronized void loadBitmap(Bitmap image, int viewMode)
    {
        loadBitmapWithMode(image, viewMode, false);
    }
    
    /**
     * Only changes the mode; it takes effect on the next load or the next full draw.
     */
    public final synchronized void setThumbnailMode()
    {
        viewMode = 20;
    }

    /**
     * The mode is stored even when nothing is loaded. Nothing is loaded when image is null, or
     * when no bitmap exists and markPreloaded has not been called, as for a renderer built without
     * a canvas. Mode 40 keeps the image itself and leaves orientation to draw. Every other mode
     * copies it, stretched, into the view-sized bitmap with orientation applied now.
     */
    public final synchronized void loadBitmapWithMode(
        Bitmap image, 
        int viewMode, 
        boolean createCanvas)
    {
        this.viewMode = viewMode;
        if (image == null || (!preload && bitmap == null))
            return;

        sourceRect.right = image.getWidth();
        sourceRect.bottom = image.getHeight();
        // Height equal to width counts as portrait, so square images skip the quarter-turn branch
        // below.
        boolean portrait = sourceRect.bottom >= sourceRect.right;
        int centerX;

        switch (viewMode) {

            // The renderer takes over the image: the old bitmap is recycled, and release will
            // recycle this one. With canvas null, the next default-mode load allocates a fresh
            // bitmap instead of drawing over the caller's image.
            case 40:
                // Use the image as is
                if (bitmap != null)
                    bitmap.recycle();

                bitmap = image;
                canvas = null;
                break;


            default:
               // A new bitmap is made when asked for, when there is no canvas (first load, after
               // mode 40 or after release), or when preloaded without a bitmap.
               if (createCanvas || canvas == null || (preload && bitmap == null))
                   createCanvas();

                // Rotate landscape images with a 90 or 270 degree orientation

                if ((orientation % 90 == 0) 
                && (orientation % 180 != 0) 
                && (portrait == false)) {

                    canvas.save();

                    // The image is drawn into a height-by-width rect, shifted by half the size
                    // difference, then turned about the view center so it fills the view. Example:
                    // a 400x300 view gives r 300x400 and centerX 50; the rect then spans x 50..350
                    // and y -50..350 around (200,150), and turning it 90 degrees makes it span
                    // 0..400 by 0..300.
                    centerX = (viewRect.right - viewRect.bottom) / 2;
                    Rect r = new Rect();
                    r.right = viewRect.bottom;
                    r.bottom = viewRect.right;

                    canvas.rotate(orientation,
                        viewRect.exactCenterX(), viewRect.exactCenterY());

                    canvas.translate(centerX, -centerX);

                    canvas.drawBitmap(image,
                        sourceRect, r, bitmapPaint);

                    canvas.restore();
                }
                else if (orientation == 180) {

                    canvas.save();
                    canvas.rotate(orientation,
                        viewRect.exactCenterX(), viewRect.exactCenterY());

                    canvas.drawBitmap(image,
                        sourceRect, viewRect, bitmapPaint);

                    canvas.restore();
                }
                else {
                    // Orientation 0, any other value, and portrait images at 90 or 270 are
                    // stretched to the view size without turning, whatever their aspect ratio.
                    canvas.drawBitmap(image,
                        sourceRect, viewRect, bitmapPaint);
                }
                break;
        }

        // Records the size draw actually paints: the view size for copied images and the image's
        // own size in mode 40, with rotatedRect holding it swapped.
        scaledRect.right = bitmap.getWidth();
        scaledRect.bottom = bitmap.getHeight();
        rotatedRect.right = scaledRect.bottom;
        rotatedRect.bottom = scaledRect.right;
    }


    /**
     * Paints the bitmap onto drawCanvas under origin and the draw matrix, and reports whether the
     * image has just left the visible area. With reuse and a prior setup it keeps the previous
     * offset, paint and matrix, rebuilding only on a switch into mode 40; otherwise it sets them
     * from the current state. A probe then checks whether the image interior is still inside the
     * clip. A clipping pass draws nothing and only records visibility. Returns true only on the
     * call that sets outOfBounds.
     */
    public final synchronized boolean draw(
        Canvas drawCanvas, 
        boolean clipping, 
        boolean reuse)
    {
        // Because outOfBounds is never cleared in this class, every call after it is set returns
        // false here.
        if (outOfBounds || bitmap == null)
            return false;

        boolean result = false;

        try {
            drawCanvas.save(Canvas.MATRIX_SAVE_FLAG);

            // Reuse keeps drawOffset and drawMatrix, so pans and gestures made since the last full
            // draw show only after a full draw or a switch into mode 40.
            if (reuse && activeRect != null) {

                if (lastViewMode != viewMode
                && viewMode == 40) {
                    activeRect = scaledRect;
                    updateScaleMatrix();
                    borderPaint.setStrokeWidth(strokeWidth);
                    shadowPaint.setStrokeWidth(strokeWidth * 2f);

                    lastViewMode = viewMode;
                }
            }
            else {
                // fastPaint is used only when the working transform neither scales nor rotates.
                // The alpha below is written into whichever shared paint object is chosen.
                drawOffset.set(origin.x, origin.y);
                activePaint = fastPaint;
                activeRect = scaledRect;

                if (scale != 1f)
                    activePaint = bitmapPaint;
                else if (rotationAngle != 0)
                    activePaint = bitmapPaint;

                // Mode 40 draws the image at its own size, so updateScaleMatrix adds the factor
                // that fits it to the view; other modes draw the view-sized bitmap straight
                // through baseMatrix.
                if (viewMode == 40)
                    updateScaleMatrix();
                else {
                    strokeWidth = 6f;
                    margin = 20f;
                    drawMatrix.set(baseMatrix);
                }

                lastViewMode = viewMode;
                borderPaint.setStrokeWidth(strokeWidth);
                shadowPaint.setStrokeWidth(strokeWidth * 2f);
                activePaint.setAlpha(alpha);
            }

            drawCanvas.translate(drawOffset.x, drawOffset.y);
            drawCanvas.concat(drawMatrix);

            // The probe runs inside its own save and restore so its clip does not stay on the
            // caller's canvas. clipped becomes true when the active rect, inset by margin, lies
            // fully outside the clip, so an image whose only visible part is within margin of its
            // edge counts as out of view.
            clipped = false;
            try {
                drawCanvas.save(Canvas.CLIP_SAVE_FLAG);
                drawCanvas.clipRect(-strokeWidth, -strokeWidth, 
                    activeRect.right + strokeWidth * 2, 
                    activeRect.bottom + strokeWidth * 2);

                // quickReject() could return false because of other clips
                clipped = drawCanvas.quickReject(
                    margin, margin, activeRect.right - margin, activeRect.bottom - margin,
                    Canvas.EdgeType.BW);
            }
            finally {
                drawCanvas.restore();
            }

            // In modes 20 and above, the clipping pass removes the image interior, inset by 2,
            // from the canvas clip; it paints nothing.
            if (clipping) {

                // Clip off border excess to image to avoid over-painting
                if (lastViewMode >= 20)
                    drawCanvas.clipRect(2, 2, activeRect.right - 2, activeRect.bottom - 2,
                        Region.Op.DIFFERENCE);

                // The next non-clipping draw paints only if this pass found the image visible.
                needsDraw = !clipped;
            }
            else if (clipped) {

                // Image is out of view
                outOfBounds = true;
                result = true;

                // A running pan's parameters are kept together with the image size, so
                // getGestureState reports where the pan stood when the image left the view.
                if (translateAnimation != null) {
                    gestureState = translateAnimation.getParams();
                    gestureState.width = getImageWidth();
                    gestureState.height = getImageHeight();
                }

            }
            else {

                if (needsDraw) {
                    // The shadow rect runs from three stroke widths inside the top-left to the
                    // image's bottom-right. Its top and left sides fall inside the image and are
                    // clipped away, so the blur shows only along the right and bottom edges.
                    if (PhotoSettings.isDropShadow() 
                    && lastViewMode >= 30) {

                        drawCanvas.save(Canvas.CLIP_SAVE_FLAG);
                        drawCanvas.clipRect(1, 1, activeRect.right - 1, activeRect.bottom - 1,
                            Region.Op.DIFFERENCE);

                        drawCanvas.drawRect(
                            strokeWidth * 3, 
                            strokeWidth * 3,
                            activeRect.right, 
                            activeRect.bottom, 
                            shadowPaint);

                        drawCanvas.restore();
                    }

                    // A mode 40 bitmap holds the image unturned, so the turn into rotatedRect
                    // happens here. Example: a 400x300 bitmap gives centerX 50; turning 90 degrees
                    // about (200,150) puts it at x 50..350 and y -50..350, and the translate of
                    // (-50,50) moves it to 0..300 by 0..400.
                    if (lastViewMode == 40 
                    && (orientation % 90 == 0) && (orientation % 180 != 0)) {

                        drawCanvas.save(Canvas.MATRIX_SAVE_FLAG);

                        int centerX = (scaledRect.right - scaledRect.bottom) / 2;

                        drawCanvas.translate(-centerX, centerX);
                        drawCanvas.rotate(orientation,
                            scaledRect.exactCenterX(), scaledRect.exactCenterY());

                        drawCanvas.drawBitmap(bitmap, 0, 0, activePaint);
                        drawCanvas.restore();
                    }
                    else if (lastViewMode == 40 
                    && orientation == 180) {

                        drawCanvas.save(Canvas.MATRIX_SAVE_FLAG);
                        drawCanvas.rotate(orientation,
                            scaledRect.exactCenterX(), scaledRect.exactCenterY());

                        drawCanvas.drawBitmap(bitmap, 0, 0, activePaint);
                        drawCanvas.restore();
                    }
                    else {
                        drawCanvas.drawBitmap(bitmap, 0, 0, activePaint);
                    }

                    if (!PhotoSettings.isImageNoFrames())
                        drawCanvas.drawRect(0, 0,
                            activeRect.right, activeRect.bottom, borderPaint);

                }
            }
        }
        catch (Exception ex) {
            // Any failure is logged and swallowed; the finally restore still balances the first
            // save.
            AppLog.logError("Image", ex, null);
        }
        finally {
            drawCanvas.restore();
        }

        return result;
    }


    /**
     * Fits the image to the view width: hs is the view width over the image width, or over the
     * image height when the orientation is 90 or 270, in which case activeRect becomes
     * rotatedRect. Stroke and margin are divided by hs so they stay 6 and 20 after scaling.
     * Example: a view 400 wide and an image 2000 wide give hs 0.2, stroke 30 and margin 100.
     */
    private synchronized void updateScaleMatrix()
    {
        float hs = (float) viewRect.right / sourceRect.right;

        if ((orientation % 90 == 0) && (orientation % 180 != 0)) {
            activeRect = rotatedRect;
            hs = (float) viewRect.right / sourceRect.bottom;
        }

        // The fit is applied before baseMatrix, so gestures scale and turn the already fitted
        // image about the view center.
        scaledMatrix.reset();
        scaledMatrix.preConcat(baseMatrix);
        scaledMatrix.preScale(hs, hs);

        strokeWidth = 6f / hs;
        margin = 20f / hs;
        drawMatrix.set(scaledMatrix);
    }

    // Two finger touch scaling
    
    public final synchronized void pinchZoom(int x1, int y1, int x2, int y2)
    {
        // Scale follows the ratio of the two points' distances from the image center, applied to
        // the committed renderScale. Example: distances 100 then 150 at renderScale 2 give 3. If
        // dis1 is 0 the ratio is infinite and setScale clamps it to 150; if both are 0 it is NaN,
        // which fails every comparison in setScale and becomes 1.
        float dis1 = PhotoUtil.distance(getCenterX(), getCenterY(), x1, y1);
        float dis2 = PhotoUtil.distance(getCenterX(), getCenterY(), x2, y2);
        setScale(dis2 / dis1 * renderScale);
        updateBaseMatrix();
    }


    // Scale, translate and rotate

    public final synchronized void onGesture(
        PageGraph.Node start,
        int x,
        int y,

        PageGraph.Node end,
        int x1, 
        int y1, 
        boolean rotate)
    {
        // dis1 is the starting distance held in start.neighbourWeights[0]; the scale is measured
        // against renderScale, as in pinchZoom.
        final float dis1 = start.neighbourWeights[0];
        final float dis2 = PhotoUtil.distance(x, y, x1, y1);
        setScale(dis2 / dis1 * renderScale);

        // The rotation is found from the start and current point pairs with snapping off, so the
        // angle follows the fingers freely.
        if (rotate) {
            boolean rs = PhotoUtil.shouldReplaceSize(
                end.x, end.y, 
                start.x, start.y,
                x1, y1, 
                x, y);

            computeRotation(
                end.x, end.y, 
                start.x, start.y,
                x1, y1, 
                x, y,
                dis1, dis2, rs, false);
        }


        // Keeps the touched image point under the finger. The start point is mapped back through
        // panOffset and the committed matrix into image coordinates. It is then mapped forward
        // under both the new scale and rotation (mappedPoint) and the committed transform
        // (touchPoint). Their difference is how far the new transform would move that point, and
        // it is taken off the finger's movement when setting origin.
        touchPoint[0] = start.x;
        touchPoint[1] = start.y;
        mapToView(touchPoint);

        mappedPoint[0] = touchPoint[0];
        mappedPoint[1] = touchPoint[1];

        // baseMatrix serves as scratch here: rotating after scaling, both about the view center,
        // is the same transform updateBaseMatrix builds, and the call at the end rebuilds it in
        // its usual form.
        baseMatrix.setRotate(rotationAngle, 
            viewRect.exactCenterX(), viewRect.exactCenterY());
        baseMatrix.preScale(scale, scale, 
            viewRect.exactCenterX(), viewRect.exactCenterY());
        baseMatrix.mapPoints(mappedPoint);
        renderMatrix.mapPoints(touchPoint);

        float deltaX = mappedPoint[0] - touchPoint[0];
        float deltaY = mappedPoint[1] - touchPoint[1];

        // Example: with no drift, panOffset (10,0) and a finger moved 30 to the right give origin
        // (40,0).
        setOrigin(
            (int) (panOffset.x + (x - start.x) - deltaX),
            (int) (panOffset.y + (y - start.y) - deltaY));

        updateBaseMatrix();
    }

    public final synchronized void rotateGesture(int x, int y, int x1, int y1)
    {
        // Turns about the image center (panOffset plus the view center) by the angle between the
        // two points as seen from it, snapping near quarter turns. Scale is untouched and nothing
        // is committed.
        float dis1 =  PhotoUtil.distance(getCenterX(), getCenterY(), x, y);
        float dis2 =  PhotoUtil.distance(getCenterX(), getCenterY(), x1, y1);
        boolean rs =  PhotoUtil.shouldReplaceSize(
            x, y, 
            getCenterX(), getCenterY(),
            x1, y1, 
            getCenterX(), getCenterY());

        computeRotation(x, y, 
            getCenterX(), getCenterY(),
            x1, y1, 
            getCenterX(), getCenterY(), 
            dis1, dis2, rs, true);

        updateBaseMatrix();
    }

    /**
     * Same as rotateGesture, but also sets the scale from the ratio of the two distances against
     * renderScale, as pinchZoom does.
     */
    public final synchronized void scaleGesture(int x, int y, int x1, int y1)
    {
        float dis1 =  PhotoUtil.distance(getCenterX(), getCenterY(), x, y);
        float dis2 =  PhotoUtil.distance(getCenterX(), getCenterY(), x1, y1);
        boolean rs =  PhotoUtil.shouldReplaceSize(
            x, y, 
            getCenterX(), getCenterY(),
            x1, y1, 
            getCenterX(), getCenterY());

        setScale(dis2 / dis1 * renderScale);
        computeRotation(x, y, 
            getCenterX(), getCenterY(),
            x1, y1,
            getCenterX(), getCenterY(), dis1, dis2, rs, true);

        updateBaseMatrix();
    }


    /**
     * Turns the angle from PhotoUtil.angleBetween into an absolute working angle. The angle is
     * used as is when swapSize is true and replaced by 360 minus it otherwise, then added to
     * renderRotation and wrapped once if above 360. Example: renderRotation 80 and a 12 give 92
     * with swapSize, snapped to 90; without it, 348 + 80 = 428, wrapped to 68. Results below 0 are
     * left as they are.
     */
    private synchronized void computeRotation(
        int x, int y, 
        int x1, int y1,
        int x2, int y2,
        int x3, int y3, 
        float dis1, float dis2, 
        boolean swapSize, boolean snapAngle)
    {
        float angle = 0;
        double a = PhotoUtil.angleBetween(
            x, y, x1, y1,
            x2, y2, x3, y3,
            dis1, dis2);

        if (swapSize)
            angle = (float) a;
        else
            angle = (float) (180 - a + 180);

        angle = angle + renderRotation;

        if (angle > 360)
            angle -= 360;

        // Snapping pulls angles strictly within 4 degrees of 90, 180 or 270 onto them, and
        // anything above 356 to 0; exactly 360 also becomes 0.
        if (snapAngle) {
            if (angle > 86 && angle < 94)
                angle = 90;
            else if (angle > 176 && angle < 184)
                angle = 180;
            else if (angle > 266 && angle < 274)
                angle = 270;
            else if (angle > 356)
                angle = 0;
        }

        rotationAngle = angle;
    }


    /**
     * Clamps the factor to 0.2 to 150. Anything from 0.96 to 1.04 inclusive snaps to exactly 1, so
     * the matrices fall back to a pure rotation. displayRect is sized by truncating factor times
     * the view size. Example: a 1000x600 view at 1.05 gives 1050x630; at 0.97 it stays 1000x600
     * with scale 1.
     */
    private synchronized void setScale(float factor)
    {
        if (factor < 0.2f) factor = 0.2f;
        if (factor > 150f) factor = 150f;

        if (factor > 1.04f || factor < 0.96f) {

            displayRect.right = (int) (factor * viewRect.right);
            displayRect.bottom = (int) (factor * viewRect.bottom);

            scale = factor;
        }
        else {
            // Snap to an exact match of viewRect when close to 1

            displayRect.right = viewRect.right;
            displayRect.bottom = viewRect.bottom;
            scale = 1f;
        }
    }


    /**
     * Hit test in image space: subtracts origin and undoes the working matrix before checking
     * viewRect, so a turned or zoomed image is tested on its own shape rather than a screen box.
     */
    public final synchronized boolean containsPoint(
        float x, 
        float y)
    {
        float values[] = new float[2];
        values[0] = x;
        values[1] = y;
        mapToImage(values);

        return PhotoUtil.isPointInRect(
            values[0], 
            values[1], 
            viewRect.left, 
            viewRect.top, 
            viewRect.right, 
            viewRect.bottom);
    }


    /**
     * Classifies a screen point by where it lands on the image after mapToImage. A band of 10% of
     * each dimension, by integer division, defines innerRect. Corner boxes reach twice that far
     * and are tested first, then the north, west, south and east strips, then the interior; a
     * point in none of them gives 0. Example: a 1000x500 image gives bands 100 and 50, so (150,30)
     * is north west 30, (500,20) north 20 and (500,250) core 10.
     */
    public final synchronized int getTouchRegion(
        float x, 
        float y)
    {
        int result = 0;
        float _x = x;
        float _y = y;
        float values[] = new float[2];
        
        values[0] = _x;
        values[1] = _y;
        mapToImage(values);
        _x = values[0];
        _y = values[1];

        Rect imageRect = viewRect;

        int regionWidth = (imageRect.right * 10 / 100); // 10% of image width
        int regionHeight = (imageRect.bottom * 10 / 100); // 10% of image height

        // The corner margin equals the band, so each corner box overlaps the neighbouring edge
        // strips and takes those overlaps because it is tested first.
        int marginX = (int) (1 * regionWidth);
        int marginY = (int) (1 * regionHeight);
        Rect innerRect = new Rect(
            regionWidth,
            regionHeight, 
            imageRect.right - regionWidth, 
            imageRect.bottom - regionHeight);

        if (PhotoUtil.isPointInRect(_x, _y,
        imageRect.left,
           imageRect.top,
            innerRect.left + marginX,
            innerRect.top + marginY))

            result = 30;    // North west

        else if (PhotoUtil.isPointInRect(_x, _y,
        innerRect.right - marginX,
           imageRect.top,
            imageRect.right,
            innerRect.top + marginY))

            result = 31;    // North east

        else if (PhotoUtil.isPointInRect(_x, _y,
        imageRect.left,
        innerRect.bottom - marginY,
        innerRect.left + marginX,
            imageRect.bottom))

            result = 32;    // South west

        else if (PhotoUtil.isPointInRect(_x, _y,
        innerRect.right - marginX,
        innerRect.bottom - marginY,
           imageRect.right,
            imageRect.bottom))

            result = 33;    // South east

        else if (PhotoUtil.isPointInRect(_x, _y,
        innerRect.left,
           imageRect.top,
            innerRect.right,
            innerRect.top))

            result = 20;    // North

        else if (PhotoUtil.isPointInRect(_x, _y, 
        imageRect.left, 
        innerRect.top, 
        innerRect.left, 
        innerRect.bottom))

            result = 21;    // West

        else if (PhotoUtil.isPointInRect(_x, _y,
        innerRect.left,
        innerRect.bottom,
        innerRect.right, 
           imageRect.bottom))

            result = 22;    // South

        else if (PhotoUtil.isPointInRect(_x, _y,
        innerRect.right,
        innerRect.top,
           imageRect.right,
            innerRect.bottom))

            result = 23;    // East

        else if (PhotoUtil.isPointInRect(_x, _y, 
        innerRect.left, 
        innerRect.top, 
        innerRect.right,
            innerRect.bottom))

            result = 10;    // Core

        return result;
    }


    /**
     * Converts screen coordinates to image coordinates under the working state: subtracts origin,
     * then applies inverseBaseMatrix. The matrix step is skipped when baseMatrix is identity, at
     * scale 1 with no rotation.
     */
    private synchronized void mapToImage(float values[])
    {
        values[0] = values[0] - origin.x;
        values[1] = values[1] - origin.y;

        if (scale != 1 || rotationAngle != 0)
            inverseBaseMatrix.mapPoints(values);
    }

    /**
     * Same as mapToImage but under the committed state, using panOffset and inverseRenderMatrix;
     * onGesture uses it to find the image point under the gesture's start.
     */
    private synchronized void mapToView(float values[])
    {
        values[0] = values[0] - panOffset.x;
        values[1] = values[1] - panOffset.y;

        if (renderScale != 1f || renderRotation != 0)
            inverseRenderMatrix.mapPoints(values);
    }

    
    /**
     * Advances each registered animation one step, copies its value into the working state, then
     * rebuilds baseMatrix. A pan moves origin, with panOffset following, until it ends; then only
     * panOffset takes the final point and alpha returns to 255. A fade drives alpha. A rotation
     * drives rotationAngle and is committed with applyRotation when it ends. busy clears only when
     * none remains running.
     */
    public final synchronized void updateAnimations()
    {
        boolean animDone = true;

        if (translateAnimation != null) {
            translateAnimation.update();
            if (!translateAnimation.isFinished()) {
                animDone = false;
                setOrigin(translateAnimation.getCurrX(), translateAnimation.getCurrY());
                setPanOffset(getOriginX(), getOriginY());
            }
            else {
                setPanOffset(translateAnimation.getCurrX(), translateAnimation.getCurrY());
                setAlpha(255);
                translateAnimation = null;
            }
        }
        else {
            translateAnimation = null;
        }

        boolean fadeDone = true;
        if (alphaAnimation != null) {
            alphaAnimation.update();
            if (!alphaAnimation.isFinished()) {
                fadeDone = false;
                setAlpha(alphaAnimation.getCurrX());
            }
            else {
                setAlpha(255);
                alphaAnimation = null;
            }
        }
        else {
            alphaAnimation = null;
        }

        boolean rotationDone = true;
        if (rotateAnimation != null) {
            rotateAnimation.update();
            if (!rotateAnimation.isFinished()) {
                rotationDone = false;
                rotationAngle = rotateAnimation.computeAngle();
            }
            else {
                rotationAngle = rotateAnimation.computeAngle();
                applyRotation();
                rotateAnimation = null;
            }
        }
        else {
            rotateAnimation = null;
        }

        if (animDone && rotationDone && fadeDone)
            busy = false;

        updateBaseMatrix();
    }


    /**
     * Aborts every running animation and jumps to its current value: a pan goes into panOffset,
     * leaving origin unchanged, and a rotation is committed into renderRotation. Alpha is forced
     * to 255 and baseMatrix rebuilt even when nothing was running.
     */
    public final synchronized void finishAnimations()
    {
        if (translateAnimation != null) {
            translateAnimation.abort();
            setPanOffset(translateAnimation.getCurrX(), translateAnimation.getCurrY());
            translateAnimation = null;
        }

        if (alphaAnimation != null) {
            alphaAnimation.abort();
            alphaAnimation = null;
        }

        if (rotateAnimation != null) {
            rotateAnimation.abort();
            rotationAngle = rotateAnimation.computeAngle();
            applyRotation();
            rotateAnimation = null;
        }

        setAlpha(255);
        updateBaseMatrix();
        busy = false;
    }


    /**
     * Pan parameters captured by draw when the image left the view; null until that happens while
     * a pan is running.
     */
    public final synchronized PhotoScroller.AnimParams getGestureState()
    {
        return gestureState;
    }

    /**
     * A source matches only with the same type. Provider types compare the id with pageIndex, not
     * sourceId. Other types compare the path with uri ignoring case, so a null path never matches.
     */
    public final synchronized boolean matchesSource(String path, int id, int type)
    {
        boolean result = false;
        
        if (sourceType != type)
            return false;

        if (MediaStoreUris.isProviderType(type))
            result = (id == pageIndex);
        else if (path != null && path.equalsIgnoreCase(uri))
            result = true;

        return result;
    }

    public final synchronized String getUri()
    {
        return uri;
    }

    public final synchronized int getSourceId()
    {
        return sourceId;
    }

    public final synchronized int getSourceType()
    {
        return sourceType;
    }

    public final synchronized long getTimestamp()
    {
        return timestamp;
    }

    public final synchronized short getOrientation()
    {
        return orientation;
    }

    public final synchronized int getPageIndex()
    {
        return pageIndex;
    }

    public final synchronized boolean isRecycled()
    {
        return recycled;
    }
    
    public final synchronized boolean isProviderSource()
    {
        return MediaStoreUris.isProviderType(sourceType);
    }    
    
    public final synchronized boolean isFileThumbnailSource()
    {
        return MediaStoreUris.isFileThumbnailType(sourceType);
    }
    
    /**
     * Only uri-based renderers can be in the trash; the uri is turned into a file path that
     * StorageUtils checks.
     */
    public final synchronized boolean isInTrash()
    {
        if (uri != null) {
            String path = UriUtil.fileUriToPath(uri, true);
            return StorageUtils.isTrashPath(path);
        }
        
        return false;
    }

    public final synchronized boolean isVisible()
    {
        return showing;
    }


    /**
     * Hiding also drops activeRect and zeroes drawOffset, which forces the next draw to redo its
     * full setup even when reuse is requested.
     */
    public final synchronized void setVisible(boolean visible)
    {
        showing = visible;

        if (!showing) {
            drawOffset.set(0, 0);
            activeRect = null;
        }
    }

    public final synchronized boolean isOutOfBounds()
    {
        return outOfBounds;
    }

    public final synchronized boolean isPreloaded()
    {
        return preload;
    }

    public final synchronized void markPreloaded()
    {
        this.preload = true;
    }

    public final synchronized void setEnabled(boolean enabled)
    {
        this.enabled = enabled;
    }

    public final synchronized boolean isEnabled()
    {
        return enabled;
    }
    
    public final synchronized void markFailed()
    {
        this.failed = true;
    }

    public final synchronized boolean hasFailed()
    {
        return failed;
    }

    public final synchronized boolean isBusy()
    {
        return busy;
    }


    /**
     * Registers a pan, applies its first step at once, then sets panOffset to the resulting
     * origin. showing is cleared directly, so unlike setVisible(false) it keeps activeRect and
     * drawOffset.
     */
    public final synchronized void startTranslate(PhotoScroller params)
    {
        translateAnimation = params;
        busy = true;
        showing = false;
        updateAnimations();
        setPanOffset(getOriginX(), getOriginY());
    }

    /**
     * Only registers the fade; its first alpha is applied on the next updateAnimations.
     */
    public final synchronized void startFade(PhotoScroller params)
    {
        alphaAnimation = params;
        busy = true;
    }

    /**
     * The direction comes from PhotoUtil.shouldReplaceSize on the two points around the image
     * center, and the animation starts from the committed renderRotation truncated to whole
     * degrees.
     */
    public final synchronized void startRotate(PhotoScroller params,
        int x, int y, int x1, int y1)
    {
        boolean rs =  PhotoUtil.shouldReplaceSize(
            x, y, 
            getCenterX(), getCenterY(),
            x1, y1, 
            getCenterX(), getCenterY());

        rotateAnimation = params;
        params.setAngle((int) renderRotation);
        params.setForward(rs);
        busy = true;
    }

    private synchronized void setAlpha(int value)
    {
        alpha = value;
    }

    public final synchronized void setPanOffset(int x, int y)
    {
        panOffset.x = x;
        panOffset.y = y;
    }

    /**
     * Commits the working origin as the pan offset that gestures and getCenterX measure from.
     */
    public final synchronized void resetPan()
    {
        panOffset.x = origin.x;
        panOffset.y = origin.y;
    }

    public final synchronized void setOrigin(int x, int y)
    {
        origin.x = x;
        origin.y = y;
    }

    public final synchronized int getPanX()
    {
        return panOffset.x;
    }

    public final synchronized int getOriginX()
    {
        return origin.x;
    }

    public final synchronized int getOriginY()
    {
        return origin.y;
    }

    /**
     * Image center on screen under the committed pan; the pinch, rotate and scale gestures pivot
     * on it.
     */
    public final synchronized int getCenterX()
    {
        return panOffset.x + viewRect.centerX();
    }

    public final synchronized int getPanY()
    {
        return panOffset.y;
    }


    public final synchronized void setListener(ImageData listener)
    {
        this.listener = listener;
    }


    public final synchronized ImageData getListener()
    {
        return listener;
    }


    public final synchronized float getRenderScale()
    {
        return renderScale;
    }

    public final synchronized int getCenterY()
    {
        return panOffset.y + viewRect.centerY();
    }

    /**
     * Commits the working scale; renderMatrix is not rebuilt until updateRenderMatrix is called.
     */
    public final synchronized void applyScale()
    {

        renderScale = scale;
    }

    /**
     * Commits the working rotation; renderMatrix is likewise left for updateRenderMatrix.
     */
    public final synchronized void applyRotation()
    {

        renderRotation = rotationAngle;
    }

    public final synchronized void applyTransform()
    {
        applyScale();
        applyRotation();
    }

    public final synchronized void setViewport(int width, int height)
    {
        viewport = new Rect(0, 0, width, height);
    }

    /**
     * Returns -1 when the rect is missing or wider than 99000; the size getters below follow the
     * same rule.
     */
    public final synchronized int getImageWidth()
    {
        return viewRect != null 
            && viewRect.width() <= 99000
            ? viewRect.width() : -1;
    }

    public final synchronized int getImageHeight()
    {
        return viewRect != null 
            && viewRect.height() <= 99000
            ? viewRect.height() : -1;
    }

    public final synchronized int getDisplayWidth()
    {
        return displayRect != null 
            && displayRect.width() <= 99000
            ? displayRect.width() : -1;
    }

    public final synchronized int getDisplayHeight()
    {
        return displayRect != null 
            && displayRect.height() <= 99000
            ? displayRect.height() : -1;
    }

    public final synchronized int getViewportWidth()
    {
        return viewport != null 
            && viewport.width() <= 99000
            ? viewport.width() : -1;
    }

    public final synchronized int getViewportHeight()
    {
        return viewport != null 
            && viewport.height() <= 99000
            ? viewport.height() : -1;
    }

    public final synchronized int getViewMode()
    {
        return viewMode;
    }

    public final synchronized float getScale()
    {
        return scale;
    }

    public final synchronized void disableAutoFit()
    {
        autoFit = false;
    }

    public final synchronized boolean isAutoFit()
    {
        return autoFit;
    }

    @Override
    public final synchronized String toString()
    {
        // Renderers without a uri are identified by pageIndex.
        StringBuffer b = new StringBuffer();
        
        if (uri == null)
            b.append("id: ").append(pageIndex);
        else
            b.append(uri);

        b.append(" oob: " + outOfBounds);
        b.append(" preload: " + preload);
        
        return b.toString();
    }
}
