/*
 * Shows album thumbnails either as a horizontal strip along the bottom of the view or as a
 * vertical list beside or below a panel of favorite slots, and keeps that set of items filled from
 * a MediaAdapter through a queue of tasks. Touch callbacks only record positions and pending tap,
 * click and long-press flags under itemsLock; the next drawHorizontal or drawVertical hit-tests
 * those flags against the items it paints and posts numbered messages to the Handler.
 * computeScroll advances scrolling each frame, appends empty items near the end, and queues sync
 * and trim tasks, which takeNextTask hands out and processEvent runs to load bitmaps, merge the
 * album list into the items and release distant bitmaps. resize must run before items are added,
 * since zero layout sizes make addItems throw, and setPhotoSource must run before any draw or
 * reload.
 */
package com.privono.lib.render;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.NinePatch;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.FloatMath;
import android.view.MotionEvent;
import android.widget.Scroller;

import com.privono.lib.album.AlbumState;
import com.privono.lib.album.GalleryState;
import com.privono.lib.event.Event;
import com.privono.lib.event.LoadPhotoEvent;
import com.privono.lib.event.ReloadPageEvent;
import com.privono.lib.event.UpdateAlbumEvent;
import com.privono.lib.util.AlbumConversionException;
import com.privono.lib.util.AlbumIdCache;
import com.privono.lib.util.AppLog;
import com.privono.lib.util.MediaStoreUris;
import com.privono.lib.util.PhotoSettings;
import com.privono.lib.util.PhotoUtil;
import com.privono.lib.viewer.ActionBarManager;
import com.privono.lib.viewer.MediaAdapter;
import com.privono.lib.viewer.PhotoView;
import com.privono.photo.metadata.AppStatsManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

/**
 * stateLock guards only the one-time photoSource assignment; itemsLock, reentrant and taken again
 * in nested blocks, guards the item lists, the pending touch flags and most scroll writes;
 * queueLock is used only by shutdown to signal queueCondition; the object monitor covers the
 * synchronized layout, thread and listener methods.
 */
public final class GalleryOverlay {

    private static final String LOG_TAG = "GalleryOverlay";
    private final PhotoView photoView;
    private final Context context;
    /**
     * Display density used to scale every dp constant through PhotoUtil.scaleInt, both for
     * shadowPadding here and for the sizes in recalculateLayout.
     */
    public final float density;
    /**
     * Worker tied to this overlay: started by startThread, paused and resumed through pauseThread
     * and resumeThread, and stopped and joined by shutdown.
     */
    private final LoaderThread scrollThread;
    protected final ReentrantLock stateLock = new ReentrantLock();
    /**
     * Accepted only once by setPhotoSource; drawing, reload, scrollToIndex and event processing
     * dereference it without a null check, so it must be set before any of them runs.
     */
    private volatile MediaAdapter photoSource = null;
    /**
     * When set, reload resumes at the index this state holds instead of at its argument.
     */
    private volatile GalleryState positionListener = null;
    /**
     * True while loading is paused: pauseThread moves it from false to true and resumeThread moves
     * it back, so a repeated call of either has no further effect.
     */
    protected final AtomicBoolean active = new AtomicBoolean(false);
    private volatile int viewWidth = 0;
    private volatile int viewHeight = 0;
    /**
     * From here down to verticalPreloadCount, every geometry value is rewritten by
     * recalculateLayout from viewWidth and viewHeight; all are pixels except the counts.
     */
    private volatile int originX = 0;
    private volatile int headerWidth = 0;
    private volatile int padding = 0;
    private volatile int statusBarHeight = 0;
    private volatile int contentTop = 0;
    private volatile int footerHeight = 0;
    private volatile int cellWidth = 0;
    private volatile int cellHeight = 0;
    private volatile int contentLeft = 0;
    private volatile int contentWidth = 0;
    private volatile int infoTop = 0;
    private volatile int shadowHeight = 0;
    private volatile int gridTop = 0;
    private volatile int gridHeight = 0;
    private volatile float gradientRadius = 0f;
    private volatile int overlayTop = 0;
    private volatile int overlayShadowHeight = 0;
    private volatile int overlayBottomMargin = 0;
    private volatile int overlayHeight = 0;
    /**
     * Width of one item in the bottom strip, floor(verticalItemStride × 4/3); a 150 px row gives
     * 200 px.
     */
    private volatile int horizontalItemStride = 0;
    private volatile int horizontalVisibleCount = 0;
    /**
     * Each preload count is twice the visible count for its direction and limits how many empty
     * items computeScroll appends at once.
     */
    private volatile int horizontalPreloadCount = 0;
    private volatile int labelGap = 0;
    private volatile int columnCount = 0;
    /**
     * Height of one row in the vertical list; it starts at the title height and shrinks when that
     * would fit fewer rows than the configured minimum.
     */
    private volatile int verticalItemStride = 0;
    private volatile int verticalVisibleCount = 0;
    private volatile int verticalPreloadCount = 0;
    /**
     * Selection frame insets in dp, scaled once in the constructor; the negative left and top grow
     * the frame up and left of the item, and the positive right and bottom grow it down and right.
     */
    private final Rect shadowPadding = new Rect(-10, -6, 9, 12);
    private volatile int thumbRight = 0;
    private volatile int thumbBottom = 0;
    private final Scroller scroller;
    /**
     * Shared formatter handed to every GalleryItem and FavoriteItem created here;
     * recalculateLayout recomputes its formats for the current cell and row sizes.
     */
    private final PhotoFormatter metrics = PhotoFormatter.getInstance();
    private final Paint patchPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private volatile Paint highlightPaint;
    private final Rect backgroundRect = new Rect();
    private final Rect bottomBarRect = new Rect();
    private final Rect topEdgeRect = new Rect();
    private final Rect headerRect = new Rect();
    private final Paint leftEdgePaint;
    private final Paint rightEdgePaint;
    private volatile int fadeWidth = 0;
    /**
     * When true, drawVertical repaints the whole canvas, header and placeholders included. onFling
     * turns it off so a fling redraws only the grid, and computeScroll turns it back on once all
     * motion has stopped.
     */
    private final AtomicBoolean needsRedraw = new AtomicBoolean(true);
    /**
     * Used only by shutdown, which signals every waiter on queueCondition before joining the
     * worker.
     */
    protected final ReentrantLock queueLock = new ReentrantLock();
    protected final Condition queueCondition = queueLock.newCondition();
    /**
     * Pending work of three kinds, LoadPhotoEvent, UpdateAlbumEvent and ReloadPageEvent, handed
     * out by takeNextTask in Event's natural ordering.
     */
    private final PriorityBlockingQueue<Event> taskQueue = new PriorityBlockingQueue<Event>();
    /**
     * Bitmaps currently assigned to items, as counted up by processEvent and down by releaseItem;
     * unloadUnusedItems and trimDistantItems compare it against their limits.
     */
    private final AtomicInteger loadedCount = new AtomicInteger(0);
    /**
     * Keeps at most one ReloadPageEvent queued; requestTrim sets it and unloadUnusedItems clears
     * it when it finishes.
     */
    private final AtomicBoolean trimPending = new AtomicBoolean(false);
    /**
     * First visible index recorded by the last unloadUnusedItems; computeScroll requests a new
     * trim once the visible range leaves the window around it.
     */
    private final AtomicInteger anchorIndex = new AtomicInteger(0);

    /**
     * Reentrant, so methods that already hold it (computeScroll, scrollToIndex, reload) can call
     * addItems, clearItems and clearPlaceholders, which lock it again.
     */
    protected final ReentrantLock itemsLock = new ReentrantLock();
    /**
     * One FavoriteItem per configured favorite slot, in slot order; reload rebuilds the list and
     * reloadItem replaces a single slot.
     */
    private volatile LinkedList<FavoriteItem> placeholders = new LinkedList<FavoriteItem>();
    /**
     * Items in display order, item i sitting i strides from the start in either direction. The
     * album merge replaces the whole list, and the list is iterated only while itemsLock is held.
     */
    private volatile ArrayList<GalleryItem> items = new ArrayList<GalleryItem>();

    /**
     * Scroll offsets run from 0 at the start down to -maxScrollX or -maxScrollY at the end;
     * addItems grows these by one stride per item and the album merge recomputes them.
     */
    private volatile float maxScrollX = 0f;
    private volatile float maxScrollY = 0f;
    private volatile float touchDownX = 0f;
    private volatile float touchDownY = 0f;
    /**
     * Current offsets; they leave the range from -max to 0 only while a drag or fling is past an
     * end, until computeScroll eases them back.
     */
    private volatile float scrollX = 0f;
    private volatile float scrollY = 0f;
    /**
     * Base from which a drag is measured and the target computeScroll eases the offset toward;
     * press, release and each scroller step set it to the current offset.
     */
    private volatile float flingStartX = 0f;
    private volatile float flingStartY = 0f;
    /**
     * Easing divisor: each computeScroll moves the offset by 1/duration of the remaining gap, and
     * zero means no easing is running.
     */
    private volatile int scrollDurationX = 0;
    private volatile int scrollDurationY = 0;
    /**
     * Item hit by the pending touch in the current draw pass, with the canvas origin it was drawn
     * at, so drawSelectedPatch can frame it after the canvas is restored.
     */
    private volatile GalleryItem selectedItem;
    private volatile int selectedX;
    private volatile int selectedY;
    /**
     * Touch state resolved by the next draw: tapPending marks a press still held and not moved,
     * clickPending a tap or long press to act on, and longPressPending that the click came from a
     * long press.
     */
    private volatile boolean tapPending = false;
    private volatile boolean clickPending = false;
    private volatile boolean longPressPending = false;
    /**
     * Selection mode of the vertical list: while it is on, a click toggles an item's flag instead
     * of opening it, and a long press turns the mode on or off.
     */
    private volatile boolean multiSelect = false;
    /**
     * When on, clicks on strip and grid items send message 37 with the album bundle instead of
     * message 31; placeholders ignore it.
     */
    private volatile boolean alternateAction = false;
    private AtomicBoolean horizontal = new AtomicBoolean(false);
    /**
     * Album of the strip item last long-pressed, read through getTappedInfo.
     */
    private volatile AlbumState tappedInfo = null;
    /**
     * Album and slot index of the placeholder last long-pressed; the index is -1 until one is set
     * and again after reload.
     */
    private volatile AlbumState longPressedInfo = null;
    private volatile int longPressedIndex = -1;
    /**
     * Album count last read from photoSource; computeScroll appends items until items.size()
     * reaches it.
     */
    private volatile int totalCount = 0;
    /**
     * Draw-pass scratch values: drawOffset is the sub-stride offset of the first drawn item, and
     * runningOffset the distance advanced along the row or column since then.
     */
    private volatile int drawOffset;
    private volatile int runningOffset;
    private final AtomicInteger verticalFirstIndex = new AtomicInteger(0);
    private final AtomicInteger horizontalFirstIndex = new AtomicInteger(0);
    private volatile int firstVisibleIndex;
    private volatile int lastVisibleIndex;
    private volatile int currentIndex;
    /**
     * Set once the album cache reports ready; from then on UpdateAlbumEvent only fills data into
     * items that lack it, by position, instead of merging.
     */
    private final AtomicBoolean fullSync = new AtomicBoolean(false);
    /**
     * Time of the first sync that found the cache not ready; resync messages stop 30 seconds after
     * it, and it resets to 0 once the cache is ready.
     */
    private final AtomicLong idleSince = new AtomicLong(0);
    /**
     * Keeps at most one UpdateAlbumEvent queued; processEvent clears it as soon as it starts
     * handling one.
     */
    private final AtomicBoolean syncPending = new AtomicBoolean(false);
    /**
     * Set by onPressDown for presses that may scroll and cleared on release; handleTouch moves
     * content, and onFling starts a fling, only while it is set.
     */
    private volatile boolean dragging = false;
    /**
     * Set by a press inside the header area and cleared on release.
     */
    private volatile boolean edgeTouched = false;
    private volatile float touchX = 0f;
    private volatile float touchY = 0f;
    private final Rect patchRect = new Rect();
    private volatile String lastMessage = "";
    private volatile long lastLoadTime = 0;
    private volatile long lastSyncTime = 0;
    private volatile long lastDrawTime = 0;
    /**
     * Receives the numbered messages posted from draws and syncs; it is set through the
     * synchronized setHandler.
     */
    private Handler messageHandler;
    private volatile float gradientRadiusRatio = 0f;

