/*
 * Shows an album as a vertical grid of thumbnail pages on a SurfaceView and lets the user open
 * photos as floating images that can be dragged, rotated, zoomed, thrown and closed, while a
 * GalleryOverlay renderer draws single mode and the horizontal strip. Items and bitmaps come from
 * the MediaAdapter data source. Page tasks on loadQueue (taken with takePageTask, run by
 * runPageTask) fill ThumbnailPage frames, and image tasks on taskQueue (takeImageTask, runTask)
 * raise or lower the quality of each PhotoRenderer one step at a time. updateScroll advances
 * scrolling and animations and drawContent paints a frame; pages and scroll state sit under
 * pageLock, opened images under imagesLock and the single preloaded neighbour under decodeLock.
 * The data source and handler must be set before the surface appears, since surfaceChanged starts
 * the threads and requests the album (message 17) that openAlbum then turns into pages. Every
 * result for the UI leaves as a numbered Handler message.
 */
package com.privono.lib.viewer;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.NinePatch;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Region;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.FloatMath;
import android.view.ContextMenu;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Scroller;

import com.privono.lib.ResourceIds;
import com.privono.lib.album.Album;
import com.privono.lib.album.AlbumState;
import com.privono.lib.album.GalleryState;
import com.privono.lib.album.ImageData;
import com.privono.lib.album.MediaItem;
import com.privono.lib.event.ImageEvent;
import com.privono.lib.event.PageEvent;
import com.privono.lib.locker.LockerFileNames;
import com.privono.lib.render.GalleryItem;
import com.privono.lib.render.GalleryOverlay;
import com.privono.lib.util.AlbumConversionException;
import com.privono.lib.util.AlbumMetaData;
import com.privono.lib.util.AppLog;
import com.privono.lib.util.MediaStoreUris;
import com.privono.lib.util.PhotoSettings;
import com.privono.lib.util.PhotoThumbnailUtil;
import com.privono.lib.util.PhotoUtil;
import com.privono.lib.util.StorageUtils;
import com.privono.lib.util.UriUtil;
import com.privono.photo.metadata.AppStatsManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Main rendering view responsible for displaying photos and video thumbnails.
 * It handles multi-touch gestures, image loading, album navigation, and drawing
 * thumbnail pages and loaded images onto the surface.
 */
