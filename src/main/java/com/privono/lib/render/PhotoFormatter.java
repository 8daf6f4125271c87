/*
 * Holds one shared set of Paint objects and two cached layout records for drawing a primary and a
 * secondary photo view. computeFormat and computeSecondaryFormat turn a view size and density into
 * a 4:3 image size, equal margins and text sizes, then replace the stored FormatData under its
 * lock. Readers use the volatile field without locking; the getters and bounds tests throw until
 * the matching compute method has run. computeFormat also changes text sizes, the blur, the dash
 * pattern and the stroke width on the shared paints, so every caller of the paint getters sees the
 * new values.
 */
package com.privono.lib.render;

import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;

import com.privono.lib.util.AlbumConversionException;
import com.privono.lib.util.PhotoSettings;
import com.privono.lib.util.PhotoUtil;

import java.util.concurrent.locks.ReentrantLock;

public final class PhotoFormatter {

	/**
	 * Created when the class loads; the private constructor and the throwing clone keep it the
	 * only instance.
	 */
	private static PhotoFormatter INSTANCE = new PhotoFormatter();
	
	// bitmap paint and text paints
	private final Paint bitmapPaint;
	private final Paint strokePaint;
	private final Paint borderPaint;
	private final Paint gridPaint;
	private final Paint dashPaint;
	private final Paint labelPaint;
	private final Paint countPaint;
	private final Paint titlePaint;
	private final Paint subtitlePaint;
	private final Paint shadowPaint;
	
	// primary format data
	private volatile FormatData formatData;
	/**
	 * Serialises writes only; the volatile field lets readers see the newest record without taking
	 * the lock.
	 */
	private final ReentrantLock formatLock;
	
	// secondary format data
	private volatile FormatData secondaryFormatData;
	private final ReentrantLock secondaryFormatLock;
	
	// default bitmap configuration
	public static final Bitmap.Config DEFAULT_CONFIG = Bitmap.Config.RGB_565;
	
	private PhotoFormatter() {
		
		// Anti-aliasing and bitmap filtering smooth scaled bitmaps.
		bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
		
		strokePaint = new Paint();
		strokePaint.setStyle(Paint.Style.STROKE);
		strokePaint.setColor(0xFFFFFFFF);
		strokePaint.setStrokeWidth(6);
		
		borderPaint = new Paint();
		borderPaint.setStyle(Paint.Style.STROKE);
		borderPaint.setColor(0xBBCCCCCC);
		borderPaint.setStrokeWidth(2);
		
		gridPaint = new Paint();
		gridPaint.setStyle(Paint.Style.STROKE);
		gridPaint.setColor(PhotoSettings.getSearchDelay());
		gridPaint.setStrokeWidth(1);
		
		labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		labelPaint.setStrokeWidth(1);
		labelPaint.setColor(PhotoSettings.getTimeoutDelay());
		labelPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		labelPaint.setStrokeCap(Paint.Cap.ROUND);
		labelPaint.setStrokeJoin(Paint.Join.ROUND);
		labelPaint.setTypeface(Typeface.DEFAULT);
		// computeFormat leaves the label paint at this size, unlike the title, subtitle and count
		// paints.
		labelPaint.setTextSize(14f);
		labelPaint.setTextAlign(Paint.Align.CENTER);
		
		titlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		titlePaint.setColor(PhotoSettings.getTextColor());
		titlePaint.setStyle(Paint.Style.FILL_AND_STROKE);
		titlePaint.setStrokeCap(Paint.Cap.ROUND);
		titlePaint.setStrokeJoin(Paint.Join.ROUND);
		titlePaint.setTypeface(Typeface.DEFAULT_BOLD);
		titlePaint.setTextSize(19f);
		titlePaint.setTextAlign(Paint.Align.LEFT);
		
		countPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		countPaint.setColor(PhotoSettings.getTextColor());
		countPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		countPaint.setStrokeCap(Paint.Cap.ROUND);
		countPaint.setStrokeJoin(Paint.Join.ROUND);
		countPaint.setTypeface(Typeface.DEFAULT);
		countPaint.setTextSize(18f);
		countPaint.setTextAlign(Paint.Align.CENTER);
		
		subtitlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		subtitlePaint.setColor(PhotoSettings.getTextColorAlt());
		subtitlePaint.setStyle(Paint.Style.FILL_AND_STROKE);
		subtitlePaint.setStrokeCap(Paint.Cap.ROUND);
		subtitlePaint.setStrokeJoin(Paint.Join.ROUND);
		subtitlePaint.setTypeface(Typeface.DEFAULT);
		subtitlePaint.setTextSize(18f);
		subtitlePaint.setTextAlign(Paint.Align.LEFT);
		
		shadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		shadowPaint.setStyle(Paint.Style.STROKE);
		shadowPaint.setColor(PhotoSettings.getBorderColor());
		shadowPaint.setMaskFilter(new BlurMaskFilter(4f, BlurMaskFilter.Blur.NORMAL));
		
		dashPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		dashPaint.setStyle(Paint.Style.STROKE);
		dashPaint.setColor(0xFF444444);
		dashPaint.setStrokeWidth(1);
		// Pattern of 12 on, 3 off, 6 on, 3 off; computeFormat replaces it with density-scaled
		// values in the same proportions.
		dashPaint.setPathEffect(new DashPathEffect(new float[]{12,3,6,3}, 0f));
		
		formatLock = new ReentrantLock();
		formatData = null;
		
		secondaryFormatLock = new ReentrantLock();
		secondaryFormatData = null;
	}
	
