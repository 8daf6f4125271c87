/*
 * One cell of the photo grid. It holds the AlbumState shown, a caption built from it, and an
 * offscreen bitmap with its canvas into which a loaded image is composed, then draws that bitmap
 * or a placeholder plus text onto the view canvas. While valid is true the item refuses new images
 * and shows its placeholder; invalidate() clears it so renderBitmap composes and drawing uses the
 * buffer, and release() recycles the buffer and sets valid again. Layout comes from getLayout(),
 * which subclasses replace, and most methods lock the item so render, draw and release calls from
 * different threads don't interleave.
 */
package com.privono.lib.render;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Region;

import com.privono.lib.album.AlbumState;
import com.privono.lib.util.AlbumConversionException;
import com.privono.lib.util.AppLog;
import com.privono.lib.util.MediaStoreUris;
import com.privono.lib.util.PhotoSettings;
import com.privono.lib.util.PhotoUtil;

public class GalleryItem {

    /**
     * Quality codes; MODE_FIT is the value LoadPhotoEvent prints as High.
     */
    public static int MODE_NONE = 0;
    public static int MODE_FIT = 1;
    protected final PhotoFormatter formatter;
    /**
     * The offscreen buffer and its canvas are created together by ensureBitmap and cleared
     * together by recycleBitmap.
     */
    protected Canvas canvas = null;
    protected Bitmap bitmap = null;
    protected AlbumState data = null;
    /**
     * Caption built by updateInfo; it stays null until data is set.
     */
    protected String info = null;
    /**
     * Starts true, so a fresh item refuses images and draws its placeholder until invalidate() is
     * called.
     */
    protected boolean valid = true;
    protected boolean disposed = false;
    protected boolean flagged = false;

    /**
     * Every layout and paint comes from the formatter, so a null one is rejected up front.
     */
    public GalleryItem(PhotoFormatter formatter) throws AlbumConversionException {
        if (formatter == null) {
            throw new AlbumConversionException("Formatter must not be null.");
        }
        this.formatter = formatter;
    }

    /**
     * Null is rejected, so once set, data stays non-null; the caption is rebuilt at once.
     */
    public final synchronized void setData(AlbumState data) throws AlbumConversionException {
        if (data == null) {
            throw new AlbumConversionException("GalleryItem data cannot be null.");
        }
        this.data = data;
        updateInfo();
    }
    
    /**
     * Produces text such as "Date: <formatted lastSeen>, Count: 3", where a lastSeen of zero or
     * less prints N/A and the count is data.flags.
     */
    public final void updateInfo() {
        if (this.data == null) {
            return;
        }
        StringBuffer buff = new StringBuffer("Date: ");
        if (this.data.lastSeen > 0) {
            buff.append(PhotoUtil.formatDate(this.data.lastSeen));
        } else {
            buff.append("N/A");
        }
        buff.append(", Count: ");
        buff.append(this.data.flags);
        this.info = buff.toString();
    }

    /**
     * Allocates only when either reference is missing, so a later call with another layout or
     * border keeps the old size. With a border the buffer grows by padding in each direction, e.g.
     * 100x80 with padding 4 becomes 104x84, leaving room for the shadow.
     */
    private synchronized void ensureBitmap(PhotoFormatter.FormatData cellData, boolean border) {
        if (bitmap == null || canvas == null) {
        	int offset = 0;
        	if (border) {
        		offset = cellData.padding;
        	}
        	this.bitmap = Bitmap.createBitmap(cellData.imageWidth + offset, cellData.imageHeight + offset, PhotoFormatter.DEFAULT_CONFIG);
            this.canvas = new Canvas(bitmap);
            canvas.drawColor(PhotoSettings.getAccentColor());
        }
    }

    public final synchronized boolean hasBitmap() {
    	return bitmap != null;
    }
    
