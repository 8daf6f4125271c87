/*
 * Supplies, through overrides of CursorPhotoList, the column lists, selection column and ORDER BY
 * strings for media rows grouped by bucket. The chosen sort decides which date column and which
 * name column are read, and the two projection methods record where each value sits so rows can be
 * read by index. Date ordering uses a SQL expression that falls back to date_modified.
 */
package com.privono.lib.photolist;

import android.app.Activity;

import com.privono.lib.util.PhotoSettings;

public final class BucketPhotoListLocker extends CursorPhotoList {
   /**
    * Slots 1 and 3 are rewritten by getProjection on each call to match the current sort; the
    * other entries stay fixed.
    */
   private static String[] projectionWithDate = new String[]{"_id", "datetaken", "_size", "_display_name", "date_modified"};
   /**
    * The indices set in getAlbumProjection are positions in this array, so the two must change
    * together.
    */
   private static final String[] bucketColumns = new String[]{"_id", "bucket_id", "bucket_display_name", "datetaken", "date_added"};

   public BucketPhotoListLocker(Activity activity, int type, int[] ids, PhotoSettings.PageSort sort) {
      super(activity, type, ids, sort);
   }

   @Override
   protected final String[] getProjection() {
      // These indices match positions in projectionWithDate; the date slot (1) and the name slot
      // (3) are filled below before the array is returned.
      this.idColumn = 0;
      this.dateColumn = 1;
      this.sizeColumn = 2;
      this.pathColumn = 3;
      this.dateSecColumn = 4;
      projectionWithDate[this.dateColumn] = this.getDateColumn();
      String nameColumn;
      // Only the two title sorts read title; every other sort, including null, puts _display_name
      // in the path slot.
      if(this.sort != PhotoSettings.PageSort.TITLE_DESC && this.sort != PhotoSettings.PageSort.TITLE_ASC) {
         nameColumn = "_display_name";
      } else {
         nameColumn = "title";
      }

      projectionWithDate[this.pathColumn] = nameColumn;
      return projectionWithDate;
   }

   private String getDateColumn() {
      String column;
      // DATE_ASC and DATE_DESC read datetaken; every other sort, including DATE_ADD_* and null,
      // reads date_added.
      if(this.sort != PhotoSettings.PageSort.DATE_DESC && this.sort != PhotoSettings.PageSort.DATE_ASC) {
         column = "date_added";
      } else {
         column = "datetaken";
      }

      return column;
   }

   @Override
   protected final String getBaseSelection() {
      return "bucket_id";
   }

   @Override
   protected final String[] getAlbumProjection() {
      this.typeColumn = 0;
      this.bucketIdColumn = 1;
      this.bucketNameColumn = 2;
      // -1 marks that this projection has no orientation column.
      this.albumOrientationColumn = -1;
      this.dateTakenColumn = 3;
      this.dateAddedColumn = 4;
      return bucketColumns;
   }

   @Override
   protected final String getSortOrder() {
      String order;
      if(this.sort == null) {
         order = null;
      } else {
         switch(this.sort) {
         // Both date families share one expression builder, and getDateColumn picks its column, so
         // DATE_ASC orders by datetaken while DATE_ADD_ASC orders by date_added. Example:
         // DATE_ADD_DESC gives "case ifnull(date_added,0) when 0 then date_modified*1000 else
         // date_added*1000 end DESC".
         case DATE_ASC:
         case DATE_ADD_ASC:
            order = new StringBuilder(String.valueOf(this.getDateSortExpression())).append(" ASC").toString();
            break;
         case DATE_DESC:
         case DATE_ADD_DESC:
            order = new StringBuilder(String.valueOf(this.getDateSortExpression())).append(" DESC").toString();
            break;
         case FILENAME_ASC:
            order = "_display_name COLLATE NOCASE ASC";
            break;
         case FILENAME_DESC:
            order = "_display_name COLLATE NOCASE DESC";
            break;
         case TITLE_ASC:
            order = "title COLLATE NOCASE ASC";
            break;
         case TITLE_DESC:
            order = "title COLLATE NOCASE DESC";
            break;
         default:
            order = new StringBuilder(String.valueOf(this.getDateSortExpression())).append(" ASC").toString();
         }
      }

      return order;
   }

   // Falls back to date_modified (seconds, scaled to milliseconds) when the date column is empty.
   private String getDateSortExpression() {
      String expression;
      if(this.getDateColumn().equals("datetaken")) {
         // date_added and date_modified are scaled by 1000 while datetaken is not, matching
         // MediaStore's seconds versus milliseconds.
         expression = new StringBuffer().append("case ifnull(datetaken,0) ").append("when 0 then date_modified*1000 ")
               .append("else datetaken end").toString();
      } else if(this.getDateColumn().equals("date_added")) {
         expression = new StringBuffer().append("case ifnull(date_added,0) ").append("when 0 then date_modified*1000 ")
               .append("else date_added*1000 end").toString();
      } else {
         expression = this.getDateColumn();
      }

      return expression;
   }

   @Override
   protected final String getAlbumSortOrder() {
      StringBuffer buffer = new StringBuffer();
      // Rows come grouped by bucket, newest first within each bucket by the chosen date column;
      // e.g. DATE_DESC yields "bucket_id DESC, datetaken DESC".
      buffer.append("bucket_id DESC");
      buffer.append(", ");
      buffer.append(this.getDateColumn()).append(" DESC");
      return buffer.toString();
   }
}
