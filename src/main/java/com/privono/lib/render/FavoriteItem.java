/*
 * Gallery cell variant for a favorite slot. It takes its layout and hit bounds from the
 * formatter's secondary format and renders incoming bitmaps without a border. Its placeholder is a
 * dashed rounded frame reading Add Favorite or Loading..., chosen by a status flag, and it draws
 * no details text.
 */
package com.privono.lib.render;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.privono.lib.util.AlbumConversionException;
import com.privono.lib.util.AppLog;

public final class FavoriteItem extends GalleryItem {
	
	// status 0 = not loaded, otherwise loading
    private int status = 0;
    
    public FavoriteItem(PhotoFormatter formatter) throws AlbumConversionException {
		super(formatter);
	}

    public final synchronized void setStatus(int status) {
    	this.status = status;
    }
    
    public final synchronized int getStatus() {
    	return status;
    }
    
    @Override
    protected final PhotoFormatter.FormatData getLayout() throws AlbumConversionException {        
        return formatter.getSecondaryFormatData();        
    }    
 
    @Override
    public final boolean contains(int x, int y) {
        boolean r = false;
        try {                            
            r = formatter.isInSecondaryBounds(x, y);
        } catch (AlbumConversionException ex) {
        	// A formatter error is logged and reported as a miss.
        	AppLog.logError("FavoriteItem", ex, null);
        }
        return r;
    }
       
    @Override
    public final synchronized void setBitmap(Bitmap bitmap) {
    	// Border and force are both false, so the buffer is sized without padding, and nothing is
    	// drawn unless the item is invalidated, not disposed and has data.
    	super.renderBitmap(bitmap, false, false);
    }
    
    @Override
    protected final void drawPlaceholder(Canvas canvas, PhotoFormatter.FormatData cellData) {
    	canvas.drawRoundRect(cellData.bounds, 8f, 8f, formatter.getDashPaint());
    	formatter.getLabelPaint().setTextSize(cellData.columnCount);
    	// Status is read here without the lock that guards setStatus.
    	if (status == 0) {
    		canvas.drawText("Add Favorite", cellData.imageWidth / 2, cellData.imageHeight / 2, formatter.getLabelPaint());
    	} else {
    		canvas.drawText("Loading...", cellData.imageWidth / 2, cellData.imageHeight / 2, formatter.getLabelPaint());
    	}
    }
    
    @Override
    protected final void drawDetails(Canvas canvas, PhotoFormatter.FormatData cellData, boolean vert) {}
    
}