	// singleton accessor method
	public static PhotoFormatter getInstance() {
		
		return INSTANCE;
	}
	
	@Override
	public final Object clone() throws CloneNotSupportedException {
		
		throw new CloneNotSupportedException();
	}
	
	/**
	 * Computes and caches format data based on the specified width, height and density. 
	 * The format data defines the sizing and positioning of the primary view elements.
	 * @param width the total width.
	 * @param height the total height.
	 * @param density the display density used for scaling.
	 */
	public final void computeFormat(int width, int height, float density) throws AlbumConversionException {
		
		// A zero side is rejected before any layout work; the stored record is left unchanged.
		if(width == 0 || height == 0) {
			throw new AlbumConversionException("Width and Height must not be zero.");
		}
		
		// two basic shapes: wider and narrower.
		int winMarg = PhotoSettings.getTouchSlopScaled();
		int imgDim = PhotoSettings.getMarginDp();
		int rowCol = PhotoUtil.scaleInt(6,density);
		
		int imgWidth;
		int imgHeight;
		Rect pad = new Rect(winMarg,winMarg,winMarg,winMarg);
		float imgRatio = 4f / 3f;
		
		// In landscape the height sets the image height; in portrait the width sets the image
		// width; the other side follows from the 4:3 ratio.
		if(width > height) {
			
			// wider format
			
			imgHeight = height - pad.top - pad.bottom - rowCol;
			
			// When the image would be smaller than the minimum size, the margin is recentred
			// around it; if that margin is below the panel width, the margin becomes the panel
			// width and the image shrinks to fit. Example: height 300, minimum 200, rowCol 9 gives
			// margin 45; with panel width 60 the image height becomes 300 - 120 - 9 = 171.
			if(imgHeight < imgDim) {
				
				winMarg = (height - imgDim - rowCol) / 2;
				int panelWidth = PhotoSettings.getPanelWidth();
				
				if(winMarg < panelWidth) {
					imgHeight = height - (panelWidth * 2) - rowCol;
					winMarg = panelWidth;
				}
				else {
					imgHeight = imgDim;
				}
				
				pad.set(winMarg, winMarg, winMarg, winMarg);
			}
			
			// The width is floored from the height: 171 * 4 / 3 gives 228.
			imgWidth = (int) Math.floor((float) imgHeight * imgRatio);
		}
		else {
			
			// narrower format
			
			imgWidth = width - pad.left - pad.right - rowCol;
			
			if(imgWidth < imgDim) {
				
				winMarg = (width - imgDim - rowCol) / 2;
				int panelWidth = PhotoSettings.getPanelWidth();
				// The margin is only raised to the panel width, and the image width is set to the
				// minimum either way. Example: width 480, margin 16, rowCol 9 gives 439 wide and
				// floor(439 / 1.333) = 329 high.
				winMarg = (winMarg < panelWidth) ? panelWidth : winMarg;
				
				pad.set(winMarg, winMarg, winMarg, winMarg);
				imgWidth = imgDim;
			}
			
			imgHeight = (int) Math.floor((float) imgWidth / imgRatio);
		}
		
		// The image plus the right margin counted on both sides.
		int contentWidth = imgWidth + (pad.right * 2);
		
		// The title size is the smaller of the density-scaled inner height divided by the scaled
		// 4.2 factor and the scaled default of 19.
		int maxSize = (int) Math.floor(PhotoUtil.scaleInt(height - pad.top - pad.bottom,density) / PhotoUtil.roundedProduct(4.2f, density));
		int defaultSize = PhotoUtil.scaleInt(19,density);
		int titleSize = (maxSize <= defaultSize) ? maxSize : defaultSize;
		titlePaint.setTextSize(titleSize);
		
		maxSize = (int) Math.floor(PhotoUtil.scaleInt(height - pad.top - pad.bottom,density) / PhotoUtil.roundedProduct(5.0f,density));
		defaultSize = PhotoUtil.scaleInt(18,density);
		int textSize = (maxSize <= defaultSize) ? maxSize : defaultSize;
		subtitlePaint.setTextSize(textSize);
		countPaint.setTextSize(textSize);
		
		shadowPaint.setMaskFilter(new BlurMaskFilter(PhotoUtil.scaleInt(4,density), BlurMaskFilter.Blur.NORMAL));
		
		int dash = PhotoUtil.scaleInt(12,density);
		int space = PhotoUtil.scaleInt(3,density);
		dashPaint.setStrokeWidth(PhotoUtil.scaleInt(1,density));
		dashPaint.setPathEffect(new DashPathEffect(new float[]{dash,space,dash/2,space}, 0f));
		
		int xRow = PhotoUtil.scaleInt(6,density);
		// An odd width above 2 is lowered by one, so 9 becomes 8 and 3 becomes 2; 1 and 2 stay.
		xRow = (xRow % 2 != 0 && xRow > 2) ? xRow - 1 : xRow;
		strokePaint.setStrokeWidth(xRow);
		
		int count = 18;
		Rect textBounds = new Rect();
		
		// Measured after the title size is set, so the spacing follows it: a glyph 20 high gives
		// spacing 26.
		titlePaint.getTextBounds("D", 0, 1, textBounds);
		int spacing = (int) Math.floor((float) textBounds.height() * 1.3f);
		// -1 when a second line of this height does not fit
		int lines = (spacing < height - pad.top - spacing - pad.bottom) ? spacing : -1;
		
		subtitlePaint.getTextBounds("D", 0, 1, textBounds);
		
		// The marker size is 1.5 times the height of a subtitle glyph.
		int labelSize = (int) Math.floor((float) textBounds.height() * 1.5f);
		// Places the label two line spacings and one rowCol above the bottom margin.
		int labelYPos = height - pad.top - spacing - spacing - pad.bottom - rowCol;
		
		maxSize = (int) Math.floor(PhotoUtil.scaleInt(height - pad.top - pad.bottom,density) / PhotoUtil.roundedProduct(6.0f,density));
		// The column count is capped at 18 and lowered further when the scaled height divided by
		// the scaled 6 factor is smaller.
		count = (maxSize > count) ? count : maxSize;
		
		try {
			
			formatLock.lock();
			
			// Argument order maps count to columnCount, rowCol to padding, lines to cellHeight,
			// labelSize to markerSize and labelYPos to labelOffset.
			formatData = new FormatData(
					width, height, contentWidth, imgWidth, imgHeight,
					count, rowCol, spacing, lines, 
					labelSize, labelYPos,
					pad);
		}
		finally {
			formatLock.unlock();
		}
	}
	
