/*
 * Runs a timed photo slideshow over a PhotoView, driven by MESSAGE_SLIDESHOW_NEXT messages posted
 * to the shared Handler, whose owner is expected to call next() on each one. start() picks or
 * loads the first image and schedules the first tick; each next() advances one step and schedules
 * the following tick, so the chain continues until stop() removes pending ticks and clears the
 * view. The state field selects between sliding the current image off to the left and a swirl mode
 * that feeds new images in from rotating screen edges. Errors inside any step are logged and end
 * the show through stopWithError().
 */
package com.privono.lib.viewer;

import android.content.Context;
import android.graphics.Point;
import android.os.Handler;
import android.view.animation.LinearInterpolator;

import com.privono.lib.ResourceIds;
import com.privono.lib.album.MediaItem;
import com.privono.lib.util.AppLog;
import com.privono.lib.util.MediaStoreUris;
import com.privono.lib.util.PhotoSettings;
import com.privono.lib.util.PhotoUtil;

import java.util.Random;

public final class SlideshowController {
    /**
     * What codes of the messages posted to the handler; the handler's owner decides how each code
     * is handled.
     */
    private static final int MESSAGE_SLIDESHOW_NEXT = 21;
    private static final int MESSAGE_DISPLAY_ERROR = 6;
    private static final int MESSAGE_DISPLAY_INFO = 7;

    private static final int ANIM_FORWARD = 0;
    private static final int ANIM_SWIRL = 1;

    private static final int SWIPE_UP = 0;
    private static final int SWIPE_RIGHT = 1;
    private static final int SWIPE_LEFT = 2;
    private static final int SWIPE_DOWN = 3;

    private static final int SWIPE_BORDER = 5; // distance in pixels from the view edges

    private final Random random = new Random();

    private PhotoView photoView = null;
    private Context context = null;
    private Handler handler = null;
    private MediaAdapter callback = null;

    private MediaItem currentItem = null;
    /**
     * Edge the last swirl image entered from; next() rotates it clockwise once per added image.
     */
    private int direction = SWIPE_UP;
    /**
     * 0 means forward slide and 1 means swirl; setState accepts any int, and next() skips both
     * animation branches for other values but still reschedules.
     */
    private int state = ANIM_FORWARD;

    private boolean fallbackToRandom = true;  // use the view's first item when the adapter has no next one

    /**
     * Set when no further item could be found in swirl mode; together with an empty view it ends
     * the show.
     */
    private boolean noMoreImages = false;
    private boolean paused = false;
    private boolean shuffling = false;

    // Slideshow interval in milliseconds
    private int intervalMs = 4000;

    public SlideshowController(final Context c, final Handler h, final PhotoView p, final MediaAdapter a) {
        context = c;
        handler = h;
        photoView = p;
        callback = a;
    }

    /**
     * Reuses the last open image, closing the others, or loads the first one; with nothing to show
     * it stops at once instead of scheduling a tick.
     */
    public final void start() {
        try {
            photoView.setSelectMode(true);
            noMoreImages = false;
            direction = SWIPE_UP;

            PhotoRenderer v = photoView.getLastImage();
            if (v == null) {
                v = photoView.loadFirstImage();
                if (v == null) {
                    noMoreImages = true;
                    stop();
                    return;
                }
            } else
                photoView.closeAllButLast();

            updateCurrentItem(v);
            // In swirl mode the starting image is disabled and marked like every image the swirl
            // adds, so it cannot be interacted with while it moves.
            if (state == 1) {
                v.setEnabled(false);
                v.markFailed();
            }

            // Removing first keeps at most one pending tick even if start() is called while a show
            // is already running.
            handler.removeMessages(MESSAGE_SLIDESHOW_NEXT);
            PhotoUtil.sendIntMessageDelayed(handler, MESSAGE_SLIDESHOW_NEXT, "", 0, intervalMs);
        } catch (Exception ex) {
            AppLog.logError("SlideshowController", ex, null);
            stopWithError();
        }
    }

