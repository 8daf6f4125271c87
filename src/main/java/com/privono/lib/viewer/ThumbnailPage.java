/*
 * Lays out and renders one page of photo thumbnails into an offscreen RGB_565 bitmap. Each row
 * holds one large 4:3 slot on the left, followed by two rows of smaller slots at half its height.
 * The constructor derives slot sizes and page capacity. setFrames places ViewState frames and
 * draws empty outlines. The drawFrame paths later paint thumbnails or placeholders into single
 * frames, rebuilding the bitmap when it is missing. A static copy of a full, empty page is shared
 * under cacheLock, so unloaded pages can still be drawn or restored without rendering every
 * outline again.
 */
package com.privono.lib.viewer;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;

import com.privono.lib.album.MediaItem;
import com.privono.lib.util.AlbumConversionException;
import com.privono.lib.util.AppLog;
import com.privono.lib.util.MediaStoreUris;
import com.privono.lib.util.PhotoSettings;
import com.privono.lib.util.PhotoUtil;

import java.util.ArrayList;
import java.util.concurrent.locks.ReentrantLock;

public final class ThumbnailPage {

	/**
	 * RGB_565 keeps no alpha and uses two bytes per pixel. Page bitmaps and both directions of the
	 * shared copy use this same config, so copying never changes the pixel format.
	 */
	public static final Bitmap.Config bitmapConfig = Bitmap.Config.RGB_565;
	
	/**
	 * Guarded by cacheLock on write. drawPage reads it without the lock, so it is volatile.
	 */
	private static volatile Bitmap sharedBitmap = null;
	/**
	 * Capacity of the page whose bitmap was cached. drawFrame only reuses the shared copy for a
	 * page with the same capacity and a full set of frames, because a different capacity means a
	 * different layout.
	 */
	private static volatile int sharedPageCount = 0;
	
	
	/**
	 * Serializes creating, replacing and recycling the shared bitmap across all pages. It is
	 * separate from each page's monitor, so instance methods hold the page lock first and then
	 * take this one.
	 */
	private static final ReentrantLock cacheLock = new ReentrantLock();
	
	private final PhotoView view;
	
	/**
	 * Null while the page is unloaded or released, or after setFrames with viewPager set.
	 * drawFrame rebuilds it from the shared copy or by rendering the page again.
	 */
	private volatile Bitmap bitmap = null;
	private Canvas canvas = null;
		
	/**
	 * Indexed by frame number. placeFrame appends each new frame at an index equal to the list
	 * size, so frames.get(n).number is n.
	 */
	private ArrayList<ViewState> frames = new ArrayList<>();
	/**
	 * Holds this page's own ViewState objects rather than the ones passed to selectFrame, so
	 * drawSelection uses positions set by placeFrame.
	 */
	private ArrayList<ViewState> selectedFrames = new ArrayList<>();
	
	private int capacity = 0;
	private final int framePadding;
	private final int indexOffset;
	private final int pageNumber;
	
	/**
	 * Small slots per small row. stride is twice this because two small rows sit beside each large
	 * slot, so a row holds stride + 1 frames, the large one first.
	 */
	private int columns = 0;
	private int stride = 0;
	private int rows = 0;
	
	private int pageWidth = 0;
	private int pageHeight = 0;
	
	private float slotWidth = 0.0f;	
	private float slotHeight = 0.0f;
		
	private float thumbWidth = 0.0f;
	private float thumbHeight = 0.0f;
	
	private final Paint pageBorderPaint;
	private final Paint thumbBorderPaint;	
	private final Paint selectionPaint;
	private final Paint bitmapPaint;
	private final Paint textPaint;
	private final Paint backgroundPaint;
	
	private int pageIndex = -1;	
	private boolean complete = false;
	private boolean unloaded = true;
	private boolean released = false;
	/**
	 * Set whenever a placeholder is drawn and never cleared, after which isFullyLoaded always
	 * returns false.
	 */
	private boolean drawnDirectly = false;
	private boolean closed = false;
	