    /**
     * Creates the worker and scroller but starts nothing; startThread, setPhotoSource and resize
     * are needed before the overlay can load or draw.
     */
    public GalleryOverlay(Context context, PhotoView view) {
        this.context = context;
        this.photoView = view;
        density = (float) this.context.getResources().getDisplayMetrics().density;
        scrollThread = new LoaderThread(this);
        scroller = new Scroller(this.context);
        highlightPaint = new Paint();
        highlightPaint.setAntiAlias(true);
        highlightPaint.setColor(Color.RED);
        highlightPaint.setStyle(Paint.Style.STROKE);
        highlightPaint.setStrokeJoin(Paint.Join.ROUND);
        highlightPaint.setStrokeCap(Paint.Cap.ROUND);
        highlightPaint.setTextSize(16f);
        highlightPaint.setTypeface(Typeface.DEFAULT);
        leftEdgePaint = new Paint();
        rightEdgePaint = new Paint();
        // Scaled in place, so this must run only once per instance; a second pass would multiply
        // the insets by density again.
        shadowPadding.left = PhotoUtil.scaleInt(shadowPadding.left, density);
        shadowPadding.top = PhotoUtil.scaleInt(shadowPadding.top, density);
        shadowPadding.right = PhotoUtil.scaleInt(shadowPadding.right, density);
        shadowPadding.bottom = PhotoUtil.scaleInt(shadowPadding.bottom, density);
    }

    /**
     * Advances scrolling by one frame and returns true while any motion remains. A target past
     * either end is clamped and eased back: each call moves the offset by gap/duration, so with
     * duration 4, offset 30 and target 0 it goes 30, 22.5, 16.875 and on until the gap is under 2,
     * then snaps. Otherwise a running scroller fling sets both offset and target. The first index
     * is then refreshed, and either more items are appended near the end or a trim is requested.
     */
    public final boolean computeScroll() {
        boolean result = false;
        try {
            itemsLock.lock();
            boolean itemsAdded = false;
            int newFirstIndex;
            float scrollOffset;

            if (horizontal.get()) {
                // The horizontal target is clamped only after the finger is up, so a drag can pull
                // past the ends; the vertical branch below clamps without that check.
                if (flingStartX > 0 && !dragging) {
                    flingStartX = 0;
                    scrollDurationX = PhotoSettings.getTapSensitivity();
                }
                if (flingStartX < -maxScrollX && !dragging) {
                    flingStartX = -maxScrollX;
                    scrollDurationX = PhotoSettings.getTapSensitivity();
                }
                scrollOffset = flingStartX - scrollX;
                // Easing and a fling never run together: forceFinished makes computeScrollOffset
                // below return false.
                if (scrollDurationX > 0) {
                    scroller.forceFinished(true);
                }
                if (scroller.computeScrollOffset()) {
                    scrollX = scroller.getCurrX();
                    flingStartX = scrollX;
                    result = true;
                }
                if (scrollDurationX > 0) {
                    scrollX += scrollOffset / scrollDurationX;
                    if (Math.abs(scrollOffset) < 2) {
                        scrollX = flingStartX;
                        scrollDurationX = 0;
                    }
                }
                // When the first visible index changes and the items span more than five screens,
                // the new position is reported to the view.
                newFirstIndex = computeFirstIndex(true);
                if (horizontalFirstIndex.get() != newFirstIndex) {
                    horizontalFirstIndex.set(newFirstIndex);
                    if (photoView != null && canShowHorizontalIndicator()) {
                        photoView.sendPositionAnim(horizontalFirstIndex.get());
                    }
                }
                // Within two view widths of the end, append up to one preload batch of still
                // missing items (for example 4 when preload is 10 and only 4 albums lack an item),
                // then ask for a sync to bind albums to them.
                if (scrollX < 0 && (scrollX - (viewWidth * 2)) < -maxScrollX) {
                    int remaining = totalCount - items.size();
                    if (remaining > 0) {
                        addItems(remaining > horizontalPreloadCount ? horizontalPreloadCount : remaining);
                        requestSync();
                        itemsAdded = true;
                    }
                }
                // Otherwise a trim is requested once the visible range leaves the window around
                // anchorIndex. The half-width is the preload count, capped at half the panel
                // height; with anchor 20, half-width 10 and 5 visible, a first index above 25 or
                // below 11 triggers it.
                if (!itemsAdded) {
                    int preloadCount = horizontalPreloadCount;
                    if (horizontalPreloadCount * 2 > PhotoSettings.getPanelHeight()) {
                        preloadCount = PhotoSettings.getPanelHeight() / 2;
                    }
                    if ((horizontalFirstIndex.get() + horizontalVisibleCount) - 1 > (anchorIndex.get() + preloadCount) - 1
                            || horizontalFirstIndex.get() < (anchorIndex.get() - preloadCount) + 1) {
                        requestTrim();
                    }
                }
            } else {
                if (flingStartY > 0) {
                    flingStartY = 0;
                    scrollDurationY = PhotoSettings.getTapSensitivity();
                }
                if (flingStartY < -maxScrollY) {
                    flingStartY = -maxScrollY;
                    scrollDurationY = PhotoSettings.getTapSensitivity();
                }
                scrollOffset = flingStartY - scrollY;
                if (scrollDurationY > 0) {
                    scroller.forceFinished(true);
                }
                if (scroller.computeScrollOffset()) {
                    scrollY = scroller.getCurrY();
                    flingStartY = scrollY;
                    result = true;
                }
                if (scrollDurationY > 0) {
                    scrollY += scrollOffset / scrollDurationY;
                    if (Math.abs(scrollOffset) < 2) {
                        scrollY = flingStartY;
                        scrollDurationY = 0;
                    }
                }
                newFirstIndex = computeFirstIndex(false);
                if (verticalFirstIndex.get() != newFirstIndex) {
                    verticalFirstIndex.set(newFirstIndex);
                    if (photoView != null && canShowVerticalIndicator()) {
                        photoView.sendPosition(verticalFirstIndex.get());
                    }
                }
                // Same end check as the strip, measured in grid heights.
                if (scrollY < 0 && (scrollY - (gridHeight * 2)) < -maxScrollY) {
                    int remaining = totalCount - items.size();
                    if (remaining > 0) {
                        addItems(remaining > verticalPreloadCount ? verticalPreloadCount : remaining);
                        requestSync();
                        itemsAdded = true;
                    }
                }
                if (!itemsAdded) {
                    int preloadCount = verticalPreloadCount;
                    if (verticalPreloadCount * 2 > PhotoSettings.getPanelHeight()) {
                        preloadCount = PhotoSettings.getPanelHeight() / 2;
                    }
                    if ((verticalFirstIndex.get() + verticalVisibleCount) - 1 > (anchorIndex.get() + preloadCount) - 1
                            || verticalFirstIndex.get() < (anchorIndex.get() - preloadCount) + 1) {
                        requestTrim();
                    }
                }
            }
            // With no easing, no scroller motion and no scroller step this frame, the full
            // vertical repaint is re-enabled and false is returned; anything else reports ongoing
            // motion.
            if (scrollDurationY <= 0 && scrollDurationX <= 0 && scroller.isFinished() && !result) {
                needsRedraw.compareAndSet(false, true);
            } else {
                result = true;
            }
        } catch (Exception e) {
            // errors while scrolling are ignored; the next frame tries again
        } finally {
            itemsLock.unlock();
        }
        return result;
    }