    public final void next() {
        try {
            switch (state) {
                // Forward mode: an open image is slid out and stays current; only when the view is
                // empty is the next item fetched and opened with animation.
                case 0: {
                    PhotoRenderer w = photoView.getLastImage();
                    if (w == null) {
                        MediaItem nextItem = callback.getNextItem(currentItem);
                        if (nextItem == null && fallbackToRandom)
                            nextItem = photoView.getFirstItem();
                        if (nextItem == null) {
                            showMessageRes(ResourceIds.Strings.selected_image_no_more);
                            stop();
                            return;
                        }
                        w = photoView.openItemWithAnim(nextItem, null);
                        // A failed open moves past the item, so the next tick tries the one after.
                        if (w == null)
                            currentItem = nextItem;
                    } else
                        animate(w, 0, PhotoSettings.getFlipDelay());

                    if (w != null)
                        updateCurrentItem(w);
                    break;
                }

                case ANIM_SWIRL:
                    // Swirl mode keeps up to getSlideshowFrames() images on screen, adding one per
                    // tick while fewer are shown and retiring the oldest visible one on every
                    // tick.
                    int cnt = photoView.getImageCount();
                    if (cnt == 0 && noMoreImages) {
                        showMessageRes(ResourceIds.Strings.selected_image_no_more);
                        stop();
                        return;
                    }

                    int deficit = PhotoSettings.getSlideshowFrames() - cnt;
                    if (deficit > 0) {
                        // move clockwise to the next screen edge
                        int side = SWIPE_UP;
                        // Rotation runs UP to RIGHT to DOWN to LEFT and back to UP; the default
                        // also covers the initial SWIPE_UP.
                        switch (direction) {
                            case SWIPE_DOWN:
                                side = SWIPE_LEFT;
                                break;
                            case SWIPE_LEFT:
                                side = SWIPE_UP;
                                break;
                            case SWIPE_RIGHT:
                                side = SWIPE_DOWN;
                                break;
                            default:
                                side = SWIPE_RIGHT;
                                break;
                        }

                        int w = photoView.getWidth();
                        int h = photoView.getHeight();
                        Point pt = null;
                        // The entry point sits SWIPE_BORDER pixels inside the chosen edge at a
                        // random position along it; for a 1080-wide view, randomOffset(1075) gives
                        // x from 5 to 1075.
                        switch (side) {
                            case SWIPE_RIGHT:
                                pt = new Point(w - SWIPE_BORDER, randomOffset(h - SWIPE_BORDER));
                                break;
                            case SWIPE_LEFT:
                                pt = new Point(SWIPE_BORDER, randomOffset(h - SWIPE_BORDER));
                                break;
                            case SWIPE_DOWN:
                                pt = new Point(randomOffset(w - SWIPE_BORDER), h - SWIPE_BORDER);
                                break;
                            default:
                                pt = new Point(randomOffset(w - SWIPE_BORDER), SWIPE_BORDER);
                                break;
                        }

                        MediaItem mi = callback.getNextItem(currentItem);
                        if (mi == null && fallbackToRandom)
                            mi = photoView.getFirstItem();

                        if (mi != null) {
                            PhotoRenderer pv = photoView.openItem(mi, pt);
                            direction = side;
                            if (pv != null) {
                                updateCurrentItem(pv);
                                pv.setEnabled(false);
                                pv.markFailed();
                                // New images stay on screen for the swirl duration plus two
                                // intervals, one interval longer than the outgoing image below, so
                                // they overlap visually.
                                animate(pv, 1, PhotoSettings.getSwirlDuration() + (intervalMs * 2));
                            } else
                                currentItem = mi;
                        }
                        if (mi == null)
                            noMoreImages = true;
                    }

                    PhotoRenderer imgOut = photoView.findFirstVisible();
                    if (imgOut != null) {
                        imgOut.setEnabled(false);
                        imgOut.markFailed();
                        animate(imgOut, 1, PhotoSettings.getSwirlDuration() + intervalMs);
                    }
                    break;
            }

            // Rescheduled after both modes; an exception skips this, so the chain only continues
            // after a successful step.
            PhotoUtil.sendIntMessageDelayed(handler, MESSAGE_SLIDESHOW_NEXT, "", 0, intervalMs);
        } catch (Exception ex) {
            AppLog.logError("SlideshowController", ex, null);
            stopWithError();
        }
    }

    /**
     * The message goes out as an info message, while showMessageRes() sends its text as an error.
     */
    private void stopWithError() {
        showMessage(context.getString(ResourceIds.Strings.err_slideshow_stop), false);
        stop();
    }