	/**
	 * The finally block clears the cache and its capacity even if recycle throws. Afterwards
	 * drawFrame falls back to reloadPage, and drawPage draws nothing for pages without their own
	 * bitmap.
	 */
	public static void recycleSharedBitmap() {
		try {
			
			cacheLock.lock();
			
			if (sharedBitmap != null && !sharedBitmap.isRecycled()) {
				sharedBitmap.recycle();
			}
		
		} finally {
			sharedBitmap = null;
			sharedPageCount = 0;
			cacheLock.unlock();
		}
	}
	
	/**
	 * Throws AlbumConversionException unless both sizes are positive. The width and height passed
	 * in are trimmed down to whole slots and rows.
	 */
	public ThumbnailPage(PhotoView viewCallback, 			
			int startingPageWidth,
			int startingPageHeight,
			int padding,
			int startingPageNumber,
			int startingIndexOffset) throws AlbumConversionException 
	{				

		view = viewCallback;
		
		pageWidth = startingPageWidth;
		pageHeight = startingPageHeight;
		indexOffset = startingIndexOffset;
		pageNumber = startingPageNumber;
		framePadding = padding;
		
		if (pageWidth > 0 && pageHeight > 0) {
			
			// calculate slot width from the page width
			if (pageWidth <= pageHeight) {
				slotWidth = (float) pageWidth / (float) PhotoSettings.getMaxSpanX();
			} else {
				slotWidth = (float) pageWidth / (float) PhotoSettings.getMaxSpanY();
			}
			
			slotHeight = (float) Math.floor(slotWidth / 1.3333334f);
	
			// must be even number				
			if (slotHeight % 2 != 0) {
				// An even height keeps its half, thumbHeight, a whole number, so two small rows
				// exactly fill one slot height.
				slotHeight -= 1.0f;
			}
			
			// smaller thumbnails are half the slot height, width > height
			thumbHeight = slotHeight / 2;
			thumbWidth = (float) Math.floor(thumbHeight * 1.3333334f);
					
			// find the number of small thumbnail columns beside the big slot
			columns = (int) ((pageWidth - slotWidth) / thumbWidth);
			stride = columns * 2;					// small thumbnails fill two rows beside the big one
			rows = (int) Math.floor(pageHeight / slotHeight);
			capacity = ((stride + 1) * rows);		// max capacity
	
			// adjust actual page size to fit whole slots and rows
			pageWidth = (int) (slotWidth + (columns * thumbWidth));
			pageHeight = (int) (rows * slotHeight);
				 		
			pageBorderPaint = new Paint();
			pageBorderPaint.setStyle(Paint.Style.STROKE);		
			// The paint used for small slot outlines gets a gradient sized to a small slot.
			// thumbBorderPaint, used for the large slot outline, gets one sized to the large slot.
			pageBorderPaint.setShader(createGradient((int) thumbWidth, (int) thumbHeight));

			thumbBorderPaint = new Paint();
			thumbBorderPaint.setStyle(Paint.Style.STROKE);		
			thumbBorderPaint.setShader(createGradient((int) slotWidth, (int) slotHeight));

			selectionPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			selectionPaint.setStrokeWidth(3.0f);
			selectionPaint.setColor(PhotoSettings.getHighlightColor());
			selectionPaint.setStyle(Paint.Style.STROKE);
			
			bitmapPaint = new Paint(Paint.DITHER_FLAG);
			if (PhotoSettings.isTouchEnabled()) {
				bitmapPaint.setFilterBitmap(true);
			}
	
			textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			textPaint.setStrokeWidth(1.0f);
			textPaint.setColor(PhotoSettings.getTimeoutDelay());
			textPaint.setStyle(Paint.Style.FILL_AND_STROKE);
			if (PhotoSettings.isFishEyeActive()) {
				textPaint.setTextSize(PhotoSettings.getIconSizeSmall());			
			} else {
				textPaint.setTextSize(PhotoSettings.getIconSize());			
			}
			
			textPaint.setTextAlign(Paint.Align.CENTER);
			
			backgroundPaint = new Paint();
			backgroundPaint.setColor(PhotoSettings.getHighlightColor());
			backgroundPaint.setStyle(Paint.Style.FILL);
			
		} else {
			throw new AlbumConversionException("ThumbnailPageThumbnailPage - width and height must not be 0"); 
		}
	}
	