public class PhotoView extends SurfaceView implements
        GestureDetector.OnGestureListener,
        SurfaceHolder.Callback {

    private static final String LOG_TAG = "PhotoView";

    /**
     * Decode settings passed to PhotoThumbnailUtil.loadPageBitmap in preloadPage; the constructor
     * sets dithered RGB_565 at sample size 1, which stores two bytes per pixel instead of the four
     * of ARGB_8888.
     */
    public final BitmapFactory.Options decodeOptions = new BitmapFactory.Options();

    // Minimum diagonal movement that triggers the diagonal swipe action
    private volatile int tapSlop = 0;
    // Minimum drag distance for a released image to keep moving
    private volatile int flingSlop = 0;
    // Minimum horizontal movement for a left/right album swipe
    private volatile int swipeSlop = 0;

    /**
     * Set by the first handleOutOfMemory call so the out-of-memory message appears at most once;
     * nothing in this class clears it again.
     */
    private final AtomicBoolean outOfMemoryReported = new AtomicBoolean(false);
    /**
     * Stays -1 until a mode is chosen, and drawContent draws nothing while it is -1; setViewMode
     * stores only 0 (grid, with or without the strip) or 1 (single mode, drawn by
     * renderer.drawVertical).
     */
    private final AtomicInteger viewMode = new AtomicInteger(-1);
    /**
     * Supplies items, bitmaps, bounds and album lookups for every load path; setDataSource accepts
     * only the first non-null source.
     */
    private volatile MediaAdapter dataSource = null;
    /**
     * State handed in by restoreState. openAlbum takes the opened images and thumbnail index from
     * it and clears it in its finally block; saveState returns it unchanged while it is still set.
     */
    private volatile GalleryState pendingState = null;
    /**
     * Album whose items fill the pages; replaced by the fallbacks in openAlbum and by horizontal
     * album swipes in handleScroll.
     */
    protected final AtomicReference<Album> currentAlbum = new AtomicReference<Album>();
    /**
     * Number of pages the whole album needs, set in openAlbum as ceil(items / page capacity), e.g.
     * 50 items at 20 per page gives 3, while pages.size() counts only pages created so far.
     * loadPage compares against it to spot the last page, and hasManyPages needs more than 5.
     */
    private final AtomicInteger pageCount = new AtomicInteger(0);

    /**
     * Set by saveState; destroy then leaves the opened images alone, since the saved state holds
     * the list.
     */
    private volatile boolean restoring = false;
    /**
     * When true, saveState also stores the data source's album cache and the id windows it
     * acquires.
     */
    private final AtomicBoolean keepImages = new AtomicBoolean(true);
    /**
     * Lets pause and resume act on the worker threads only on a real change of state; the renderer
     * is told on every call.
     */
    private final AtomicBoolean paused = new AtomicBoolean(false);
    /**
     * Surface size before the last change; both values 0 mark the first surfaceChanged call, which
     * always counts as a size change.
     */
    private volatile int prevWidth = 0;
    private volatile int prevHeight = 0;
    /**
     * Orientation sides saved just before surfaceChanged asks the sensor for new ones.
     */
    private volatile PhotoSensor.Side prevSideA = PhotoSensor.Side.UNKNOWN;
    private volatile PhotoSensor.Side prevSideB = PhotoSensor.Side.UNKNOWN;

    /**
     * Surface size as last seen by surfaceChanged or restored by restoreState. Centering, fitting
     * and page drawing use these values, while page creation and the thrown-image entry points use
     * getWidth and getHeight.
     */
    private volatile int viewWidth = 0;
    private volatile int viewHeight = 0;
    /**
     * Sides reported by the sensor; each new PhotoRenderer and each fitToView or rotateToFit call
     * receives them, and saveState stores them.
     */
    private volatile PhotoSensor.Side sideA = PhotoSensor.Side.UNKNOWN;
    private volatile PhotoSensor.Side sideB = PhotoSensor.Side.UNKNOWN;
    /**
     * Action bar height on Honeycomb or later, else 0. It is the top of the scroll range: offsetY
     * equals it when the grid is at its top, and drawImages keeps the pages out of that strip.
     */
    private volatile int statusBarHeight = 0;

    /**
     * Padding around the selection nine-patch, turned into pixels in the constructor; the negative
     * left and top values grow the frame outward.
     */
    private final Rect shadowPadding = new Rect(-12, -8, 10, 13);

    /**
     * Set while openAlbum, saveState or destroy tears down loading; preloadPage stops updating or
     * queuing frames as soon as it sees it.
     */
    protected final AtomicBoolean cancelLoads = new AtomicBoolean(false);
    /**
     * Set when a frame is wanted (requestRedraw, a long-press toggle) and cleared by updateScroll
     * once nothing is moving.
     */
    protected final AtomicBoolean drawRequest = new AtomicBoolean(false);
    /**
     * Gates the page and image pass in drawContent; onFling clears it when the strip takes a fling
     * while the page scroller is idle, and markNeedsDraw sets it again.
     */
    private final AtomicBoolean needsDraw = new AtomicBoolean(true);
    /**
     * Gates the strip pass in drawContent; onFling clears it when the renderer reports idle, and
     * setViewMode, setPosition, onDown and updateScroll set it again.
     */
    private final AtomicBoolean needsRedrawLater = new AtomicBoolean(true);
    /**
     * Makes the next surfaceChanged treat the surface as resized and send destroy_images=true;
     * getAndSet clears it there.
     */
    protected final AtomicBoolean sizeChanged = new AtomicBoolean(false);

    // Lock guarding the image list and state
    protected final ReentrantLock imagesLock = new ReentrantLock();
    // Lock and condition the image loader thread waits on
    protected final ReentrantLock queueLock = new ReentrantLock();
    /**
     * Signalled in destroy so the thumbnail thread wakes if it waits on queueLock.
     */
    protected final Condition queueNotEmpty = queueLock.newCondition();

    /**
     * Image quality and frame thumbnail tasks; PriorityBlockingQueue hands them out in
     * ImageEvent's natural order, and takeImageTask blocks until one exists.
     */
    private final PriorityBlockingQueue<ImageEvent> taskQueue = new PriorityBlockingQueue<ImageEvent>();
    /**
     * URI to open on the next surfaceChanged; an empty string means none. setUri only fills it
     * when the URI differs from lastUri.
     */
    private volatile AtomicReference<String> pendingUri = new AtomicReference<String>("");
    /**
     * Last URI opened or restored; setUri ignores a URI equal to it, and saveState stores it as
     * the album name.
     */
    private volatile AtomicReference<String> lastUri = new AtomicReference<String>("");

    /**
     * Guards cachedImage, the one preloaded neighbour image.
     */
    protected final ReentrantLock decodeLock = new ReentrantLock();
    /**
     * Neighbour image decoded ahead by loadAdjacentImage; at most one exists. createImageWithSize
     * reuses it when the same item is opened and its quality is above 20, and otherwise releases
     * it.
     */
    private volatile PhotoRenderer cachedImage = null;
    private volatile PhotoRenderer spareImage = null;
    /**
     * Browse direction for preloading: updateScroll sets it true when an image was thrown towards
     * the next item and false for the previous one, and loadAdjacentImage fetches the next item
     * while it is true.
     */
    private final AtomicBoolean fullSizeMode = new AtomicBoolean(true);
    /**
     * Opened images in stacking order: the last one is drawn on top, is the target of zoom and
     * close, and is where a touched image is moved. Guarded by imagesLock; openAlbum may replace
     * the whole list with a restored one.
     */
    private volatile LinkedList<PhotoRenderer> openImages = new LinkedList<PhotoRenderer>();
    /**
     * Tracks pointers on images and groups of pointers on the same image; it is built with
     * PhotoSettings.getPowerSaveLevel(), which also limits how many pointers handleTouchDown
     * tracks.
     */
    private volatile PageGraph gestureTracker = new PageGraph(PhotoSettings.getPowerSaveLevel());
    /**
     * Keeps one gesture from queuing the quality-40 task more than once; cleared when a pointer
     * goes down or up on an image.
     */
    private volatile boolean zoomedRecently = false;
    /**
     * True from a pointer down on an image until clearGestureFlags; while set, onTouchEvent skips
     * the gesture detector and page scrolling.
     */
    private volatile boolean gestureActive = false;
    /**
     * Set when a double tap closes an image, so the move events that follow are ignored until
     * clearGestureFlags.
     */
    private volatile boolean multiTouchEnded = false;
    /**
     * Image touched by the first pointer of a gesture; getContextMenuInfo offers it in the image
     * menu.
     */
    private volatile PhotoRenderer contextImage = null;

    /**
     * Serializes openAlbum and setDataSource.
     */
    protected final ReentrantLock stateLock = new ReentrantLock();
    protected final ReentrantLock drawLock = new ReentrantLock();
    protected final Condition drawCondition = drawLock.newCondition();
    /**
     * Guards pages, scroll offsets and the tap and selection flags shared by the touch callbacks,
     * updateScroll and drawImages.
     */
    protected final ReentrantLock pageLock = new ReentrantLock();
    /**
     * Lock and condition signalled in destroy so the page loader wakes up.
     */
    protected final ReentrantLock loadLock = new ReentrantLock();
    protected final Condition loadCondition = loadLock.newCondition();

    /**
     * Page tasks; takePageTask asks it for the task that fits the current page.
     */
    private final RequestQueue loadQueue = new RequestQueue();
    /**
     * True while the dim overlay is shown or fading out; drawImages paints overlayColor over the
     * pages while it is set.
     */
    private final AtomicBoolean flashing = new AtomicBoolean(false);
    /**
     * Current dim colour: black with an alpha that updateScroll raises by overlayStep each frame
     * while images are open and lowers again when none are.
     */
    private final AtomicInteger overlayColor = new AtomicInteger(0);
    /**
     * Alpha change per frame, computed in the constructor.
     */
    private final AtomicInteger overlayStep = new AtomicInteger(0);
    /**
     * Set once the dim colour equals PhotoSettings.getBlackColor(); drawImages then stops drawing
     * pages, and sendScrollState and sendPosition send nothing.
     */
    private final AtomicBoolean overlayDone = new AtomicBoolean(false);
    private final ArrayList<ThumbnailPage> pages = new ArrayList<ThumbnailPage>(8);
    /**
     * Count of album items not yet placed on a page; addPage takes items from it until it reaches
     * 0.
     */
    private volatile int pendingPages = 0;
    /**
     * Item count of the album; totalPages - pendingPages is the index of the next item to place.
     */
    private volatile int totalPages = 0;
    /**
     * Scroll limits: offsetY runs from statusBarHeight at the top down to -maxScrollY, offsetX
     * from 0 down to -maxScrollX.
     */
    private volatile float maxScrollX = 0.0f;
    private volatile float maxScrollY = 0.0f;
    /**
     * Touch position at onDown; handleScroll measures every drag and swipe from it.
     */
    private volatile float downX = 0.0f;
    private volatile float downY = 0.0f;
    /**
     * Current scroll position, used as the origin of the first page; updateScroll moves it towards
     * targetX and targetY.
     */
    private volatile float offsetX = 0.0f;
    private volatile float offsetY = 0.0f;

    // Thread-safe index tracking for the currently visible thumbnail page
    private final AtomicInteger currentPage = new AtomicInteger(0);
    // Tracks the last scanned page index for scroll updates
    private final AtomicInteger lastPage = new AtomicInteger(0);

    // Scroll position the view eases towards
    private volatile float targetX = 0.0f;
    /**
     * During a drag the targets hold the offset from onDown, and handleScroll adds the drag
     * distance to them.
     */
    private volatile float targetY = 0.0f;

    // Remaining easing steps for horizontal scrolling
    private volatile int scrollXDuration = 0;
    // Remaining easing steps for vertical scrolling
    private volatile int scrollYDuration = 0;
    /**
     * Lets updateScroll send the position message only once per eased scroll; cleared when the
     * ease snaps to its target.
     */
    private volatile boolean flingStarted = false;
    /**
     * Set in onDown and cleared once the finger moves past getSidePadding() or lifts; while set,
     * drawImages draws the selection frame under the finger.
     */
    private volatile boolean tapPending = false;
    /**
     * Single tap waiting for drawImages to open or pick the frame under lastX/lastY; drawImages
     * clears it after one frame whether or not a frame was hit.
     */
    private volatile boolean tapAction = false;
    /**
     * Request for drawImages to toggle the selection of the frame under the touch; consumed the
     * same way as a tap.
     */
    private volatile boolean longPressAction = false;
    private volatile boolean multiSelect = false;
    private volatile boolean multiSelectStarted = false;
    /**
     * Set by setPickPending; the next tapped store item is returned as a content URI in message 8
     * instead of being opened.
     */
    private volatile boolean pickPending = false;
    /**
     * Set by a horizontal album swipe; drawImages then paints plain highlight rectangles in place
     * of the pages until openAlbum clears it.
     */
    private volatile boolean slidingAlbum = false;
    /**
     * While set, drawImages skips the pages and all tap handling.
     */
    private volatile boolean busy = false;
    /**
     * Suppresses page drawing, scroll and refresh messages and long presses; saveState stores it
     * as the slideshow flag.
     */
    private volatile boolean selectMode = false;
    private volatile long downTime = 0L;
    /**
     * True between onDown and the up event in handleScroll; updateScroll leaves the targets
     * unclamped while it is set, which allows the rubber band.
     */
    private volatile boolean dragging = false;
    /**
     * Latest touch point; drawImages hit-tests taps and long presses against it.
     */
    private volatile float lastX = 0.0f;
    private volatile float lastY = 0.0f;

    /**
     * Guards the two scratch lists below, which runPageTask refills for every load-around task.
     */
    private final ReentrantLock pageListLock = new ReentrantLock();
    private final ArrayList<ThumbnailPage> pagesBehind = new ArrayList<ThumbnailPage>();
    private final ArrayList<ThumbnailPage> pagesAhead = new ArrayList<ThumbnailPage>();
    /**
     * Reused bounds for the selection nine-patch.
     */
    private final Rect scratchRect = new Rect();
    private volatile String lastUriText = "";
    private volatile float dragTotalX = 0.0f;
    private volatile float dragTotalY = 0.0f;
    private volatile long frameCount = 0L;
    private volatile long lastTouchTime = 0L;
    private volatile long gestureStart = 0L;
    private volatile float scaleStart = 0.0f;

    private final Context context;
    /**
     * Display density; gapPx, smallGapPx and bigGapPx are 2, 10 and 25 scaled by it through
     * PhotoUtil.scaleInt.
     */
    public final float density;
    /**
     * Width of the highlight border around each page; smallGapPx is the height of the top and
     * bottom fade bands.
     */
    private final int gapPx;
    private final int smallGapPx;
    private final int bigGapPx;

    // Renderer for single-image mode and the horizontal overlay strip
    private volatile GalleryOverlay renderer;

    // Paints for drawing edges, selections, and backgrounds
    private final Paint strokePaint;
    /**
     * Highlight fill for page borders, the filler under short pages and the album slide
     * placeholders.
     */
    private final Paint bgPaint;
    /**
     * DST_OUT paints whose gradient shaders surfaceChanged sets; drawn over the pages they erase
     * them towards the top and bottom edges.
     */
    private final Paint topFadePaint;
    private final Paint bottomFadePaint;
    private final Paint patchPaint;

    private final GestureDetector gestureDetector;
    /**
     * Vertical fling physics for the grid; updateScroll reads it every frame and takePageTask
     * waits for it to settle.
     */
    private final Scroller scroller;

    // Loader and rendering threads
    private final RenderThread drawThread;
    /**
     * The draw and page threads are started on the first size change in surfaceChanged and the
     * image thread in surfaceCreated; destroy stops all three.
     */
    private final PageLoader loadThread;
    private final ImageLoaderThread thumbThread;

    // Per-frame state used by drawImages()
    private volatile int baseX;
    private volatile int scrollY;
    private volatile int offsetSum;
    private volatile int prevOffset;
    private volatile int itemEnd;
    private volatile int itemTop;
    private volatile int pageWidth;
    private volatile int pageHeight;
    private volatile int itemIndex;
    private volatile boolean itemVisible;
    private volatile ViewState hitItem;
    private volatile int selectX;
    private volatile int selectY;
    private volatile boolean drewAny;

    // Per-event state used by handleTouchDown()
    private volatile int pointerAction;
    private volatile int pointerIndex;
    private volatile int pointerId;
    private volatile int touchX;
    private volatile int touchY;
    private volatile int dragBaseX;
    private volatile int dragBaseY;
    private volatile float dragX;
    private volatile float dragY;
    private volatile long pressDuration;
    private volatile float zoomScale;
    private volatile boolean touchConsumed;
    private volatile boolean closedOnUp;
    private volatile PhotoRenderer touchedImage;

    // Per-frame state used by updateScroll()
    private volatile float remainingX;
    private volatile float remainingY;
    private volatile boolean rendererScrolling;
    private volatile boolean keepAnimating;
    private volatile ArrayList<PhotoRenderer> finishedImages;
    private volatile PhotoScroller.AnimParams pendingTarget;
    private volatile MediaItem pendingItem;
    private volatile boolean hasImages;
    private volatile int currentIndex;
    private volatile int indexDelta;

    /**
     * Receives every UI message of this view as a numbered what code; destroy sets it to null.
     */
    private volatile Handler handler;
    private volatile PhotoSensor sensor;

    /**
     * Initializes the view, paints, gesture handling and worker threads.
     */
    public PhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Registers this view for surface callbacks; the worker threads are built below but only
        // started once the surface exists.
        SurfaceHolder holder = getHolder();
        holder.addCallback(this);
        holder.setFormat(PixelFormat.RGBA_8888);

        this.context = context;

        this.density = getContext().getResources().getDisplayMetrics().density;
        this.gapPx = PhotoUtil.scaleInt(2, this.density);
        this.smallGapPx = PhotoUtil.scaleInt(10, this.density);
        this.bigGapPx = PhotoUtil.scaleInt(25, this.density);

        // Turns the selection padding into pixels with the same scaling as the gaps.
        this.shadowPadding.left = PhotoUtil.scaleInt(this.shadowPadding.left, this.density);
        this.shadowPadding.top = PhotoUtil.scaleInt(this.shadowPadding.top, this.density);
        this.shadowPadding.right = PhotoUtil.scaleInt(this.shadowPadding.right, this.density);
        this.shadowPadding.bottom = PhotoUtil.scaleInt(this.shadowPadding.bottom, this.density);

        // Renderer for single mode and the horizontal strip; many public methods further down only
        // forward to it.
        this.renderer = new GalleryOverlay(context, this);

        this.decodeOptions.inDither = true;
        this.decodeOptions.inPreferredConfig = Bitmap.Config.RGB_565;
        this.decodeOptions.inSampleSize = 1;

        this.strokePaint = new Paint();
        this.strokePaint.setAntiAlias(true);
        this.strokePaint.setColor(Color.RED);
        this.strokePaint.setStyle(Paint.Style.STROKE);
        this.strokePaint.setStrokeJoin(Paint.Join.ROUND);
        this.strokePaint.setStrokeCap(Paint.Cap.ROUND);
        this.strokePaint.setTextSize(16.0f);
        this.strokePaint.setTypeface(Typeface.DEFAULT);

        this.bgPaint = new Paint();
        this.bgPaint.setStyle(Paint.Style.FILL);
        this.bgPaint.setColor(PhotoSettings.getHighlightColor());

        this.topFadePaint = new Paint();
        this.topFadePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
        this.bottomFadePaint = new Paint();
        this.bottomFadePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
        this.patchPaint = new Paint();

        // Delivers onDown, onFling, onLongPress and onSingleTapUp to this class; onTouchEvent
        // decides which events reach it.
        this.gestureDetector = new GestureDetector(context, this);
        this.scroller = new Scroller(context);

        this.drawThread = new RenderThread(holder, this);
        this.loadThread = new PageLoader(this);
        this.thumbThread = new ImageLoaderThread(this);

        // Alpha step per frame: dim alpha times battery tier divided by 250 in integer math. With
        // a dim alpha of 200 and a tier of 25 the step is 200 * 25 / 250 = 20, so fading in from 0
        // takes 10 frames.
        overlayStep.set(Color.alpha(PhotoSettings.getDimAlpha()) * PhotoSettings.getBatteryTier() / 250);

        this.setFocusable(true);
    }

    /**
     * Dispatches actual canvas rendering based on the active renderer mode.
     */
    public final void drawContent(Canvas canvas) {
        // No mode has been chosen yet, so there is nothing to draw.
        if (viewMode.get() == -1) {
            return;
        }
        boolean needsRedraw = false;
        if (this.isSingleMode()) {
            this.renderer.drawVertical(canvas);
        } else {
            // With the strip shown, the strip's bar rect is clipped out so pages and images never
            // paint under it, and the overlay background is drawn inside that clip.
            boolean useDifferenceClip = this.renderer.isHorizontal();
            if (this.needsDraw.get()) {
                try {
                    if (useDifferenceClip) {
                        canvas.save();
                        canvas.clipRect(this.renderer.getBottomBarRect(), Region.Op.DIFFERENCE);
                    }
                    needsRedraw = this.drawImages(canvas);
                    if (useDifferenceClip) {
                        this.renderer.drawOverlayBackground(canvas);
                    }
                } finally {
                    if (useDifferenceClip) {
                        canvas.restore();
                    }
                }
            }
            // The strip itself is drawn after the restore, outside the clip.
            if (useDifferenceClip && this.needsRedrawLater.get()) {
                this.renderer.drawHorizontal(canvas);
            }
        }
        // An image animation asked for another frame; markNeedsDraw re-arms the page pass and
        // wakes the render thread.
        if (needsRedraw) {
            this.markNeedsDraw();
        }
    }

    /**
     * Draws the thumbnail pages, their frames and selection highlight, and the opened images on top.
     * Pending taps and long presses are resolved against the page under the touch point here.
     */
    private boolean drawImages(Canvas canvas) {
        // No canvas, nothing drawn and no frame requested.
        if (canvas == null) {
            return false;
        }
        // Per-frame fields are reset so nothing from the previous frame leaks into the hit test or
        // border drawing.
        baseX = 0;
        scrollY = 0;
        offsetSum = 0;
        prevOffset = 0;
        itemEnd = 0;
        itemTop = 0;
        itemIndex = 0;
        itemVisible = false;
        hitItem = null;
        selectY = 0;
        selectX = 0;
        drewAny = false;
        canvas.drawColor(PhotoSettings.getBackgroundColor());
        try {
            canvas.save();

            // Opened images are drawn first so the pages can be clipped around them
            try {
                this.imagesLock.lock();
                // Walks the stack from the top image down.
                for (int idx = this.openImages.size() - 1; idx >= 0; --idx) {
                    this.openImages.get(idx).draw(canvas, true, false);
                    this.drewAny = true;
                }
            } catch (Exception ex) {
            } finally {
                this.imagesLock.unlock();
            }
            // Keep the area under the status bar free
            if (this.statusBarHeight > 0) {
                canvas.clipRect(0.0f, 0.0f, this.viewWidth,
                        this.statusBarHeight, Region.Op.DIFFERENCE);
            }
            try {
                this.pageLock.lock();
                // Pages and all tap handling are skipped in select mode, while busy, and once the
                // dim overlay is fully black.
                if (!this.selectMode && !this.busy && !this.overlayDone.get()) {
                    this.scrollY = (int) this.offsetY;
                    this.baseX = (int) this.offsetX;
                    int touchYPoint = (int) this.lastY;
                    int touchXPoint = (int) this.lastX;
                    // offsetSum adds up page heights, so each page spans itemTop..itemEnd on
                    // screen. Example: scrollY -1500 and pages of height 1200 put page 0 at
                    // -1500..-300 and page 1 at -300..900.
                    for (ThumbnailPage targetPage : pages) {
                        prevOffset = offsetSum;
                        offsetSum += targetPage.getPageHeight();
                        itemTop = scrollY + prevOffset;
                        itemEnd = scrollY + offsetSum;
                        // At or above the top of the range the first page is current; itemIndex -1
                        // plus the increment below keeps it at 0 for every page.
                        if (this.scrollY >= this.statusBarHeight) {
                            if (this.itemTop >= this.viewHeight) {
                                break;
                            }
                            this.itemVisible = true;
                            this.currentPage.set(0);
                            this.itemIndex = -1;
                        } else {
                            if (this.itemTop >= this.viewHeight) {
                                break;
                            }
                            if (this.itemTop < this.viewHeight && this.itemTop > this.statusBarHeight) {
                                this.itemVisible = true;
                            } else if (this.itemEnd > this.statusBarHeight) {
                                this.itemVisible = true;
                                this.currentPage.set(this.itemIndex);
                            }
                        }
                        if (this.itemVisible) {
                            if (this.slidingAlbum) {
                                canvas.drawRect(this.baseX, this.itemTop, this.baseX + this.viewWidth, this.itemTop + this.viewHeight - this.statusBarHeight, this.bgPaint);
                            } else {
                                targetPage.drawPage(canvas, this.baseX + this.gapPx, this.itemTop + this.gapPx);
                                this.pageWidth = targetPage.getPageWidth();
                                this.pageHeight = targetPage.getPageHeight();
                                // A complete page shorter than the visible area has the rest
                                // filled with the highlight colour, and pageHeight is stretched so
                                // the side borders reach the bottom.
                                if (targetPage.isComplete() && this.pageHeight < this.viewHeight - this.statusBarHeight - this.gapPx * 2) {
                                    canvas.drawRect(this.baseX + this.gapPx, this.itemTop + this.pageHeight + this.gapPx, this.baseX + this.gapPx + this.pageWidth, this.itemTop + this.viewHeight - this.statusBarHeight - this.gapPx, this.bgPaint);
                                    this.pageHeight = this.viewHeight - this.statusBarHeight - this.gapPx * 2;
                                }
                                // Top border at scrollY (top of the first page), then the left and
                                // right borders along this page.
                                canvas.drawRect(this.baseX, this.scrollY, this.baseX + this.gapPx + this.pageWidth, this.scrollY + this.gapPx, this.bgPaint);
                                canvas.drawRect(this.baseX, this.itemTop, this.baseX + this.gapPx, this.itemTop + this.pageHeight + this.gapPx * 2, this.bgPaint);
                                canvas.drawRect(this.baseX + this.gapPx + this.pageWidth, this.itemTop, this.baseX + this.gapPx + this.pageWidth + this.gapPx, this.itemTop + this.pageHeight + this.gapPx * 2, this.bgPaint);
                                targetPage.drawSelection(canvas, this.baseX + this.gapPx, this.itemTop + this.gapPx);
                            }
                            // Only the page whose vertical span holds the touch is hit-tested; the
                            // point is made page-relative by removing the border and the scroll
                            // origin.
                            if ((this.tapPending || this.tapAction || this.longPressAction) && touchYPoint >= this.itemTop && touchYPoint <= this.itemEnd) {
                                this.hitItem = targetPage.findFrameAt(touchXPoint - this.gapPx - this.baseX, touchYPoint - this.itemTop);
                                if (this.hitItem != null) {
                                    if (this.tapAction) {
                                        this.tapAction = false;
                                        // Frames with neither a store id nor a file reference are
                                        // empty slots and are ignored.
                                        if (this.hitItem.id > 0 || this.hitItem.photoRef != null) {
                                            // In pick mode a store item is returned as a content
                                            // URI in message 8 and pick mode ends; a file
                                            // thumbnail type only shows an error and leaves pick
                                            // mode on.
                                            if (this.pickPending) {
                                                if (MediaStoreUris.isFileThumbnailType(this.hitItem.type)) {
                                                    this.showMessage(ResourceIds.Strings.err_return_picked_locker);
                                                } else {
                                                    this.pickPending = false;
                                                    Uri outUri = ContentUris.withAppendedId(MediaStoreUris.uriForType(MediaStoreUris.toThumbnailType(this.hitItem.type)), this.hitItem.id);
                                                    PhotoUtil.sendStringMessage(this.handler, 8, outUri.toString());
                                                }
                                            } else if (MediaStoreUris.isProviderType(this.hitItem.type)) {
                                                if (MediaStoreUris.isImageType(this.hitItem.type)) {
                                                    if (openByIds(this.hitItem.id, MediaStoreUris.toThumbnailType(this.hitItem.type), this.hitItem.longId, this.hitItem.orientation, null) != null) {
                                                        this.sendMenuState(true);
                                                    }
                                                } else if (MediaStoreUris.isVideoType(this.hitItem.type)) {
                                                    this.notifyUri(this.hitItem.id, MediaStoreUris.toThumbnailType(this.hitItem.type));
                                                }
                                            } else if (MediaStoreUris.isImageType(this.hitItem.type)) {
                                                if (openByKey(this.hitItem.photoRef, this.hitItem.type, null) != null) {
                                                    this.sendMenuState(true);
                                                }
                                            } else {
                                                this.showMessageRes(ResourceIds.Strings.err_load_video_locker, false);
                                            }
                                        }
                                    }
                                    // Screen position of the frame plus the density scale, used
                                    // for the selection frame after the loop.
                                    if (this.tapPending) {
                                        this.selectX = this.baseX + this.gapPx + this.hitItem.x + PhotoSettings.getDensityScale();
                                        this.selectY = this.itemTop + this.gapPx + this.hitItem.y + PhotoSettings.getDensityScale();
                                    }
                                    if (this.longPressAction) {
                                        this.longPressAction = false;
                                        this.drawRequest.set(true);
                                        targetPage.toggleSelection(this.hitItem);
                                    }
                                }
                            }
                            this.itemVisible = false;
                        }
                        ++this.itemIndex;
                    }
                    // Bottom border under the last page drawn, using that page's itemTop and
                    // pageHeight.
                    if (!this.slidingAlbum) {
                        canvas.drawRect(this.baseX, this.itemTop + this.pageHeight + this.gapPx, this.baseX + this.gapPx + this.pageWidth + this.gapPx, this.itemTop + this.pageHeight + this.gapPx * 2, this.bgPaint);
                    }
                    if (this.flashing.get()) {
                        canvas.drawColor(this.overlayColor.get());
                    }
                    // The nine-patch is shrunk by the density scale and grown by shadowPadding.
                    // Example: a 200x150 frame, density scale 2 and padding (-24, -16, 20, 26)
                    // give bounds (-22, -14) to (216, 172) relative to selectX/selectY.
                    if (this.tapPending && this.hitItem != null) {
                        int densityScale = PhotoSettings.getDensityScale();
                        try {
                            canvas.save();
                            canvas.translate(this.selectX, this.selectY);
                            this.scratchRect.set(
                                    this.shadowPadding.left + densityScale,
                                    this.shadowPadding.top + densityScale,
                                    this.hitItem.width - densityScale * 2 + this.shadowPadding.right,
                                    this.hitItem.height - densityScale * 2 + this.shadowPadding.bottom
                            );
                            // A null selection frame draws nothing.
                            NinePatch patch = this.dataSource.getSelectionFrame();
                            if (patch != null) {
                                patch.draw(canvas, this.scratchRect, this.patchPaint);
                            }
                        } finally {
                            canvas.restore();
                        }
                    }
                }
                // Tap and long-press requests are consumed every frame even when nothing was hit,
                // so a missed tap never fires on a later frame.
                if (this.tapAction || this.longPressAction) {
                    this.tapAction = false;
                    this.longPressAction = false;
                }
            } catch (Exception ex) {
            } finally {
                this.pageLock.unlock();
            }
            // Top fade only when the grid is scrolled away from its top; bottom fade only when it
            // is not at its bottom limit.
            if (this.scrollY < this.statusBarHeight) {
                canvas.drawRect(0.0f, this.statusBarHeight, this.viewWidth, this.statusBarHeight + this.smallGapPx, this.topFadePaint);
            }
            if (this.scrollY > -this.maxScrollY) {
                canvas.drawRect(0.0f, this.viewHeight - this.smallGapPx, this.viewWidth, this.viewHeight, this.bottomFadePaint);
            }
        } finally {
            canvas.restore();
        }
        boolean needsRedraw = false;
        // Draw the opened images on top of the pages
        try {
            this.imagesLock.lock();
            for (PhotoRenderer img : this.openImages) {
                // An image flagged visible is centred once: its origin becomes view centre minus
                // image centre, e.g. width 1080 and centre x 400 give 140. The flag is then
                // cleared so later frames keep the user's position.
                if (img.isVisible()) {
                    int centerX = this.viewWidth / 2 - img.getCenterX();
                    int centerY = this.viewHeight / 2 - img.getCenterY();
                    img.setOrigin(centerX, centerY);
                    img.setPanOffset(centerX, centerY);
                    img.setVisible(false);
                }
                // draw returns true while the image still animates; that becomes the result so
                // drawContent requests another frame.
                if (img.draw(canvas, false, true)) {
                    needsRedraw = true;
                }
            }
        } catch (Exception ex) {
        } finally {
            this.imagesLock.unlock();
        }
        ++this.frameCount;
        return needsRedraw;
    }

    /**
     * Remembers a URI to open once the surface is ready.
     */
    public final boolean setUri(Uri uri) {
        // A null URI is rejected. A URI equal to the last opened one is accepted but not queued,
        // so the same URI is not opened twice.
        if (uri == null) {
            return false;
        }
        try {
            String uriStr = UriUtil.uriToString(uri);
            if (uriStr.compareTo(this.lastUri.get()) != 0) {
                this.pendingUri.set(uriStr);
            }
            return true;
        } catch (Exception e) {
            AppLog.logError(LOG_TAG, e, null);
        }
        return false;
    }

    /**
     * Builds the store content URI for the item and sends it as message 26; used for videos, which
     * this view does not open itself.
     */
    private void notifyUri(int itemId, int type) {
        Uri uri = ContentUris.withAppendedId(MediaStoreUris.uriForType(type), itemId);
        PhotoUtil.sendStringMessage(this.handler, 26, uri.toString());
    }

    /**
     * Opens the data source's first image with no animation and no touch point, or shows the
     * empty-album message when there is none.
     */
    protected final PhotoRenderer loadFirstImage() {
        PhotoRenderer image = null;
        try {
            ImageData first = this.dataSource.getFirstImage();
            if (first != null) {
                image = openItemWithAnim(first, null);
            } else {
                this.showMessage(ResourceIds.Strings.err_zero_photo_in_album);
            }
        } catch (Exception e) {
            AppLog.logError(LOG_TAG, e, null);
        }
        return image;
    }

    /**
     * Same lookup as loadFirstImage without opening; null after showing the message or logging an
     * error.
     */
    protected final ImageData getFirstItem() {
        try {
            ImageData first = this.dataSource.getFirstImage();
            if (first != null) {
                return first;
            }
            this.showMessage(ResourceIds.Strings.err_zero_photo_in_album);
        } catch (Exception e) {
            AppLog.logError(LOG_TAG, e, null);
        }
        return null;
    }

    /**
     * Opens the item at 0.7 of the fitting size, centred on p and without animation (duration 0
     * keeps the target at the start), not browsable, so throwing it opens no neighbour. It goes
     * straight to createImage and does not look for an open copy.
     */
    public final PhotoRenderer openItem(MediaItem mi, Point p) {
        if (MediaStoreUris.isProviderType(mi.sourceType)) {
            return createImage(null, this.dataSource.findIdAt(mi.itemId, mi.sourceType), mi.itemId, mi.sourceType, mi.timestamp, mi.orientation, 0.7f, p, 0, false, false);
        }
        // For file thumbnail types the orientation is read from the file name with
        // LockerFileNames.extractShort; other non-store items use 0.
        short orientation = MediaStoreUris.isFileThumbnailType(mi.sourceType)
                ? LockerFileNames.extractShort(UriUtil.fileUriToName(mi.uri)) : (short) 0;
        return createImage(mi.uri, 0, 0, mi.sourceType, 0L, orientation, 0.7f, p, 0, false, false);
    }

    /**
     * Store items go by id, all others by path; a non-null anim makes the image fly in from a
     * screen edge.
     */
    protected final PhotoRenderer openItemWithAnim(MediaItem mi, PhotoScroller.AnimParams anim) {
        if (MediaStoreUris.isProviderType(mi.sourceType)) {
            return openByIds(mi.itemId, mi.sourceType, mi.timestamp, mi.orientation, anim);
        }
        return openByKey(mi.uri, mi.sourceType, anim);
    }

    private PhotoRenderer openByKey(String path, int type, PhotoScroller.AnimParams anim) {
        short orientation = MediaStoreUris.isFileThumbnailType(type)
                ? LockerFileNames.extractShort(UriUtil.fileUriToName(path)) : (short) 0;
        return findOrOpenImage(path, 0, type, 0L, orientation, anim);
    }

    private PhotoRenderer openByIds(int itemId, int type, long timestamp, short orientation, PhotoScroller.AnimParams anim) {
        return findOrOpenImage(null, itemId, type, timestamp, orientation, anim);
    }

    /**
     * Brings an already opened image to the front, or opens it. When animation parameters are given,
     * the new image flies in from the screen edge it was thrown towards.
     */
    private PhotoRenderer findOrOpenImage(String path, int itemId, int type, long timestamp, short orientation, PhotoScroller.AnimParams anim) {
        // Without animation an open image of the same source type and the same id (store items) or
        // path, ignoring case (files), is moved to the end of openImages, which puts it on top,
        // and returned instead of a duplicate.
        if (anim == null) {
            try {
                PhotoRenderer found = null;
                try {
                    this.imagesLock.lock();
                    Iterator<PhotoRenderer> it = this.openImages.iterator();
                    while (it.hasNext()) {
                        PhotoRenderer candidate = it.next();
                        boolean matches = false;
                        int candidateType = candidate.getSourceType();
                        if (candidateType == type) {
                            if (MediaStoreUris.isProviderType(candidateType)) {
                                if (candidate.getPageIndex() == itemId) {
                                    matches = true;
                                }
                            } else if (candidate.getUri().compareToIgnoreCase(path) == 0) {
                                matches = true;
                            }
                        }
                        if (matches) {
                            found = candidate;
                            break;
                        }
                    }
                    if (found != null) {
                        this.openImages.remove(found);
                        this.openImages.addLast(found);
                    }
                } finally {
                    this.imagesLock.unlock();
                }
                if (found != null) {
                    return found;
                }
            } catch (Exception e) {
                this.showMessage(ResourceIds.Strings.err_image_load);
                AppLog.logError(LOG_TAG, e, null);
                return null;
            }
        }
        // Animated entry: center is the thrown image's centre and velocity is a second point on
        // its line of travel, centre minus (vx, vy). Right, left, top and bottom edges are tried
        // by the signs of that point, and the first intersection inside the view becomes the start
        // point.
        try {
            Point fallbackTouch = null;
            if (anim != null) {
                int targetWidth = this.getWidth();
                int targetHeight = this.getHeight();
                Point center = new Point(anim.startX + anim.width / 2, anim.startY + anim.height / 2);
                Point velocity = new Point(center.x - anim.vx, center.y - anim.vy);
                Point edgeA = new Point();
                Point edgeB = new Point();
                edgeSearch:
                {
                    // Example: view 1080x1920, center (540, 960), vx -2000 and vy 0 give the point
                    // (2540, 960); its x is positive, so the right edge x = 1079 is tried and the
                    // crossing (1079, 960) lies inside, so the image enters from the right.
                    if (velocity.x > 0) {
                        edgeA.x = targetWidth - 1;
                        edgeA.y = 0;
                        edgeB.x = targetWidth - 1;
                        edgeB.y = targetHeight;
                        fallbackTouch = PhotoUtil.lineIntersection(center, velocity, edgeA, edgeB);
                        if (fallbackTouch != null && PhotoUtil.isPointInRect(fallbackTouch.x, fallbackTouch.y, 0, 0, targetWidth, targetHeight)) {
                            break edgeSearch;
                        }
                    }
                    if (velocity.x < 0) {
                        edgeA.x = 1;
                        edgeA.y = 0;
                        edgeB.x = 1;
                        edgeB.y = targetHeight;
                        fallbackTouch = PhotoUtil.lineIntersection(center, velocity, edgeA, edgeB);
                        if (fallbackTouch != null && PhotoUtil.isPointInRect(fallbackTouch.x, fallbackTouch.y, 0, 0, targetWidth, targetHeight)) {
                            break edgeSearch;
                        }
                    }
                    if (velocity.y < 0) {
                        edgeA.x = 0;
                        edgeA.y = 1;
                        edgeB.x = targetWidth;
                        edgeB.y = 1;
                        fallbackTouch = PhotoUtil.lineIntersection(center, velocity, edgeA, edgeB);
                        if (fallbackTouch != null && PhotoUtil.isPointInRect(fallbackTouch.x, fallbackTouch.y, 0, 0, targetWidth, targetHeight)) {
                            break edgeSearch;
                        }
                    }
                    if (velocity.y > 0) {
                        edgeA.x = 0;
                        edgeA.y = targetHeight - 1;
                        edgeB.x = targetWidth;
                        edgeB.y = targetHeight - 1;
                        fallbackTouch = PhotoUtil.lineIntersection(center, velocity, edgeA, edgeB);
                        if (fallbackTouch != null && PhotoUtil.isPointInRect(fallbackTouch.x, fallbackTouch.y, 0, 0, targetWidth, targetHeight)) {
                            break edgeSearch;
                        }
                    }
                    // No edge matched: enter at mid-height on the right when the line point lies
                    // right of the centre, otherwise on the left.
                    fallbackTouch = center.x <= velocity.x ? new Point(targetWidth - 1, targetHeight / 2) : new Point(1, targetHeight / 2);
                }
            }
            // Full fitting size, an 800 ms slide, and browsable so throwing it again opens the
            // next neighbour.
            return createImage(path, this.dataSource.findIdAt(itemId, type), itemId, type, timestamp, orientation, 1.0f, fallbackTouch, 800, true, false);
        } catch (Exception e) {
            this.showMessage(ResourceIds.Strings.err_image_load);
            AppLog.logError(LOG_TAG, e, null);
        }
        return null;
    }

    private PhotoRenderer createImage(String path, int sourceId, int itemId, int type, long timestamp, short orientation, float scale, Point initTouch, int durMs,
                                      boolean browsable, boolean preload) {
        try {
            int imgWidth, imgHeight;
            float calcWidth;
            float calcHeight;
            BitmapFactory.Options bitmapOpts;
            // Bounds come from the store for store items and from the file otherwise; a null
            // result or a zero side ends in the load error below.
            if (MediaStoreUris.isProviderType(type)) {
                bitmapOpts = this.dataSource.getImageOptions(itemId, type);
            } else {
                bitmapOpts = this.dataSource.getBounds(path);
            }
            if (bitmapOpts != null && bitmapOpts.outWidth != 0 && bitmapOpts.outHeight != 0) {
                // Orientations of 90 or 270 swap width and height before fitting.
                if (orientation % 180 != 0) {
                    imgWidth = bitmapOpts.outHeight;
                    imgHeight = bitmapOpts.outWidth;
                } else {
                    imgWidth = bitmapOpts.outWidth;
                    imgHeight = bitmapOpts.outHeight;
                }
                // Width gets view width times scale and height follows from the aspect; if that is
                // taller than the view, height becomes view height times scale and width follows.
                // At 0.7 in a 1080x1920 view, 3000x4000 gives 756x1008, and 1000x4000 first gives
                // 756x3024, too tall, so 336x1344.
                float aspect = (float) imgWidth / (float) imgHeight;
                int vh = this.viewHeight;
                int vw = this.viewWidth;
                if (aspect > 1.0f) {
                    calcWidth = (float) vw * scale;
                    calcHeight = calcWidth / aspect;
                    if (calcHeight > (float) vh) {
                        calcHeight = (float) vh * scale;
                        calcWidth = calcHeight * aspect;
                    }
                } else {
                    calcWidth = (float) vw * scale;
                    calcHeight = calcWidth / aspect;
                    if (calcHeight > (float) vh) {
                        calcHeight = (float) vh * scale;
                        calcWidth = calcHeight * aspect;
                    }
                }
                PhotoScroller slide = null;
                // With a start point the image is centred on it; a positive duration then slides
                // it to the view centre, otherwise it stays where it starts.
                if (initTouch != null) {
                    Point startTouch;
                    Point targetTouch;
                    if (initTouch == null) {
                        startTouch = new Point(this.getWidth() / 2 - (int) calcWidth / 2, this.getHeight() / 2 - (int) calcHeight / 2);
                    } else {
                        startTouch = new Point(initTouch.x - (int) calcWidth / 2, initTouch.y - (int) calcHeight / 2);
                    }
                    if (durMs <= 0) {
                        targetTouch = startTouch;
                    } else {
                        targetTouch = new Point(this.getWidth() / 2 - (int) calcWidth / 2, this.getHeight() / 2 - (int) calcHeight / 2);
                    }
                    slide = new PhotoScroller(this.context, startTouch.x, startTouch.y, targetTouch.x, targetTouch.y, durMs);
                }
                return this.createImageWithSize(path, sourceId, itemId, type, timestamp, orientation, (int) calcWidth, (int) calcHeight, slide, browsable, preload);
            }
        } catch (Exception e) {
            AppLog.logError(LOG_TAG, e, null);
        }
        // Preloads fail quietly; visible opens show the load error.
        if (!preload) {
            this.showMessage(ResourceIds.Strings.err_image_load);
        }
        return null;
    }

    /**
     * Creates the renderer for an image, reusing the preloaded one when it matches. A preloaded image
     * is only kept aside; otherwise the image is added to the opened images and starts to fade in.
     */
    private PhotoRenderer createImageWithSize(String path, int sourceId, int itemId, int type, long timestamp, short orientation, int width, int height, PhotoScroller slide,
                                              boolean browsable, boolean preload) {
        PhotoRenderer image = null;
        boolean queueInitialLoad = true;
        boolean reused = false;
        int priority;
        try {
            try {
                // Only one preloaded image is kept, so a preload request while one exists is
                // dropped. An open request takes the preload when it is the same item with quality
                // above 20, skipping the first load task; otherwise the preload is released. The
                // slot ends up empty in both cases.
                this.decodeLock.lock();
                if (this.cachedImage != null) {
                    if (preload) {
                        return null;
                    }
                    if (this.cachedImage.matchesSource(path, itemId, type) && this.cachedImage.getViewMode() > 20) {
                        image = this.cachedImage;
                        queueInitialLoad = false;
                        reused = true;
                    } else {
                        this.cachedImage.release();
                    }
                    this.cachedImage = null;
                }
            } finally {
                this.decodeLock.unlock();
            }
            if (image == null) {
                // Construction is retried once after reclaimMemory; a second OutOfMemoryError
                // reaches the outer handler, which counts it and shows the memory message.
                int attempt = 0;
                while (attempt < 2) {
                    try {
                        if (MediaStoreUris.isProviderType(type)) {
                            image = new PhotoRenderer(sourceId, itemId, type, timestamp, orientation, width, height, this.viewWidth, this.viewHeight, this.sideB, this.sideA, !preload);
                        } else {
                            image = new PhotoRenderer(path, type, orientation, width, height, this.viewWidth, this.viewHeight, this.sideB, this.sideA, !preload);
                        }
                        break;
                    } catch (OutOfMemoryError oom) {
                        if (attempt > 0) {
                            throw oom;
                        }
                        this.reclaimMemory();
                        ++attempt;
                    }
                }
            }
            image.setEnabled(browsable);
            // A preload goes into the cache slot in thumbnail mode and gets priority 1 instead of
            // the 10 used for visible images.
            if (preload) {
                try {
                    this.decodeLock.lock();
                    this.cachedImage = image;
                    image.markPreloaded();
                } finally {
                    this.decodeLock.unlock();
                }
                image.setThumbnailMode();
                priority = 1;
            } else {
                // Visible images start their fade-in and, when given, the slide built by
                // createImage.
                image.startFade(new PhotoScroller(this.context, 34, 0, 700, 0, 255, 0));
                if (slide != null) {
                    image.startTranslate(slide);
                }
                try {
                    this.imagesLock.lock();
                    this.openImages.add(image);
                    // Opening more than getGridColumns() images closes the oldest one (first in
                    // the list) and tells the user.
                    if (this.openImages.size() > PhotoSettings.getGridColumns()) {
                        this.openImages.removeFirst().release();
                        this.postMessage("Reached limit of showing " + PhotoSettings.getGridColumns() + " photos.  The oldest opened photo will be closed automatically.", true);
                    }
                } finally {
                    this.imagesLock.unlock();
                    AppStatsManager.recordImageViewed();
                }
                this.sendLayoutState(true);
                priority = 10;
            }
        } catch (Exception e) {
            AppLog.logError(LOG_TAG, e, null);
            return null;
        } catch (OutOfMemoryError oom) {
            AppStatsManager.recordOomError();
            this.handleOutOfMemory();
            return null;
        }
        // A new renderer starts at the bottom of the quality chain; one task asks for 30, and
        // runTask queues each further step itself.
        if (queueInitialLoad) {
            this.queueTask(1, image, 30, priority);
        }
        // A reused preload is already loaded, so its info is sent now and the next neighbour in
        // the current direction is preloaded.
        if (reused) {
            this.notifyAndSave(image);
            this.loadAdjacentImage(image, this.fullSizeMode.get());
        }
        return image;
    }

    /**
     * Preloads the neighbour of img in data source order, the next one when getNext is true, at
     * full fitting size, browsable and without a touch point; nothing happens when img has no item
     * data or no neighbour exists.
     */
    private PhotoRenderer loadAdjacentImage(PhotoRenderer img, boolean getNext) {
        try {
            ImageData data = img.getListener();
            if (data != null) {
                MediaItem mi;
                if (getNext) {
                    mi = this.dataSource.getNextItem(data);
                } else {
                    mi = this.dataSource.getPreviousItem(data);
                }
                if (mi != null) {
                    if (MediaStoreUris.isProviderType(mi.sourceType)) {
                        return this.createImage(null, this.dataSource.findIdAt(mi.itemId, mi.sourceType), mi.itemId, mi.sourceType, mi.timestamp, mi.orientation, 1.0f, null, 0, true, true);
                    }
                    short orientation = MediaStoreUris.isFileThumbnailType(mi.sourceType)
                            ? LockerFileNames.extractShort(UriUtil.fileUriToName(mi.uri)) : (short) 0;
                    return this.createImage(mi.uri, 0, 0, mi.sourceType, 0L, orientation, 1.0f, null, 0, true, true);
                }
            }
        } catch (Exception e) {
            AppLog.logError(LOG_TAG, e, null);
        }
        return null;
    }

    /**
     * Closes the top image and returns false when none is open. When it was the last one, the
     * closed-all messages go out, plus panel-hidden and menu state outside select mode.
     */
    public final boolean closeTopImage() {
        try {
            this.imagesLock.lock();
            if (this.openImages.size() <= 0) {
                return false;
            }
            PhotoRenderer removed = this.openImages.removeLast();
            this.clearGestureFlags();
            removed.release();
            this.showMessage(ResourceIds.Strings.selected_image_closed);
            if (this.openImages.size() <= 0) {
                this.onAllClosed();
                if (!this.selectMode) {
                    this.sendPanelHidden();
                    this.sendMenuState(false);
                }
            }
        } catch (Exception ex) {
            AppLog.logError(LOG_TAG, ex, null);
            return false;
        } finally {
            this.imagesLock.unlock();
        }
        this.markNeedsDraw();
        return true;
    }

    /**
     * Message 2, suppressed in select mode.
     */
    private void sendRefresh() {
        if (!this.selectMode) {
            PhotoUtil.sendStringMessage(this.handler, 2, "");
        }
    }

    /**
     * Only non-negative values go into the bundle, so callers pass -1 to leave a field out;
     * nothing is sent in select mode or while the dim overlay is fully black.
     */
    public final void sendScrollState(int topPad, int page, int maxPage, int offset) {
        if (this.selectMode || this.overlayDone.get()) {
            return;
        }
        Bundle b = new Bundle();
        if (topPad >= 0) {
            b.putInt("topMargin", topPad);
        }
        if (page >= 0) {
            b.putInt("pos", page);
        }
        if (maxPage >= 0) {
            b.putInt("maxPos", maxPage);
        }
        if (offset >= 0) {
            b.putInt("offset", offset);
        }
        PhotoUtil.sendBundleMessage(this.handler, 18, b, 0);
    }

    /**
     * Message 19 with delay 0 and fade off; destroy sends it.
     */
    public final void sendFadeReset() {
        Bundle b = new Bundle();
        b.putInt("delay", 0);
        b.putBoolean("fade", false);
        PhotoUtil.sendBundleMessage(this.handler, 19, b, 0);
    }

    public final void sendPosition(int num) {
        if (this.selectMode || this.overlayDone.get()) {
            return;
        }
        Bundle b = new Bundle();
        b.putInt("pos", num);
        PhotoUtil.sendBundleMessage(this.handler, 20, b, 0);
    }

    public final void sendPositionAnim(int num) {
        Bundle b = new Bundle();
        b.putInt("pos", num);
        PhotoUtil.sendBundleMessage(this.handler, 48, b, 0);
    }

    /**
     * Menu, selection and panel messages (38, 39, 41) are only sent when PhotoSettings reports
     * Honeycomb or later; anim picks message 38 with fade=1 over the plain one.
     */
    private void sendMenuState(boolean anim) {
        if (!PhotoSettings.isHoneycombOrLater()) {
            return;
        }
        if (anim) {
            PhotoUtil.sendIntMessage(this.handler, 38, "fade", 1);
        } else {
            PhotoUtil.sendDelayedMessage(this.handler, 38, 0);
        }
    }

    private void sendClearSelection() {
        if (!PhotoSettings.isHoneycombOrLater()) {
            return;
        }
        PhotoUtil.sendDelayedMessage(this.handler, 39, 0);
    }

    private void sendPanelHidden() {
        if (!PhotoSettings.isHoneycombOrLater()) {
            return;
        }
        PhotoUtil.sendDelayedMessage(this.handler, 41, 0);
    }

    /**
     * Message 28 carries the image's item data, or an empty bundle when it has none; sent only
     * while the data overlay setting is on and for a non-null image.
     */
    private void sendImageInfo(PhotoRenderer img) {
        if (!PhotoSettings.isShowDataOverlay()) {
            return;
        }
        if (img != null) {
            ImageData data = img.getListener();
            Bundle b = new Bundle();
            if (data != null) {
                b.putSerializable("data", data);
            }
            PhotoUtil.sendBundleMessage(this.handler, 28, b, 0);
        }
    }

    private void sendTitleClear() {
        PhotoUtil.sendStringMessage(this.handler, 23, "");
    }

    /**
     * Shows the memory message once for the life of this view.
     */
    public final void handleOutOfMemory() {
        if (this.outOfMemoryReported.compareAndSet(false, true)) {
            this.showMessageRes(ResourceIds.Strings.err_out_of_memory, false);
        }
    }

    /**
     * Sent when no image remains: layout off (49), panel hidden if multi-select had started, then
     * messages 3 and 29.
     */
    private void onAllClosed() {
        this.sendLayoutState(false);
        if (this.multiSelectStarted) {
            this.sendPanelHidden();
        }
        PhotoUtil.sendStringMessage(this.handler, 3, "");
        PhotoUtil.sendStringMessage(this.handler, 29, "");
    }

    private void sendLayoutState(boolean draw) {
        PhotoUtil.sendIntMessage(this.handler, 49, "on", draw ? 1 : 0);
    }

    /**
     * Message 13 only while the strip is shown in grid mode.
     */
    private void sendTapEvent() {
        if (this.canSwipe()) {
            PhotoUtil.sendStringMessage(this.handler, 13, "");
        }
    }

    private void queueLoad(PhotoRenderer img, int quality) {
        this.queueTask(1, img, quality, 10);
    }

    /**
     * Action 1 raises an image to the given quality, action 2 lowers it; a failure to enqueue is
     * only logged.
     */
    private void queueTask(int action, PhotoRenderer img, int quality, int priority) {
        try {
            ImageEvent task = new ImageEvent(action, img, quality, priority);
            this.taskQueue.add(task);
        } catch (Exception ex) {
            AppLog.logError(LOG_TAG, ex, null);
        }
    }

    /**
     * Runs one image task: raising (1) or lowering (2) the quality of an opened image,
     * or loading a thumbnail of a page frame (4). Memory is reclaimed once on OutOfMemoryError.
     */
    public final void runTask(ImageEvent task) {
        // At most two passes: the inner OutOfMemoryError handler reclaims memory and continues for
        // one retry, and every other path leaves through the break at the end of the loop.
        int attempt = 0;
        while (attempt < 2) {
            try {
                try {
                    switch (task.getAction()) {
                        case 1:
                            // Images released in the meantime are skipped.
                            if (!task.getImage().isRecycled()) {
                                try {
                                    PhotoRenderer image = task.getImage();
                                    boolean provider = image.isProviderSource();
                                    int providerType = MediaStoreUris.toProviderType(image.getSourceType());
                                    // Only one step is taken per task, 10 to 20, 20 to 30 or 30 to
                                    // 40; the requeue after the switch continues the chain until
                                    // toQual is reached.
                                    if (image.getViewMode() < task.getToQual()) {
                                        switch (image.getViewMode()) {
                                            // Missing bounds fall back to the source id with the
                                            // provider type, to file bounds with rotation, or to
                                            // empty options, and any fallback turns auto-fit off,
                                            // which stops the chain after this step. Unknown
                                            // bounds give a 99999 square viewport.
                                            case 10: {
                                                BitmapFactory.Options options;
                                                if (provider) {
                                                    options = this.dataSource.getImageOptions(image.getPageIndex(), image.getSourceType());
                                                } else {
                                                    options = this.dataSource.getBounds(image.getUri());
                                                }
                                                if (options == null) {
                                                    if (provider) {
                                                        options = this.dataSource.getImageOptions(image.getSourceId(), providerType);
                                                    } else if (MediaStoreUris.isFileType(providerType)) {
                                                        options = this.dataSource.getBoundsForRotation(image.getUri(), providerType);
                                                    } else {
                                                        options = new BitmapFactory.Options();
                                                    }
                                                    image.disableAutoFit();
                                                }
                                                if (options.outHeight != 0 && options.outWidth != 0) {
                                                    image.setViewport(options.outWidth, options.outHeight);
                                                } else {
                                                    image.setViewport(99999, 99999);
                                                }
                                                Bitmap decodedBmp;
                                                // Auto-fit images ask for the thumbnail with
                                                // argument 2, others with 1; a non-store, non-file
                                                // image without auto-fit gets a null bitmap.
                                                if (image.isAutoFit()) {
                                                    if (provider) {
                                                        decodedBmp = this.dataSource.getThumbnail(image.getSourceId(), image.getPageIndex(), providerType, image.getTimestamp(), 2);
                                                    } else {
                                                        decodedBmp = this.dataSource.loadBitmap(image.getUri(), providerType, 2);
                                                    }
                                                } else if (provider) {
                                                    decodedBmp = this.dataSource.getThumbnail(image.getSourceId(), image.getPageIndex(), providerType, image.getTimestamp(), 1);
                                                } else if (MediaStoreUris.isFileType(providerType)) {
                                                    decodedBmp = this.dataSource.loadBitmap(image.getUri(), providerType, 1);
                                                } else {
                                                    decodedBmp = null;
                                                }
                                                image.loadBitmap(decodedBmp, 20);
                                                if (decodedBmp != null) {
                                                    decodedBmp.recycle();
                                                }
                                                this.applyItemInfo(image);
                                                this.notifyAndSave(image);
                                                break;
                                            }
                                            // Decodes at the longer side capped at
                                            // getMaxImageSize(), within a 3,780,000-pixel budget;
                                            // a 4000x3000 image with a 2048 cap is asked for at
                                            // 2048. A failed decode turns auto-fit off, ending the
                                            // chain at 20.
                                            case 20:
                                                if (image.isAutoFit()) {
                                                    int size;
                                                    if (image.getImageWidth() > image.getImageHeight()) {
                                                        size = image.getImageWidth();
                                                    } else {
                                                        size = image.getImageHeight();
                                                    }
                                                    if (size > PhotoSettings.getMaxImageSize()) {
                                                        size = PhotoSettings.getMaxImageSize();
                                                    }
                                                    Bitmap targetBitmap;
                                                    if (provider) {
                                                        targetBitmap = this.dataSource.getThumbnailBySize(image.getPageIndex(), image.getSourceType(), image.getTimestamp(), size, 3780000);
                                                    } else {
                                                        targetBitmap = this.dataSource.loadBitmap(image.getUri(), image.getSourceType(), size, 3780000);
                                                    }
                                                    if (targetBitmap != null) {
                                                        image.loadBitmap(targetBitmap, 30);
                                                        targetBitmap.recycle();
                                                    } else {
                                                        image.disableAutoFit();
                                                    }
                                                    if (image.getListener() == null) {
                                                        this.applyItemInfo(image);
                                                    }
                                                }
                                                break;
                                            case 30:
                                                if (image.isAutoFit()) {
                                                    // With getGridRows() at 2 and three images already
                                                    // at 40, 3 - 2 + 1 = 2 of the oldest are queued to
                                                    // drop to 30. This image is not raised in the same
                                                    // task, because the count is not taken again.
                                                    int highResCount = 0;
                                                    try {
                                                        this.imagesLock.lock();
                                                        for (PhotoRenderer check : this.openImages) {
                                                            if (check.getViewMode() >= 40) {
                                                                ++highResCount;
                                                            }
                                                        }
                                                        // Too many full quality images: downgrade the oldest ones
                                                        if (highResCount >= PhotoSettings.getGridRows()) {
                                                            int toRelease = highResCount - PhotoSettings.getGridRows() + 1;
                                                            for (PhotoRenderer check : this.openImages) {
                                                                if (check.getViewMode() >= 40 && toRelease > 0) {
                                                                    this.queueTask(2, check, 30, 30);
                                                                    --toRelease;
                                                                }
                                                                if (toRelease <= 0) {
                                                                    break;
                                                                }
                                                            }
                                                        }
                                                    } catch (Exception ex) {
                                                        AppLog.logError(LOG_TAG, ex, null);
                                                    } finally {
                                                        this.imagesLock.unlock();
                                                    }
                                                    if (highResCount < PhotoSettings.getGridRows()) {
                                                        Bitmap fullBitmap;
                                                        if (provider) {
                                                            fullBitmap = this.dataSource.getThumbnailBySize(image.getPageIndex(), image.getSourceType(), image.getTimestamp(), PhotoSettings.getMaxImageSize(), 3780000);
                                                        } else {
                                                            fullBitmap = this.dataSource.loadBitmap(image.getUri(), image.getSourceType(), PhotoSettings.getMaxImageSize(), 3780000);
                                                        }
                                                        if (fullBitmap != null) {
                                                            image.loadBitmap(fullBitmap, 40);
                                                        }
                                                    }
                                                }
                                                break;
                                            default:
                                                break;
                                        }
                                        // Still below the target: queue the next step. Target
                                        // reached on a visible image: preload its neighbour in the
                                        // current browse direction.
                                        if (image.isAutoFit()) {
                                            if (image.getViewMode() < task.getToQual()) {
                                                this.queueLoad(task.getImage(), task.getToQual());
                                            } else if (!image.isPreloaded()) {
                                                this.loadAdjacentImage(image, this.fullSizeMode.get());
                                            }
                                        }
                                    }
                                } catch (Exception ex) {
                                    AppLog.logError(LOG_TAG, ex, null);
                                }
                                this.markNeedsDraw();
                            }
                            break;
                        // Lowering jumps straight to toQual: 20 reloads the small thumbnail, 30
                        // the capped-size bitmap, and a null bitmap leaves the image as it was.
                        case 2:
                            if (!task.getImage().isRecycled()) {
                                try {
                                    PhotoRenderer image = task.getImage();
                                    boolean provider = image.isProviderSource();
                                    int providerType = MediaStoreUris.toProviderType(image.getSourceType());
                                    if (image.getViewMode() > task.getToQual()) {
                                        switch (task.getToQual()) {
                                            case 20: {
                                                Bitmap fallbackBitmap;
                                                if (provider) {
                                                    fallbackBitmap = this.dataSource.getThumbnail(image.getSourceId(), image.getPageIndex(), providerType, image.getTimestamp(), 1);
                                                } else if (MediaStoreUris.isFileType(providerType)) {
                                                    fallbackBitmap = this.dataSource.loadBitmap(image.getUri(), providerType, 1);
                                                } else {
                                                    fallbackBitmap = null;
                                                }
                                                if (fallbackBitmap != null) {
                                                    image.loadBitmapWithMode(fallbackBitmap, 20, true);
                                                    fallbackBitmap.recycle();
                                                }
                                                break;
                                            }
                                            case 30: {
                                                int size;
                                                if (image.getImageWidth() > image.getImageHeight()) {
                                                    size = image.getImageWidth();
                                                } else {
                                                    size = image.getImageHeight();
                                                }
                                                if (size > PhotoSettings.getMaxImageSize()) {
                                                    size = PhotoSettings.getMaxImageSize();
                                                }
                                                Bitmap lowResFallbackBitmap;
                                                if (provider) {
                                                    lowResFallbackBitmap = this.dataSource.getThumbnailBySize(image.getPageIndex(), image.getSourceType(), image.getTimestamp(), size, 3780000);
                                                } else {
                                                    lowResFallbackBitmap = this.dataSource.loadBitmap(image.getUri(), image.getSourceType(), size, 3780000);
                                                }
                                                if (lowResFallbackBitmap != null) {
                                                    image.loadBitmapWithMode(lowResFallbackBitmap, 30, true);
                                                    lowResFallbackBitmap.recycle();
                                                }
                                                break;
                                            }
                                            default:
                                                break;
                                        }
                                    }
                                } catch (Exception ex) {
                                    AppLog.logError(LOG_TAG, ex, null);
                                }
                                this.markNeedsDraw();
                            }
                            break;
                        // Reloads one frame thumbnail at 400 pixels within a 786,432-pixel budget,
                        // unless the page was released or unloaded meanwhile or the frame is
                        // already loaded.
                        case 4: {
                            ThumbnailPage thumbnailPage = task.getPage();
                            if (!thumbnailPage.isReleased() && !thumbnailPage.isUnloaded()) {
                                int frameIndex = task.getFrame();
                                try {
                                    ViewState frame = thumbnailPage.getFrame(frameIndex);
                                    if (!frame.loaded) {
                                        Bitmap cacheBitmap;
                                        if (MediaStoreUris.isProviderType(frame.type)) {
                                            cacheBitmap = this.dataSource.getThumbnailBySize(frame.id, MediaStoreUris.toThumbnailType(frame.type), frame.longId, 400, 786432);
                                        } else {
                                            cacheBitmap = this.dataSource.loadBitmap(frame.photoRef, MediaStoreUris.toThumbnailType(frame.type), 400, 786432);
                                        }
                                        if (cacheBitmap != null) {
                                            thumbnailPage.restoreFrame(frameIndex, cacheBitmap, frame);
                                            cacheBitmap.recycle();
                                        }
                                    }
                                    // The first frame or one in the last row may complete the
                                    // page, so prefetchPage checks whether it can be cached.
                                    if (frameIndex == 0 || thumbnailPage.isInLastRow(frameIndex)) {
                                        this.prefetchPage(thumbnailPage);
                                    }
                                } catch (Exception ex) {
                                    AppLog.logError(LOG_TAG, ex, null);
                                }
                                this.markNeedsDraw();
                            }
                            break;
                        }
                        default:
                            break;
                    }
                } catch (OutOfMemoryError oom) {
                    // A preload that runs out of memory is dropped with releaseDecode and not
                    // retried; any other task reclaims memory once and retries, and a second
                    // failure reaches the outer handler.
                    if (task.getAction() != 1 || !task.getImage().isPreloaded()) {
                        if (attempt > 0) {
                            throw oom;
                        }
                        this.reclaimMemory();
                        ++attempt;
                        continue;
                    }
                    this.releaseDecode();
                }
            } catch (OutOfMemoryError oom) {
                // Frame thumbnail failures are not counted in the statistics; every failure shows
                // the memory message once.
                if (task.getAction() != 4) {
                    AppStatsManager.recordOomError();
                }
                this.handleOutOfMemory();
            }
            break;
        }
    }

    /**
     * Rebuilds and resends the top image's item info; does nothing unless the data overlay is on.
     */
    public final void reloadLast() {
        try {
            if (!PhotoSettings.isShowDataOverlay()) {
                return;
            }
            PhotoRenderer last;
            try {
                this.imagesLock.lock();
                if (this.openImages.size() > 0) {
                    last = this.openImages.getLast();
                } else {
                    last = null;
                }
            } finally {
                this.imagesLock.unlock();
            }
            if (last != null) {
                this.applyItemInfo(last);
                this.sendImageInfo(last);
            }
        } catch (Exception e) {
            AppLog.logError(LOG_TAG, e, null);
        }
    }

    /**
     * Looks the image up in the data source; only an ImageData result gets its metadata record
     * applied and becomes the image's listener, which sendImageInfo and loadAdjacentImage read.
     */
    private void applyItemInfo(PhotoRenderer img) {
        MediaItem mediaItem = this.dataSource.createItem(img.getUri(), img.getPageIndex(), img.getSourceType());
        if (mediaItem != null && mediaItem instanceof ImageData) {
            AlbumMetaData.applyMetaRecord((ImageData) mediaItem);
            img.setListener((ImageData) mediaItem);
        }
    }

    private void notifyAndSave(PhotoRenderer img) {
        this.sendRefresh();
        this.sendImageInfo(img);
    }

    /**
     * Appends a thumbnail page holding the next items not yet placed on a page.
     */
    private ThumbnailPage addPage(boolean append) {
        // Pages stack vertically: page 0 starts at -statusBarHeight and every later page at the
        // previous page's offset plus its height.
        int offsetY = -this.statusBarHeight;
        ThumbnailPage added = null;
        try {
            this.pageLock.lock();
            if (this.pendingPages <= 0) {
                return null;
            }
            int idx = this.pages.size();
            if (idx != 0) {
                ThumbnailPage previous = this.pages.get(idx - 1);
                offsetY = previous.getIndexOffset() + previous.getPageHeight();
            }
            added = new ThumbnailPage(this, this.getWidth() - this.gapPx * 2, this.getHeight(), PhotoSettings.getDensityScale(), idx, offsetY);
            this.pages.add(added);
            int retry = 0;
            while (retry < 2) {
                try {
                    // Example: 50 items at capacity 20 put items 0-19 and 20-39 on the first two
                    // pages, and the third takes the last 10, sets pendingPages to 0 and is loaded
                    // at once. Only a first page that also holds the last item is marked complete.
                    if (added.getCapacity() >= this.pendingPages) {
                        if (idx == 0) {
                            added.setComplete();
                        }
                        added.setFrames(this.totalPages - this.pendingPages, this.pendingPages, false);
                        this.pendingPages = 0;
                        this.loadPage(added, false);
                    } else {
                        added.setFrames(this.totalPages - this.pendingPages, added.getCapacity(), append);
                        this.pendingPages -= added.getCapacity();
                    }
                    break;
                } catch (OutOfMemoryError oom) {
                    if (retry > 0) {
                        throw oom;
                    }
                    this.reclaimMemory();
                    ++retry;
                }
            }
            // Each page extends the scroll range by its height; openAlbum later takes off the view
            // height.
            this.maxScrollY += (float) added.getPageHeight();
            return added;
        } catch (Exception e) {
            AppLog.logError(LOG_TAG, e, null);
            return added;
        } catch (OutOfMemoryError oom) {
            this.handleOutOfMemory();
            return added;
        } finally {
            this.pageLock.unlock();
        }
    }

    /**
     * Frees memory by unloading distant pages, closing all but the newest image and trimming caches.
     */
    public final void reclaimMemory() {
        try {
            try {
                this.pageLock.lock();
                // Keeps two pages on each side of the current one: with currentPage 5, pages 3 to
                // 7 keep their bitmaps and the others are unloaded.
                int firstKept = this.currentPage.get() - 2;
                int lastKept = this.currentPage.get() + 2;
                int i = 0;
                for (ThumbnailPage p : this.pages) {
                    if ((i < firstKept || i > lastKept) && p != null && p.hasBitmap() && !p.isUnloaded()) {
                        p.unload();
                    }
                    ++i;
                }
            } catch (Exception e) {
                AppLog.logError(LOG_TAG, e, null);
            } finally {
                this.pageLock.unlock();
            }
            try {
                this.imagesLock.lock();
                // All but the newest image are closed, with one message per image.
                int imgCount = this.openImages.size();
                if (imgCount > 1) {
                    for (int idx = 0; idx < imgCount - 1; ++idx) {
                        this.openImages.removeFirst().release();
                        this.showMessage(ResourceIds.Strings.reclaim_mem_closing_image);
                    }
                }
            } catch (Exception e) {
                AppLog.logError(LOG_TAG, e, null);
            } finally {
                this.imagesLock.unlock();
            }
            // Then the preload, the icon cache and distant strip items are dropped and a garbage
            // collection is requested.
            this.releaseDecode();
            try {
                this.dataSource.clearIconCache();
            } catch (Exception e) {
                AppLog.logError(LOG_TAG, e, null);
            }
            this.renderer.trimDistantItems();
            System.gc();
            this.markNeedsDraw();
        } catch (OutOfMemoryError oom) {
            AppStatsManager.recordOomError();
            throw oom;
        } catch (Exception e) {
            AppLog.logError(LOG_TAG, e, null);
        }
    }

    private void loadPage(ThumbnailPage p, boolean backwards) {
        try {
            this.pageLock.lock();
            int counter = 0;
            while (counter < 2) {
                try {
                    // The last page of the album reloads with false, every other page with true.
                    if (p.getPageNumber() == this.pageCount.get() - 1) {
                        p.reload(false);
                    } else {
                        p.reload(true);
                    }
                    break;
                } catch (OutOfMemoryError oom) {
                    if (counter > 0) {
                        throw oom;
                    }
                    this.reclaimMemory();
                    ++counter;
                }
            }
            // Queues the frame fill; direction 2 makes preloadPage queue frames last to first,
            // used for pages above the current one.
            if (backwards) {
                this.queuePageTask(2, p, 2, 0);
            } else {
                this.queuePageTask(2, p, 1, 0);
            }
        } catch (Exception e) {
            AppLog.logError(LOG_TAG, e, null);
        } catch (OutOfMemoryError oom) {
            this.handleOutOfMemory();
        } finally {
            this.pageLock.unlock();
        }
    }

    private void queuePageTask(int action, ThumbnailPage p, int direction, int frame) {
        try {
            PageEvent task = new PageEvent(action, p, direction, frame);
            this.loadQueue.add(task);
        } catch (Exception ex) {
            AppLog.logError(LOG_TAG, ex, null);
        }
    }

    /**
     * Runs one page task: loading the pages around the current one (1), queuing the frames
     * of a page (2) or loading a single frame (3).
     */
    public final void runPageTask(PageEvent task) {
        try {
            ThumbnailPage pg = task.getPage();
            switch (task.getAction()) {
                case 1: {
                    System.nanoTime();
                    try {
                        this.pageListLock.lock();
                        // Collects unloaded pages from current to current+2 and from current-1 to
                        // current-2 under pageLock, then loads them after releasing it, ahead
                        // pages forward first and behind pages backwards.
                        this.pagesBehind.clear();
                        this.pagesAhead.clear();
                        try {
                            this.pageLock.lock();
                            int pageNum = this.currentPage.get();
                            for (int i = 0; i <= 2 && pageNum + i < this.pages.size(); ++i) {
                                try {
                                    ThumbnailPage target = this.pages.get(pageNum + i);
                                    if (target.isUnloaded()) {
                                        this.pagesAhead.add(target);
                                    }
                                } catch (Exception ex) {
                                    AppLog.logError(LOG_TAG, ex, null);
                                }
                            }
                            for (int j = 1; j <= 2 && pageNum - j >= 0; ++j) {
                                try {
                                    ThumbnailPage target = this.pages.get(pageNum - j);
                                    if (target.isUnloaded()) {
                                        this.pagesBehind.add(target);
                                    }
                                } catch (Exception ex) {
                                    AppLog.logError(LOG_TAG, ex, null);
                                }
                            }
                        } finally {
                            this.pageLock.unlock();
                        }
                        for (ThumbnailPage target : this.pagesAhead) {
                            this.loadPage(target, false);
                        }
                        for (ThumbnailPage target : this.pagesBehind) {
                            this.loadPage(target, true);
                        }
                    } catch (Exception ex) {
                    } finally {
                        this.pageListLock.unlock();
                    }
                    this.markNeedsDraw();
                    return;
                }
                case 2: {
                    this.preloadPage(pg, task.getFill());
                    this.markNeedsDraw();
                    return;
                }
                // Loads one frame: the item index is the page's first index plus the frame index,
                // and the first frame of a row uses getBatteryLow() as the detail argument while
                // the rest use getEditSampleRate().
                case 3: {
                    int frmIdx = task.getFrame();
                    try {
                        int startNum = pg.getPageIndex();
                        int quality = pg.isFirstInRow(frmIdx) ? PhotoSettings.getBatteryLow() : PhotoSettings.getEditSampleRate();
                        MediaItem mi = null;
                        int counter = 0;
                        // Item lookup retried once after reclaimMemory.
                        while (counter < 2) {
                            try {
                                mi = this.dataSource.getItemAndDetails(startNum + frmIdx, quality);
                                break;
                            } catch (OutOfMemoryError oom) {
                                if (counter > 0) {
                                    throw oom;
                                }
                                this.reclaimMemory();
                                ++counter;
                            }
                        }
                        // Videos are loaded with the extra flag set; the item's thumbnail is
                        // recycled once the page has taken it.
                        if (mi != null && mi.thumbnail != null) {
                            int counter2 = 0;
                            while (counter2 < 2) {
                                try {
                                    if (MediaStoreUris.isVideoType(mi.sourceType)) {
                                        pg.loadFrameAndFlag(frmIdx, mi, true);
                                    } else {
                                        pg.loadFrame(frmIdx, mi);
                                    }
                                    break;
                                } catch (OutOfMemoryError oom) {
                                    if (counter2 > 0) {
                                        throw oom;
                                    }
                                    this.reclaimMemory();
                                    ++counter2;
                                }
                            }
                            mi.recycleThumbnail();
                            // A first-in-row frame still not loaded after this gets a separate
                            // frame task on the image queue.
                            if (pg.isFirstInRow(frmIdx) && !pg.getFrame(frmIdx).loaded) {
                                ImageEvent frameTask = new ImageEvent(pg, frmIdx);
                                this.taskQueue.add(frameTask);
                            }
                            if (frmIdx == 0 || pg.isLastFrame(frmIdx)) {
                                this.prefetchPage(pg);
                            }
                        } else {
                            // No item or no thumbnail: the frame is set from the item as it is,
                            // which may be null.
                            pg.setFrame(frmIdx, mi);
                        }
                    } catch (Exception ex) {
                        AppLog.logError(LOG_TAG, ex, null);
                    }
                    this.markNeedsDraw();
                    return;
                }
                default:
                    return;
            }
        } catch (OutOfMemoryError oom) {
            this.handleOutOfMemory();
        }
    }

    /**
     * Fills a page from its cached composite bitmap when possible, otherwise queues a load task
     * for every frame, in reverse order when direction is 2.
     */
    private int preloadPage(ThumbnailPage p, int direction) {
        int count = 0;
        try {
            count = p.getFrameCount();
            // The cached composite is tried only for pages numbered below getMaxSpanX() with at
            // least getBorderWidth() frames while the preview-count setting is on. Its key uses
            // the album id, page number, portrait flag (height >= width) and the request numbers
            // of the first item, the item at getBorderWidth() - 2 and the last item.
            if (p.getPageNumber() < PhotoSettings.getMaxSpanX() && count >= PhotoSettings.getBorderWidth() && !PhotoSettings.isPreviewCountOff()) {
                int first = p.getPageIndex();
                MediaItem firstItem = this.dataSource.getItem(first);
                MediaItem middleItem = this.dataSource.getItem(PhotoSettings.getBorderWidth() + first - 2);
                MediaItem lastItem = this.dataSource.getItem(first + count - 1);
                boolean portrait = this.viewHeight >= this.viewWidth;
                if (firstItem != null && lastItem != null) {
                    int firstKey = ThumbnailPage.getRequestNumber(firstItem);
                    int lastKey = ThumbnailPage.getRequestNumber(lastItem);
                    int middleKey = ThumbnailPage.getRequestNumber(middleItem);
                    int albumId = this.getAlbum().getAlbumId();
                    Bitmap composite = null;
                    int imgLoop = 0;
                    while (imgLoop < 2) {
                        try {
                            composite = PhotoThumbnailUtil.loadPageBitmap(albumId, p.getPageNumber(), portrait, firstKey, middleKey, lastKey, count, PhotoSettings.getHighlightColor(), PhotoSettings.isCenterOnGrid(), PhotoSettings.getMaxImageSize(), this.decodeOptions);
                            break;
                        } catch (OutOfMemoryError oom) {
                            if (imgLoop > 0) {
                                throw oom;
                            }
                            this.reclaimMemory();
                            ++imgLoop;
                        }
                    }
                    // With a composite the page gets the bitmap at once and only frame metadata is
                    // refreshed; no frame tasks are queued.
                    if (composite != null) {
                        p.setBitmap(composite);
                        for (int g = 0; g < count && !this.cancelLoads.get(); ++g) {
                            try {
                                MediaItem item = this.dataSource.getItem(first + g);
                                if (item != null) {
                                    p.updateFrame(g, item);
                                }
                            } catch (Exception ex) {
                                AppLog.logError(LOG_TAG, ex, null);
                            }
                        }
                        return count;
                    }
                }
            }
            // Otherwise frame indices are queued one by one. For direction 2 and count 4 the loop
            // writes 3, 2, 1 and the last slot keeps its default 0, giving 3, 2, 1, 0; any other
            // direction gives 0, 1, 2, 3.
            int[] itemIndices = new int[count];
            if (direction == 2) {
                int location = 0;
                int i = count - 1;
                while (i > 0) {
                    itemIndices[location++] = i;
                    --i;
                }
            } else {
                for (int i = 0; i < count; ++i) {
                    itemIndices[i] = i;
                }
            }
            // Queuing stops once loading is cancelled or the page is unloaded or released.
            for (int i = 0; i < count && !this.cancelLoads.get() && !p.isUnloaded() && !p.isReleased(); ++i) {
                try {
                    this.queuePageTask(3, p, 1, itemIndices[i]);
                } catch (Exception ex) {
                    AppLog.logError(LOG_TAG, ex, null);
                }
            }
        } catch (Exception ex) {
            AppLog.logError(LOG_TAG, ex, null);
        }
        return count;
    }

    /**
     * Stores the composite bitmap of a fully loaded page so it can be restored quickly later.
     */
    private void prefetchPage(ThumbnailPage p) {
        // Runs only while PhotoSettings.isImageNoFrames() is true and the preview count is on, for
        // an early, open page with at least getBorderWidth() frames, and only once every frame is
        // loaded.
        if (!PhotoSettings.isImageNoFrames() || PhotoSettings.isPreviewCountOff() || p.getPageNumber() >= PhotoSettings.getMaxSpanX() || p.isClosed() || p.getFrameCount() < PhotoSettings.getBorderWidth()) {
            return;
        }
        if (!p.isFullyLoaded()) {
            return;
        }
        int firstKey = p.getFirstFrameNumber();
        int middleKey = p.getPreviousPageNumber();
        int lastKey = p.getLastFrameNumber();
        boolean portrait = this.viewHeight >= this.viewWidth;
        int albumId = this.getAlbum().getAlbumId();
        // When the page has a bitmap and caching returns a result, the page is closed, which keeps
        // this method from caching it again, and deleteCachedPages is called with the same key
        // values.
        if (p.getBitmap() != null && PhotoThumbnailUtil.cachePageBitmap(albumId, p, portrait, firstKey, middleKey, lastKey, p.getFrameCount(), PhotoSettings.getHighlightColor(), PhotoSettings.isCenterOnGrid(), PhotoSettings.getMaxImageSize()) != null) {
            p.close();
            PhotoThumbnailUtil.deleteCachedPages(albumId, p, portrait, firstKey, middleKey, lastKey, p.getFrameCount(), PhotoSettings.getHighlightColor(), PhotoSettings.isCenterOnGrid());
        }
    }

    /**
     * Advances scrolling and image animations by one frame, loads and unloads pages around the
     * current one, and opens the next image when an image was thrown off the screen.
     */
    public final void updateScroll() {
        remainingX = 0.0f;
        remainingY = 0.0f;
        rendererScrolling = false;
        keepAnimating = false;
        // Single mode only advances the renderer; the render request stays set while it moves.
        if (this.isSingleMode()) {
            if (this.renderer.computeScroll()) {
                this.requestRedraw();
            } else {
                this.drawRequest.set(false);
            }
            return;
        }
        if (this.canSwipe()) {
            rendererScrolling = this.renderer.computeScroll();
        }
        try {
            this.pageLock.lock();
            // Once the finger is up, a target past either end is pulled back to the limit with
            // getTapSensitivity() as the ease factor; while dragging the rubber band may pass the
            // limits.
            if (targetY > this.statusBarHeight && !this.dragging) {
                targetY = this.statusBarHeight;
                scrollYDuration = PhotoSettings.getTapSensitivity();
            }
            if (targetY < -this.maxScrollY && !this.dragging) {
                targetY = -this.maxScrollY;
                scrollYDuration = PhotoSettings.getTapSensitivity();
            }
            if (targetX > 0.0f && !this.dragging) {
                targetX = 0.0f;
                scrollXDuration = PhotoSettings.getTapSensitivity();
            }
            if (targetX < -this.maxScrollX && !this.dragging) {
                targetX = -this.maxScrollX;
                scrollXDuration = PhotoSettings.getTapSensitivity();
            }
            // Each frame moves 1/duration of what is left, so the ease slows down: 90 px left with
            // duration 6 gives steps of 15, 12.5, 10.4 and so on until under 3 px, when it snaps
            // to the target.
            remainingX = targetX - offsetX;
            remainingY = targetY - offsetY;
            // An ease cancels any fling and, for albums with more than 5 pages, sends the position
            // once per ease.
            if (scrollYDuration > 0) {
                this.scroller.forceFinished(true);
                if (!this.flingStarted && this.hasManyPages()) {
                    this.sendPosition(currentIndex + 1);
                }
                this.flingStarted = true;
            }
            // A running fling drives offsetY directly and drags the target with it, so no ease
            // pulls it back.
            if (scroller.computeScrollOffset()) {
                offsetY = scroller.getCurrY();
                targetY = offsetY;
            }
            if (scrollYDuration > 0) {
                offsetY += remainingY / scrollYDuration;
                if (Math.abs(remainingY) < 3.0f) {
                    offsetY = targetY;
                    scrollYDuration = 0;
                    this.flingStarted = false;
                }
            }
            if (scrollXDuration > 0) {
                offsetX += remainingX / scrollXDuration;
                if (Math.abs(remainingX) < 3.0f) {
                    offsetX = targetX;
                    scrollXDuration = 0;
                }
            }
            currentIndex = currentPage.get();
            // When the current page is within two of the last created page and items remain, one
            // more page is appended per frame, except while the grid is pulled past its top.
            if (offsetY <= statusBarHeight && currentIndex + 2 >= pages.size() && pendingPages > 0) {
                this.addPage(true);
            }
            // On a page change, pages that left the kept window on the far side are unloaded. With
            // getPreviewCount() at 5, going from page 5 to 6 unloads page 6 + 2 - 5 - 1 = 2, and
            // going from 4 to 3 unloads page 3 - 2 + 5 + 1 = 7.
            if (currentIndex != lastPage.get()) {
                indexDelta = currentIndex - lastPage.get();
                lastPage.set(currentIndex);
                int startPage;
                int endPage;
                if (indexDelta > 0) {
                    startPage = currentIndex + 2 - PhotoSettings.getPreviewCount() - indexDelta;
                    endPage = currentIndex + 2 - PhotoSettings.getPreviewCount() - 1;
                } else {
                    startPage = currentIndex - 2 + PhotoSettings.getPreviewCount() + 1;
                    endPage = currentIndex - 2 + PhotoSettings.getPreviewCount() + -indexDelta;
                }
                System.nanoTime();
                int pageIndex = 0;
                for (ThumbnailPage p : this.pages) {
                    if (pageIndex >= startPage && pageIndex <= endPage && !p.isUnloaded()) {
                        try {
                            p.unload();
                        } catch (Exception ex) {
                        }
                    }
                    ++pageIndex;
                }
                System.nanoTime();
                if (currentIndex >= 0 && currentIndex < this.pages.size()) {
                    this.queuePageTask(1, this.pages.get(currentIndex), 1, 0);
                }
                if (this.hasManyPages()) {
                    this.sendPosition(currentIndex);
                }
            }
            if (scrollXDuration > 0 || scrollYDuration > 0 || !this.scroller.isFinished()) {
                keepAnimating = true;
            }
        } finally {
            this.pageLock.unlock();
        }
        // Thrown images are released in the loop but removed from openImages only afterwards, so
        // the list is not changed while it is iterated.
        this.finishedImages = null;
        this.pendingTarget = null;
        this.pendingItem = null;
        this.hasImages = false;

        try {
            this.imagesLock.lock();
            for (PhotoRenderer img : openImages) {
                this.hasImages = true;
                if (img.isOutOfBounds()) {
                    if (finishedImages == null) {
                        finishedImages = new ArrayList<PhotoRenderer>(1);
                    }
                    // Only a browsable image leads to a neighbour being opened; its gesture state
                    // and item are kept for that step.
                    if (img.isOutOfBounds() && img.isEnabled()) {
                        pendingTarget = img.getGestureState();
                        if (MediaStoreUris.isProviderType(img.getSourceType())) {
                            pendingItem = new MediaItem(img.getPageIndex(), img.getSourceId(),
                                    img.getSourceType(), img.getTimestamp(), img.getOrientation());
                        } else {
                            pendingItem = new MediaItem(img.getUri(), img.getSourceType(), img.getOrientation());
                        }
                    }
                    img.release();
                    finishedImages.add(img);
                    keepAnimating = true;
                } else if (img.isBusy()) {
                    img.updateAnimations();
                    keepAnimating = true;
                }
            }
            if (finishedImages != null) {
                for (PhotoRenderer img : finishedImages) {
                    openImages.remove(img);
                }
                finishedImages.clear();
            }
            // Fade the dim overlay in while images are open and out when they are gone
            if (PhotoSettings.isDimBackground()) {
                // With dim alpha 200 and step 20 the alpha goes 0, 20, 40 up to 180, then to 200
                // (as 200 << 24 with RGB cleared), and the branch stops. If the step does not
                // divide evenly, the last step jumps to getDimAlpha() itself.
                if (hasImages) {
                    int alpha = Color.alpha(overlayColor.get());
                    if (alpha < Color.alpha(PhotoSettings.getDimAlpha())) {
                        flashing.compareAndSet(false, true);
                        int color = overlayStep.get() + alpha > Color.alpha(PhotoSettings.getDimAlpha())
                                ? PhotoSettings.getDimAlpha()
                                : (alpha + overlayStep.get()) << 24 & ~0xffffff;
                        overlayColor.set(color);
                        if (overlayColor.get() == PhotoSettings.getBlackColor()) {
                            overlayDone.compareAndSet(false, true);
                        }
                        keepAnimating = true;
                    }
                } else if (flashing.get()) {
                    overlayDone.compareAndSet(true, false);
                    int alpha = Color.alpha(overlayColor.get());
                    if (alpha > 0) {
                        flashing.compareAndSet(false, true);
                        int color = alpha - overlayStep.get() < 0
                                ? 0
                                : (alpha - overlayStep.get()) << 24 & ~0xffffff;
                        overlayColor.set(color);
                        keepAnimating = true;
                    } else {
                        flashing.set(false);
                    }
                }
            }
        } finally {
            this.imagesLock.unlock();
        }
        // A throw with vx <= 0 opens the next item and sets the browse direction forward,
        // otherwise the previous one. At the end of the album, outside select mode, the user is
        // told and the closed-all messages are sent.
        if (finishedImages != null && pendingTarget != null) {
            MediaItem nextItem;
            if (pendingTarget.vx <= 0) {
                nextItem = this.dataSource.getNextItem(pendingItem);
                this.fullSizeMode.set(true);
            } else {
                nextItem = this.dataSource.getPreviousItem(pendingItem);
                this.fullSizeMode.set(false);
            }
            if (nextItem != null) {
                this.openItemWithAnim(nextItem, pendingTarget);
            } else if (!this.selectMode) {
                this.showMessage(ResourceIds.Strings.selected_image_no_more);
                this.onAllClosed();
            }
        }
        // Moving images or pages re-arm the page pass, a moving strip only the strip pass, and
        // otherwise the render request is cleared.
        if (keepAnimating) {
            this.markNeedsDraw();
        } else if (rendererScrolling) {
            this.needsRedrawLater.compareAndSet(false, true);
            this.requestRedraw();
        } else {
            this.drawRequest.set(false);
        }
    }

    /**
     * Stops loads and sets restoring so destroy leaves the images alone; the openImages list
     * itself goes into the state via setThumbnails.
     */
    public final synchronized GalleryState saveState() {
        GalleryState state = new GalleryState();
        this.cancelLoads.set(true);
        this.restoring = true;
        try {
            this.renderer.syncPosition(state);
            state.setBid(this.getAlbum());
            if (this.keepImages.get()) {
                if (this.dataSource.isAlbumCacheReady()) {
                    state.setAlbumIdCache(this.dataSource.getReadyAlbumCache());
                }
                state.setThumbExtCache(this.dataSource.acquireImageIdWindow());
                state.setThumbIntCache(this.dataSource.acquireBucketIdWindow());
                state.setVideoThumbCache(this.dataSource.acquireVideoIdWindow());
                state.setGalleryCache(this.dataSource.acquireVideoBucketWindow());
            }
            state.setShuffle(this.dataSource.getCurrentTask());
            state.setAlbumName(this.lastUri.get());
            state.setSensor(this.sensor);
            state.setCurrentHeight(this.viewHeight);
            state.setCurrentWidth(this.viewWidth);
            state.setCurrentUpH(this.sideB);
            state.setCurrentUpV(this.sideA);
            state.setSlideshow(this.selectMode);
            state.setMode(this.viewMode.get());
            try {
                this.pageLock.lock();
                // A restored state that openAlbum has not applied yet is returned as it is, in
                // place of the state built so far.
                if (this.pendingState != null) {
                    return this.pendingState;
                }
                state.setTnIndex(this.getCurrentIndex());
            } catch (Exception ex) {
                AppLog.logError(LOG_TAG, ex, null);
            } finally {
                this.pageLock.unlock();
            }
            try {
                this.imagesLock.lock();
                state.setThumbnails(this.openImages);
            } catch (Exception ex) {
                AppLog.logError(LOG_TAG, ex, null);
            } finally {
                this.imagesLock.unlock();
            }
        } catch (Exception e) {
            AppLog.logError(LOG_TAG, e, null);
        }
        return state;
    }

    public final int getCurrentIndex() {
        try {
            this.pageLock.lock();
            // Item index at the top of the screen: the current page's first index plus the number
            // of the frame at offsetY; 0 when that page does not exist or the lookup fails.
            if (this.currentPage.get() < this.pages.size()) {
                ThumbnailPage page = this.pages.get(this.currentPage.get());
                int index = page.findFrameAtOffset((int) offsetY).number;
                int first = page.getPageIndex();
                return first + index;
            }
        } catch (Exception e) {
            AppLog.logError(LOG_TAG, e, null);
        } finally {
            this.pageLock.unlock();
        }
        return 0;
    }

    public final int getBottomBarHeight() {
        return this.renderer.getBottomBarSpan();
    }

    public final void setDataSource(MediaAdapter source) {
        try {
            this.stateLock.lock();
            // Only the first non-null source is kept, but the renderer receives the argument on
            // every call, null or not.
            if (this.dataSource == null && source != null) {
                this.dataSource = source;
            }
        } finally {
            this.stateLock.unlock();
        }
        this.renderer.setPhotoSource(source);
    }

    public final void setAlbum(Album a) {
        this.currentAlbum.set(a);
    }

    public final Album getAlbum() {
        return this.currentAlbum.get();
    }

    public final int getPageCount() {
        try {
            this.pageLock.lock();
            return this.pages.size();
        } finally {
            this.pageLock.unlock();
        }
    }

    public final PhotoRenderer getLastImage() {
        try {
            this.imagesLock.lock();
            if (this.openImages.size() <= 0) {
                return null;
            }
            return this.openImages.getLast();
        } finally {
            this.imagesLock.unlock();
        }
    }

    /**
     * Sends the top image to the bottom of the stack; on an empty list removeLast throws
     * NoSuchElementException.
     */
    public final void moveLastToFirst() {
        try {
            this.imagesLock.lock();
            PhotoRenderer last = this.openImages.removeLast();
            this.openImages.addFirst(last);
        } finally {
            this.imagesLock.unlock();
        }
    }

    public final int getImageCount() {
        try {
            this.imagesLock.lock();
            return this.openImages.size();
        } finally {
            this.imagesLock.unlock();
        }
    }

    /**
     * Lowest image in the stack that is not animating, or null.
     */
    public final PhotoRenderer findFirstVisible() {
        try {
            this.imagesLock.lock();
            for (PhotoRenderer img : this.openImages) {
                if (!img.isBusy()) {
                    return img;
                }
            }
            return null;
        } finally {
            this.imagesLock.unlock();
        }
    }

    /**
     * Both set grid mode and differ only in whether the strip is shown.
     */
    public final void enterViewMode() {
        this.setViewMode(0);
        this.renderer.setHorizontal(true);
    }

    public final void exitViewMode() {
        this.setViewMode(0);
        this.renderer.setHorizontal(false);
    }

    public final void setViewModeNormal() {
        this.setViewMode(0);
    }

    public final void setViewModeAlt() {
        this.setViewMode(1);
    }

    public final int getRenderX() {
        return this.renderer.getItemCount();
    }

    public final int getRenderY() {
        return this.renderer.getContentLeft();
    }

    public final int getRenderWidth() {
        return this.renderer.getBottomBarSpan();
    }

    public final void clearRender() {
        this.renderer.stopScroll();
    }

    public final void stopFling() {
        this.scroller.forceFinished(true);
    }

    /**
     * Any value other than 0 or 1 is stored as 0; both passes are re-armed so the next frame shows
     * the new mode.
     */
    private void setViewMode(int value) {
        this.renderer.resetTouchState();
        if (value == 0) {
            this.viewMode.set(value);
        } else if (value == 1) {
            this.viewMode.set(value);
        } else {
            this.viewMode.set(0);
        }
        this.needsRedrawLater.compareAndSet(false, true);
        this.markNeedsDraw();
    }

    public final boolean isSingleMode() {
        return this.viewMode.get() == 1;
    }

    public final boolean canSwipe() {
        return this.viewMode.get() == 0 && this.renderer.isHorizontal();
    }

    public final int getRenderHeight() {
        return this.renderer.getHorizontalVisibleCount();
    }

    public final int getRenderSize() {
        return this.renderer.getSelectedItems().length;
    }

    public final boolean isIndexVisible(int num) {
        return this.renderer.isItemVisible(this.canSwipe(), num);
    }

    public final void setPosition(int num) {
        this.needsRedrawLater.compareAndSet(false, true);
        this.renderer.scrollToIndex(num);
    }

    public final void setUriString(String uriTxt) {
        this.lastUri.set(uriTxt);
    }

    public final void setMultiSelect(boolean flag) {
        try {
            this.pageLock.lock();
            this.multiSelect = flag;
        } finally {
            this.pageLock.unlock();
        }
    }

    public final void setMultiSelectStarted(boolean flag) {
        try {
            this.pageLock.lock();
            this.multiSelectStarted = flag;
        } finally {
            this.pageLock.unlock();
        }
    }

    public final void setShowCaption(boolean flag) {
        this.renderer.setMultiSelect(flag);
    }

    public final void setRenderVisible(boolean flag) {
        this.renderer.setAlternateAction(flag);
    }

    public final void setPickPending() {
        try {
            this.pageLock.lock();
            this.pickPending = true;
        } finally {
            this.pageLock.unlock();
        }
    }

    public final void setSelectMode(boolean flag) {
        try {
            this.pageLock.lock();
            this.selectMode = flag;
        } finally {
            this.pageLock.unlock();
        }
        this.markNeedsDraw();
    }

    public final boolean isSelectMode() {
        return this.selectMode;
    }

    public final void markSizeChanged() {
        this.sizeChanged.set(true);
    }

    public final synchronized void setHandler(Handler h) {
        this.handler = h;
        this.renderer.setHandler(h);
    }

    public final synchronized void setSensor(PhotoSensor s) {
        this.sensor = s;
    }

    /**
     * Applies size, sides, modes and album at once and keeps the state for openAlbum, which
     * restores the images and the thumbnail index.
     */
    public final synchronized void restoreState(GalleryState state) {
        this.pendingState = state;
        this.setAlbum(state.getBid());
        this.setUriString(state.getAlbumName());
        int viewW = state.getCurrentWidth();
        int viewH = state.getCurrentHeight();
        PhotoSensor.Side upH = state.getCurrentUpH();
        PhotoSensor.Side upV = state.getCurrentUpV();
        this.viewWidth = viewW;
        this.viewHeight = viewH;
        this.sideB = upH;
        this.sideA = upV;
        this.setSelectMode(state.isSlideshow());
        this.setViewMode(state.getMode());
        this.renderer.setPositionListener(state);
    }

    public final void setKeepImages(boolean flag) {
        this.keepImages.set(flag);
    }

    public final ImageEvent takeImageTask() throws InterruptedException {
        return this.taskQueue.take();
    }

    /**
     * Takes the next page task, waiting for a running fling to settle first. Tasks for pages that
     * are no longer near the current one are skipped.
     */
    public final PageEvent takePageTask() throws InterruptedException {
        PageEvent item = null;
        while (true) {
            try {
                // The queue is asked for a task relative to the current page.
                item = this.loadQueue.take(this.currentPage.get());
                int waited = 0;
                // For a non-negative getBatteryLow() the loop sleeps that many ms per step while a
                // fling runs; for a negative one it sleeps its absolute value but stops once the
                // fling is within half a view height of its end. Either way it waits at most 100
                // steps.
                if (PhotoSettings.getBatteryLow() >= 0) {
                    while (!this.scroller.isFinished()) {
                        if (waited++ >= 100) {
                            break;
                        }
                        Thread.sleep(PhotoSettings.getBatteryLow());
                    }
                } else {
                    while (!this.scroller.isFinished()) {
                        if (waited++ >= 100 || Math.abs(this.scroller.getCurrY() - this.scroller.getFinalY()) <= this.viewHeight / 2) {
                            break;
                        }
                        Thread.sleep(Math.abs(PhotoSettings.getBatteryLow()));
                    }
                }
                // Load-around tasks more than two pages from the current one, and other tasks for
                // released or unloaded pages, are dropped and the next is taken; after a full
                // 100-step wait the task is returned as it is.
                boolean acceptable = true;
                if (item != null) {
                    ThumbnailPage thumbnailPage = item.getPage();
                    if (item.getAction() == 1) {
                        if (Math.abs(thumbnailPage.getPageNumber() - this.currentPage.get()) > 2) {
                            acceptable = false;
                        }
                    } else if (thumbnailPage != null && (thumbnailPage.isReleased() || thumbnailPage.isUnloaded())) {
                        acceptable = false;
                    }
                }
                if (acceptable || waited >= 100) {
                    return item;
                }
            } catch (InterruptedException e) {
                throw e;
            } catch (Exception ex) {
                AppLog.logError(LOG_TAG, ex, null);
                return item;
            }
        }
    }

    public final Bitmap getPlaceholderBitmap() {
        return this.dataSource.getInvalidIcon();
    }

    public final Bitmap getOverlayBitmap() {
        return this.dataSource.getVideoIcon();
    }

    public final Bitmap getSelectionBitmap() {
        return this.dataSource.getMarkIcon();
    }

    /**
     * True as soon as any page's selectFrame accepts the state.
     */
    public final boolean containsItem(ViewState state) {
        try {
            this.pageLock.lock();
            for (ThumbnailPage p : this.pages) {
                if (p.selectFrame(state)) {
                    return true;
                }
            }
        } catch (Exception ex) {
            AppLog.logError(LOG_TAG, ex, null);
            return false;
        } finally {
            this.pageLock.unlock();
        }
        return false;
    }

    /**
     * Builds MediaItems from the selected frames of every page in page order, store items by id
     * and the rest by file reference.
     */
    public final MediaItem[] getAllItems() {
        ArrayList<MediaItem> itemCache = new ArrayList<MediaItem>();
        try {
            this.pageLock.lock();
            for (ThumbnailPage p : this.pages) {
                ViewState[] allFrames = p.getSelectedFrames();
                MediaItem mi = null;
                for (int i = 0; i < allFrames.length; ++i) {
                    try {
                        int sourceType = MediaStoreUris.toThumbnailType(allFrames[i].type);
                        if (MediaStoreUris.isProviderType(sourceType)) {
                            mi = new MediaItem(allFrames[i].id, allFrames[i].rotation, sourceType, allFrames[i].longId, allFrames[i].orientation);
                        } else {
                            mi = new MediaItem(allFrames[i].photoRef, sourceType, allFrames[i].orientation);
                        }
                    } catch (Exception ex) {
                        AppLog.logError(LOG_TAG, ex, null);
                    }
                    if (mi != null) {
                        itemCache.add(mi);
                    }
                }
            }
        } catch (Exception ex) {
            AppLog.logError(LOG_TAG, ex, null);
        } finally {
            this.pageLock.unlock();
        }
        return itemCache.toArray(new MediaItem[itemCache.size()]);
    }

    /**
     * Builds MediaItems for the opened images in stacking order, store images by id and the rest
     * by path.
     */
    public final MediaItem[] getOpenItems() {
        ArrayList<MediaItem> miList = new ArrayList<MediaItem>();
        try {
            this.imagesLock.lock();
            MediaItem mi = null;
            for (PhotoRenderer img : this.openImages) {
                try {
                    if (img.isProviderSource()) {
                        mi = new MediaItem(img.getPageIndex(), img.getSourceId(), img.getSourceType(), img.getTimestamp(), img.getOrientation());
                    } else {
                        mi = new MediaItem(img.getUri(), img.getSourceType(), img.getOrientation());
                    }
                } catch (Exception ex) {
                    AppLog.logError(LOG_TAG, ex, null);
                }
                if (mi != null) {
                    miList.add(mi);
                }
            }
        } finally {
            this.imagesLock.unlock();
        }
        return miList.toArray(new MediaItem[miList.size()]);
    }

    public final GalleryItem[] getRenderRects() {
        return this.renderer.getSelectedItems();
    }

    public final void setRenderSize(int num) throws AlbumConversionException {
        this.renderer.reloadItem(num);
        this.renderer.recalculateLayout();
        this.markNeedsDraw();
    }

    public final void resetZoom() {
        this.setZoom(0);
    }

    /**
     * Reloads the renderer and drops any restored state that was still pending.
     */
    public final void setZoom(int num) {
        this.renderer.reload(num);
        this.pendingState = null;
    }

    /**
     * Stops pending loads, loads the album into the data source (falling back to the default album),
     * restores saved images if any, and rebuilds the first thumbnail pages.
     */
    public final boolean openAlbum(Album album, int targetIndex, boolean resetImages) {
        try {
            this.stateLock.lock();
            try {
                // Stops the loaders before touching pages: both queues are cleared, the method
                // spins until the page loader stops reporting busy, then loads are allowed again.
                this.cancelLoads.set(true);
                this.loadQueue.clear();
                this.taskQueue.clear();
                do {
                } while (this.loadThread.isBusy());
                this.cancelLoads.set(false);
            } catch (Exception ex) {
                AppLog.logError(LOG_TAG, ex, null);
            }
            this.sendPanelHidden();
            this.setAlbum(album);
            // resetImages closes everything; otherwise a pending state supplies the opened images,
            // refitted to the current size and sides and queued for quality 30.
            if (resetImages) {
                this.clearImages();
            } else if (this.pendingState != null) {
                try {
                    this.imagesLock.lock();
                    this.openImages = this.pendingState.getThumbnails();
                    for (PhotoRenderer img : this.openImages) {
                        // PhotoSettings.isBntv250() picks fitToView, outside select mode or for
                        // auto-fit images, over rotateToFit.
                        if (PhotoSettings.isBntv250() && (!this.selectMode || img.isAutoFit())) {
                            img.fitToView(this.viewWidth, this.viewHeight, this.sideB, this.sideA);
                        } else {
                            img.rotateToFit(this.viewWidth, this.viewHeight, this.sideB, this.sideA);
                        }
                        this.queueLoad(img, 30);
                    }
                    if (this.openImages.size() > 0) {
                        if (PhotoSettings.isShowDataOverlay()) {
                            this.sendImageInfo(this.openImages.getLast());
                        }
                        this.sendClearSelection();
                        this.sendLayoutState(true);
                    } else {
                        if (this.selectMode) {
                            this.sendClearSelection();
                        } else {
                            this.sendMenuState(false);
                        }
                        PhotoUtil.sendBundleMessage(this.handler, 16, album.toBundle(), 0);
                    }
                } finally {
                    this.imagesLock.unlock();
                }
            }
            this.clearGestureFlags();
            boolean loaded;
            // An album whose isMinId() is true reloads all items; any other is filtered. A failed
            // or empty filter falls back to the settings' default album unless it is the same or
            // Integer.MIN_VALUE, then to the Integer.MIN_VALUE album, unless that one is hidden,
            // when startup mode becomes 1 and opening fails.
            if (album.isMinId()) {
                loaded = this.dataSource.reload();
            } else {
                loaded = this.dataSource.applyFilter(album);
                if (!loaded || this.dataSource.getItemCount() <= 0) {
                    int defaultAlbumId = PhotoSettings.getDamValue();
                    if (album.getAlbumId() != defaultAlbumId && defaultAlbumId != Integer.MIN_VALUE) {
                        this.showMessageRes(ResourceIds.Strings.err_cannot_load_selected_album, false);
                        this.setAlbum(new Album(defaultAlbumId));
                        loaded = this.dataSource.applyFilter(this.getAlbum());
                    }
                    if (!loaded || this.dataSource.getItemCount() <= 0) {
                        if (PhotoSettings.isAlbumHidden(Integer.MIN_VALUE)) {
                            PhotoSettings.setStartupMode(this.context, 1);
                            loaded = false;
                        } else {
                            this.showMessageRes(ResourceIds.Strings.err_cannot_load_default_album, false);
                            this.setAlbum(new Album(Integer.MIN_VALUE));
                            loaded = this.dataSource.reload();
                        }
                    }
                }
            }
            if (!loaded) {
                this.showMessage(ResourceIds.Strings.err_zero_photo_in_album);
                return false;
            }
            // A loaded but empty album shows the message and continues without pages.
            if (this.dataSource.getItemCount() <= 0) {
                this.showMessage(ResourceIds.Strings.err_zero_photo_in_album);
            }

            int renderCount = this.dataSource.getItemCount();
            try {
                this.pageLock.lock();
                this.scroller.forceFinished(true);
                this.clearPages();
                // All items become pending and the grid returns to its top; lastPage -1 makes the
                // first updateScroll see a page change and queue the load-around task for page 0.
                this.pendingPages = renderCount;
                this.totalPages = renderCount;
                this.maxScrollY = this.statusBarHeight;
                this.maxScrollX = 0.0f;
                this.offsetY = this.statusBarHeight;
                this.currentPage.set(0);
                this.lastPage.set(-1);
                this.pageCount.set(0);
                this.targetY = this.statusBarHeight;
                this.scrollYDuration = 0;
                this.tapPending = false;
                this.tapAction = false;
                this.longPressAction = false;
                this.multiSelect = false;
                this.multiSelectStarted = false;
                this.slidingAlbum = false;
                this.busy = false;
                this.needsDraw.compareAndSet(false, true);
                this.needsRedrawLater.compareAndSet(false, true);
                // A restored thumbnail position takes precedence over the requested index.
                if (this.pendingState != null) {
                    targetIndex = this.pendingState.getTnIndex();
                }
                ThumbnailPage inserted = null;
                // Up to three pages are created; only the first is loaded here, and the others are
                // filled later by load-around tasks.
                for (int i = 0; i <= 2 && this.pendingPages > 0; ++i) {
                    if (i == 0) {
                        inserted = this.addPage(false);
                        this.loadPage(inserted, false);
                    } else {
                        inserted = this.addPage(true);
                    }
                }
                // maxScrollY = statusBarHeight + page heights - view height - statusBarHeight +
                // gapPx, floored at -statusBarHeight. Three pages of 1200 in a 1920 view with a
                // 100 status bar and a 4 gap give 100 + 3600 - 1920 - 100 + 4 = 1684; pages added
                // later raise it further.
                if (inserted != null) {
                    this.maxScrollY -= (float) this.getHeight();
                    this.maxScrollY -= (float) this.statusBarHeight;
                    this.maxScrollY += (float) this.gapPx;
                    if (this.maxScrollY < (float) (-this.statusBarHeight)) {
                        this.maxScrollY = (float) (-this.statusBarHeight);
                    }
                    this.scrollToPos(targetIndex);
                    this.pageCount.set((int) FloatMath.ceil((float) renderCount / inserted.getCapacity()));
                }
            } catch (Exception ex) {
                AppLog.logError(LOG_TAG, ex, null);
            } finally {
                // The restored state is dropped even on failure, so it is applied at most once.
                this.pendingState = null;
                this.pageLock.unlock();
            }
        } catch (Exception e) {
            AppLog.logError(LOG_TAG, e, null);
            this.showMessage(ResourceIds.Strings.err_cannot_load_default_album);
            return false;
        } finally {
            this.stateLock.unlock();
        }
        return true;
    }

    /**
     * Page num starts at the first page's capacity times num; with no pages the grid goes to its
     * top.
     */
    public final void scrollToPage(int num) {
        try {
            this.pageLock.lock();
            if (!this.pages.isEmpty()) {
                this.scrollToPos(this.pages.get(0).getCapacity() * num);
            } else {
                this.scrollToPos(0);
            }
        } catch (Exception ex) {
            AppLog.logError(LOG_TAG, ex, null);
        } finally {
            this.pageLock.unlock();
        }
    }

    /**
     * Scrolls so that the item with the given index is at the top, adding pages as needed.
     */
    private void scrollToPos(int itemIndex) {
        ThumbnailPage useFrame = null;
        try {
            if (itemIndex < 0) {
                itemIndex = 0;
            }
            this.pageLock.lock();
            // Finds the first page whose last item index reaches itemIndex; if none does, pages
            // are appended until one does or no items remain.
            for (ThumbnailPage p : this.pages) {
                if (p.getPageIndex() + p.getFrameCount() - 1 >= itemIndex) {
                    useFrame = p;
                    break;
                }
            }
            if (useFrame == null) {
                while (this.pendingPages > 0) {
                    ThumbnailPage inserted = this.addPage(true);
                    if (inserted.getPageIndex() + inserted.getFrameCount() - 1 >= itemIndex) {
                        useFrame = inserted;
                        break;
                    }
                }
            }
            if (useFrame != null) {
                // Makes sure two pages after the target exist: target page 4 with 5 pages gives
                // extra = 4 + 2 - 5 + 1 = 2, adding pages 5 and 6.
                int extra = useFrame.getPageNumber() + 2 - this.pages.size() + 1;
                for (int i = 0; this.pendingPages > 0 && i < extra; ++i) {
                    this.addPage(true);
                }
                if (useFrame.getPageIndex() + useFrame.getFrameCount() - 1 >= itemIndex) {
                    // Puts the frame at the top of the screen: offsetY is minus the frame's y
                    // within the page plus the page's offset.
                    ViewState frame = useFrame.getFrame(itemIndex - useFrame.getPageIndex());
                    int pageTop = useFrame.getIndexOffset();
                    this.offsetY = -(frame.y + pageTop);
                }
            }
            // Never past the bottom limit, and at the bottom when no page holds the index.
            if (useFrame == null || this.offsetY < -this.maxScrollY) {
                this.offsetY = -this.maxScrollY;
            }
            this.currentPage.set(this.getScrollPage());
        } catch (Exception ex) {
            AppLog.logError(LOG_TAG, ex, null);
        } finally {
            this.pageLock.unlock();
        }
        this.markNeedsDraw();
    }

    private int getScrollPage() {
        try {
            this.pageLock.lock();
            // Assumes every page has the height of page 0. Example: offsetY -2500, status bar 100
            // and page height 1200 give floor(2600 / 1200) = 2.
            if (this.offsetY >= (float) this.statusBarHeight) {
                return 0;
            }
            if (this.pages.isEmpty()) {
                return 0;
            }
            ThumbnailPage p = this.pages.get(0);
            return (int) Math.floor(Math.abs((this.offsetY - (float) this.statusBarHeight) / (float) p.getPageHeight()));
        } catch (Exception ex) {
            AppLog.logError(LOG_TAG, ex, null);
        } finally {
            this.pageLock.unlock();
        }
        return 0;
    }

    public final boolean tryZoomIn() {
        try {
            this.imagesLock.lock();
            if (this.openImages.size() <= 0) {
                return false;
            }
            PhotoRenderer currentImg = this.openImages.getLast();
            // Smaller step below scale 1. When zoomIn returns at least 1.2 and the image is below
            // 40, quality 40 is requested once per gesture.
            float ratio = currentImg.zoomIn(currentImg.getRenderScale() < 1.0f ? 0.25f : 0.7f);
            if (ratio >= 1.2f && currentImg.getViewMode() < 40 && !this.zoomedRecently) {
                this.zoomedRecently = true;
                this.queueTask(1, currentImg, 40, 20);
            }
        } catch (Exception ex) {
            AppLog.logError(LOG_TAG, ex, null);
            return false;
        } finally {
            this.imagesLock.unlock();
        }
        this.markNeedsDraw();
        return true;
    }

    public final boolean tryZoomOut() {
        boolean zoomed = false;
        boolean failed = false;
        try {
            float step = 0.7f;
            this.imagesLock.lock();
            if (this.openImages.size() <= 0) {
                failed = true;
            } else {
                PhotoRenderer currentImg = this.openImages.getLast();
                float cur = currentImg.getRenderScale();
                // Step 0.25 at or below scale 1; between 1 and 1.7 the step is scale - 0.75 (1.5
                // gives 0.75), above that 0.7. The result is whether zoomOut returned a
                // non-negative value.
                if (cur <= 1.0f) {
                    step = 0.25f;
                } else if (cur - 0.7f < 1.0f) {
                    step = cur - 0.75f;
                }
                zoomed = currentImg.zoomOut(step) >= 0.0f;
            }
        } catch (Exception ex) {
            AppLog.logError(LOG_TAG, ex, null);
            failed = true;
        } finally {
            this.imagesLock.unlock();
        }
        // No image open or an error: false, and the title is cleared in select mode.
        if (failed) {
            if (this.selectMode) {
                this.sendTitleClear();
            }
            return false;
        }
        this.markNeedsDraw();
        return zoomed;
    }

    public final void updatePages() {
        try {
            this.pageLock.lock();
            for (ThumbnailPage p : this.pages) {
                p.clearSelection();
            }
        } catch (Exception ex) {
            AppLog.logError(LOG_TAG, ex, null);
        } finally {
            this.pageLock.unlock();
            this.markNeedsDraw();
        }
    }

    public final void clearRenderCache() {
        this.renderer.refreshItems();
    }

    @Override
    protected ContextMenu.ContextMenuInfo getContextMenuInfo() {
        ContextInfo ci = new ContextInfo();
        // Single mode gives menu type 2 with the long-pressed strip item and index; grid mode
        // gives type 3 with the touched image while images are open, else type 1.
        if (this.isSingleMode()) {
            ci.item = this.renderer.getLongPressedInfo();
            ci.menuType = 2;
            ci.index = this.renderer.getLongPressedIndex();
        } else {
            ci.item = this.renderer.getTappedInfo();
            this.getLastImage();
            if (this.contextImage != null && this.getImageCount() > 0) {
                ci.menuType = 3;
                ci.image = this.contextImage;
            } else {
                ci.menuType = 1;
            }
        }
        return ci;
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        // Losing focus pauses the workers, gaining it resumes them.
        if (!hasWindowFocus) {
            this.pause();
        }
        if (hasWindowFocus) {
            this.resume();
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // The running flag keeps the image thread from being started a second time, which Thread
        // does not allow.
        if (!this.thumbThread.isRunning()) {
            this.thumbThread.setRunning(true);
            this.thumbThread.start();
        }
        this.renderer.startThread();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
        // Old sides are kept, then refreshed from the sensor before sizes and slops are worked
        // out.
        if (this.sensor != null) {
            this.prevSideA = this.sideA;
            this.prevSideB = this.sideB;
            this.sensor.updateOrientation(this.context);
            this.sideA = this.sensor.getVerticalSide();
            this.sideB = this.sensor.getHorizontalSide();
        }
        if (PhotoSettings.isHoneycombOrLater()) {
            this.statusBarHeight = ActionBarManager.getActionBarHeight((Activity) this.context);
        } else {
            this.statusBarHeight = 0;
        }
        // A size change when flagged, when the size differs, or on the first call with both
        // previous sizes 0.
        boolean sizeChange = this.sizeChanged.get() || w != this.viewWidth || h != this.viewHeight || this.prevWidth == 0 && this.prevHeight == 0;
        if (sizeChange) {
            boolean destroy = this.sizeChanged.getAndSet(false);
            // The previous size falls back to the new one when none was known yet.
            this.prevWidth = this.viewWidth == 0 ? w : this.viewWidth;
            this.prevHeight = this.viewHeight == 0 ? h : this.viewHeight;
            this.viewWidth = w;
            this.viewHeight = h;
            // Slops scale with density and are capped by the width, the swipe slop at 70% and the
            // diagonal slop at 60%: a 720-pixel width caps them at 504 and 432.
            this.swipeSlop = PhotoUtil.scaleInt(350, this.density);
            if (this.swipeSlop > 0.7f * w) {
                this.swipeSlop = (int) FloatMath.floor(0.7f * w);
            }
            this.tapSlop = PhotoUtil.scaleInt(200, this.density);
            if (this.tapSlop > 0.6f * w) {
                this.tapSlop = (int) FloatMath.floor(0.6f * w);
            }
            this.flingSlop = PhotoUtil.scaleInt(100, this.density);
            if (this.flingSlop > w * 100) {
                this.flingSlop = (int) FloatMath.floor(w * 100);
            }
            // The top gradient runs from opaque (-1) at the status bar edge to transparent
            // smallGapPx lower, so DST_OUT erases most at the edge; the bottom one mirrors it over
            // the last smallGapPx rows.
            LinearGradient gradient = new LinearGradient(0.0f, (float) this.statusBarHeight, 0.0f, (float) (this.statusBarHeight + this.smallGapPx), -1, 0, Shader.TileMode.CLAMP);
            this.topFadePaint.setShader(gradient);
            gradient = new LinearGradient(0.0f, (float) (h - this.smallGapPx), 0.0f, (float) h, 0, -1, Shader.TileMode.CLAMP);
            this.bottomFadePaint.setShader(gradient);
            try {
                this.renderer.resize(w, h);
                // The draw and page threads are started on the first size change only.
                if (!this.drawThread.isRunning()) {
                    this.drawThread.setRunning(true);
                    this.drawThread.start();
                }
                if (!this.loadThread.isRunning()) {
                    this.loadThread.setRunning(true);
                    this.loadThread.start();
                }
                Album album = this.getAlbum();
                // A pending URI forces grid mode, and when it names a bucket that bucket becomes
                // the album and the URI is consumed; without a URI the first call takes the
                // startup mode from settings.
                if (this.pendingUri.get().length() > 0) {
                    this.setViewMode(0);
                    int bucketId = UriUtil.getBucketId(this.pendingUri.get());
                    if (bucketId != 0) {
                        album = new Album(bucketId);
                        this.pendingUri.set("");
                    }
                } else if (this.viewMode.get() == -1) {
                    this.setViewMode(PhotoSettings.getStartupModeValue());
                }
                // Grid mode asks for the album with message 17, destroy_images true only when the
                // change was forced; single mode sends 32.
                if (!this.isSingleMode()) {
                    Bundle albumBundle = album.toBundle();
                    albumBundle.putBoolean("destroy_images", destroy);
                    PhotoUtil.sendBundleMessage(this.handler, 17, albumBundle, 0);
                } else {
                    PhotoUtil.sendStringMessage(this.handler, 32, "");
                }
            } catch (Exception ex) {
                AppLog.logError(LOG_TAG, ex, null);
            }
        } else {
            this.markNeedsDraw();
        }
        // Open the file or content URI the view was started with
        if (!this.isSingleMode() && this.pendingUri.get().length() > 0) {
            try {
                int uriType = MediaStoreUris.typeOfUri(this.pendingUri.get());
                this.lastUri.set(this.pendingUri.get());
                String uriPath = this.pendingUri.get();
                // For file image URIs the decoded path is tried first, then the raw one; if only
                // the raw path exists, the URI is rebuilt from it.
                if (MediaStoreUris.isFileImageType(uriType)) {
                    String decodedPath = UriUtil.fileUriToPath(uriPath, true);
                    if (StorageUtils.fileExists(new File(decodedPath))) {
                        AppLog.logDebug(LOG_TAG, null, "surfaceChanged - file exists, decodedFilePath: " + decodedPath);
                    } else {
                        AppLog.logDebug(LOG_TAG, null, "surfaceChanged - file does NOT exists, try not to decode - decodedFilePath: " + decodedPath);
                        String fullPath = UriUtil.fileUriToPath(uriPath, false);
                        if (StorageUtils.fileExists(new File(fullPath))) {
                            AppLog.logDebug(LOG_TAG, null, "surfaceChanged - file exists, fullPath: " + fullPath);
                            uriPath = UriUtil.toFileUri(fullPath);
                        } else {
                            AppLog.logDebug(LOG_TAG, null, "surfaceChanged - file does not exist, just pass uri through: " + uriPath);
                        }
                    }
                }
                int finalType;
                // A file that is also in the media store switches to its store URI: images are
                // looked up as type 1 and, with internal storage on and no match, as type 2;
                // videos as 5 and then 6. Without a match the URI keeps its own type.
                if (MediaStoreUris.isFileImageType(uriType)) {
                    File file = new File(UriUtil.fileUriToPath(uriPath, true));
                    int storedId = 0;
                    finalType = 0;
                    if (MediaStoreUris.isImageType(uriType)) {
                        finalType = 1;
                        storedId = this.dataSource.findImageId(file, 1);
                        if (storedId <= 0 && PhotoSettings.isInternalStorage()) {
                            finalType = 2;
                            storedId = this.dataSource.findImageId(file, 2);
                        }
                    } else if (MediaStoreUris.isVideoType(uriType)) {
                        finalType = 5;
                        storedId = this.dataSource.findVideoId(file, 5);
                        if (storedId <= 0 && PhotoSettings.isInternalStorage()) {
                            finalType = 6;
                            storedId = this.dataSource.findVideoId(file, 6);
                        }
                    }
                    if (storedId > 0) {
                        Uri storedUri = ContentUris.withAppendedId(MediaStoreUris.uriForType(finalType), storedId);
                        this.pendingUri.set(storedUri.toString());
                    } else {
                        finalType = uriType;
                    }
                } else {
                    finalType = uriType;
                }
                boolean pendingHandled;
                // Store images open by id and store videos go out as message 26; store URIs
                // without a positive id or of another type are reported invalid. Non-store images
                // and other types open by path, and non-store videos go out as message 26.
                if (MediaStoreUris.isProviderType(finalType)) {
                    int itemId = (int) ContentUris.parseId(Uri.parse(this.pendingUri.get()));
                    if (itemId > 0) {
                        if (MediaStoreUris.isImageType(finalType)) {
                            MediaItem tempItem = this.dataSource.getImageDetails(itemId, finalType);
                            this.openByIds(itemId, finalType, tempItem.timestamp, tempItem.orientation, null);
                            pendingHandled = true;
                        } else if (MediaStoreUris.isVideoType(finalType)) {
                            this.notifyUri(itemId, finalType);
                            pendingHandled = true;
                        } else {
                            pendingHandled = false;
                        }
                    } else {
                        pendingHandled = false;
                    }
                } else if (MediaStoreUris.isImageType(finalType)) {
                    this.openByKey(uriPath, finalType, null);
                    pendingHandled = true;
                } else if (MediaStoreUris.isVideoType(finalType)) {
                    PhotoUtil.sendStringMessage(this.handler, 26, uriPath);
                    pendingHandled = true;
                } else {
                    this.openByKey(uriPath, finalType, null);
                    pendingHandled = true;
                }
                if (!pendingHandled) {
                    this.showMessage(ResourceIds.Strings.err_invalid_file_format);
                }
                // The URI is cleared after one attempt, whatever the outcome.
                this.pendingUri.set("");
            } catch (Exception ex) {
                AppLog.logError(LOG_TAG, ex, null);
                this.showMessage(ResourceIds.Strings.err_image_load);
            }
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }

    /**
     * Wakes the render thread to draw a new frame.
     */
    public final void requestRedraw() {
        // compareAndSet only sets the flag; notifyRender wakes the render thread on every call.
        this.drawRequest.compareAndSet(false, true);
        this.drawThread.notifyRender();
    }

    public final void markNeedsDraw() {
        this.needsDraw.compareAndSet(false, true);
        this.requestRedraw();
    }

    public final void setBusy(boolean flag) {
        try {
            this.pageLock.lock();
            this.busy = flag;
        } finally {
            this.pageLock.unlock();
        }
    }

    /**
     * Pauses active background threads when the view loses window focus.
     */
    public final synchronized void pause() {
        this.renderer.pauseThread();
        // The renderer is paused on every call, the worker threads only on the first.
        if (this.paused.compareAndSet(false, true)) {
            if (this.drawThread != null) {
                this.drawThread.pauseWork();
            }
            if (this.loadThread != null) {
                this.loadThread.pauseWork();
            }
            if (this.thumbThread != null) {
                this.thumbThread.pauseWork();
            }
        }
    }

    /**
     * Resumes active worker background tasks and triggers an updated redraw.
     */
    public final synchronized void resume() {
        this.renderer.resumeThread();
        if (this.paused.compareAndSet(true, false)) {
            if (this.drawThread != null) {
                this.drawThread.resumeWork();
            }
            if (this.loadThread != null) {
                this.loadThread.resumeWork();
            }
            if (this.thumbThread != null) {
                this.thumbThread.resumeWork();
            }
        }
        this.markNeedsDraw();
    }

    public final synchronized void restartRender() throws AlbumConversionException {
        this.renderer.recalculateLayout();
    }

    /**
     * Shuts down all threads, drains pages, clears opened images unless the state was saved,
     * and drops the handler.
     */
    public final synchronized void destroy() {
        this.renderer.shutdown();
        try {
            this.cancelLoads.set(true);
            this.scroller.forceFinished(true);
            // Each thread is told to stop and then resumed, so a paused thread can see the flag.
            this.drawThread.setRunning(false);
            this.drawThread.resumeWork();
            this.loadThread.setRunning(false);
            this.loadThread.resumeWork();
            this.thumbThread.setRunning(false);
            this.thumbThread.resumeWork();
            int attempt = 0;
            // Wakes each thread through its condition, then joins each for up to 200 ms; an
            // interruption of the calling thread retries once, and attempt = 10 ends the loop
            // after success.
            while (attempt < 2) {
                try {
                    try {
                        this.loadThread.interrupt();
                        this.loadLock.lock();
                        this.loadCondition.signalAll();
                    } finally {
                        if (this.loadLock.isLocked()) {
                            this.loadLock.unlock();
                        }
                    }
                    try {
                        this.thumbThread.interrupt();
                        this.queueLock.lock();
                        this.queueNotEmpty.signalAll();
                    } finally {
                        if (this.queueLock.isLocked()) {
                            this.queueLock.unlock();
                        }
                    }
                    try {
                        this.drawLock.lock();
                        this.drawCondition.signalAll();
                    } finally {
                        this.drawLock.unlock();
                    }
                    this.loadThread.join(200L);
                    this.thumbThread.join(200L);
                    this.drawThread.join(200L);
                    attempt = 10;
                } catch (InterruptedException ex) {
                    AppLog.logError(LOG_TAG, ex, null);
                    ++attempt;
                }
            }
        } catch (Exception ex) {
            AppLog.logError(LOG_TAG, ex, null);
        }
        // Then the fade is reset, pages released, images closed unless saveState ran, the gesture
        // tracker reset and the handler dropped.
        this.sendFadeReset();
        this.clearPages();
        if (!this.restoring) {
            this.clearImages();
        }
        this.gestureTracker.reset();
        this.handler = null;
    }

    private void clearPages() {
        try {
            // Pending page tasks go first, so none is left pointing at a released page.
            this.loadQueue.clear();
        } catch (Exception ex) {
            AppLog.logError(LOG_TAG, ex, null);
        }
        try {
            this.pageLock.lock();
            for (ThumbnailPage p : this.pages) {
                try {
                    p.release();
                } catch (Exception ex) {
                    AppLog.logError(LOG_TAG, ex, null);
                }
            }
            this.pages.clear();
        } catch (Exception ex) {
            AppLog.logError(LOG_TAG, ex, null);
        } finally {
            this.pageLock.unlock();
        }
    }

    /**
     * Drops pending image tasks, then closes every image.
     */
    public final void clearImages() {
        try {
            this.taskQueue.clear();
            this.closeImages(false);
        } catch (Exception ex) {
            AppLog.logError(LOG_TAG, ex, null);
        }
    }

    /**
     * Releases the preloaded neighbour, if any.
     */
    private void releaseDecode() {
        try {
            this.decodeLock.lock();
            if (this.cachedImage != null) {
                this.cachedImage.release();
                this.cachedImage = null;
            }
        } catch (Exception ex) {
            AppLog.logError(LOG_TAG, ex, null);
        } finally {
            this.decodeLock.unlock();
        }
    }

    public final void closeAllButLast() {
        try {
            this.taskQueue.clear();
            this.closeImages(true);
        } catch (Exception ex) {
            AppLog.logError(LOG_TAG, ex, null);
        }
    }

    public final void closeAll() {
        this.closeImages(false);
    }

    private void closeImages(boolean keepLast) {
        try {
            this.imagesLock.lock();
            PhotoRenderer last;
            // keepLast keeps the top image; all others are released and the list is rebuilt.
            // Without it the panel and menu messages go out outside select mode, and after the
            // preload is released the closed-all messages follow.
            if (keepLast && this.openImages.size() > 0) {
                last = this.openImages.getLast();
            } else {
                last = null;
            }
            for (PhotoRenderer img : this.openImages) {
                if (keepLast && last != null && img == last) {
                    continue;
                }
                try {
                    img.release();
                } catch (Exception ex) {
                    AppLog.logError(LOG_TAG, ex, null);
                }
            }
            this.openImages.clear();
            if (keepLast && last != null) {
                this.openImages.add(last);
            } else if (!this.selectMode) {
                this.sendPanelHidden();
                this.sendMenuState(false);
            }
        } catch (Exception ex) {
            AppLog.logError(LOG_TAG, ex, null);
        } finally {
            this.imagesLock.unlock();
        }
        this.releaseDecode();
        if (!keepLast) {
            this.onAllClosed();
        }
    }

    /**
     * The renderer gets the touch when it is already dragging, or when no page drag or image
     * gesture runs, the strip is shown and the touch is in its bottom bar.
     */
    private boolean shouldHandleTouch(MotionEvent ev) {
        return this.renderer.isDragging() || !this.dragging && !this.gestureActive && this.canSwipe() && this.renderer.isInBottomBar(ev.getX(), ev.getY());
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        try {
            // Strip and single-mode touches go to the gesture detector first, then to the
            // renderer.
            if (this.isSingleMode() || this.shouldHandleTouch(ev)) {
                if (this.gestureDetector.onTouchEvent(ev)) {
                    return true;
                }
                return this.renderer.onTouchEvent(ev);
            }
            // Image handling runs first unless a page drag is active; if it consumes nothing and
            // no image gesture runs, the gesture detector and then handleScroll get the event.
            if (!this.dragging && this.handleTouchDown(ev) || !this.gestureActive && this.gestureDetector.onTouchEvent(ev)) {
                return true;
            }
            if (!this.gestureActive) {
                this.handleScroll(ev);
                return true;
            }
        } catch (Exception ex) {
            AppLog.logError(LOG_TAG, ex, null);
            return false;
        } finally {
            // Every touch requests a frame, even after a logged exception.
            this.requestRedraw();
        }
        return false;
    }

    /**
     * Checks a tracker node id and start time against the latest touch point; the arguments match
     * the id and st values put into message 45.
     */
    public final boolean pickImage(int id, long startTime) {
        try {
            this.imagesLock.lock();
            return this.gestureTracker.matchesNode(id, startTime, this.touchX, this.touchY);
        } catch (Exception ex) {
            AppLog.logError(LOG_TAG, ex, null);
        } finally {
            this.imagesLock.unlock();
        }
        return false;
    }

    /**
     * Matches the st value put into message 46.
     */
    public final boolean hasTouchId(long time) {
        try {
            this.imagesLock.lock();
            return this.gestureTracker.isIdleAt(time);
        } catch (Exception ex) {
            AppLog.logError(LOG_TAG, ex, null);
        } finally {
            this.imagesLock.unlock();
        }
        return false;
    }

    /**
     * Handles touches on opened images: picking an image up, moving, rotating and zooming it,
     * throwing it, and closing it with a double tap.
     */
    private boolean handleTouchDown(MotionEvent ev) {
        this.pointerAction = ev.getAction();
        // Android keeps the pointer index in bits 8-15 of the action and the action in the low
        // byte: 0 down, 5 pointer down, 1 up, 6 pointer up, 2 move.
        this.pointerIndex = (this.pointerAction & 0xff00) >> 8;
        this.pointerId = ev.getPointerId(this.pointerIndex);
        this.touchX = (int) ev.getX(this.pointerIndex);
        this.touchY = (int) ev.getY(this.pointerIndex);
        this.dragBaseX = 0;
        this.dragBaseY = 0;
        this.dragX = 0.0f;
        this.dragY = 0.0f;
        this.pressDuration = 0L;
        this.zoomScale = 0.0f;
        this.touchConsumed = false;
        this.closedOnUp = false;
        this.touchedImage = null;

        try {
            this.imagesLock.lock();
            switch (this.pointerAction & 0xff) {
                case 0:
                case 5:
                    // Topmost image under the pointer, searched from the end of the stack.
                    for (int frame = this.openImages.size() - 1; frame >= 0; --frame) {
                        if (this.openImages.get(frame).containsPoint((float) this.touchX, (float) this.touchY)) {
                            this.touchedImage = this.openImages.get(frame);
                            break;
                        }
                    }
                    if (this.touchedImage != null) {
                        this.touchConsumed = true;
                        this.gestureActive = true;
                        this.zoomedRecently = false;
                        // Pointers beyond getPowerSaveLevel() are not tracked.
                        if (ev.getPointerCount() <= PhotoSettings.getPowerSaveLevel()) {
                            PageGraph.Node node = this.gestureTracker.addNode(this.pointerId, this.touchX, this.touchY, ev.getEventTime(), this.touchedImage, this.touchedImage.getTouchRegion((float) this.touchX, (float) this.touchY));
                            this.gestureTracker.setStartTime(node.time);
                            this.openImages.remove(this.touchedImage);
                            this.openImages.addLast(this.touchedImage);
                            // A running animation is finished so the image stays under the finger.
                            if (this.touchedImage.isBusy()) {
                                this.touchedImage.finishAnimations();
                            }
                            // When the new pointer joins others on the same image, the current
                            // transform is committed and the group's start points are taken again
                            // before it continues as a multi-pointer gesture.
                            if (node.neighbourIds[0] >= 0 && PhotoSettings.getPowerSaveLevel() > 1) {
                                this.touchedImage.applyTransform();
                                this.touchedImage.resetPan();
                                this.touchedImage.updateRenderMatrix();
                                this.updateGesture(node, this.touchedImage, ev);
                            }
                            if (this.touchedImage.getScale() >= 1.2f && this.touchedImage.getViewMode() < 40 && !this.zoomedRecently) {
                                this.zoomedRecently = true;
                                this.queueTask(1, this.touchedImage, 40, 20);
                            }
                            this.sendTapEvent();
                            this.sendRefresh();
                            this.sendImageInfo(this.touchedImage);
                            if (this.selectMode) {
                                PhotoUtil.sendStringMessage(this.handler, 22, "");
                            }
                            // First pointer of a gesture: message 45 carries its node id and start
                            // time, and this image becomes the context-menu image.
                            if (this.gestureTracker.countActive() == 1) {
                                int id = node.nodeId;
                                long startTime = node.time;
                                Bundle b = new Bundle();
                                b.putInt("id", id);
                                b.putLong("st", startTime);
                                PhotoUtil.sendBundleMessage(this.handler, 45, b, PhotoSettings.getMaxBitmapWidth());
                                this.contextImage = this.touchedImage;
                                if (ActionBarManager.isActionBarShowing((Activity) this.context)) {
                                    this.sendClearSelection();
                                }
                            }
                        }
                    }
                    break;
                case 1:
                case 6: {
                    this.touchConsumed = true;
                    PageGraph.Node node = this.gestureTracker.getSlot(this.pointerId);
                    this.touchedImage = node.image;
                    long eventTime = ev.getEventTime();
                    if (this.touchedImage != null) {
                        // Drag distance from where this pointer went down.
                        this.dragTotalY = this.dragY = this.touchY - node.y;
                        this.dragTotalX = this.dragX = this.touchX - node.x;
                        int originX = this.touchedImage.getOriginX();
                        int originY = this.touchedImage.getOriginY();
                        this.zoomedRecently = false;
                        // A pointer leaving a group commits the transform and regroups the rest.
                        if (node.neighbourIds[0] >= 0) {
                            this.touchedImage.applyTransform();
                            this.touchedImage.resetPan();
                            this.touchedImage.updateRenderMatrix();
                            this.updateGesture(node, this.touchedImage, ev);
                        } else {
                            // Single pointer up: region 10 releases with a possible throw; 20-23
                            // commit a scale with zoom-with-edge on, else throw; other non-zero
                            // regions commit a rotation or transform and spin the image after a
                            // 61-449 ms press, or throw when corner rotation is off; region 0 does
                            // nothing.
                            this.pressDuration = eventTime - node.time;
                            if (node.radius == 10) {
                                this.handleSwipe(this.touchedImage, this.dragX, this.dragY, this.pressDuration);
                            } else if (node.radius != 22 && node.radius != 21 && node.radius != 23 && node.radius != 20) {
                                if (node.radius != 0) {
                                    if (PhotoSettings.isRotateWithCorner()) {
                                        if (PhotoSettings.isZoomWithEdge()) {
                                            this.touchedImage.applyTransform();
                                        } else {
                                            this.touchedImage.applyRotation();
                                        }
                                        if (this.pressDuration < 450L && this.pressDuration > 60L) {
                                            // Spin speed is drag per ms times getScrollStepA(): a
                                            // 200 px drag in 100 ms with a factor of 30 gives 60.
                                            PhotoScroller spin = new PhotoScroller(this.context, originX, originY, (int) (this.dragX / this.pressDuration * PhotoSettings.getScrollStepA()), (int) (this.dragY / this.pressDuration * PhotoSettings.getScrollStepA()));
                                            this.touchedImage.startRotate(spin, node.x, node.y, this.touchX, this.touchY);
                                        }
                                    } else {
                                        this.handleSwipe(this.touchedImage, this.dragX, this.dragY, this.pressDuration);
                                    }
                                }
                            } else if (PhotoSettings.isZoomWithEdge()) {
                                this.touchedImage.applyScale();
                            } else {
                                this.handleSwipe(this.touchedImage, this.dragX, this.dragY, this.pressDuration);
                            }
                        }
                        // A repeat hit by a pointer outside any group closes the image; closing
                        // the last one sends the closed-all messages, and the preload is released
                        // after the lock is dropped.
                        if (this.gestureTracker.isRepeatHit(node, eventTime, this.touchX, this.touchY) && node.neighbourIds[0] < 0) {
                            // Double tap closes the image
                            this.gestureTracker.setCurrent(node, eventTime);
                            this.multiTouchEnded = true;
                            this.openImages.remove(this.touchedImage);
                            this.touchedImage.release();
                            this.showMessage(ResourceIds.Strings.selected_image_closed);
                            if (this.openImages.size() <= 0) {
                                this.onAllClosed();
                                if (!this.selectMode) {
                                    this.sendPanelHidden();
                                    this.sendMenuState(false);
                                }
                                this.closedOnUp = true;
                            } else {
                                this.sendImageInfo(this.openImages.getLast());
                            }
                        } else if (PageGraph.isInRange(node, eventTime, this.touchX, this.touchY)) {
                            if (eventTime - this.gestureTracker.getEndTime() > PhotoSettings.getMaxBitmapHeight() && this.gestureTracker.countActive() == 1) {
                                Bundle b = new Bundle();
                                b.putLong("st", eventTime);
                                PhotoUtil.sendBundleMessage(this.handler, 46, b, PhotoSettings.getMaxBitmapWidth());
                            }
                            this.gestureTracker.setCurrent(node, eventTime);
                        }
                        this.gestureTracker.removeNode(this.pointerId);
                    }
                    // The end time feeds the pause check above; an up event with a gesture running
                    // ends it.
                    this.gestureTracker.setEndTime(eventTime);
                    if (this.gestureActive) {
                        this.clearGestureFlags();
                        if (this.selectMode) {
                            this.sendTitleClear();
                        }
                    }
                    break;
                }
                case 2:
                    if (!this.multiTouchEnded) {
                        this.touchConsumed = true;
                        int pointerCount = ev.getPointerCount();
                        for (int p = 0; p < pointerCount; ++p) {
                            PageGraph.Node node = this.gestureTracker.getSlot(ev.getPointerId(p));
                            this.touchedImage = node.image;
                            // Nodes marked as part of a group already handled in this event are
                            // skipped.
                            if (this.touchedImage != null && !node.marked) {
                                if (node.neighbourIds[0] >= 0) {
                                    // Use the earliest pointer of the group and its first neighbour
                                    long earliest = node.time;
                                    PageGraph.Node first = node;
                                    for (int neighbourId : node.neighbourIds) {
                                        if (neighbourId == -1) {
                                            break;
                                        }
                                        PageGraph.Node other = this.gestureTracker.getSlot(neighbourId);
                                        if (other.time < earliest) {
                                            earliest = other.time;
                                            first = other;
                                        }
                                    }
                                    int firstIndex = ev.findPointerIndex(first.nodeId);
                                    PageGraph.Node second = this.gestureTracker.getSlot(first.neighbourIds[0]);
                                    int secondIndex = ev.findPointerIndex(second.nodeId);
                                    this.zoomScale = this.touchedImage.getScale();
                                    this.touchedImage.onGesture(first, (int) ev.getX(firstIndex), (int) ev.getY(firstIndex), second, (int) ev.getX(secondIndex), (int) ev.getY(secondIndex), PhotoSettings.isRotateMulti());
                                } else {
                                    // Single pointer move: region 10 drags; 20-23 pinch-zoom with
                                    // zoom-with-edge, else drag; other non-zero regions scale or
                                    // rotate with corner rotation, else drag; region 0 does
                                    // nothing. A drag sets the origin to the pan plus the drag
                                    // distance.
                                    this.touchX = (int) ev.getX(p);
                                    this.touchY = (int) ev.getY(p);
                                    this.dragTotalY = this.dragY = this.touchY - node.y;
                                    this.dragTotalX = this.dragX = this.touchX - node.x;
                                    this.dragBaseX = this.touchedImage.getPanX();
                                    this.dragBaseY = this.touchedImage.getPanY();
                                    this.zoomScale = this.touchedImage.getScale();
                                    if (node.radius != 10) {
                                        if (node.radius == 22 || node.radius == 21 || node.radius == 23 || node.radius == 20) {
                                            if (PhotoSettings.isZoomWithEdge()) {
                                                this.touchedImage.pinchZoom(node.x, node.y, this.touchX, this.touchY);
                                            } else {
                                                this.touchedImage.setOrigin((int) (this.dragBaseX + this.dragX), (int) (this.dragBaseY + this.dragY));
                                            }
                                        } else if (node.radius != 0) {
                                            if (PhotoSettings.isRotateWithCorner()) {
                                                if (PhotoSettings.isZoomWithEdge()) {
                                                    this.touchedImage.scaleGesture(node.x, node.y, this.touchX, this.touchY);
                                                } else {
                                                    this.touchedImage.rotateGesture(node.x, node.y, this.touchX, this.touchY);
                                                }
                                            } else {
                                                this.touchedImage.setOrigin((int) (this.dragBaseX + this.dragX), (int) (this.dragBaseY + this.dragY));
                                            }
                                        }
                                    } else {
                                        this.touchedImage.setOrigin((int) (this.dragBaseX + this.dragX), (int) (this.dragBaseY + this.dragY));
                                    }
                                }
                                // Marks the group so its other pointers are not handled again in
                                // this event.
                                this.gestureTracker.markNeighbours(node);
                                if (this.zoomScale >= 1.2f && this.touchedImage.getViewMode() < 40 && !this.zoomedRecently) {
                                    this.zoomedRecently = true;
                                    this.queueTask(1, this.touchedImage, 40, 20);
                                }
                            }
                        }
                        this.gestureTracker.clearMarks();
                    }
                    break;
                default:
                    break;
            }
        } catch (Exception ex) {
            // Any failure resets the whole tracker and drops all pointer state.
            this.gestureTracker.reset();
        } finally {
            this.imagesLock.unlock();
        }
        // The preload is released only after imagesLock is let go.
        if (this.closedOnUp) {
            this.releaseDecode();
        }
        return this.touchConsumed;
    }

    /**
     * Re-attaches the pointers grouped with the node to the image and links them to each other.
     */
    private void updateGesture(PageGraph.Node node, PhotoRenderer img, MotionEvent ev) {
        // Nothing to do for a null node or image or a pointer without neighbours.
        if (node == null || img == null || node.neighbourIds[0] < 0) {
            return;
        }

        int i = 0;
        // Neighbours still on the image get their current position and region and i moves on;
        // others are removed from the tracker and the same slot is read again.
        do {
            int neighbourId = node.neighbourIds[i];
            int nX = (int) ev.getX(ev.findPointerIndex(neighbourId));
            int nY = (int) ev.getY(ev.findPointerIndex(neighbourId));
            if (img.containsPoint((float) nX, (float) nY)) {
                gestureTracker.updateNode(neighbourId, nX, nY, img.getTouchRegion((float) nX, (float) nY));
                i++;
            } else {
                gestureTracker.removeNode(neighbourId);
            }
        } while (i < node.neighbourIds.length && node.neighbourIds[i] >= 0);

        // Every pair among the node and its remaining neighbours is then linked both ways.
        for (int j = 0; j < node.neighbourIds.length && node.neighbourIds[j] != -1; j++) {
            PageGraph.Node nNode = gestureTracker.getSlot(node.neighbourIds[j]);
            node.updateNeighbour(nNode);
            nNode.updateNeighbour(node);

            for (int k = j + 1; k < node.neighbourIds.length && node.neighbourIds[k] != -1; k++) {
                PageGraph.Node oNode = gestureTracker.getSlot(node.neighbourIds[k]);
                nNode.updateNeighbour(oNode);
                oNode.updateNeighbour(nNode);
            }
        }
    }

    private void clearGestureFlags() {
        try {
            this.imagesLock.lock();
            this.multiTouchEnded = false;
            this.gestureActive = false;
        } finally {
            this.imagesLock.unlock();
        }
    }

    private void handleSwipe(PhotoRenderer img, float dragXOffset, float dragYOffset, long pressDuration) {
        // Commits the current position as the pan offset. A 61-449 ms press that moved past
        // flingSlop on either axis throws the image at drag / 60 times getStepLarge(), so a 300 px
        // drag gives 5 times getStepLarge().
        int currentX = img.getOriginX();
        int currentY = img.getOriginY();
        img.setPanOffset(currentX, currentY);
        if (pressDuration < 450L && pressDuration > 60L && (Math.abs(dragXOffset) > this.flingSlop || Math.abs(dragYOffset) > this.flingSlop)) {
            img.startTranslate(new PhotoScroller(this.context, currentX, currentY, (int) (dragXOffset / 60.0f * PhotoSettings.getStepLarge()), (int) (dragYOffset / 60.0f * PhotoSettings.getStepLarge())));
        }
    }

    @Override
    public boolean onDown(MotionEvent ev) {
        boolean ret = true;
        this.downTime = ev.getEventTime();
        // Page touches freeze the scroll target at the current offset, stop any fling, start a
        // drag and mark a pending tap; message 10 goes out when multi-select is on and no image is
        // open.
        if (!this.isSingleMode() && !this.shouldHandleTouch(ev)) {
            boolean hasImages = false;
            try {
                this.imagesLock.lock();
                if (this.openImages.size() > 0) {
                    hasImages = true;
                }
            } finally {
                this.imagesLock.unlock();
            }
            try {
                this.pageLock.lock();
                this.lastX = ev.getX();
                this.lastY = ev.getY();
                this.targetX = this.offsetX;
                this.targetY = this.offsetY;
                this.downX = ev.getX();
                this.downY = ev.getY();
                this.scroller.forceFinished(true);
                this.dragging = true;
                this.needsDraw.compareAndSet(false, true);
                if (this.multiSelect && !hasImages) {
                    PhotoUtil.sendStringMessage(this.handler, 10, "");
                }
                this.tapPending = true;
            } finally {
                this.pageLock.unlock();
            }
        } else {
            this.needsRedrawLater.compareAndSet(false, true);
            ret = this.renderer.onPressDown(ev);
        }
        return ret;
    }

    private boolean hasManyPages() {
        return this.pageCount.get() > 5;
    }

    public final boolean isRenderBusy() {
        return this.renderer.canShowHorizontalIndicator();
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velX, float velY) {
        boolean ret;
        if (!this.isSingleMode() && !this.shouldHandleTouch(e1)) {
            try {
                this.pageLock.lock();
                // Velocities are clamped to plus or minus getFlingVelocity(): -9000 with a limit
                // of 6000 becomes -6000.
                int vx = (int) velX;
                int vy = (int) velY;
                int maxVelocity = PhotoSettings.getFlingVelocity();
                if (vx > 0 && vx > maxVelocity) {
                    vx = maxVelocity;
                } else if (vx < 0 && vx < -maxVelocity) {
                    vx = -maxVelocity;
                }
                if (vy > 0 && vy > maxVelocity) {
                    vy = maxVelocity;
                } else if (vy < 0 && vy < -maxVelocity) {
                    vy = -maxVelocity;
                }
                if (this.renderer.isIdle()) {
                    this.needsRedrawLater.compareAndSet(true, false);
                }
                this.scroller.fling((int) this.offsetX, (int) this.offsetY, vx, vy, 0, -PhotoSettings.getThumbnailSize(), Integer.MIN_VALUE, PhotoSettings.getThumbnailSizeAlt());
            } finally {
                this.pageLock.unlock();
            }
            // Only non-horizontal flings report scroll state, and only for albums with more than 5
            // pages.
            if (!this.isHorizontalSwipe(e2.getX() - e1.getX(), e2.getY() - e1.getY())) {
                try {
                    if (this.hasManyPages()) {
                        this.sendScrollState(this.statusBarHeight, this.currentPage.get(), this.pageCount.get() - 1, 0);
                    }
                } catch (Exception ex) {
                    AppLog.logError(LOG_TAG, ex, null);
                }
            }
            // Returning false lets onTouchEvent pass the up event on to handleScroll, which
            // handles album swipes.
            ret = false;
        } else {
            if (this.scroller.isFinished()) {
                this.needsDraw.compareAndSet(true, false);
            }
            ret = this.renderer.onFling(velX, velY);
        }
        return ret;
    }

    /**
     * Horizontal when the x distance exceeds swipeSlop and the y distance stays under half of it:
     * with a slop of 504, 600 by 200 counts, 600 by 300 does not.
     */
    private boolean isHorizontalSwipe(float deltaX, float deltaY) {
        return Math.abs(deltaX) > this.swipeSlop && Math.abs(deltaY) < this.swipeSlop / 2;
    }

    @Override
    public void onLongPress(MotionEvent ev) {
        if (!this.isSingleMode() && !this.shouldHandleTouch(ev)) {
            try {
                this.pageLock.lock();
                // Ignored in select mode. A long press toggles multi-select: switching off sends
                // message 1, switching on sends message 0 and has drawImages select the pressed
                // frame.
                if (this.selectMode) {
                    return;
                }
                if (this.multiSelect) {
                    this.longPressAction = false;
                    this.multiSelect = false;
                    this.multiSelectStarted = false;
                    PhotoUtil.sendStringMessage(this.handler, 1, "");
                    this.showMessage(ResourceIds.Strings.multiselect_off);
                } else {
                    this.longPressAction = true;
                    this.multiSelect = true;
                    PhotoUtil.sendStringMessage(this.handler, 0, "");
                }
            } finally {
                this.pageLock.unlock();
            }
            return;
        }
        this.renderer.setLongPressed();
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distX, float distY) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {
    }

    @Override
    public boolean onSingleTapUp(MotionEvent ev) {
        boolean ret = false;
        if (this.isSingleMode() || this.shouldHandleTouch(ev)) {
            ret = this.renderer.onSingleTap();
        } else {
            try {
                this.pageLock.lock();
                // After multi-select was switched on and before it is marked started, taps toggle
                // selection instead of opening.
                if (this.multiSelect && !this.multiSelectStarted) {
                    this.longPressAction = true;
                } else {
                    this.tapAction = true;
                    this.sendTapEvent();
                }
            } finally {
                this.pageLock.unlock();
            }
        }
        return ret;
    }

    /**
     * Handles continuous drag touch movements and converts them into scroll targets with a rubber band
     * beyond the edges, or switches albums with left and right swipes.
     */
    private boolean handleScroll(MotionEvent ev) {
        try {
            this.pageLock.lock();
            float eventX = ev.getX();
            float eventY = ev.getY();
            float deltaX = eventX - this.downX;
            float deltaY = eventY - this.downY;
            switch (ev.getAction()) {
                case MotionEvent.ACTION_UP:
                    this.lastX = eventX;
                    this.lastY = eventY;
                    this.targetX = this.offsetX;
                    this.targetY = this.offsetY;
                    this.dragging = false;
                    this.tapPending = false;
                    if (!this.selectMode && !this.overlayDone.get()) {
                        // A left swipe goes to the next album position, a right swipe to the
                        // previous. The grid is shifted almost a full width towards the side the
                        // new album comes from and placeholders are drawn while message 17 opens
                        // it; updateScroll then eases offsetX back to 0.
                        if (this.isHorizontalSwipe(deltaX, deltaY)) {
                            int albumIndex = this.dataSource.getAlbumOffset(this.getAlbum().getAlbumId());
                            if (deltaX <= 0.0f) {
                                ++albumIndex;
                            } else {
                                --albumIndex;
                            }
                            AlbumState state = this.dataSource.getAlbumByPosition(albumIndex);
                            if (state != null) {
                                this.offsetX = deltaX <= 0.0f ? this.getWidth() - 1 : -this.getWidth() + 1;
                                this.targetX = this.offsetX;
                                this.slidingAlbum = true;
                                this.setAlbum(state);
                                Bundle b = state.toBundle();
                                PhotoUtil.sendBundleMessage(this.handler, 17, b, 0);
                                break;
                            }
                            this.showMessageRes(ResourceIds.Strings.album_no_more, true);
                            break;
                        }
                        // A diagonal swipe past tapSlop on both axes sends message 14 when the
                        // search swipe setting is on.
                        if (PhotoSettings.isSearchSwipePreview() && Math.abs(deltaX) > this.tapSlop && Math.abs(deltaY) > this.tapSlop) {
                            PhotoUtil.sendStringMessage(this.handler, 14, "");
                        }
                    }
                    break;
                case MotionEvent.ACTION_MOVE: {
                    // Targets were frozen at onDown, so the new offset is that start plus the drag
                    // distance from downX/downY.
                    float startX = this.targetX;
                    float startY = this.targetY;
                    this.lastX = eventX;
                    this.lastY = eventY;
                    if (Math.abs(deltaX) > PhotoSettings.getSidePadding() || Math.abs(deltaY) > PhotoSettings.getSidePadding()) {
                        this.tapPending = false;
                    }
                    // Past an end the excess is divided by 5, and more than 5 times
                    // getThumbnailSizeAlt() past it the offset is not updated. With maxScrollY
                    // 1684, a start of -1600 and a drag of -200 give -1800, 116 past the end, so
                    // offsetY = -1684 - 23.2 = -1707.2.
                    if (!(startY + deltaY < -this.maxScrollY - PhotoSettings.getThumbnailSizeAlt() * 5)) {
                        if (startY + deltaY >= -this.maxScrollY - PhotoSettings.getThumbnailSizeAlt() * 5 && startY + deltaY < -this.maxScrollY) {
                            this.dragTotalY = startY + deltaY - -this.maxScrollY;
                            this.offsetY = -this.maxScrollY + (startY + deltaY - -this.maxScrollY) / 5.0f;
                        } else if (startY + deltaY <= this.statusBarHeight) {
                            this.offsetY = deltaY + startY;
                        } else if (!(startY + deltaY > this.statusBarHeight + PhotoSettings.getThumbnailSizeAlt() * 5) && startY + deltaY > this.statusBarHeight) {
                            this.dragTotalY = startY + deltaY - this.statusBarHeight;
                            this.offsetY = this.statusBarHeight + (startY + deltaY - this.statusBarHeight) / 5.0f;
                        }
                    }
                    // Horizontal drags follow the same rule when enabled, with limit 0 and
                    // getThumbnailSize().
                    if (PhotoSettings.isScrollXEnabled() && !(startX + deltaX < -this.maxScrollX - PhotoSettings.getThumbnailSize() * 5)) {
                        if (startX + deltaX >= -this.maxScrollX - PhotoSettings.getThumbnailSize() * 5 && startX + deltaX < -this.maxScrollX) {
                            this.dragTotalX = startX + deltaX - -this.maxScrollX;
                            this.offsetX = -this.maxScrollX + (startX + deltaX - -this.maxScrollX) / 5.0f;
                            break;
                        }
                        if (startX + deltaX <= 0.0f) {
                            this.offsetX = deltaX + startX;
                            break;
                        }
                        if (!(startX + deltaX > PhotoSettings.getThumbnailSize() * 5) && startX + deltaX > 0.0f) {
                            this.dragTotalX = startX + deltaX;
                            this.offsetX = (startX + deltaX) / 5.0f;
                        }
                    }
                    break;
                }
                default:
                    break;
            }
        } finally {
            this.pageLock.unlock();
        }
        return true;
    }

    private void showMessage(int resourceId) {
        this.postMessage(this.context.getString(resourceId), true);
    }

    private void showMessageRes(int resourceId, boolean fade) {
        this.postMessage(this.context.getString(resourceId), fade);
    }

    /**
     * fade true sends message 6, otherwise 7.
     */
    private void postMessage(String msg, boolean fade) {
        if (fade) {
            PhotoUtil.sendStringMessage(this.handler, 6, msg);
        } else {
            PhotoUtil.sendStringMessage(this.handler, 7, msg);
        }
    }

    /**
     * Recalculates the renderer layout.
     */
    public final void refreshRender() throws AlbumConversionException {
        this.renderer.recalculateLayout();
    }

    /**
     * Retries an incomplete album sync of the gallery overlay (message 30).
     */
    public final void resetImage() {
        this.renderer.requestSync();
    }

    /**
     * Menu info built by getContextMenuInfo; menuType 1, 2 or 3 as chosen there, and index only in
     * single mode.
     */
    final class ContextInfo implements ContextMenu.ContextMenuInfo {
        public volatile AlbumState item = null;
        public volatile PhotoRenderer image = null;
        public volatile int menuType = 1;
        public volatile int index = -1;
    }
}
