/*
 * Describes MediaStore image queries for the cursor-based photo list: which columns to fetch, at
 * which indices, and how to sort rows and albums. getProjection and getAlbumProjection also write
 * the column positions into inherited fields, so they must run before rows are read by those
 * indices. The date column follows the sort mode: DATE_TAKEN for the two taken-date sorts and
 * DATE_ADDED for every other mode.
 */
package com.privono.lib.photolist;

import android.app.Activity;
import android.provider.MediaStore.Images.Media;

import com.privono.lib.util.PhotoSettings;

public final class MediaStoreListSource extends CursorPhotoList {

	/**
	 * The array is static and getProjection rewrites slots 1 and 3 in place, so it holds whatever
	 * the most recent call chose.
	 */
	private static final String[] PHOTO_PROJECTION = new String[] { //
			Media._ID, //0
			Media.DATE_TAKEN, //1
			Media.SIZE, //2
			Media.DISPLAY_NAME, //3
			Media.DATE_MODIFIED, //4
			Media.ORIENTATION //5
	};
	private static final String[] BUCKET_PROJECTION = new String[] { //
			Media._ID, //0
			Media.BUCKET_ID, //1
			Media.BUCKET_DISPLAY_NAME, //2
			Media.ORIENTATION, //3
			Media.SIZE, //4
			Media.DATE_TAKEN, //5
			Media.DATE_ADDED //6
	};
	public MediaStoreListSource(Activity activity, int type, int[] sourceTypes, PhotoSettings.PageSort sort) {
		super(activity, type, sourceTypes, sort);
	}
	
	@Override
	protected final String[] getProjection() {

		// These indices must stay in step with the order of PHOTO_PROJECTION.
		super.idColumn = 0;
		super.dateColumn = 1;
		super.sizeColumn = 2;
		super.pathColumn = 3;
		super.dateSecColumn = 4;
		super.orientationColumn = 5;
		PHOTO_PROJECTION[dateColumn] = getDateColumn();
		// Title sorts read Media.TITLE in the name slot, so the names shown match the sort key.
		PHOTO_PROJECTION[pathColumn] = sort == PhotoSettings.PageSort.TITLE_DESC || sort == PhotoSettings.PageSort.TITLE_ASC
				? Media.TITLE : Media.DISPLAY_NAME;
		return PHOTO_PROJECTION;
	}

	private String getDateColumn() {
		return (sort == PhotoSettings.PageSort.DATE_DESC || sort == PhotoSettings.PageSort.DATE_ASC ?
				Media.DATE_TAKEN : Media.DATE_ADDED);
	}

	@Override
	protected final String getBaseSelection() {
		return Media.BUCKET_ID;
	}

	@Override
	protected final String[] getAlbumProjection() {
		super.typeColumn = 0;
		super.bucketIdColumn = 1;
		super.bucketNameColumn = 2;
		super.albumOrientationColumn = 3;
		// Index 4 (SIZE) is fetched, but no field is assigned to it here.
		super.dateTakenColumn = 5;
		super.dateAddedColumn = 6;
		return BUCKET_PROJECTION;
	}

	@Override
	protected final String getSortOrder() {
		String sortOrder = null;
		// A null sort returns null and leaves the order to the provider's default.
		if (sort == null)
			return null;
		switch (sort) {
		case DATE_ASC:
		case DATE_ADD_ASC:
			sortOrder = getSortDateExpression() + " ASC";
			break;
		case DATE_DESC:
		case DATE_ADD_DESC:
			sortOrder = getSortDateExpression() + " DESC";
			break;
		case FILENAME_ASC:
			sortOrder = Media.DISPLAY_NAME + " COLLATE NOCASE ASC";
			break;
		case FILENAME_DESC:
			sortOrder = Media.DISPLAY_NAME + " COLLATE NOCASE DESC";
			break;
		case TITLE_ASC:
			sortOrder = Media.TITLE + " COLLATE NOCASE ASC";
			break;
		case TITLE_DESC:
			sortOrder = Media.TITLE + " COLLATE NOCASE DESC";
			break;
		default:
			sortOrder = getSortDateExpression() + " ASC";
		}
		return sortOrder;
	}
	/**
	 * Builds a SQL CASE that falls back to DATE_MODIFIED when the chosen date is null or 0.
	 * DATE_MODIFIED and DATE_ADDED are in seconds and DATE_TAKEN is in milliseconds, hence the
	 * *1000. For example, a row with a null DATE_TAKEN and a DATE_MODIFIED of 100 sorts as 100000.
	 */
	private String getSortDateExpression() {
		return getDateColumn().equals(Media.DATE_TAKEN)
				? new StringBuffer()
						.append("case ifnull(").append(Media.DATE_TAKEN).append(",0) ")
						.append("when 0 then ").append(Media.DATE_MODIFIED).append("*1000 ")
						.append("else ").append(Media.DATE_TAKEN).append(" end")
						.toString()
			: getDateColumn().equals(Media.DATE_ADDED)
				? new StringBuffer()
						.append("case ifnull(").append(Media.DATE_ADDED).append(",0) ")
						.append("when 0 then ").append(Media.DATE_MODIFIED).append("*1000 ")
						.append("else ").append(Media.DATE_ADDED).append("*1000 end")
						.toString()
			: getDateColumn();
	}

	@Override
	protected final String getAlbumSortOrder() {

		// Groups rows by bucket id, highest first, and puts the newest date first within each
		// bucket, so the first row read for a bucket carries its latest date.
		StringBuffer sortOrder = new StringBuffer();
		sortOrder.append(Media.BUCKET_ID+" DESC");
		sortOrder.append(", ");
		sortOrder.append(getDateColumn()).append(" DESC");
		return sortOrder.toString();
	}
}