	/**
	 * Returns how many slots were walked. With viewPager true, only geometry is placed and no
	 * bitmap is created, so the page stays unloaded until reload is called. Fails if frames
	 * already exist or numPhoto is outside 1..capacity.
	 */
	public final synchronized int setFrames(int startingPageNumber, int numPhoto, boolean viewPager) throws AlbumConversionException {	

		if (frames.size() > 0) {
			throw new AlbumConversionException("ThumbnailPage:setFrames - Page has frames already.  Cannot initialize.  Num Frames = " + frames.size());
		} else if (numPhoto <= 0 || numPhoto > capacity) {
			throw new AlbumConversionException("ThumbnailPage:setFrames - Num photo is 0 or size = " + numPhoto + " exceeded page capacity of " + capacity);
		} else {			
			pageIndex = startingPageNumber;
			return drawFrames(numPhoto, viewPager);
		}
	}
	
	private synchronized void reloadPage() throws AlbumConversionException {
		reload(false);
	}
	
	/**
	 * fromShared true only marks the page loaded, and the next drawFrame builds the bitmap from
	 * the shared copy or renders it. fromShared false redraws all outlines into a new bitmap now.
	 * Throws before setFrames has placed frames.
	 */
	public final synchronized void reload(boolean fromShared) throws AlbumConversionException {
		
		final int asize = frames.size();		
		if (asize > 0) {
			
			unloaded = false;
			
			if (!fromShared) { 
				renderPage(asize);
			}
		} else {
			throw new AlbumConversionException("ThumbnailPagereload - Page not yet initialized.  Cannot reload.");
		}
	}
	
	/**
	 * Frees the bitmap but keeps frame geometry and drawn flags. Clearing loaded lets drawFrame
	 * paint each frame again after a reload. A recycle failure is logged, and the page is still
	 * marked unloaded.
	 */
	public final synchronized void unload() throws AlbumConversionException {
		if (!unloaded) {
			try {
			
				if (bitmap != null) {
					bitmap.recycle();
				}
			 
			} catch (Exception e) {
				AppLog.logError("ThumbnailPage", e, null);
			
			} finally {
				bitmap = null;
				canvas = null;
				unloaded = true;
			}
			
			// reset all loaded flags
			for (final ViewState vs : frames) {
				if (vs.loaded) {
					vs.loaded = false;
				}				
			}
		}
	}
	
	private synchronized int renderPage(int numPhoto) throws AlbumConversionException {	
		return drawFrames(numPhoto, false);
	}
		
	/**
	 * Fills the new page with the highlight colour, which every slot outline and thumbnail is then
	 * drawn over.
	 */
	private synchronized void createBitmap() {
			
		bitmap = Bitmap.createBitmap(pageWidth, pageHeight, bitmapConfig);
		canvas = new Canvas(bitmap);
		unloaded = false;
		canvas.drawColor(PhotoSettings.getHighlightColor());
	}
	
	public final synchronized void setComplete() {		
		this.complete = true;
	}
	
	public final synchronized boolean isComplete() {
		return this.complete;
	}
	