	public final FormatData getFormatData() throws AlbumConversionException {
		
		if(formatData == null) {
			throw new AlbumConversionException("Format data not yet initialized.");
		}
		
		return formatData;
	}
	
	public final boolean isInFormatBounds(int x, int y) throws AlbumConversionException {
		
		// A local copy makes both the null check and the bounds test use the same record, even if
		// computeFormat replaces it meanwhile.
		FormatData data = formatData;
		
		if(data == null) {
			throw new AlbumConversionException("Format data not yet initialized.");
		}
		
		// Half-open test: the left and top edges are inside, the right and bottom edges are not.
		return x >= data.paddingRect.left && x < data.paddingRect.left + data.imageWidth
				&& y >= data.paddingRect.top && y < data.paddingRect.top + data.imageHeight;
	}
	
	/**
	 * Computes and caches format data based on the specified width, height and density. 
	 * This is used to determine padding and bounds for elements of the secondary view.
	 * @param width the total width.
	 * @param height the total height.
	 * @param density the display density used for scaling.
	 */
	public final void computeSecondaryFormat(int width, int height, float density) throws AlbumConversionException {
		
		if(width == 0 || height == 0) {
			throw new AlbumConversionException("Width and Height must not be zero.");
		}
		
		// two basic shapes: wider and narrower.
		int imgDim = PhotoSettings.getMarginDp();
		
		// Margins come from the menu icon sizes, and no rowCol gap is subtracted, unlike the
		// primary layout.
		int winMarg = PhotoSettings.getMenuIconSize();
		int imgWidth;
		int imgHeight;
		Rect pad = new Rect(winMarg,winMarg,winMarg,winMarg);
		float imgRatio = 4f / 3f;
		
		if(width > height) {
			
			// wider format
			
			imgHeight = height - pad.top - pad.bottom;
			
			if(imgHeight < imgDim) {
				
				winMarg = (height - imgDim) / 2;
				int minMarg = PhotoSettings.getMenuIconSizeAlt();
				
				// Same clamping as the primary layout, with the alternate icon size as the
				// smallest margin.
				if(winMarg < minMarg) {
					imgHeight = height - (minMarg * 2);
					winMarg = minMarg;
				}
				else {
					imgHeight = imgDim;
				}
				
				pad.set(winMarg, winMarg, winMarg, winMarg);
			}
			
			imgWidth = (int) Math.floor((float) imgHeight * imgRatio);
		}
		else {
			
			// narrower format
			
			imgWidth = width - pad.left - pad.right;
			
			if(imgWidth < imgDim) {
				
				winMarg = (width - imgDim) / 2;
				int minMarg = PhotoSettings.getMenuIconSizeAlt();
				winMarg = (winMarg < minMarg) ? minMarg : winMarg;
				
				pad.set(winMarg, winMarg, winMarg, winMarg);
				imgWidth = imgDim;
			}
			
			imgHeight = (int) Math.floor((float) imgWidth / imgRatio);
		}
		
		// Text size is capped the same way as the primary layout, using a 5.5 factor.
		int maxSize = (int) Math.floor(PhotoUtil.scaleInt(height - pad.top - pad.bottom,density) / PhotoUtil.roundedProduct(5.5f,density));
		int defaultSize = PhotoUtil.scaleInt(18,density);
		int textSize = (maxSize <= defaultSize) ? maxSize : defaultSize;
		
		try {
			
			secondaryFormatLock.lock();
			
			// The text size goes into the columnCount slot; contentWidth and padding are 0, and
			// spacing, cellHeight, markerSize and labelOffset are -1.
			secondaryFormatData = new FormatData(
					width, height, 0, imgWidth, imgHeight,
					textSize, 0, -1, -1, -1, -1,
					pad);
		}
		finally {
			secondaryFormatLock.unlock();
		}
	}
	