    /**
     * Both references are nulled in finally even if recycle throws, so the next ensureBitmap
     * allocates a fresh buffer.
     */
    private synchronized void recycleBitmap() {
        try {
            if (bitmap != null) {
                bitmap.recycle();
            }
        } catch (Exception ex) {
        	AppLog.logError("GalleryItem", ex, null);
        } finally {
            bitmap = null;
            canvas = null;
        }
    }

    /**
     * Force skips the data check and centers the image unscaled on the background color instead of
     * fitting it; border adds the shadow margin.
     */
    public final synchronized void setBitmapForced(Bitmap image) {
        renderBitmap(image, true, true);
    }
    
    public synchronized void setBitmap(Bitmap image) {  
    	renderBitmap(image, true, false);
    }
    
    /**
     * Composes image into the offscreen buffer. A null image is ignored, and the call returns
     * early while valid or disposed, and also, without force, when data is null. Any exception,
     * including one from getLayout, is logged and swallowed.
     */
    public final synchronized void renderBitmap(Bitmap image, boolean border, boolean force) {
        try {
            if (image != null) {
                if (valid || disposed || (data == null && !force)) {
                    return;
                }
                boolean vert = false;
                PhotoFormatter.FormatData cellData = this.getLayout();
                ensureBitmap(cellData, border);
                int height = image.getHeight();
                int width = image.getWidth();
                try {
                	// A square image counts as vertical.
                	if (height >= width) {
                		vert = true;
                	} else {
                		vert = false;
                	}
                    canvas.save();
                    // The clip keeps drawing inside the image area, leaving the border margin
                    // untouched until the shadow step.
                    canvas.clipRect(0, 0, cellData.imageWidth, cellData.imageHeight);
                    if (!force) {
                    	// Only a landscape image whose lockMode is an image type passes
                    	// data.lockFlags to the fitter; every other case passes 0.
                    	if (MediaStoreUris.isImageType(data.lockMode) && vert == false) {
                    		PhotoUtil.drawBitmapFitted(canvas, image, cellData.imageWidth, cellData.imageHeight, data.lockFlags, formatter.getBitmapPaint());
                        } else {
                        	PhotoUtil.drawBitmapFitted(canvas, image, cellData.imageWidth, cellData.imageHeight, (short)0, formatter.getBitmapPaint());
                        }
                    } else {
                    	canvas.drawColor(PhotoSettings.getBackgroundColor());
                    	// The offset is half the size difference, e.g. a 60-wide image in a
                    	// 100-wide cell starts at x 20; a larger image gets a negative offset and
                    	// is cropped by the clip.
                    	canvas.drawBitmap(image,
                            (cellData.imageWidth - image.getWidth()) / 2,
                            (cellData.imageHeight - image.getHeight()) / 2,
                            null);
                    }
                    if (!PhotoSettings.isImageNoFrames()) {
	                    canvas.drawRect(0, 0, cellData.imageWidth, cellData.imageHeight, formatter.getStrokePaint());
	                    canvas.drawRect(0, 0, cellData.imageWidth, cellData.imageHeight, formatter.getBorderPaint());
                    }
                } finally {
                    // Restoring in finally keeps the image clip from leaking into the shadow step.
                    canvas.restore();
                }
                if (border) {
                    try {
                        canvas.save();
                        // The XOR clip excludes the image rectangle, so the shadow rectangle,
                        // shifted by padding, paints only the margin strips to the right of and
                        // below the image.
                        canvas.clipRect(0, 0, cellData.imageWidth, cellData.imageHeight, Region.Op.XOR);
                        canvas.drawRect(cellData.padding, cellData.padding, cellData.imageWidth + cellData.padding, cellData.imageHeight + cellData.padding, formatter.getShadowPaint());
                    } finally {
                        canvas.restore();
                    }
                }
            }
        } catch (Exception ex) {
        	AppLog.logError("GalleryItem", ex, null);
        }
    }
    
    /**
     * Passes true, which drawDetails treats as the vertical layout with the name centered below
     * the image.
     */
    public final synchronized void draw(Canvas canvas) {
    	drawWithOverlay(canvas, true);
    }
    