	/**
	 * Walks numPhoto slots in layout order. It places any frame not yet in the list and, unless
	 * postInit, draws its outline. Frames already placed keep their geometry, so a reload only
	 * redraws them.
	 */
	private synchronized int drawFrames(int numPhoto, boolean postInit) throws AlbumConversionException {
	
		int x = 0;
		int y = 0;
		int rowNumber = -1;
		boolean rowHasStarted = true;
		
		// Rows needed, rounded up. With stride 12 and 30 photos, 30 / 13 = 2 rows hold only 26, so
		// a third row is added and pageHeight becomes 3 * slotHeight.
		int overflowPerPage = (int) Math.floor(numPhoto / (stride + 1));
		if (((stride + 1) * overflowPerPage) < numPhoto) {
			++overflowPerPage;
		}
		
		// From here pageHeight reflects the rows actually used, not the capacity worked out in the
		// constructor.
		pageHeight = (int) (overflowPerPage * slotHeight);
		
		if (!postInit) {
			createBitmap();
		}		
		final int fsize = frames.size();
		int framePos = 0;
		int slotCount = 0;
	
		while (framePos < numPhoto) {
			
			if (!postInit) {
				// Each slot translates from the origin and restore undoes it in finally, so
				// translations never accumulate from slot to slot.
				canvas.save();
			}
			
			try {
				
				if (rowHasStarted) {
					
					// each row starts with one big slot
					++rowNumber;
					y = (int) (slotHeight * rowNumber);
					
					// Only frames past the current list end are created. On reload, fsize already
					// equals numPhoto, so no geometry changes.
					if (framePos >= fsize) {
						placeFrame(framePos, 0, y, (int) slotWidth, (int) slotHeight);					
					}
					
					if (!postInit) {	
						canvas.translate(0.0f, y);
						canvas.drawRect(framePadding + 1, framePadding + 1, slotWidth - framePadding - 1, slotHeight - framePadding - 1, thumbBorderPaint);
						canvas.drawText("Loading...", slotWidth / 2f, slotHeight / 2f, textPaint);
					}
					
					slotCount = 0;
					rowHasStarted = false;
					x = 0;
					
				} else {
	
					// move across, wrapping to the second small row beside the big slot
					if (slotCount % columns == 0) {
						x = (int) slotWidth;
						if (slotCount != 0) {							
							y = (int) (y + thumbHeight);
						}
					} else {
						x = (int) (x + thumbWidth);
					}
	
					if (framePos >= fsize) {					
						placeFrame(framePos, x, y, (int) thumbWidth, (int) thumbHeight);					
					}
	
					if (!postInit) {
						canvas.translate(x, y);
						canvas.drawRect(framePadding + 1, framePadding + 1, thumbWidth - framePadding - 1, thumbHeight - framePadding - 1, pageBorderPaint);				
					}
					
					++slotCount;
	
					if (slotCount >= stride) {
						// The increment replaces the one skipped by break, so the returned count
						// includes this slot.
						if (slotHeight * (rowNumber + 1) > pageHeight) {
							// row tally is greater than the page height allows so leave
							++framePos;
							break;
						}
						rowHasStarted = true;
					}			
				}			
			} finally {
				if (!postInit) {
					if (canvas != null) {
						canvas.restore();
					}
				}
			}
			
			++framePos;
		}
	
		// Only a page filled to capacity with its own rendered bitmap is cached. It is cached only
		// when there is no cache yet, or the cached one has a different capacity or width, and the
		// copy is immutable.
		if (framePos == capacity && bitmap != null) {
					
			try {			
				
				cacheLock.lock();
			
				if (sharedBitmap == null 
						|| capacity != sharedPageCount 
						|| (sharedBitmap != null && pageWidth != sharedBitmap.getWidth())) {
					
					sharedBitmap = bitmap.copy(bitmapConfig, false);					
					
					sharedPageCount = capacity;
				}
				
			} finally {
				cacheLock.unlock();
			}
		}
		
		return framePos;
	}
	
	/**
	 * A non-null item is recorded in the frame but drawn as a placeholder. A null item draws a
	 * placeholder with empty metadata.
	 */
	public final synchronized void setFrame(int index, MediaItem item) throws AlbumConversionException {
				
		if (item != null) {
			applyFrame(index, item);
		} else {
			drawFrame(index, null, null, 0, 0, 0, 0L, (short) 0, true, true);
		}	
	}
			
	/**
	 * Draws the given thumbnail and marks the frame loaded. Like every draw path, it does nothing
	 * if the frame is already loaded or the page is unloaded.
	 */
	public final synchronized void restoreFrame(int frameNumber, Bitmap thumb, ViewState vs) throws AlbumConversionException {
		drawFrame(frameNumber, thumb, vs.photoRef, vs.id, vs.rotation, vs.type, vs.longId, vs.orientation, true, false);
	}
	
	/**
	 * Draws the thumbnail but leaves the frame not loaded, because dirty follows placeholder. A
	 * large slot drawn this way keeps isFullyLoaded false.
	 */
	public final synchronized void loadFrame(int frameNumber, MediaItem item) throws AlbumConversionException {
		loadFrameAndFlag(frameNumber, item, false);
	}
	