    /**
     * The state parameter shadows the field and picks the path; delay becomes the scroller's
     * duration argument.
     */
    private void animate(PhotoRenderer v, int state, int delay) {
        try {
            if (v == null) {
                stopWithError();
                return;
            }

            int x1 = v.getOriginX();
            int y1 = v.getOriginY();
            int x2;
            int y2;

            // Swirl sends the image away from the half of the view it starts in, on both axes;
            // e.g. origin x 900 in a 1080 view with display width 300 gives -600, which is below
            // 2160 and so becomes -2160.
            switch (state) {
                case ANIM_SWIRL:
                    if (x1 > photoView.getWidth() / 2)
                        x2 = -v.getDisplayWidth() * 2;
                    else
                        x2 = v.getDisplayWidth() * 2;

                    if (y1 > photoView.getHeight() / 2)
                        y2 = -v.getDisplayHeight() * 2;
                    else
                        y2 = v.getDisplayHeight() * 2;

                    // check total distance and if too small push it out by twice the view size
                    if (Math.abs(x2) < photoView.getWidth() * 2)
                        x2 = x2 < 0 ? -photoView.getWidth() * 2 : photoView.getWidth() * 2;

                    if (Math.abs(y2) < photoView.getHeight() * 2)
                        y2 = y2 < 0 ? -photoView.getHeight() * 2 : photoView.getHeight() * 2;

                    break;

                case ANIM_FORWARD:
                // Forward moves only horizontally to the left, by at least twice the view width,
                // keeping y unchanged.
                default:
                    x2 = -v.getDisplayWidth() * 2;
                    if (Math.abs(x2) < photoView.getWidth() * 2)
                        x2 = -photoView.getWidth() * 2;
                    y2 = y1;
                    break;
            }

            PhotoScroller scroller = new PhotoScroller(context, x1, y1, x2, y2, delay, new LinearInterpolator());
            v.startTranslate(scroller);
            photoView.markNeedsDraw();
        } catch (Exception ex) {
            AppLog.logError("SlideshowController", ex, null);
            stopWithError();
        }
    }

    /**
     * Returns a value from SWIPE_BORDER to maxValue inclusive; if maxValue is below SWIPE_BORDER
     * the bound is not positive and nextInt throws, which next() catches and turns into
     * stopWithError().
     */
    private int randomOffset(final int maxValue) {
        return random.nextInt((maxValue - SWIPE_BORDER) + 1) + SWIPE_BORDER;
    }

    /**
     * Only read by reschedule(); it does not cancel a tick that is already pending.
     */
    public final void setPaused(boolean z) {
        paused = z;
    }

    public final void cancelNext() {
        handler.removeMessages(MESSAGE_SLIDESHOW_NEXT);
    }

    /**
     * Leaves select mode, which also makes reschedule() a no-op, and reapplies the album filter
     * without forced sharing if shuffle() had enabled it.
     */
    public final void stop() {
        try {
            photoView.setSelectMode(false);

            if (shuffling) {
                PhotoSettings.setForceShare(false);
                callback.applyFilter(photoView.getAlbum());
            }
            handler.removeMessages(MESSAGE_SLIDESHOW_NEXT);
            photoView.clearImages();
            photoView.markNeedsDraw();
        } catch (Exception ex) {
            AppLog.logError("SlideshowController", ex, null);
        }
    }

    /**
     * Only applies when sharing is not already allowed: it forces sharing on and reapplies the
     * album filter, and stop() later turns forced sharing back off.
     */
    public final void shuffle() {
        try {
            if (!PhotoSettings.isShareAllowed()) {
                shuffling = true;
                PhotoSettings.setForceShare(true);
                callback.applyFilter(photoView.getAlbum());
            } else
                showMessageRes(ResourceIds.Strings.err_slideshow_shuffle);

        } catch (Exception ex) {
            AppLog.logError("SlideshowController", ex, null);
        }
    }

    /**
     * Restarts the interval countdown, but only while the show is running in select mode and not
     * paused.
     */
    public final void reschedule() {
        if (!photoView.isSelectMode() || paused)
            return;
        handler.removeMessages(MESSAGE_SLIDESHOW_NEXT);
        PhotoUtil.sendIntMessageDelayed(handler, MESSAGE_SLIDESHOW_NEXT, "", 0, intervalMs);
    }

    public final int getIntervalMs() { return intervalMs; }
    public final void setIntervalMs(int value) { intervalMs = value; }

    public final void setState(int s) { state = s; }
    public final int getState() { return state; }

    public final MediaItem getCurrentItem() { return currentItem; }
    public final void setCurrentItem(MediaItem value) { currentItem = value; }

    /**
     * Provider-backed images are recorded by page index, id and timestamp; any other source is
     * recorded by its URI, and both keep type and orientation.
     */
    private void updateCurrentItem(PhotoRenderer pv) {
        if (MediaStoreUris.isProviderType(pv.getSourceType()))
            currentItem = new MediaItem(pv.getPageIndex(), pv.getSourceId(), pv.getSourceType(), pv.getTimestamp(), pv.getOrientation());
        else
            currentItem = new MediaItem(pv.getUri(), pv.getSourceType(), pv.getOrientation());
    }

    /**
     * Resolves the string resource through the context and sends it as an error.
     */
    private void showMessageRes(final int messageId) {
        showMessage(context.getString(messageId), true);
    }

    private void showMessage(final String message, final boolean isError) {
        if (isError)
            PhotoUtil.sendStringMessage(handler, MESSAGE_DISPLAY_ERROR, message);
        else
            PhotoUtil.sendStringMessage(handler, MESSAGE_DISPLAY_INFO, message);
    }
}