    /**
     * Passes false, giving the side layout with name, info and tag to the right of the image.
     */
    public final synchronized void drawWithoutOverlay(Canvas canvas) {
    	drawWithOverlay(canvas, false);
    }

    
    /**
     * Subclasses override this to read another format, as FavoriteItem does; the size and position
     * getters below all go through it.
     */
    protected PhotoFormatter.FormatData getLayout() throws AlbumConversionException {        
        return formatter.getFormatData();        
    }
    
    /**
     * Draws nothing when data is null, so an empty cell stays blank; the text size is taken from
     * columnCount.
     */
    protected void drawPlaceholder(Canvas canvas, PhotoFormatter.FormatData cellData) {
    	if (data != null) {
	    	canvas.drawRect(0, 0, cellData.imageWidth, cellData.imageHeight, formatter.getGridPaint());
	    	formatter.getLabelPaint().setTextSize(cellData.columnCount);
	    	canvas.drawText("Loading...", cellData.imageWidth / 2, cellData.imageHeight / 2, formatter.getLabelPaint());
    	}
    }
    
    /**
     * Translations here build on the one in drawWithOverlay, whose restore undoes them all. In
     * vertical mode the name is wrapped to imageWidth below the image; otherwise text starts at
     * contentWidth and wraps to the width left after contentWidth and twice the right padding.
     */
    protected void drawDetails(Canvas canvas, PhotoFormatter.FormatData cellData, boolean vert) {
    	if (data != null) {
    		if (vert) {
    			canvas.translate(cellData.imageWidth / 2, cellData.imageHeight + cellData.markerSize);    			
    			if (this.data.name != null && this.data.name.length() > 0) {
    				PhotoUtil.drawWrappedText(canvas, this.data.name, formatter.getCountPaint(), 
    					cellData.imageWidth, cellData.markerSize, cellData.markerSize, true);
    			}
    		} else {
    			canvas.translate(cellData.contentWidth, cellData.spacing);
	            if (this.data.name != null && this.data.name.length() > 0) {
	                PhotoUtil.drawWrappedText(canvas, this.data.name, formatter.getTitlePaint(), 
	                		cellData.width - cellData.contentWidth - (cellData.paddingRect.right * 2), cellData.spacing, cellData.spacing, true);
	                // Each drawn block moves the origin down, so the next one starts below it.
	                canvas.translate(0, cellData.spacing + 1);
	            }
	            // Info is drawn only when cellHeight is above zero.
	            if (this.info != null && cellData.cellHeight > 0) {
	                PhotoUtil.drawWrappedText(canvas, this.info, formatter.getSubtitlePaint(), 
	                		cellData.width - cellData.contentWidth - (cellData.paddingRect.right * 2), cellData.cellHeight, cellData.cellHeight, true);
	            }
	            // This step runs whether or not info was drawn, so the tag position stays fixed.
	            canvas.translate(0, cellData.markerSize + 1);
				if (this.data.tag != null) {
					// The tag needs a positive labelOffset and non-empty text.
					if (cellData.labelOffset > 0 && this.data.tag.length() > 0) {
						PhotoUtil.drawWrappedText(canvas, this.data.tag, formatter.getSubtitlePaint(), 
					        	cellData.width - cellData.contentWidth - (cellData.paddingRect.right * 2), cellData.labelOffset, cellData.markerSize, false);
					}
				}
    		}
    	}
    }
    
    /**
     * The origin moves to the cell's padding corner. The stored buffer is drawn only when it
     * exists, is invalidated and is not disposed; otherwise the placeholder is drawn. The finally
     * restore also runs if getLayout throws.
     */
    private synchronized void drawWithOverlay(Canvas canvas, boolean vert) {
        try {
            canvas.save();
            PhotoFormatter.FormatData cellData = getLayout();
            canvas.translate(cellData.paddingRect.left, cellData.paddingRect.top);
            if (bitmap == null || valid || disposed) {
	        	drawPlaceholder(canvas, cellData);
            } else {
            	canvas.drawBitmap(bitmap, 0, 0, null);
	        }
            drawDetails(canvas, cellData, vert);            
        } catch (Exception ex) {
        	AppLog.logError("GalleryItem", ex, null);
        } finally {
            canvas.restore();
        }
    }