	public final synchronized void loadFrameAndFlag(int frameNumber, MediaItem media, boolean placeholder) throws AlbumConversionException {
		
		final int type = MediaStoreUris.toProviderType(media.sourceType);
	
		drawFrame(frameNumber, 
				media.thumbnail, 
				media.uri, 
				media.itemId, 
				media.rotation, 
				type, 
				media.timestamp, 
				media.orientation, 
				placeholder,
				false);
	}
	
	private synchronized void applyFrame(int frameNumber, MediaItem media) throws AlbumConversionException {
		
		drawFrame(frameNumber, 
				media.thumbnail, 
				media.uri, 
				media.itemId, 
				media.rotation, 
				MediaStoreUris.toProviderType(media.sourceType), 
				media.timestamp, 
				media.orientation, 
				true, 
				true);
		
	}
	
	/**
	 * Records metadata and marks the frame loaded and drawn without touching the bitmap. An index
	 * outside the list throws from ArrayList.get.
	 */
	public final synchronized void updateFrame(int frameNumber, MediaItem item) throws AlbumConversionException {
		
		final ViewState vs = frames.get(frameNumber);
		vs.photoRef = item.uri;
		vs.id = item.itemId;
		vs.rotation = item.rotation;
		vs.type = MediaStoreUris.toProviderType(item.sourceType);
		vs.longId = item.timestamp;
		vs.orientation = item.orientation;		
		vs.loaded = true;
		vs.drawn = true;		
	}
	
	/**
	 * dirty becomes the frame's loaded flag. placeholder forces loaded and drawn and skips the
	 * thumbnail. When placeholder is false, thumb must be non-null because its size is read.
	 */
	private synchronized void drawFrame(int frameNumber, Bitmap thumb, String photoRef, int id, int rotation, int type, long longId, short orientation, boolean dirty, boolean placeholder) throws AlbumConversionException {
	
		if (!unloaded && frameNumber < frames.size()) {						 
		
			final ViewState vs = frames.get(frameNumber);
			
			if (!vs.loaded) {

				vs.photoRef = photoRef;
				vs.id = id;	
				vs.rotation = rotation;
				vs.type = type;
				vs.longId = longId;
				vs.orientation = orientation;			
				vs.loaded = dirty;
				
				if (placeholder) {
					vs.loaded = true;
					vs.drawn = true;
					drawnDirectly = true;
				}
			
				// This happens after reload(true), or after setBitmap stored an immutable bitmap
				// and left canvas null.
				if (bitmap == null || canvas == null) {

					// create bitmap from share copy if we have one
					boolean copied = false;
					cacheLock.lock();
					try {
						// The shared copy shows every slot outline of a full page, so it is used
						// only when this page has the same capacity and all of its frames.
						if (sharedBitmap != null && capacity == sharedPageCount && frames.size() == capacity) {
							bitmap = sharedBitmap.copy(bitmapConfig, true);
							canvas = new Canvas(bitmap);
							copied = true;
						}
					} finally {
						cacheLock.unlock();
					}
					if (!copied) {
						// reloadPage renders all outlines into a new bitmap through drawFrames,
						// and this frame is then drawn over it.
						reloadPage();
					}

				}
	
				if (canvas != null) {
	
					try {
						
						canvas.save();
						// The drawing area is the frame inset by framePadding on each side, so a
						// 124 x 93 frame with padding 2 gets 120 x 89.
						canvas.translate(vs.x + framePadding, vs.y + framePadding);
						
						if (placeholder) {
							drawPlaceholder(canvas, vs.width - (framePadding * 2), vs.height - (framePadding * 2));
						} else {												
							final boolean isPortrait = thumb.getHeight() >= thumb.getWidth();	
							// Only landscape image thumbnails use the stored orientation. Portrait
							// images and all other types are drawn with 0.
							if (MediaStoreUris.isImageType(vs.type) && !isPortrait) {
								drawThumbnail(canvas, thumb, vs.width - (framePadding * 2), vs.height - (framePadding * 2), vs.orientation);
							} else {
								drawThumbnail(canvas, thumb, vs.width - (framePadding * 2), vs.height - (framePadding * 2), (short) 0);
							}
																			
							vs.drawn = true;											
							
							drawOverlay(canvas, vs);
						}	
						
					} finally {		
						canvas.restore();
					}
				}			
			}			
		}
	}