    /**
     * True only in vertical mode when the items span more than five screens: 26 items at 5 per
     * screen gives ceil(5.2) = 6 and returns true, while 25 items gives exactly 5 and returns
     * false.
     */
    private boolean canShowVerticalIndicator() {
        try {
            if (!horizontal.get() && verticalVisibleCount > 0) {
                float pageCount = (float) FloatMath.ceil(((float) totalCount / (float) verticalVisibleCount));
                if (pageCount > 5) {
                    return true;
                }
            }
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * Horizontal counterpart of canShowVerticalIndicator, using the strip's visible count.
     */
    public final boolean canShowHorizontalIndicator() {
        try {
            if (horizontal.get() && horizontalVisibleCount > 0) {
                float pageCount = (float) FloatMath.ceil(((float) totalCount / (float) horizontalVisibleCount));
                if (pageCount > 5) {
                    return true;
                }
            }
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * Paints the strip's backdrop into backgroundRect, which starts overlayShadowHeight above the
     * strip and runs to the bottom. Bounds and an 8 px corner radius are set on each call;
     * drawVertical sets its own bounds and a zero radius on what the same getter returns.
     */
    public final void drawOverlayBackground(Canvas canvas) {
        if (canvas != null) {
            GradientDrawable gradient = (GradientDrawable) photoSource.getFavoriteBackground();
            if (gradient != null) {
                gradient.setBounds(backgroundRect);
                gradient.setCornerRadius(8f);
                gradient.draw(canvas);
            }
        }
    }

    /**
     * Paints the strip and resolves pending touches against the items it paints. drawOffset is the
     * part of the first item scrolled out of view: with stride 200 and scrollX -450 the first
     * index is 2 and drawOffset is -50, while over-scrolled before the start it is scrollX itself.
     * One item beyond the visible count is drawn to cover the partly shown item at the right edge.
     */
    public final void drawHorizontal(Canvas canvas) {
        if (canvas != null) {
            try {
                itemsLock.lock();
                firstVisibleIndex = horizontalFirstIndex.get();
                drawOffset = scrollX > 0 ? (int) scrollX : (int) (scrollX + (firstVisibleIndex * horizontalItemStride));
                lastVisibleIndex = firstVisibleIndex + horizontalVisibleCount + 1;
                currentIndex = 0;
                runningOffset = 0;
                selectedItem = null;
                try {
                    canvas.save();
                    // Clip to the strip with a 1 px margin at each side, and fill it so earlier
                    // frames do not show through.
                    canvas.clipRect(1, overlayTop, viewWidth - 1, viewHeight - overlayBottomMargin);
                    canvas.drawColor(PhotoSettings.getAccentColor());
                    canvas.translate(drawOffset, overlayTop + labelGap);
                    for (GalleryItem item : items) {
                        if (currentIndex >= firstVisibleIndex) {
                            if (currentIndex >= lastVisibleIndex) {
                                break;
                            }
                            item.draw(canvas);
                            // The touch point is moved into the item's own coordinates by
                            // subtracting the origin the item was drawn at; the hit item's origin
                            // is kept so the selection frame can be drawn after the canvas is
                            // restored.
                            if ((tapPending || clickPending || longPressPending)
                                    && item.contains(
                                    (int) touchX - (drawOffset + runningOffset),
                                    (int) touchY - (overlayTop + labelGap))) {
                                selectedItem = item;
                                selectedX = drawOffset + runningOffset;
                                selectedY = overlayTop + labelGap;
                                // A click that comes with a long press stores the album for
                                // getTappedInfo and sends message 33. A plain click sends the
                                // album bundle as message 37 in alternate mode, or as 31
                                // otherwise, and an item without album data does nothing.
                                if (clickPending) {
                                    clickPending = false;
                                    tapPending = false;
                                    if (longPressPending) {
                                        longPressPending = false;
                                        if (item.getData() != null) {
                                            tappedInfo = item.getData();
                                            PhotoUtil.sendStringMessage(messageHandler, 33, "");
                                        } else {
                                            tappedInfo = null;
                                        }
                                    } else if (item.getData() != null) {
                                        Bundle albumData = item.getData().toBundle();
                                        if (alternateAction) {
                                            PhotoUtil.sendBundleMessage(messageHandler, 37, albumData, 0);
                                        } else {
                                            PhotoUtil.sendBundleMessage(messageHandler, 31, albumData, 0);
                                        }
                                    }
                                }
                            }
                            // The flag mark takes precedence, so at most one of the two icons is
                            // drawn.
                            if (item.isFlagged()) {
                                item.drawBitmapCentered(canvas, photoSource.getMarkIcon());
                            } else if (item.isFavorite()) {
                                item.drawBitmapCentered(canvas, photoSource.getHiddenIcon());
                            }
                            canvas.translate(horizontalItemStride, 0);
                            runningOffset += horizontalItemStride;
                        }
                        currentIndex += 1;
                    }
                    // A long press applies only to the frame right after setLongPressed. It is
                    // dropped whether it hit an item or not. A click that hit nothing is dropped
                    // too, so it cannot fire on a later frame.
                    longPressPending = false;
                    clickPending = false;
                } finally {
                    canvas.restore();
                }
                // The frame shows only while the press is still held and unmoved; tapPending was
                // cleared if the press became a click.
                if (tapPending && selectedItem != null) {
                    drawSelectedPatch(canvas, selectedItem, selectedX, selectedY);
                }
                // Edge fades are drawn last and outside the translated canvas, so they stay fixed
                // over the scrolling strip.
                canvas.drawRect(0, overlayTop, fadeWidth, viewHeight - overlayBottomMargin, leftEdgePaint);
                canvas.drawRect(viewWidth - fadeWidth, overlayTop, viewWidth, viewHeight - overlayBottomMargin, rightEdgePaint);
            } catch (Exception e) {
                // a failed frame is skipped
            } finally {
                itemsLock.unlock();
            }
        }
    }

    /**
     * Paints the vertical list. When needsRedraw is set it first paints the whole screen:
     * background, header panel, the shade strip above the grid, and the favorite placeholders.
     * Pending touches are resolved against placeholders before grid items, and a grid item is hit
     * only if no placeholder was. During a fling needsRedraw is off, and only the grid area is
     * cleared and repainted.
     */
    public final void drawVertical(Canvas canvas) {
        boolean portrait;
        if (canvas != null) {
            selectedItem = null;
            if (needsRedraw.get()) {
                // Portrait lays the placeholders in a row across the top and landscape in a column
                // on the left, matching recalculateLayout.
                portrait = viewHeight > viewWidth;
                canvas.drawColor(PhotoSettings.getAccentColor());
                if (canvas != null) {
                    GradientDrawable headerBg = (GradientDrawable) photoSource.getTitleBarDrawable();
                    if (headerBg != null) {
                        headerBg.setBounds(headerRect);
                        headerBg.draw(canvas);
                    }
                }
                if (canvas != null) {
                    GradientDrawable gradient = (GradientDrawable) photoSource.getFavoriteBackground();
                    if (gradient != null) {
                        gradient.setBounds(topEdgeRect);
                        gradient.setGradientRadius(gradientRadius);
                        gradient.setCornerRadius(0f);
                        gradient.draw(canvas);
                    }
                }
                try {
                    itemsLock.lock();
                    canvas.save();
                    canvas.translate(originX, contentTop);
                    runningOffset = 0;
                    for (FavoriteItem placeholder : placeholders) {
                        placeholder.draw(canvas);
                        // The touch is moved into placeholder coordinates along the axis the
                        // placeholders advance on, with runningOffset as the distance from the
                        // first placeholder.
                        if (((tapPending || clickPending || longPressPending)
                                && ((portrait && placeholder.contains((int) touchX - originX - runningOffset, (int) (touchY - contentTop)))
                                || (!portrait && placeholder.contains((int) touchX - originX, (int) (touchY - contentTop - runningOffset)))))) {
                            selectedItem = placeholder;
                            selectedX = portrait ? originX + runningOffset : originX;
                            selectedY = portrait ? contentTop : contentTop + runningOffset;
                            // A click with a long press records the slot's album and index and
                            // sends message 33. A plain click opens the slot's album with message
                            // 31, and a slot with status 0 and no album sends message 36 with its
                            // index under the key position.
                            if (clickPending) {
                                clickPending = false;
                                tapPending = false;
                                if (longPressPending) {
                                    longPressPending = false;
                                    longPressedInfo = placeholder.getData();
                                    longPressedIndex = placeholders.indexOf(placeholder);
                                    PhotoUtil.sendStringMessage(messageHandler, 33, "");
                                } else {
                                    if (placeholder.getData() != null) {
                                        Bundle albumData = placeholder.getData().toBundle();
                                        PhotoUtil.sendBundleMessage(messageHandler, 31, albumData, 0);
                                    } else if (placeholder.getStatus() == 0) {
                                        PhotoUtil.sendIntMessage(messageHandler, 36, "position", placeholders.indexOf(placeholder));
                                    }
                                }
                            }
                        }
                        if (portrait) {
                            canvas.translate(cellWidth, 0);
                            runningOffset += cellWidth;
                        } else {
                            canvas.translate(0, cellHeight);
                            runningOffset += cellHeight;
                        }
                    }
                } catch (Exception e) {
                    // the header is skipped for this frame
                } finally {
                    itemsLock.unlock();
                    canvas.restore();
                }
            }
            try {
                itemsLock.lock();
                firstVisibleIndex = verticalFirstIndex.get();
                // Same sub-stride offset as the strip, shifted down by labelGap: with a 150 px row
                // and scrollY -320 the first index is 2 and the offset is -20 plus labelGap. Two
                // rows beyond the visible count are drawn.
                drawOffset = scrollY > 0 ? (int) scrollY + labelGap : (int) (scrollY + (firstVisibleIndex * verticalItemStride)) + labelGap;
                lastVisibleIndex = firstVisibleIndex + verticalVisibleCount + 2;
                currentIndex = 0;
                runningOffset = 0;
                try {
                    canvas.save();
                    canvas.clipRect(contentLeft, gridTop, viewWidth, viewHeight);
                    // After a full repaint the grid area is already filled; otherwise only that
                    // area is cleared here.
                    if (!needsRedraw.get()) {
                        canvas.drawColor(PhotoSettings.getAccentColor());
                    }
                    canvas.translate(contentLeft, gridTop + drawOffset);
                    for (GalleryItem item : items) {
                        if (currentIndex >= firstVisibleIndex) {
                            if (currentIndex >= lastVisibleIndex) {
                                break;
                            }
                            item.drawWithoutOverlay(canvas);
                            // Skipped when a placeholder already claimed the touch in this frame.
                            if (selectedItem == null
                                    && (tapPending || longPressPending || clickPending)
                                    && item.contains(
                                    (int) touchX - contentLeft,
                                    (int) (touchY - (gridTop + drawOffset + runningOffset)))) {
                                selectedItem = item;
                                selectedX = contentLeft;
                                selectedY = gridTop + drawOffset + runningOffset;
                                if (clickPending) {
                                    clickPending = false;
                                    tapPending = false;
                                    // A click with a long press toggles selection mode: turning it
                                    // on flags the pressed item and sends message 34, and turning
                                    // it off sends 35. In alternate mode a plain click sends the
                                    // album as message 37 even during selection; otherwise a plain
                                    // click in selection mode only toggles the item's flag.
                                    if (longPressPending) {
                                        longPressPending = false;
                                        if (multiSelect) {
                                            multiSelect = false;
                                            PhotoUtil.sendStringMessage(messageHandler, 35, "");
                                        } else {
                                            multiSelect = true;
                                            selectedItem.toggleFlag();
                                            PhotoUtil.sendStringMessage(messageHandler, 34, "");
                                        }
                                    } else if (alternateAction) {
                                        if (item.getData() != null) {
                                            Bundle albumData = item.getData().toBundle();
                                            PhotoUtil.sendBundleMessage(messageHandler, 37, albumData, 0);
                                        }
                                    } else if (multiSelect) {
                                        selectedItem.toggleFlag();
                                    } else {
                                        if (item.getData() != null) {
                                            Bundle albumData = item.getData().toBundle();
                                            PhotoUtil.sendBundleMessage(messageHandler, 31, albumData, 0);
                                        }
                                    }
                                }
                            }
                            if (item.isFlagged()) {
                                item.drawBitmapCentered(canvas, photoSource.getMarkIcon());
                            } else if (item.isFavorite()) {
                                item.drawBitmapCentered(canvas, photoSource.getHiddenIcon());
                            }
                            // The lock mark is drawn on top of whichever flag or favorite mark was
                            // drawn.
                            if (item.getData() != null && item.getData().isLockerDir()) {
                                item.drawBitmapCentered(canvas, photoSource.getLockedIcon());
                            }
                            canvas.translate(0, verticalItemStride);
                            runningOffset += verticalItemStride;
                        }
                        currentIndex += 1;
                    }
                    longPressPending = false;
                } finally {
                    canvas.restore();
                }
                if (tapPending && selectedItem != null) {
                    drawSelectedPatch(canvas, selectedItem, selectedX, selectedY);
                }
                if (clickPending) {
                    clickPending = false;
                }
            } catch (Exception e) {
                // a failed frame is skipped
            } finally {
                itemsLock.unlock();
            }
        }
    }

    /**
     * Draws the selection nine-patch around item, whose drawn origin was (x, y), growing the item
     * by shadowPadding: if the scaled insets are -20, -12, 18 and 24, a 100×80 item is framed from
     * (-20, -12) to (118, 104) relative to its top left. Grid and strip items are clipped to the
     * area right of contentLeft and below gridTop, and placeholders are not clipped.
     */
    private void drawSelectedPatch(Canvas canvas, GalleryItem item, int x, int y) {
        try {
            canvas.save();
            if (!(item instanceof FavoriteItem)) {
                canvas.clipRect(contentLeft, gridTop, viewWidth, viewHeight);
            }
            canvas.translate(item.getLeft() + x, item.getTop() + y);
            patchRect.set(shadowPadding.left, shadowPadding.top,
                    item.getWidth() + shadowPadding.right, item.getHeight() + shadowPadding.bottom);
            NinePatch patch = photoSource.getSelectionFrame();
            if (patch != null) {
                patch.draw(canvas, patchRect, patchPaint);
            }
        } catch (Exception e) {
            AppLog.logError(LOG_TAG, e, null);
        } finally {
            canvas.restore();
        }
    }

    /**
     * Only the first non-null source is kept; later calls, and a null, are ignored.
     */
    public final void setPhotoSource(MediaAdapter source) {
        try {
            stateLock.lock();
            if (photoSource == null && source != null) {
                photoSource = source;
            }
        } finally {
            stateLock.unlock();
        }
    }

    public final synchronized void setHandler(Handler handler) {
        messageHandler = handler;
    }

    /**
     * Switches between strip and list. An actual change re-enables the full repaint, and a redraw
     * is requested either way.
     */
    public final void setHorizontal(boolean value) {
        if (horizontal.compareAndSet(!value, value)) {
            needsRedraw.compareAndSet(false, true);
        }
        photoView.requestRedraw();
    }

    /**
     * True when neither axis is easing and the scroller is finished.
     */
    public final boolean isIdle() {
        return scrollDurationY == 0 && scrollDurationX == 0 && scroller.isFinished();
    }

    public final boolean isHorizontal() {
        return horizontal.get();
    }

    /**
     * Album stored by the last long-press click on a strip item, or null if that item had no
     * album.
     */
    public final AlbumState getTappedInfo() {
        try {
            itemsLock.lock();
            return tappedInfo;
        } finally {
            itemsLock.unlock();
        }
    }

    public final AlbumState getLongPressedInfo() {
        try {
            itemsLock.lock();
            return longPressedInfo;
        } finally {
            itemsLock.unlock();
        }
    }

    public final int getLongPressedIndex() {
        try {
            itemsLock.lock();
            return longPressedIndex;
        } finally {
            itemsLock.unlock();
        }
    }

    public final int getItemCount() {
        try {
            itemsLock.lock();
            return items.size();
        } finally {
            itemsLock.unlock();
        }
    }

    public final int getContentLeft() {
        return contentLeft;
    }

    /**
     * Height from the top of the strip to the bottom of the view.
     */
    public final int getBottomBarSpan() {
        return overlayBottomMargin + overlayHeight;
    }

    public final int getGridHeight() {
        return gridHeight;
    }

    public final Rect getBottomBarRect() {
        return bottomBarRect;
    }

    /**
     * Stops only a scroller fling; an easing back toward an end continues.
     */
    public final void stopScroll() {
        scroller.forceFinished(true);
    }

    public final int getHorizontalVisibleCount() {
        return horizontalVisibleCount;
    }

    /**
     * Collects flagged items in display order; an item whose check throws is logged and left out.
     */
    public final GalleryItem[] getSelectedItems() {
        ArrayList<GalleryItem> selected = new ArrayList<GalleryItem>();
        try {
            itemsLock.lock();
            for (GalleryItem item : items) {
                try {
                    if (item.isFlagged()) {
                        selected.add(item);
                    }
                } catch (Exception e) {
                    AppLog.logError(LOG_TAG, e, null);
                }
            }
        } finally {
            itemsLock.unlock();
        }
        return selected.toArray(new GalleryItem[selected.size()]);
    }

    public final void setMultiSelect(boolean value) {
        try {
            itemsLock.lock();
            multiSelect = value;
        } finally {
            itemsLock.unlock();
        }
    }

    public final void setAlternateAction(boolean value) {
        try {
            itemsLock.lock();
            alternateAction = value;
        } finally {
            itemsLock.unlock();
        }
    }

    /**
     * Derives all geometry from viewWidth and viewHeight, so resize must set those first. Favorite
     * cells keep a 4:3 shape, and a strip item is a list row wide × 4/3. The list row starts at
     * the configured title height and shrinks when fewer than the minimum rows would fit: with a
     * 600 px grid, a 250 px title and a minimum of 4, ceil(600/250) = 3 rows becomes 4 rows of 150
     * px.
     */
    public final synchronized void recalculateLayout() throws AlbumConversionException {
        boolean portrait = viewHeight > viewWidth;
        int actionBarHeight = ActionBarManager.getActionBarHeight((Activity) context);
        int maxVertical = PhotoSettings.getGridSpacingAlt();
        // On small screens the minimum row count is lowered by one, and only when it is above 2.
        if (maxVertical > 2 && PhotoSettings.isSmallScreen()) {
            maxVertical = maxVertical - 1;
        }
        verticalItemStride = PhotoSettings.getTitleHeight();
        originX = 0;
        statusBarHeight = ActionBarManager.getActionBarHeight((Activity) context);
        padding = PhotoUtil.scaleInt(10, density);
        shadowHeight = PhotoUtil.scaleInt(PhotoSettings.isHoneycombOrLater() ? 3 : 40, density);
        labelGap = PhotoUtil.scaleInt(5, density);
        fadeWidth = PhotoUtil.scaleInt(10, density);
        // Placeholders start one padding below the action bar.
        contentTop = statusBarHeight + padding;
        // cells use a 4:3 aspect ratio
        if (portrait) {
            // Portrait: the header spans the full width, split into one cell per favorite, and the
            // grid fills the height left under it and the shade strip.
            headerWidth = viewWidth;
            cellWidth = (int) FloatMath.floor((float) viewWidth / PhotoSettings.getFavoriteCount());
            footerHeight = (int) FloatMath.floor(cellWidth / 1.3333334F);
            cellHeight = footerHeight;
            contentWidth = viewWidth;
            gridHeight = viewHeight - actionBarHeight - (padding * 2) - footerHeight - shadowHeight;
            contentLeft = 0;
            infoTop = (padding * 2) + footerHeight + actionBarHeight;
            verticalVisibleCount = (int) Math.ceil((double) gridHeight / verticalItemStride);
            if (verticalVisibleCount < maxVertical) {
                verticalVisibleCount = maxVertical;
                verticalItemStride = (int) Math.floor(gridHeight / verticalVisibleCount);
                verticalVisibleCount = (int) Math.ceil((double) gridHeight / verticalItemStride);
            }
        } else {
            // Landscape: the header becomes a column on the left whose height the cells split, and
            // the grid sits to its right at full height below the action bar.
            footerHeight = viewHeight - actionBarHeight - (padding * 2);
            cellHeight = (int) FloatMath.floor((float) footerHeight / PhotoSettings.getFavoriteCount());
            headerWidth = (int) FloatMath.floor(cellHeight * 1.3333334F);
            cellWidth = headerWidth;
            metrics.computeSecondaryFormat(cellWidth, cellHeight, density);
            contentWidth = viewWidth - headerWidth;
            gridHeight = viewHeight - actionBarHeight - shadowHeight;
            contentLeft = headerWidth;
            infoTop = actionBarHeight;
            verticalVisibleCount = (int) Math.ceil((double) gridHeight / verticalItemStride);
            // Landscape keeps one row fewer than the minimum unless the screen is small, where the
            // minimum was already lowered.
            int preloadAdjust = PhotoSettings.isSmallScreen() ? 0 : 1;
            if (verticalVisibleCount < maxVertical - preloadAdjust) {
                verticalVisibleCount = maxVertical - preloadAdjust;
                verticalItemStride = (int) FloatMath.floor((float) gridHeight / verticalVisibleCount);
                verticalVisibleCount = (int) FloatMath.ceil((float) gridHeight / verticalItemStride);
            }
        }
        // Must come out above zero, or addItems refuses to create items.
        columnCount = (int) Math.floor(contentWidth / PhotoSettings.getGridSpacing());
        gridTop = infoTop + shadowHeight;
        gradientRadius = viewWidth / 2;
        topEdgeRect.set(contentLeft, infoTop, contentLeft + contentWidth, infoTop + shadowHeight);
        headerRect.set(originX, statusBarHeight, originX + headerWidth, footerHeight + actionBarHeight + (padding * 2));
        verticalPreloadCount = verticalVisibleCount * 2;
        metrics.computeSecondaryFormat(cellWidth, cellHeight, density);
        metrics.computeFormat(columnCount, verticalItemStride, density);
        thumbRight = metrics.getFormatData().paddingRect.right;
        thumbBottom = metrics.getFormatData().paddingRect.bottom;
        overlayShadowHeight = PhotoUtil.scaleInt(40, density);
        overlayBottomMargin = PhotoUtil.scaleInt(10, density);
        // The strip holds one row of height verticalItemStride plus the label gap and the marker,
        // placed overlayBottomMargin above the bottom.
        overlayHeight = labelGap + verticalItemStride + metrics.getFormatData().markerSize;
        overlayTop = viewHeight - overlayHeight - overlayBottomMargin;
        horizontalItemStride = (int) FloatMath.floor(verticalItemStride * 1.3333334F);
        // Items needed to cover the width: 720 px at a 200 px stride gives ceil(3.6) = 4.
        horizontalVisibleCount = (int) FloatMath.ceil((float) viewWidth / horizontalItemStride);
        horizontalPreloadCount = horizontalVisibleCount * 2;
        // backgroundRect reaches overlayShadowHeight above the strip for its shade; bottomBarRect
        // is the strip alone.
        backgroundRect.set(0, overlayTop - overlayShadowHeight, viewWidth, viewHeight);
        bottomBarRect.set(0, overlayTop, viewWidth, overlayTop + overlayHeight);
    }

    /**
     * Index of the item at the start of the viewport, floor(|scroll| / stride); scrollY -320 with
     * a 150 px row gives 2. A positive offset, meaning over-scrolled before the start, gives 0,
     * and so does a zero stride.
     */
    public final int computeFirstIndex(boolean horizontal) {
        int firstIndex = 0;
        if (horizontal) {
            if (horizontalItemStride > 0) {
                firstIndex = (int) (scrollX > 0 ? 0 : Math.floor(Math.abs(scrollX) / (double) horizontalItemStride));
            }
        } else {
            if (verticalItemStride > 0) {
                firstIndex = (int) (scrollY > 0 ? 0 : Math.floor(Math.abs(scrollY) / (double) verticalItemStride));
            }
        }
        return firstIndex;
    }

    /**
     * Scroll offset that puts item index at the start, limited to the end of the content: index 5
     * at a 150 px stride gives -750, or -600 when maxScrollY is 600.
     */
    private int computeScrollFor(boolean horizontal, int index) {
        if (horizontal) {
            int scroll = horizontalItemStride * index;
            if (scroll > maxScrollX) {
                scroll = (int) maxScrollX;
            }
            return -scroll;
        } else {
            int scroll = verticalItemStride * index;
            if (scroll > maxScrollY) {
                scroll = (int) maxScrollY;
            }
            return -scroll;
        }
    }

    /**
     * True when any part of item index lies inside the viewport, with both bounds exclusive. Item
     * i covers content from i×stride to (i+1)×stride, so with a 100 px stride and a 300 px grid,
     * item 4 is visible for scrollY strictly between -500 and -100.
     */
    public final boolean isItemVisible(boolean horizontal, int index) {
        int threshold, maxOffset;
        if (horizontal) {
            threshold = -(index + 1) * horizontalItemStride;
            maxOffset = -index * horizontalItemStride + viewWidth;
            if (scrollX > threshold && scrollX < maxOffset) {
                return true;
            }
        } else {
            threshold = -(index + 1) * verticalItemStride;
            maxOffset = -index * verticalItemStride + gridHeight;
            if (scrollY > threshold && scrollY < maxOffset) {
                return true;
            }
        }
        return false;
    }

    /**
     * Starts the worker once; while it reports running, further calls do nothing, and a failure to
     * start is logged.
     */
    public final void startThread() {
        try {
            if (!scrollThread.isRunning()) {
                scrollThread.setRunning(true);
                scrollThread.start();
            }
        } catch (Exception e) {
            AppLog.logError(LOG_TAG, e, null);
        }
    }

    /**
     * Call with the new view size. The edge fade shaders are built after recalculateLayout because
     * they depend on the new fadeWidth and viewWidth. The left fade runs from tint B at the edge
     * to tint A inward, and the right fade mirrors it.
     */
    public final void resize(int width, int height) {
        try {
            viewWidth = width;
            viewHeight = height;
            recalculateLayout();
            LinearGradient leftGradient = new LinearGradient(
                    0, 0, fadeWidth, 0,
                    PhotoSettings.getTintColorB(),
                    PhotoSettings.getTintColorA(),
                    Shader.TileMode.CLAMP);
            leftEdgePaint.setShader(leftGradient);
            LinearGradient rightGradient = new LinearGradient(
                    viewWidth - fadeWidth, 0, viewWidth, 0,
                    PhotoSettings.getTintColorA(),
                    PhotoSettings.getTintColorB(),
                    Shader.TileMode.CLAMP);
            rightEdgePaint.setShader(rightGradient);
        } catch (Exception e) {
            AppLog.logError(LOG_TAG, e, null);
        }
    }

    public final synchronized void pauseThread() {
        // Only the first call after resumeThread pauses loading.
        if (active.compareAndSet(false, true) && scrollThread != null) {
            scrollThread.pauseLoading();
        }
    }

    /**
     * Replaces the placeholder of one favorite slot with a fresh one carrying the slot's current
     * status. An index outside the list throws from get before anything changes, and the lock is
     * still released.
     */
    public final void reloadItem(int index) throws AlbumConversionException {
        try {
            itemsLock.lock();
            placeholders.get(index).dispose();
            FavoriteItem item = new FavoriteItem(metrics);
            item.setStatus(PhotoSettings.getFavorite(index));
            // The new placeholder goes back at the same position, so slot order is kept.
            if (placeholders.remove(index) != null) {
                placeholders.add(index, item);
            }
        } finally {
            itemsLock.unlock();
        }
        // the album sync fills the new placeholder with its album and cover
        requestSync();
    }

    /**
     * Drops any pending tap, click and long press, so the next draw acts on none of them.
     */
    public final void resetTouchState() {
        try {
            itemsLock.lock();
            tapPending = false;
            clickPending = false;
            longPressPending = false;
        } finally {
            itemsLock.unlock();
        }
    }

    /**
     * Makes sure items exist up to two screens past index, then jumps both directions to it. The
     * last needed index is index + 2 screens - 1. It is capped to the album count when the cache
     * is ready, or otherwise to one screen minus one past the current items. With no items, index
     * 10, 5 rows per screen and the cache not ready, 10 items fill the gap before index 10 and 10
     * more reach index 19. A negative index leaves the scroll unchanged.
     */
    public final void scrollToIndex(int index) {
        int diff = 0;
        try {
            itemsLock.lock();
            int maxCount = photoSource.getAlbumCount();
            int itemCount = items.size();
            int itemsNeeded = horizontal.get() ? horizontalVisibleCount * 2 : verticalVisibleCount * 2;
            int target = itemsNeeded + index - 1;
            if (photoSource.isAlbumCacheReady()) {
                if (index > maxCount - 1) {
                    index = maxCount - 1;
                }
                if (target > maxCount - 1) {
                    target = maxCount - 1;
                }
            } else if (itemCount > 0) {
                int perScreen = horizontal.get() ? horizontalVisibleCount : verticalVisibleCount;
                if (target > (itemCount - 1) + perScreen - 1) {
                    target = (itemCount - 1) + perScreen - 1;
                }
            }
            int missing = index - itemCount;
            if (missing >= 0) {
                diff = missing;
            }
            // Items still needed beyond index itself; both counts are added before a single sync
            // binds albums to them.
            int preload = target - ((itemCount - 1) + diff);
            if (diff > 0) {
                addItems(diff);
            }
            if (preload > 0) {
                addItems(preload);
            }
            if (diff + preload > 0) {
                requestSync();
            }
            try {
                itemsLock.lock();
                if (index >= 0) {
                    scrollY = computeScrollFor(false, index);
                    if (scrollY < -maxScrollY) {
                        scrollY = -maxScrollY;
                    }
                    flingStartY = scrollY;
                    scrollX = computeScrollFor(true, index);
                    if (scrollX < -maxScrollX) {
                        scrollX = -maxScrollX;
                    }
                    flingStartX = scrollX;
                    verticalFirstIndex.set(computeFirstIndex(false));
                    horizontalFirstIndex.set(computeFirstIndex(true));
                }
            } finally {
                itemsLock.unlock();
            }
            // On a list that started empty, maxScroll holds only the summed strides, so the
            // viewport, less the thumbnail padding, is subtracted to match the formula the album
            // merge uses.
            if (itemCount <= 0) {
                maxScrollY -= (float) (gridHeight - thumbBottom);
                if (maxScrollY < 0) {
                    maxScrollY = 0;
                }
                maxScrollX -= (float) (viewWidth - thumbRight);
                if (maxScrollX < 0) {
                    maxScrollX = 0;
                }
            }
        } catch (Exception e) {
            AppLog.logError(LOG_TAG, e, null);
        } finally {
            itemsLock.unlock();
        }
        photoView.requestRedraw();
    }

    /**
     * Discards all items and placeholders and rebuilds the placeholders from the favorite
     * settings, counting slots with a non-zero status for AppStatsManager. All scroll, touch,
     * selection and sync state is reset before scrollToIndex, so the sync it requests is queued
     * rather than blocked by a stale syncPending. The start index comes from the position listener
     * if one is set.
     */
    public final void reload(int index) {
        try {
            int favoriteCount = 0;
            itemsLock.lock();
            clearItems();
            try {
                itemsLock.lock();
                clearPlaceholders();
                for (int favoriteIndex = 0; favoriteIndex < PhotoSettings.getFavoriteCount(); favoriteIndex++) {
                    int status = PhotoSettings.getFavorite(favoriteIndex);
                    FavoriteItem item = new FavoriteItem(metrics);
                    item.setStatus(status);
                    placeholders.add(item);
                    if (status != 0) {
                        favoriteCount++;
                    }
                }
                AppStatsManager.recordFavorites(favoriteCount);
            } catch (Exception e) {
                AppLog.logError(LOG_TAG, e, null);
            } finally {
                itemsLock.unlock();
            }
            maxScrollX = 0;
            maxScrollY = 0;
            scrollX = 0;
            scrollY = 0;
            flingStartX = 0;
            flingStartY = 0;
            scrollDurationX = 0;
            scrollDurationY = 0;
            multiSelect = false;
            alternateAction = false;
            tappedInfo = null;
            longPressedInfo = null;
            longPressedIndex = -1;
            touchDownX = 0f;
            touchDownY = 0f;
            resetTouchState();
            verticalFirstIndex.set(0);
            horizontalFirstIndex.set(0);
            fullSync.set(false);
            idleSince.set(0);
            syncPending.set(false);
            loadedCount.set(0);
            trimPending.set(false);
            anchorIndex.set(0);
            needsRedraw.compareAndSet(false, true);
            scroller.forceFinished(true);
            int positionIndex = positionListener != null ? positionListener.getGalleryIndex() : index;
            // totalCount is refreshed here so computeScroll appends toward the new album count.
            totalCount = photoSource.getAlbumCount();
            scrollToIndex(positionIndex);
        } catch (Exception e) {
            AppLog.logError(LOG_TAG, e, null);
        } finally {
            itemsLock.unlock();
        }
        photoView.requestRedraw();
    }

    public final synchronized void resumeThread() {
        // Only the first call after pauseThread resumes loading.
        if (active.compareAndSet(true, false) && scrollThread != null) {
            scrollThread.resumeLoading();
        }
        photoView.requestRedraw();
    }

    /**
     * Saves the first visible index of the active direction into state, marking it pending only in
     * horizontal mode; reload reads getGalleryIndex back from the position listener.
     */
    public final synchronized void syncPosition(GalleryState state) {
        if (horizontal.get()) {
            state.setGalleryIndex(horizontalFirstIndex.get());
            state.setPending(true);
        } else {
            state.setGalleryIndex(verticalFirstIndex.get());
            state.setPending(false);
        }
    }

    public final synchronized void setPositionListener(GalleryState state) {
        positionListener = state;
        // Re-applying the current mode leaves the mode unchanged but requests a redraw.
        setHorizontal(horizontal.get());
    }

    /**
     * Stops the worker and frees every item. The worker is marked not running and resumed in case
     * it was paused. Then every waiter on queueCondition is signalled, and the worker is joined
     * for up to 200 ms; an interrupted join is logged and tried once more. The lists are cleared
     * even if stopping failed.
     */
    public final synchronized void shutdown() {
        try {
            scroller.forceFinished(true);
            scrollThread.setRunning(false);
            scrollThread.resumeLoading();
            int retry = 0;
            while (retry < 2) {
                try {
                    try {
                        queueLock.lock();
                        queueCondition.signalAll();
                    } finally {
                        queueLock.unlock();
                    }
                    scrollThread.join(200);
                    // Any value of 2 or more ends the loop; 10 marks a completed join.
                    retry = 10;
                } catch (InterruptedException ie) {
                    AppLog.logError(LOG_TAG, ie, null);
                    retry += 1;
                }
            }
        } catch (Exception e) {
            AppLog.logError(LOG_TAG, e, null);
        }
        if (photoView != null) {
            photoView.sendFadeReset();
        }
        clearPlaceholders();
        clearItems();
    }

    /**
     * Disposes each placeholder, logging and skipping any that fails, then empties the list.
     */
    private void clearPlaceholders() {
        try {
            itemsLock.lock();
            for (FavoriteItem placeholder : placeholders) {
                try {
                    placeholder.dispose();
                } catch (Exception e) {
                    AppLog.logError(LOG_TAG, e, null);
                }
            }
            placeholders.clear();
        } catch (Exception e) {
            AppLog.logError(LOG_TAG, e, null);
        } finally {
            itemsLock.unlock();
        }
    }

    private void clearItems() {
        try {
            // The queue is emptied before the items are disposed, so loads queued for them are
            // dropped from it.
            taskQueue.clear();
            itemsLock.lock();
            for (GalleryItem item : items) {
                try {
                    item.dispose();
                } catch (Exception e) {
                    AppLog.logError(LOG_TAG, e, null);
                }
            }
            items.clear();
        } catch (Exception e) {
            AppLog.logError(LOG_TAG, e, null);
        } finally {
            itemsLock.unlock();
        }
    }

    /**
     * Releases items more than one screen (verticalVisibleCount) from the first visible index in
     * either direction. It does so only while more bitmaps are loaded than that count, and only
     * for items whose isValid is false. With 6 rows and first index 20, items below 14 or above 26
     * qualify.
     */
    public final void trimDistantItems() {
        try {
            itemsLock.lock();
            int trimRange = verticalVisibleCount * 2 / 2;
            if (loadedCount.get() > trimRange) {
                int firstVisible;
                if (horizontal.get()) {
                    firstVisible = horizontalFirstIndex.get();
                } else {
                    firstVisible = verticalFirstIndex.get();
                }
                int rangeStart = firstVisible - trimRange;
                int rangeEnd = firstVisible + trimRange;
                int index = 0;
                for (GalleryItem item : items) {
                    if ((index < rangeStart || index > rangeEnd)
                            && item != null && !item.isValid()) {
                        releaseItem(item);
                    }
                    index += 1;
                }
            }
        } catch (Exception e) {
            AppLog.logError(LOG_TAG, e, null);
        } finally {
            itemsLock.unlock();
        }
    }

    /**
     * Blocks for the next task, then holds it back while the scroller is flinging. A non-negative
     * getBatteryLow value is the sleep per step, and the wait lasts until the fling ends. A
     * negative value sleeps its absolute value and stops waiting once the fling is within half a
     * viewport of its end. A load whose item was disposed, has isValid true or already has a
     * bitmap is dropped and the next task taken, unless the wait ran out. Interrupts propagate;
     * other errors are logged and the task returned.
     */
    public final Event takeNextTask() throws InterruptedException {
        Event task = null;
        while (true) {
            try {
                task = taskQueue.take();
                // wait at most 100 steps for the scroller to settle before handing out the task
                int waited = 0;
                if (PhotoSettings.getBatteryLow() >= 0) {
                    while (!scroller.isFinished()) {
                        waited += 1;
                        if (waited > 100) {
                            break;
                        }
                        // A value of 10 caps the wait at 100 sleeps of 10 ms, about one second.
                        Thread.sleep(PhotoSettings.getBatteryLow());
                    }
                } else if (horizontal.get()) {
                    while (!scroller.isFinished()) {
                        waited += 1;
                        if (waited > 100
                                || Math.abs(scroller.getCurrX() - scroller.getFinalX()) <= viewWidth / 2) {
                            break;
                        }
                        Thread.sleep(Math.abs(PhotoSettings.getBatteryLow()));
                    }
                } else {
                    while (!scroller.isFinished()) {
                        waited += 1;
                        if (waited > 100
                                || Math.abs(scroller.getCurrY() - scroller.getFinalY()) <= gridHeight / 2) {
                            break;
                        }
                        Thread.sleep(Math.abs(PhotoSettings.getBatteryLow()));
                    }
                }
                boolean ready = true;
                if (task instanceof LoadPhotoEvent) {
                    GalleryItem target = ((LoadPhotoEvent) task).getImage();
                    if (target != null
                            && (target.isDisposed() || target.isValid() || target.hasBitmap())) {
                        ready = false;
                    }
                }
                if (ready || waited >= 100) {
                    return task;
                }
            } catch (InterruptedException ie) {
                throw ie;
            } catch (Exception e) {
                AppLog.logError(LOG_TAG, e, null);
                return task;
            }
        }
    }

    /**
     * Runs one task on the calling thread. A load task fetches its item's bitmap, a sync task
     * merges the album list into items and placeholders, and a trim task reloads around the first
     * visible index and releases distant bitmaps. An OutOfMemoryError that escapes any of them is
     * recorded and passed to the view instead of propagating.
     */
    public final void processEvent(Event event) {
        try {
            if (event instanceof LoadPhotoEvent) {
                GalleryItem target = ((LoadPhotoEvent) event).getImage();
                switch (event.getAction()) {
                    // Action 1 loads; any other action is ignored.
                    case 1: {
                        int quality = ((LoadPhotoEvent) event).getQuality();
                        try {
                            AlbumState data = target.getData();
                            Bitmap photo = null;
                            for (int retry = 0; retry < 2; retry++) {
                                try {
                                    if (data != null) {
                                        // MODE_FIT requests for non-video entries use the
                                        // size-bounded loaders with the fixed arguments 400 and
                                        // 786432, and everything else uses the loaders whose last
                                        // argument is 1. Provider-type entries go through the
                                        // thumbnail calls and the others through loadBitmap.
                                        if (GalleryItem.MODE_FIT == quality && !MediaStoreUris.isVideoType(data.lockMode)) {
                                            if (MediaStoreUris.isProviderType(data.lockMode)) {
                                                photo = photoSource.getThumbnailBySize(data.lockLevel, data.lockMode, data.lockTime, 400, 786432);
                                            } else {
                                                photo = photoSource.loadBitmap(data.lockToken, data.lockMode, 400, 786432);
                                            }
                                        } else if (MediaStoreUris.isProviderType(data.lockMode)) {
                                            photo = photoSource.getThumbnail(
                                                    photoSource.findIdAt(data.lockLevel, data.lockMode),
                                                    data.lockLevel, MediaStoreUris.toProviderType(data.lockMode),
                                                    data.lockTime, 1);
                                        } else {
                                            photo = photoSource.loadBitmap(data.lockToken, data.lockMode, 1);
                                        }
                                    }
                                    // loadedCount rises for each item given a bitmap, the empty
                                    // one included. releaseItem lowers it for each item that held
                                    // one, and the trim budget is based on it.
                                    if (photo != null) {
                                        target.setBitmap(photo);
                                        if (PhotoSettings.isAlbumHidden(data.getAlbumId())) {
                                            data.visible = true;
                                        }
                                    } else {
                                        // No album data, or a fetch that returned nothing, sets
                                        // the invalid icon in place of a photo; a placeholder
                                        // queued without an album ends here.
                                        target.setBitmapForced(photoSource.getInvalidIcon());
                                    }
                                    loadedCount.getAndIncrement();
                                    break;
                                } catch (OutOfMemoryError e) {
                                    // The first OutOfMemoryError asks the view to reclaim memory
                                    // and retries once. A second one is rethrown past the
                                    // Exception handler to the OutOfMemoryError handler at the end
                                    // of processEvent, and the redraw below is skipped.
                                    if (retry > 0) {
                                        throw e;
                                    }
                                    if (photoView != null) {
                                        photoView.reclaimMemory();
                                    }
                                }
                            }
                        } catch (Exception e) {
                            AppLog.logError(LOG_TAG, e, null);
                        }
                        photoView.requestRedraw();
                        return;
                    }
                    default:
                        return;
                }
            }
            // Merges the current album list into the items. syncPending is cleared first, so a
            // sync requested while this runs queues a new event.
            if (event instanceof UpdateAlbumEvent) {
                boolean fullyLoaded = false;
                try {
                    itemsLock.lock();
                    syncPending.compareAndSet(true, false);
                    fullyLoaded = photoSource.isAlbumCacheReady();
                    totalCount = photoSource.getAlbumCount();
                    if (totalCount > 0) {
                        try {
                            // Placeholders without a bitmap get their album looked up with
                            // getAlbumAt using the slot status. Once the cache is ready, a slot
                            // whose album is missing is queued anyway and ends with the invalid
                            // icon, and an enabled album is queued for a fitted load. invalidate()
                            // comes first because queueItem skips items whose isValid is true.
                            for (FavoriteItem placeholder : placeholders) {
                                if (!placeholder.hasBitmap()) {
                                    AlbumState albumState = placeholder.getData();
                                    if (albumState == null) {
                                        int albumIndex = placeholder.getStatus();
                                        if (albumIndex != 0) {
                                            albumState = photoSource.getAlbumAt(albumIndex);
                                            if (albumState != null) {
                                                placeholder.setData(albumState);
                                            } else if (fullyLoaded) {
                                                placeholder.invalidate();
                                                queueItem(placeholder, GalleryItem.MODE_FIT);
                                            }
                                        }
                                    }
                                    if (albumState != null && albumState.enabled) {
                                        placeholder.invalidate();
                                        queueItem(placeholder, GalleryItem.MODE_FIT);
                                    }
                                }
                            }
                        } catch (Exception e) {
                            AppLog.logError(LOG_TAG, e, null);
                        }
                        // At least two screens of items are kept, or all existing ones if there
                        // are more.
                        int itemCount = items.size();
                        int maxItems = horizontal.get() ? horizontalVisibleCount * 2 : verticalVisibleCount * 2;
                        if (itemCount >= maxItems) {
                            maxItems = itemCount;
                        }
                        // After the cache has once been ready, only items lacking data are filled,
                        // by position, from getAlbums, which is fetched at most once per pass;
                        // filling stops at the end of that array.
                        if (fullSync.get()) {
                            AlbumState[] albumData = null;
                            int index = 0;
                            for (GalleryItem item : items) {
                                if (item.getData() == null) {
                                    if (albumData == null) {
                                        albumData = photoSource.getAlbums();
                                    }
                                    if (index >= albumData.length) {
                                        break;
                                    }
                                    item.setData(albumData[index]);
                                    queueItem(item);
                                }
                                index += 1;
                            }
                        } else {
                            // Otherwise the sorted album cache is merged with the existing items,
                            // both taken as sorted by title. An item without data takes the next
                            // album. An item that sorts before the album is kept, and the album is
                            // held for the next item. A match consumes both. An album that sorts
                            // first, or any locked or hidden album that does not match, becomes a
                            // new item before the current one. Items B, D and albums A, B, C give
                            // A, B, C, D.
                            AlbumIdCache albumCache = photoSource.getAlbumCacheCopy();
                            albumCache.sort(PhotoSettings.getAlbumSort());
                            Iterator<GalleryItem> itemIterator = items.iterator();
                            Iterator<AlbumState> dataIterator = albumCache.iterator();
                            ArrayList<GalleryItem> updatedItems = new ArrayList<GalleryItem>();
                            GalleryItem current = null;
                            AlbumState albumItem = null;
                            int mergeIndex = 0;
                            boolean readAlbum = true;
                            boolean readItem = true;
                            // merge the existing items with the sorted albums
                            while (mergeIndex < maxItems || itemIterator.hasNext()) {
                                if (readItem) {
                                    if (itemIterator.hasNext()) {
                                        current = itemIterator.next();
                                    } else {
                                        current = null;
                                    }
                                }
                                readItem = true;
                                // Past maxItems, leftover items are released, each counting as one
                                // position, and the loop ends when none remain.
                                if (mergeIndex >= maxItems) {
                                    if (current != null) {
                                        releaseItem(current);
                                        mergeIndex += 1;
                                        continue;
                                    }
                                } else if (dataIterator.hasNext() || !readAlbum) {
                                    for (; mergeIndex < maxItems && (dataIterator.hasNext() || !readAlbum); mergeIndex++) {
                                        if (readAlbum) {
                                            albumItem = dataIterator.next();
                                        }
                                        readAlbum = true;
                                        readItem = true;
                                        if (current != null) {
                                            if (current.getData() == null) {
                                                current.setData(albumItem);
                                                updatedItems.add(current);
                                                if (albumItem.enabled) {
                                                    queueItem(current);
                                                }
                                                mergeIndex += 1;
                                                break;
                                            }
                                            // Titles compare without case, and the sign is flipped
                                            // for descending name order, so cmp <= 0 means the
                                            // item comes first.
                                            int cmp = current.getTitle().compareToIgnoreCase(albumItem.name);
                                            if (PhotoSettings.getAlbumSort() == AlbumIdCache.Sort.SORT_BY_NAME_DESC) {
                                                cmp = -cmp;
                                            }
                                            if (cmp != 0 && (albumItem.isLocked() || PhotoSettings.isAlbumHidden(albumItem.getAlbumId()))) {
                                                cmp = 1;
                                            }
                                            if (cmp <= 0) {
                                                // A kept item is queued again only when the cache is
                                                // ready, its album is enabled and it has no bitmap
                                                // yet.
                                                if (fullyLoaded && current.getData().enabled && !current.hasBitmap()) {
                                                    queueItem(current);
                                                }
                                                updatedItems.add(current);
                                                mergeIndex += 1;
                                                // an unmatched album is kept for the next item
                                                readAlbum = (cmp == 0);
                                                break;
                                            }
                                            GalleryItem newItem = new GalleryItem(metrics);
                                            newItem.setData(albumItem);
                                            updatedItems.add(newItem);
                                            if (albumItem.enabled) {
                                                queueItem(newItem);
                                            }
                                            // The same item is compared with the next album on the
                                            // next pass.
                                            readItem = false;
                                        } else {
                                            GalleryItem newItem = new GalleryItem(metrics);
                                            newItem.setData(albumItem);
                                            updatedItems.add(newItem);
                                            if (albumItem.enabled) {
                                                queueItem(newItem);
                                            }
                                        }
                                    }
                                    continue;
                                } else if (current != null) {
                                    if (current.getData() != null) {
                                        updatedItems.add(current);
                                    } else if (!fullyLoaded) {
                                        updatedItems.add(current);
                                    }
                                    mergeIndex += 1;
                                    continue;
                                }
                                break;
                            }
                            // The new list replaces the old one. maxScroll is the summed strides
                            // less the viewport, plus the thumbnail padding, floored at 0: 20 rows
                            // of 150 px in a 600 px grid with 10 px padding give 3000 - 590 =
                            // 2410.
                            items.clear();
                            items = updatedItems;
                            int totalItems = updatedItems.size();
                            maxScrollX = horizontalItemStride * totalItems;
                            maxScrollY = totalItems * verticalItemStride;
                            maxScrollY -= (float) (gridHeight - thumbBottom);
                            if (maxScrollY < 0) {
                                maxScrollY = 0;
                            }
                            maxScrollX -= (float) (viewWidth - thumbRight);
                            if (maxScrollX < 0) {
                                maxScrollX = 0;
                            }
                            if (fullyLoaded) {
                                for (GalleryItem loadedItem : items) {
                                    loadedItem.updateInfo();
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    AppLog.logError(LOG_TAG, e, null);
                } finally {
                    itemsLock.unlock();
                }
                try {
                    // While the cache is not ready, a resync message 30 is posted after 300 ms
                    // when there are no albums yet, or after 800 ms otherwise, for at most 30
                    // seconds from the first such pass. Once the cache is ready, later syncs take
                    // the fill path, and an empty album list clears all items.
                    if (!fullyLoaded) {
                        idleSince.compareAndSet(0L, System.currentTimeMillis());
                        if (System.currentTimeMillis() - idleSince.get() <= 30000L) {
                            int syncDelay = totalCount <= 0 ? 300 : 800;
                            if (!syncPending.get()) {
                                PhotoUtil.sendDelayedMessage(messageHandler, 30, syncDelay);
                            }
                        }
                    } else {
                        fullSync.set(true);
                        idleSince.set(0L);
                        if (totalCount <= 0) {
                            clearItems();
                        }
                    }
                } catch (Exception e) {
                    AppLog.logError(LOG_TAG, e, null);
                }
                requestTrim();
                photoView.requestRedraw();
                return;
            }
            if (event instanceof ReloadPageEvent) {
                unloadUnusedItems();
            }
        } catch (OutOfMemoryError appOom) {
            AppStatsManager.recordOomError();
            photoView.handleOutOfMemory();
        }
    }

    /**
     * Appends count empty items, growing both maxScroll values by one stride each, and leaves
     * binding albums to the next sync. A zero or negative count does nothing; a zero column count
     * or row stride means layout has not run, and it throws.
     */
    private void addItems(int count) throws AlbumConversionException {
        if (count <= 0) {
            return;
        }
        if (columnCount == 0 || verticalItemStride == 0) {
            throw new AlbumConversionException("Item width and height must not be zero (w,h) : ("
                    + columnCount + "," + verticalItemStride + ")");
        }
        try {
            itemsLock.lock();
            int index = 0;
            while (index < count) {
                GalleryItem item = new GalleryItem(metrics);
                items.add(item);
                maxScrollX += (float) horizontalItemStride;
                maxScrollY += (float) verticalItemStride;
                index += 1;
            }
        } catch (Exception e) {
            AppLog.logError(LOG_TAG, e, null);
        } finally {
            itemsLock.unlock();
        }
    }

    private void queueItem(GalleryItem item) throws AlbumConversionException {
        queueItem(item, GalleryItem.MODE_NONE);
    }

    /**
     * Queues a load for an item whose isValid is false and that has album data, or for a
     * placeholder with a non-zero status even without data; a null item or anything else is
     * skipped. The one-argument form uses MODE_NONE.
     */
    private void queueItem(GalleryItem item, int quality) throws AlbumConversionException {
        try {
            if (item != null && !item.isValid()
                    && (item.getData() != null || (item instanceof FavoriteItem && ((FavoriteItem) item).getStatus() != 0))) {
                LoadPhotoEvent task = new LoadPhotoEvent(item, quality);
                taskQueue.put(task);
            }
        } catch (Exception e) {
            AppLog.logError(LOG_TAG, e, null);
        }
    }

    /**
     * Queues one trim task unless one is already pending.
     */
    private void requestTrim() {
        try {
            if (trimPending.compareAndSet(false, true)) {
                ReloadPageEvent task = new ReloadPageEvent();
                taskQueue.put(task);
            }
        } catch (Exception e) {
            AppLog.logError(LOG_TAG, e, null);
        }
    }

    /**
     * Works on a snapshot taken under itemsLock, so loads can be queued without holding the lock.
     * The window half-width is the preload count, or half the panel height when twice the preload
     * exceeds it. Items inside the window whose isValid is true are invalidated and queued. Then
     * items outside it with isValid false are released until loaded plus re-queued items fall to
     * the panel height. With panel height 40, 45 loaded and 3 re-queued, up to 8 are released,
     * first from index 0 upward, then from just past the window.
     */
    private void unloadUnusedItems() {
        try {
            GalleryItem[] snapshot;
            try {
                itemsLock.lock();
                snapshot = new GalleryItem[items.size()];
                items.toArray(snapshot);
            } finally {
                itemsLock.unlock();
            }
            int extraRange = horizontal.get() ? horizontalPreloadCount * 2 : verticalPreloadCount * 2;
            int trimRadius = extraRange > PhotoSettings.getPanelHeight() ? PhotoSettings.getPanelHeight() / 2
                    : (horizontal.get() ? horizontalPreloadCount : verticalPreloadCount);
            int anchor = horizontal.get() ? horizontalFirstIndex.get() : verticalFirstIndex.get();
            // The anchor is stored so computeScroll can tell when the view has moved out of this
            // window.
            anchorIndex.set(anchor);
            int retain = 0;
            // reload released items around the anchor, nearest first
            for (int offset = 0; offset <= trimRadius; offset++) {
                try {
                    int ahead = anchor + offset;
                    if (ahead < snapshot.length) {
                        GalleryItem aheadItem = snapshot[ahead];
                        if (aheadItem.isValid()) {
                            aheadItem.invalidate();
                            retain += 1;
                            queueItem(aheadItem);
                        }
                    }
                    if (offset != 0) {
                        int behind = anchor - offset;
                        if (behind >= 0 && behind < snapshot.length) {
                            GalleryItem behindItem = snapshot[behind];
                            if (behindItem.isValid()) {
                                behindItem.invalidate();
                                retain += 1;
                                queueItem(behindItem);
                            }
                        }
                    }
                } catch (Exception e) {
                    AppLog.logError(LOG_TAG, e, null);
                }
            }
            int freeBudget = (loadedCount.get() + retain) - PhotoSettings.getPanelHeight();
            int rangeStart = anchor - trimRadius;
            for (int index = 0; index < rangeStart && freeBudget > 0; index++) {
                GalleryItem current = snapshot[index];
                if (!current.isValid()) {
                    releaseItem(current);
                    freeBudget -= 1;
                }
            }
            for (int index = anchor + trimRadius + 1; index < snapshot.length && freeBudget > 0; index++) {
                GalleryItem current = snapshot[index];
                if (!current.isValid()) {
                    releaseItem(current);
                    freeBudget -= 1;
                }
            }
        } catch (Exception e) {
            AppLog.logError(LOG_TAG, e, null);
        } finally {
            // Cleared even on failure, so later trims can still be queued.
            trimPending.set(false);
        }
    }

    /**
     * Releasing an item that holds a bitmap lowers loadedCount by one.
     */
    private void releaseItem(GalleryItem item) {
        if (item != null) {
            if (item.hasBitmap()) {
                loadedCount.decrementAndGet();
            }
            item.release();
        }
    }

    /**
     * Queues a sync task; a second call before processing starts adds nothing.
     */
    public final void requestSync() {
        try {
            if (syncPending.compareAndSet(false, true)) {
                UpdateAlbumEvent task = new UpdateAlbumEvent();
                taskQueue.put(task);
            }
        } catch (Exception e) {
            AppLog.logError(LOG_TAG, e, null);
        }
    }

    /**
     * Clears every item's flag and redraws, even if clearing failed partway.
     */
    public final void refreshItems() {
        try {
            itemsLock.lock();
            for (GalleryItem item : items) {
                item.clearFlag();
            }
        } catch (Exception e) {
            AppLog.logError(LOG_TAG, e, null);
        } finally {
            itemsLock.unlock();
            photoView.requestRedraw();
        }
    }

    /**
     * True for points from the top of the strip to the bottom of the view, across the full width.
     */
    public final boolean isInBottomBar(float x, float y) {
        return PhotoUtil.isPointInRect(x, y, 0, overlayTop, viewWidth, viewHeight);
    }

    public final boolean isDragging() {
        return dragging;
    }

    /**
     * Always requests a redraw, so the draw pass can act on the updated touch state; returns false
     * only if handling threw.
     */
    public final boolean onTouchEvent(MotionEvent event) {
        try {
            handleTouch(event);
            return true;
        } catch (Exception e) {
            AppLog.logError(LOG_TAG, e, null);
            return false;
        } finally {
            photoView.requestRedraw();
        }
    }

    /**
     * On release, the current offset becomes the new base, and the press stops dragging and
     * showing its frame. On a move, the tap is cancelled once the finger travels more than the
     * side padding on either axis, and while dragging both offsets follow the finger from the
     * base. Beyond an end the content moves a fifth as far, up to five thumbnail sizes, past which
     * it stops. With maxScrollY 1000 and size 100, a raw -1200 shows as -1040 and a raw 300 as 60.
     */
    private boolean handleTouch(MotionEvent event) {
        try {
            itemsLock.lock();
            float currentX = event.getX();
            float currentY = event.getY();
            float deltaX = currentX - touchDownX;
            float deltaY = currentY - touchDownY;
            switch (event.getAction()) {
                case MotionEvent.ACTION_UP:
                    touchX = currentX;
                    touchY = currentY;
                    flingStartX = scrollX;
                    flingStartY = scrollY;
                    dragging = false;
                    edgeTouched = false;
                    tapPending = false;
                    break;
                case MotionEvent.ACTION_MOVE: {
                    float baseScrollX = flingStartX;
                    float baseScrollY = flingStartY;
                    touchX = currentX;
                    touchY = currentY;
                    if (Math.abs(deltaX) > PhotoSettings.getSidePadding()
                            || Math.abs(deltaY) > PhotoSettings.getSidePadding()) {
                        tapPending = false;
                    }
                    // beyond the ends the content follows the finger at a fifth of the distance
                    if (dragging) {
                        if (!(baseScrollY + deltaY < -maxScrollY - PhotoSettings.getThumbnailSizeAlt() * 5)) {
                            if ((baseScrollY + deltaY >= -maxScrollY - PhotoSettings.getThumbnailSizeAlt() * 5)
                                    && (baseScrollY + deltaY < -maxScrollY)) {
                                scrollY = -maxScrollY + ((baseScrollY + deltaY) - (-maxScrollY)) / 5;
                            } else if (baseScrollY + deltaY <= 0) {
                                scrollY = baseScrollY + deltaY;
                            } else if (!(baseScrollY + deltaY > PhotoSettings.getThumbnailSizeAlt() * 5)) {
                                if (baseScrollY + deltaY > 0) {
                                    scrollY = (baseScrollY + deltaY) / 5;
                                }
                            }
                        }
                        if (!(baseScrollX + deltaX < -maxScrollX - PhotoSettings.getThumbnailSize() * 5)) {
                            if ((baseScrollX + deltaX >= -maxScrollX - PhotoSettings.getThumbnailSize() * 5)
                                    && (baseScrollX + deltaX < -maxScrollX)) {
                                scrollX = -maxScrollX + ((baseScrollX + deltaX) - (-maxScrollX)) / 5;
                            } else if (baseScrollX + deltaX <= 0) {
                                scrollX = baseScrollX + deltaX;
                            } else if (!(baseScrollX + deltaX > PhotoSettings.getThumbnailSize() * 5)) {
                                if (baseScrollX + deltaX > 0) {
                                    scrollX = (baseScrollX + deltaX) / 5;
                                }
                            }
                        }
                    }
                    break;
                }
                default:
                    break;
            }
        } finally {
            itemsLock.unlock();
        }
        return true;
    }

    /**
     * In strip mode any press drags. In list mode only presses in the grid drag, and a press on
     * the header area re-enables the full repaint. Every press records the base for the drag,
     * stops a running fling if it drags, and marks a pending tap.
     */
    public final boolean onPressDown(MotionEvent event) {
        touchX = event.getX();
        touchY = event.getY();
        if (horizontal.get()) {
            dragging = true;
        } else if (PhotoUtil.isPointInRect(touchX, touchY, contentLeft, gridTop, viewWidth, viewHeight)) {
            dragging = true;
        } else if (PhotoUtil.isPointInRect(touchX, touchY, originX, contentTop,
                originX + headerWidth, contentTop + footerHeight)) {
            edgeTouched = true;
            needsRedraw.compareAndSet(false, true);
        }
        try {
            itemsLock.lock();
            touchDownX = touchX;
            touchDownY = touchY;
            flingStartX = scrollX;
            flingStartY = scrollY;
            if (dragging) {
                scroller.forceFinished(true);
            }
            tapPending = true;
        } finally {
            itemsLock.unlock();
        }
        return true;
    }

    /**
     * Starts a scroller fling only while dragging, with each velocity clamped to plus or minus
     * getFlingVelocity. The lower bounds are open and the upper ones allow a thumbnail size past
     * the start; computeScroll clamps the target and eases back once the position passes either
     * end. The full repaint is switched off for the fling, and the scroll state goes to the view
     * when the indicator applies. Always returns false.
     */
    public final boolean onFling(float velocityX, float velocityY) {
        if (dragging) {
            needsRedraw.compareAndSet(true, false);
            try {
                itemsLock.lock();
                int vx = (int) velocityX;
                int vy = (int) velocityY;
                int maxFling = PhotoSettings.getFlingVelocity();
                if (vx > 0 && vx > maxFling) {
                    vx = maxFling;
                } else if (vx < 0 && vx < -maxFling) {
                    vx = -maxFling;
                }
                if (vy > 0 && vy > maxFling) {
                    vy = maxFling;
                } else if (vy < 0 && vy < -maxFling) {
                    vy = -maxFling;
                }
                scroller.fling((int) scrollX, (int) scrollY, vx, vy, Integer.MIN_VALUE,
                        PhotoSettings.getThumbnailSize(),
                        Integer.MIN_VALUE,
                        PhotoSettings.getThumbnailSizeAlt());
            } finally {
                itemsLock.unlock();
            }
            try {
                if (photoView != null && canShowVerticalIndicator()) {
                    photoView.sendScrollState(gridTop,
                            verticalFirstIndex.get(), totalCount - 1, verticalVisibleCount - 2);
                }
            } catch (Exception e) {
                AppLog.logError(LOG_TAG, e, null);
            }
        }
        return false;
    }

    /**
     * Marks a click that comes with a long press, to be resolved by the next draw, and asks for
     * that draw at once.
     */
    public final void setLongPressed() {
        try {
            itemsLock.lock();
            longPressPending = true;
            clickPending = true;
        } finally {
            itemsLock.unlock();
        }
        photoView.requestRedraw();
    }

    /**
     * Marks a click for the next draw to resolve against whatever item lies under the last touch
     * point; returns false.
     */
    public final boolean onSingleTap() {
        try {
            itemsLock.lock();
            clickPending = true;
        } finally {
            itemsLock.unlock();
        }
        return false;
    }
}