    /**
     * Draws image straight onto the given canvas, centered in the image area after padding, e.g.
     * left 10, cell 100, image 60 gives x 30. It leaves the item's buffer and flags alone.
     */
    public final synchronized void drawBitmapCentered(Canvas canvas, Bitmap image) {
    	if (image != null) {
	        try {
	            PhotoFormatter.FormatData cellData = getLayout();
	            float offsetX = cellData.paddingRect.left + (cellData.imageWidth - image.getWidth()) / 2;
	            int offsetY = cellData.paddingRect.top + ((cellData.imageHeight - image.getHeight()) / 2);
	            canvas.drawBitmap(image, offsetX, offsetY, null);
	        } catch (Exception ex) {
	        	AppLog.logError("GalleryItem", ex, null);
	        }
    	}
    }
    
    /**
     * Clearing valid lets the next renderBitmap compose and lets draw calls show the buffer.
     */
    public final synchronized void invalidate() throws AlbumConversionException {   
        valid = false;
    }
    
    /**
     * Acts only on an invalidated item: it frees the buffer and sets valid, so the placeholder
     * shows and new images are refused until the next invalidate.
     */
    public final synchronized void release() {
    	if (!valid) {
    		recycleBitmap();
            valid = true;
        }
    }

    public final synchronized boolean isValid() {
        return valid;
    }

    /**
     * Reads data.visible, and returns false when there is no data.
     */
    public final synchronized boolean isFavorite() {
        return this.data != null ? this.data.visible : false;
    }

    /**
     * True when data.lockMode is a file thumbnail type, and false when there is no data.
     */
    public final synchronized boolean hasCaption() {
        return this.data != null ? MediaStoreUris.isFileThumbnailType(this.data.lockMode) : false;
    }

    
    public final synchronized boolean isDisposed() {
        return disposed;
    }
    
    /**
     * Nothing in the class clears disposed, so afterwards renderBitmap returns early and drawing
     * falls back to the placeholder.
     */
    public final synchronized void dispose() {
    	disposed = true;
    	recycleBitmap();
    }

    /**
     * Formatter errors are logged and treated as outside the cell.
     */
    public boolean contains(int x, int y) {
        boolean r = false;
        try {                            
            r = formatter.isInFormatBounds(x, y);
        } catch (AlbumConversionException ex) {
        	AppLog.logError("GalleryItem", ex, null);
        }
        return r;
    }

    public final synchronized void toggleFlag() {
        flagged = !flagged;
    }

    public final synchronized boolean isFlagged() {
        return flagged;
    }

    public final synchronized void clearFlag() {
        flagged = false;
    }

    /**
     * Returns an empty string without data, but passes data.name through as it is, including null.
     */
    public final synchronized String getTitle() {
        return this.data == null ? "" : this.data.name;
    }
    
    public final synchronized AlbumState getData() {
        return this.data;
    }
     
    /**
     * Each getter fetches the layout afresh, so it reflects the current formatter state and can
     * throw the formatter's exception.
     */
    public final synchronized int getHeight() throws AlbumConversionException {
        return getLayout().imageHeight;
    }
    
    public final synchronized int getWidth() throws AlbumConversionException {
        return getLayout().imageWidth;
    }
    
    public final synchronized int getLeft() throws AlbumConversionException {
        return getLayout().paddingRect.left;
    }
    
    public final synchronized int getTop() throws AlbumConversionException {
        return getLayout().paddingRect.top;
    }
   
    /**
     * Returns No Data instead of the empty string that getTitle returns.
     */
    public synchronized String toString() {
        return  this.data == null ? "No Data" : this.data.name;
    }	
}