	/**
	 * Fills the area with the tint colour, clipped so nothing spills into neighbouring frames,
	 * then centres the view's placeholder image.
	 */
	private synchronized void drawPlaceholder(Canvas canvas, int width, int height) {
		try {
			canvas.save();
			canvas.clipRect(0, 0, width, height);
			canvas.drawColor(PhotoSettings.getTintColorC());
		} finally {
			canvas.restore();
		}
		drawCentered(canvas, view.getPlaceholderBitmap(), width, height);
	}
	
	/**
	 * Uses integer halves: a 40 x 40 bitmap in a 120 x 89 area is drawn at (40, 24).
	 */
	private static void drawCentered(Canvas canvas, Bitmap bitmap, int width, int height) {
		if (bitmap != null) {
			float left = -bitmap.getWidth() / 2;
			float top = -bitmap.getHeight() / 2;
			canvas.drawBitmap(bitmap, left + width / 2, top + height / 2, null);
		}
	}
	
	private synchronized void drawOverlay(Canvas canvas, ViewState vs) {
		if (MediaStoreUris.isVideoType(vs.type)) {
			drawCentered(canvas, view.getOverlayBitmap(), vs.width, vs.height);
		}
	}
	
	/**
	 * Clears the area to the highlight colour first, so any part the fitted thumbnail does not
	 * cover shows that colour instead of earlier content.
	 */
	private synchronized void drawThumbnail(Canvas canvas, Bitmap thumb, int width, int height, short orientation) {
		try {
			canvas.save();
			canvas.clipRect(0, 0, width, height);
			canvas.drawColor(PhotoSettings.getHighlightColor());
		} finally {
			canvas.restore();
		}
		PhotoUtil.drawBitmapFitted(canvas, thumb, width, height, orientation, bitmapPaint);
	}
	
	/**
	 * Falls back to the shared empty-page copy, so an unloaded page still shows slot outlines.
	 */
	public final synchronized void drawPage(Canvas target, int left, int top) {
		if (bitmap != null) {
			target.drawBitmap(bitmap, left, top, null);
		} else if (sharedBitmap != null) {
			target.drawBitmap(sharedBitmap, left, top, null);
		}
	}
	
	/**
	 * Centres the icon on each selected frame, shifted by left and top. A 40 x 40 icon on a 124 x
	 * 93 frame at (250, 0), with left and top 0, is drawn at (292, 26).
	 */
	public final synchronized void drawSelection(Canvas target, int left, int top) {
		final Bitmap icon = view.getSelectionBitmap();
		if (icon != null) {
			// centre the selection icon on each selected frame
			float iconLeft = left - icon.getWidth() / 2;
			float iconTop = top - icon.getHeight() / 2;
			for (final ViewState vs : selectedFrames) {
				float iconX = vs.x + vs.width / 2 + iconLeft;
				int frameY = vs.y;
				target.drawBitmap(icon, iconX, vs.height / 2 + frameY + iconTop, null);
			}
		}
	}
	
	public final synchronized ViewState findFrameAt(int x, int y) {
		for (final ViewState vs : frames) {
			if (x >= vs.x && x < vs.x + vs.width && y >= vs.y && y < vs.y + vs.height) {
				return vs;
			}
		}
		return null;
	}
	
	/**
	 * Turns a scroll offset into a y inside this page and probes at x 0, which lies only inside
	 * large slots. It returns the large frame of the row at that height, or null above the page.
	 */
	public final synchronized ViewState findFrameAtOffset(int offset) {
		final int pageY = Math.abs(offset) - indexOffset;
		return pageY < 0 ? null : findFrameAt(0, pageY);
	}
	