	public final FormatData getSecondaryFormatData() throws AlbumConversionException {
		
		if(secondaryFormatData == null) {
			throw new AlbumConversionException("Format data not yet initialized.");
		}
		
		return secondaryFormatData;
	}
	
	public final boolean isInSecondaryBounds(int x, int y) throws AlbumConversionException {
		
		if(secondaryFormatData == null) {
			throw new AlbumConversionException("Format data not yet initialized.");
		}
		
		// Uses the same half-open image test as the primary layout, on the secondary record.
		return x >= secondaryFormatData.paddingRect.left && x < secondaryFormatData.paddingRect.left + secondaryFormatData.imageWidth
				&& y >= secondaryFormatData.paddingRect.top && y < secondaryFormatData.paddingRect.top + secondaryFormatData.imageHeight;
	}
	
	/**
	 * An immutable layout record; paddingRect refers to the Rect built by the compute method.
	 */
	final class FormatData {
		
		public final int width;
		public final int height;
		public final int contentWidth;
		public final int imageWidth;
		public final int imageHeight;
		
		public final int columnCount;
		public final int padding;
		public final int spacing;
		public final int cellHeight;
		
		public final int markerSize;
		public final int labelOffset;
		
		public final Rect paddingRect;
		public final RectF bounds;
		
		public FormatData(int width, int height, int contentWidth, int imageWidth, int imageHeight, int columnCount, int padding, int spacing,
				int cellHeight, int markerSize, int labelOffset, Rect paddingRect) {
			
			this.width = width;
			this.height = height;
			this.contentWidth = contentWidth;
			this.imageWidth = imageWidth;
			this.imageHeight = imageHeight;
			
			this.columnCount = columnCount;
			this.padding = padding;
			this.spacing = spacing;
			this.cellHeight = cellHeight;
			
			this.markerSize = markerSize;
			this.labelOffset = labelOffset;
			
			this.paddingRect = paddingRect;
			// Sized to the image at the origin, independent of the margins.
			this.bounds = new RectF(0,0,imageWidth,imageHeight);
		}
	}
	
	/**
	 * Each paint getter returns the shared instance itself, so a change made by one caller affects
	 * all drawing.
	 */
	public final Paint getBitmapPaint() {
		
		return bitmapPaint;
	}
	
	public final Paint getStrokePaint() {
	
		return strokePaint;
	}
	
	public final Paint getBorderPaint() {
		
		return borderPaint;
	}
	
	public final Paint getGridPaint() {
		
		return gridPaint;
	}
	
	public final Paint getDashPaint() {
	
		return dashPaint;
	}
	
	public final Paint getLabelPaint() {
		
		return labelPaint;
	}
	
	public final Paint getCountPaint() {
		
		return countPaint;
	}
	
	public final Paint getTitlePaint() {
		
		return titlePaint;
	}
	
	public final Paint getSubtitlePaint() {
		
		return subtitlePaint;
	}
	
	public final Paint getShadowPaint() {
		
		return shadowPaint;
	}
}