	public final synchronized ViewState getFrame(int index) {
		// An out-of-range index returns frame 0 instead of failing. It returns null only when the
		// page has no frames.
		return index >= 0 && index < frames.size() ? frames.get(index) : frames.size() > 0 ? frames.get(0) : null;
	}
	
	public final synchronized ViewState[] getSelectedFrames() {
		return selectedFrames.toArray(new ViewState[selectedFrames.size()]);
	}

	/**
	 * Deselecting first keeps a frame from being added twice, since selectFrame itself does not
	 * check the list.
	 */
	public final synchronized void toggleSelection(ViewState vs) {
		if (!deselectFrame(vs)) {
			selectFrame(vs);
		} 		
	}
	
	/**
	 * Provider types match by id and others by photoRef, and the first matching frame of this page
	 * is added. Returns false if none matches.
	 */
	public final synchronized boolean selectFrame(ViewState vs) {
		boolean found = false;
		final boolean isProvider = MediaStoreUris.isProviderType(vs.type);
		for (final ViewState item : frames)
		{
			if (item.type == vs.type) {
				
				if (isProvider) {
					if (item.id == vs.id) {
						selectedFrames.add(item);
						found = true;
						break;
					}
					
				} else if (item.photoRef != null && item.photoRef.equals(vs.photoRef)) {					
					selectedFrames.add(item);
					found = true;
					break;
				}
			}			
		}
		
		return found;
	}
	
	private synchronized boolean deselectFrame(ViewState vs) {
		ViewState found = null;
		final boolean isProvider = MediaStoreUris.isProviderType(vs.type);		
		for (final ViewState item : selectedFrames) {			
			if (item.type == vs.type) {				
				if (isProvider) {					
					if (item.id == vs.id) {					
						found = item;
						break;
					}
					
				} else if (item.photoRef.equals(vs.photoRef)) {					
					found = item;
					break;					
				}
			}
		}
		
		if (found != null) {
			selectedFrames.remove(found);
			return true;
		} else {
			return false;
		}
	}

	public final synchronized void clearSelection() {
		selectedFrames.clear();
	}
	
	public final synchronized int getCapacity() {
		return capacity;
	}
	
	public final synchronized int getPageNumber() {
		return pageNumber;
	}
	
	public final synchronized Bitmap getBitmap() {
		return bitmap;
	}
	
	public final synchronized void setBitmap(Bitmap newBitmap) 	{
		
		if (newBitmap != null) {
			
			if (bitmap != null) {
				bitmap.recycle();		// ensure previous is cleaned up
			}
			
			bitmap = newBitmap;	
			canvas = newBitmap.isMutable() ? new Canvas(newBitmap) : null;
		}
	}
	
	public final synchronized int getPageIndex() {
		return pageIndex;
	}
	
	public final synchronized int getIndexOffset() {
		return indexOffset;
	}

	public final synchronized boolean isReleased() {
		return released;
	}
	
	public final synchronized boolean hasBitmap() {
		return bitmap != null;
	}
	
	public final synchronized boolean isUnloaded() {
		return unloaded;
	}
	
	public final synchronized boolean isClosed() {
		return closed;
	}
	
	public final synchronized void close() {
		closed = true;
	}
	
	/**
	 * Needs its own bitmap, a loaded page and no placeholder ever drawn. Every frame must be
	 * drawn, and each row's large frame, whose number is a multiple of stride + 1, must also be
	 * loaded.
	 */
	public final synchronized boolean isFullyLoaded() {
		if (bitmap != null && !unloaded && !drawnDirectly) {			
			for (final ViewState vs : frames) {
				if (!vs.drawn) {
					return false;
				} else {
					if (vs.number % (stride + 1) == 0) {
						if (!vs.loaded) {							 
							return false;
						}
					}
				}
			}
			
			return true;
			
		} else {
			return false;
		}
	}
	
	private synchronized int getItemsPerRow() {
		return stride + 1;
	}
	
	public final synchronized boolean isFirstInRow(int frameNum) {
		return (frameNum % getItemsPerRow() == 0);
	}
	
	public final synchronized boolean isLastFrame(int frameNum) {
		final int lastFrame = getFrameCount() - 1;
		return frameNum == lastFrame;
	}
	
	/**
	 * Returns true only for the first frame of the last row. With 13 frames per row, 30 frames
	 * give 26, and 26 frames give 13.
	 */
	public final synchronized boolean isInLastRow(int frameNum) {
		
		boolean isInLastRow = true;	
		final int fcount = getFrameCount();
		final int lastRowRemainder = fcount % getItemsPerRow();
		
		if (lastRowRemainder == 0) {			
			if ((fcount - getItemsPerRow()) != frameNum)  {				
				isInLastRow = false;
			}			
		} else {			
			if ((fcount - lastRowRemainder) != frameNum) {				
				isInLastRow = false;
			}
		}
		
		return isInLastRow;
	}
	
	public final synchronized int getFrameCount() {
		return frames.size();
	}

	public final synchronized int getPageWidth() {
		return pageWidth;
	}
	
	public final synchronized int getPageHeight() {
		return pageHeight;
	}
	
	/**
	 * Uses the same numbering rule as getRequestNumber, so a frame filled from a MediaItem yields
	 * that item's request number. This and the next two getters throw on an empty page.
	 */
	public final synchronized int getFirstFrameNumber() {
		return frameNumber(frames.get(0));
	}	
	
	public final synchronized int getPreviousPageNumber() {
		return frameNumber(frames.get(PhotoSettings.getBorderWidth() - 2));
	}
	
	public final synchronized int getLastFrameNumber() {
		return frameNumber(frames.get(frames.size() - 1));
	}	
	
	/**
	 * A positive id is used as it is. Otherwise the low 16 bits of the reference's hash give a
	 * value in 0..65535, and -1 means neither is set.
	 */
	private static int frameNumber(ViewState item)
	{
		int frameNum = -1;
		if (item != null) {
			if (item.id > 0) {
				frameNum = item.id;
			} else if (item.photoRef != null) {
				frameNum = item.photoRef.hashCode() & 0xFFFF;						// 16 bit hash of the reference
			}
		}
		
		return frameNum;
	}
	
	public static int getRequestNumber(MediaItem item) {
		int frameNum = -1;
		
		if (item != null) {
			if (item.itemId > 0) {
				frameNum = item.itemId;
			} else if (item.uri != null) {
				frameNum = item.uri.hashCode() & 0xFFFF;											// 16 bit hash of the reference
			} 
		}
		
		return frameNum;
	}

	/**
	 * Empties both frame lists, after which drawFrame does nothing and reload throws. The unloaded
	 * flag is left unchanged.
	 */
	public final synchronized void release() {
		try {
			released = true;
			if (bitmap != null) {
				bitmap.recycle();
			}
			frames.clear();
			selectedFrames.clear();
			
		} catch (Exception e) {
			AppLog.logError("ThumbnailPage", e, null);
				
		} finally {
			bitmap = null;
			canvas = null;
		}
	}
	
	/**
	 * Reuses the ViewState at frameNumber or appends a new one. Appending needs frameNumber to
	 * equal the list size, which drawFrames keeps by placing frames in order.
	 */
	private synchronized void placeFrame(int frameNumber, int x, int y, int width, int height)
	{		
		final ViewState item;
		if (frames.size() > frameNumber)
		{
			item = frames.get(frameNumber);
		} else
		{
			item = new ViewState();
		}
		
		item.number = frameNumber;
		item.x = x;
		item.y = y;
		item.width = width;
		item.height = height;
		
		if (frames.size() <= frameNumber) {
			frames.add(frameNumber, item); 
		}
	}
	
	/**
	 * The end point takes the second argument as x and the first as y. Five colour stops run from
	 * start to end and clamp beyond it.
	 */
	private static Shader createGradient(int lightness, int totalWidth) {
		final Shader gradient = new LinearGradient(0f, 0f, totalWidth, lightness,
				 new int[] {
					0xAA6699FF,
					0x886699FF,
					0x556699FF,
					0x2A6699FF,
					0x776699FF
				},
				new float[] {
					0.0f,
					0.3f,
					0.5f,
					0.7f,
					1.0f
				},
			Shader.TileMode.CLAMP);

		return gradient;
	}
}
