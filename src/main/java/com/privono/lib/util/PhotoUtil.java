/*
 * Gathers static helpers for the photo code: path hashing, a store intent, touch geometry, decode
 * sample sizes, drawing a bitmap cropped and rotated to fill a page, word-wrapped text, Handler
 * messaging, date and size formatting, EXIF time parsing and a check of paths against the app's
 * own directories. The message helpers share one pattern: obtain a Message from the Handler, set
 * what, attach an optional Bundle and send it now or after a delay; PhotoMediaScanner reports
 * through sendIntMessage. Drawing, recycling and intent building catch and log exceptions, and the
 * close helpers drop them silently.
 */
package com.privono.lib.util;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.Closeable;
import java.io.File;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public final class PhotoUtil {
    /**
     * SimpleDateFormat keeps mutable state; these instances take the default locale and time zone
     * when the class loads and are shared by every call to the format and parse methods.
     */
    private static final SimpleDateFormat dateTimeFormat = new SimpleDateFormat("MMM dd, yyyy HH:mm");
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("MMM dd, yyyy");
    private static final SimpleDateFormat exifDateFormat = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss");

    private static volatile long lastRefreshMillis = 0;
    private static volatile long lastCheckMillis = 0;
    private static final String[] touchActionNames = new String[]{
            "DOWN", "UP", "MOVE", "CANCEL", "OUTSIDE", "POINTER_DOWN", "POINTER_UP", "7?", "8?", "9?"};

    public static int pathHash(File file) {
        // Lowercasing first makes paths that differ only in letter case hash alike, using the
        // default locale's case rules.
        return file.getAbsolutePath().toLowerCase().hashCode();
    }

    public static int lowerCaseHash(String s) {
        return s.toLowerCase().hashCode();
    }

    public static Intent createMarketIntent(String packageName) {
        Intent intent = null;
        try {
            PhotoSettings.isLegacyDevice();
            intent = new Intent(Intent.ACTION_VIEW);
            Uri.Builder builder = new Uri.Builder();
            builder.scheme("market");
            builder.authority("details");
            builder.path("");
            builder.appendQueryParameter("id", packageName);
            builder.fragment("ignore");
            intent.setData(builder.build());
        } catch (Exception ex) {
            AppLog.logError("PhotoUtil", ex, null);
        }
        return intent;
    }

    public static void recycleBitmap(Bitmap bitmap) {
        try {
            if (bitmap != null && !bitmap.isRecycled()) {
                bitmap.recycle();
            }
        } catch (Exception ex) {
            AppLog.logError("PhotoUtil", ex, null);
        }
    }

    public static boolean shouldReplaceSize(
            int canvasWidth, int canvasHeight,
            int requestedWidth, int requestedHeight,
            int oldWidth, int oldHeight,
            int newWidth, int newHeight) {
        // idealSlope runs from the requested size to the canvas size, newSlope from the new size
        // to the old one, with a zero width change counted as one. The canvas-to-request relation
        // picks one of four branches, which between them cover every case, and inside each the
        // widths of old and new decide whether to return newSlope < idealSlope or its negation.
        boolean replace = true;
        int ideaWidth = requestedWidth;
        int ideaHeight = requestedHeight;

        float idealSlope = slope(ideaWidth, ideaHeight, canvasWidth, canvasHeight);
        float newSlope = slope(newWidth, newHeight, oldWidth, oldHeight);

        // Each inner test's two alternatives differ only in the height check and together cover
        // every height, so only oldWidth against newWidth matters. Example: request 100x100,
        // canvas 80x80 gives idealSlope 1; old 200x300, new 150x150 gives newSlope 3 with old
        // wider, so the result is 3 < 1, false.
        if (canvasWidth <= ideaWidth && canvasHeight <= ideaHeight) {
            if ((oldWidth >= newWidth && oldHeight >= newHeight) ||
                    (oldWidth >= newWidth && oldHeight <= newHeight)) {
                replace = newSlope < idealSlope;
            } else {
                replace = !(newSlope < idealSlope);
            }
        } else if (canvasWidth >= ideaWidth && canvasHeight < ideaHeight) {
            if ((oldWidth < newWidth && oldHeight >= newHeight) ||
                    (oldWidth < newWidth && oldHeight <= newHeight)) {
                replace = newSlope < idealSlope;
            } else {
                replace = !(newSlope < idealSlope);
            }
        } else if (canvasWidth >= ideaWidth && canvasHeight >= ideaHeight) {
            if ((oldWidth < newWidth && oldHeight <= newHeight) ||
                    (oldWidth < newWidth && oldHeight >= newHeight)) {
                replace = newSlope < idealSlope;
            } else {
                replace = !(newSlope < idealSlope);
            }
        } else if (canvasWidth < ideaWidth && canvasHeight > ideaHeight) {
            if ((oldWidth >= newWidth && oldHeight <= newHeight) ||
                    (oldWidth >= newWidth && oldHeight >= newHeight)) {
                replace = newSlope < idealSlope;
            } else {
                replace = !(newSlope < idealSlope);
            }
        }
        return replace;
    }

    public static float distance(int x1, int y1, int x2, int y2) {
        int x = x2 - x1;
        int y = y2 - y1;
        return (float) Math.sqrt(x * x + y * y);
    }

    public static double angleBetween(
            int x01, int y01, int x02, int y02, int x11, int y11, int x12, int y12,
            float firstFingerSpacing, float secondFingerSpacing) {
        // Dot product of the two finger vectors over the product of their lengths gives the
        // cosine, so callers pass the lengths of those same vectors; rounding past -1 or 1 is
        // clamped to 180 or 0. Example: vectors (10,0) and (0,10) with spacings 10 and 10 give 0,
        // so 90 degrees.
        double a = ((x01 - x02) * (x11 - x12) + (y01 - y02) * (y11 - y12)) /
                (firstFingerSpacing * secondFingerSpacing);
        double angle = 0.0d;
        if (a < -1) {
            angle = 180.0d;
        } else if (a > 1) {
            angle = 0.0d;
        } else {
            angle = 180.0d * Math.acos(a) / Math.PI;
        }
        return angle;
    }

    private static float slope(int originX, int originY, int currX, int currY) {
        int deltaY = currY - originY;
        int deltaX = currX - originX;
        // A vertical run would divide by zero, so deltaX becomes 1 and the slope equals deltaY.
        if (deltaX == 0) {
            deltaX = 1;
        }
        return (float) deltaY / deltaX;
    }

    public static Point lineIntersection(Point a, Point b, Point c, Point d) {
        // Line A is represented as ca * x + cb * y = cc
        double ca = b.y - a.y;
        double cb = a.x - b.x;
        double cc = ca * (a.x) + cb * (a.y);

        // Line B is represented as da * x + db * y = dc
        double da = d.y - c.y;
        double db = c.x - d.x;
        double dc = da * (c.x) + db * (c.y);

        // The lines are infinite, through a-b and c-d; parallel or identical lines give a zero
        // determinant and null. Example: (0,0)-(2,2) and (0,2)-(2,0) give determinant -8 and point
        // (1,1), with the int cast truncating toward zero.
        double determinant = ca * db - da * cb;
        if (determinant == 0)
            return null;

        int x = (int) ((db * cc - cb * dc) / determinant);
        int y = (int) ((ca * dc - cc * da) / determinant);
        return new Point(x, y);
    }

    public static boolean isPointInRect(float eventX, float eventY, int startX, int startY, int endX, int endY) {
        // Inclusive on all four edges.
        if (eventX >= startX && eventX <= endX && eventY >= startY && eventY <= endY)
            return true;
        else
            return false;
    }

    public static int scaleInt(int value, float scale) {
        // Adding 0.5 before the int cast rounds half up for non-negative results, so 10 * 1.25 =
        // 12.5 becomes 13; negative results truncate toward zero, so -2.5 becomes -2.
        return (int) (value * scale + 0.5f);
    }

    public static float roundedProduct(float value, float scale) {
        return (value * scale + 0.5f);
    }

    public static void sendStringMessage(Handler handler, int what, String messageString) {
        if (handler != null) {
            Message msg = handler.obtainMessage();
            msg.what = what;
            if (messageString != null && messageString.trim().length() > 0) {
                Bundle bundle = new Bundle();
                bundle.putString("text", messageString);
                msg.setData(bundle);
            }
            handler.sendMessage(msg);
        }
    }

    public static void sendIntMessage(Handler handler, int what, String propertyName, int intValue) {
        sendIntMessageDelayed(handler, what, propertyName, intValue, 0);
    }

    public static void sendIntMessageDelayed(Handler handler, int what, String propertyName, int intValue, int delayTime) {
        if (handler != null) {
            Message msg = handler.obtainMessage();
            msg.what = what;
            // A null or blank key sends a message without a Bundle; otherwise the receiver reads
            // the value under that key. A delay of zero or less sends at once.
            if (propertyName != null && propertyName.trim().length() > 0) {
                Bundle bundle = new Bundle();
                bundle.putInt(propertyName, intValue);
                msg.setData(bundle);
            }
            if (delayTime > 0) {
                handler.sendMessageDelayed(msg, delayTime);
            } else {
                handler.sendMessage(msg);
            }
        }
    }

    public static void sendBundleMessage(Handler handler, int what, Bundle bundle, int delayTime) {
        if (handler != null) {
            Message msg = handler.obtainMessage();
            msg.what = what;
            msg.setData(bundle);
            if (delayTime > 0) {
                handler.sendMessageDelayed(msg, delayTime);
            } else {
                handler.sendMessage(msg);
            }
        }
    }

    public static void sendDelayedMessage(Handler handler, int what, int delayTime) {
        if (handler != null) {
            Message msg = handler.obtainMessage();
            msg.what = what;
            if (delayTime > 0) {
                handler.sendMessageDelayed(msg, delayTime);
            } else {
                handler.sendMessage(msg);
            }
        }
    }

    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Raw width and height of image
        double width = options.outWidth;
        double height = options.outHeight;
        int inSampleSizeBidi;
        if (reqHeight == -1)
            inSampleSizeBidi = 1;
        else
            inSampleSizeBidi = (int) Math.ceil(Math.sqrt(width * height / reqHeight));
        int inSampleSize2;
        if (reqWidth == -1)
            inSampleSize2 = 128;
        else
            inSampleSize2 = (int) Math.min(Math.floor(width / reqWidth), Math.floor(height / reqWidth));

        // With reqWidth set, the larger of the two factors wins; with only reqHeight set the
        // budget factor stays, and with both off the result is 1.
        if (inSampleSize2 >= inSampleSizeBidi) {
            if (reqHeight == -1 && reqWidth == -1)
                inSampleSizeBidi = 1;
            else if (reqWidth != -1)
                inSampleSizeBidi = inSampleSize2;
        }

        // Up to 8 rounds up to a power of two, beyond that up to a multiple of 8. Example:
        // 4000x3000 with budget 1,000,000 gives ceil(3.46) = 4, returned as 4; adding reqWidth 200
        // gives min(20, 15) = 15, which becomes 16.
        if (inSampleSizeBidi <= 8) {
            int pow2 = 1;
            while (pow2 < inSampleSizeBidi) {
                pow2 *= 2;
            }
            return pow2;
        } else {
            return (inSampleSizeBidi + 7) / 8 * 8;
        }
    }

    public static void drawBitmapFitted(Canvas canvas, Bitmap bitmap,
                                        int pageWidth, int pageHeight, short rotation, Paint bitmapPaint) {
        if (canvas != null && bitmap != null) {
            try {
                // Odd page sizes are padded by one so the rotation centre and the quarter-turn
                // offset are whole numbers; the clip below keeps to the unpadded size.
                int paddedPageWidth = pageWidth % 2 != 0 ? pageWidth + 1 : pageWidth;
                int paddedPageHeight = pageHeight % 2 != 0 ? pageHeight + 1 : pageHeight;

                int bitmapXPivot = 0;
                int bitmapYPivot = 0;
                int bitmapHeight = bitmap.getHeight();
                int bitmapWidth = bitmap.getWidth();
                // Quarter turns such as 90 or 270 swap the bitmap's sides, so the crop is worked
                // out in the rotated frame.
                if (rotation % 90 == 0 && rotation % 180 != 0) {
                    bitmapHeight = bitmap.getWidth();
                    bitmapWidth = bitmap.getHeight();
                }
                int toX = bitmapWidth;
                int toY = bitmapHeight;

                float bitmapAspect = (float) bitmapWidth / bitmapHeight;
                float pageAspect = (float) paddedPageWidth / paddedPageHeight;
                int dim = (int) Math.floor((bitmapWidth / pageAspect));
                // The crop fills the page: a wider bitmap loses equal strips left and right, a
                // taller one keeps a band dim high. Example: a 1000x2000 bitmap on a 400x400 page
                // keeps rows 500 to 1500 when centred, otherwise rows 200 to 1200, a fifth of the
                // spare height from the top.
                if (bitmapAspect > pageAspect) {  // (Horizontal Image)
                    int cropWidth = (int) Math.floor((bitmapHeight * pageAspect));
                    bitmapXPivot = (int) Math.floor((bitmapWidth - cropWidth) / 2);
                    toX = bitmapXPivot + cropWidth;
                } else if (bitmapAspect < pageAspect) {  // (Vertical Image)
                    if (PhotoSettings.isCenterOnGrid())
                        bitmapYPivot = (int) Math.floor((bitmapHeight - dim) / 2);
                    else
                        bitmapYPivot = (int) Math.floor((bitmapHeight - dim) / 5);
                    toY = bitmapYPivot + dim;
                }
                // If bitmapAspect == pageAspect the aspects match, no cropping is needed.

                try {
                    canvas.save();
                    canvas.clipRect(0, 0, pageWidth, pageHeight);
                    if (rotation % 90 == 0 && rotation % 180 != 0) {
                        // After rotating about the padded centre, shifting by half the
                        // width-height difference lines the swapped destination rect up with the
                        // page.
                        int offsetXY = (paddedPageWidth - paddedPageHeight) / 2;
                        canvas.rotate(rotation, paddedPageWidth / 2, paddedPageHeight / 2);
                        canvas.translate(offsetXY, -offsetXY);

                        // When rotated by 270 and not centered, mirror the vertical crop offset.
                        if (!PhotoSettings.isCenterOnGrid() && rotation == 270) {
                            toY = bitmapHeight - bitmapYPivot;
                            bitmapYPivot = toY - dim;
                        }

                        // Source x and y are swapped back because the crop was computed with the
                        // bitmap's sides exchanged.
                        canvas.drawBitmap(bitmap, new Rect(bitmapYPivot, bitmapXPivot, toY, toX),
                                new Rect(0, 0, paddedPageHeight, paddedPageWidth), bitmapPaint);
                    } else if (rotation == 180) {
                        canvas.rotate(rotation, paddedPageWidth / 2, paddedPageHeight / 2);
                        canvas.drawBitmap(bitmap, new Rect(bitmapXPivot, bitmapYPivot, toX, toY),
                                new Rect(0, 0, paddedPageWidth, paddedPageHeight), bitmapPaint);
                    } else {
                        canvas.drawBitmap(bitmap, new Rect(bitmapXPivot, bitmapYPivot, toX, toY),
                                new Rect(0, 0, paddedPageWidth, paddedPageHeight), bitmapPaint);
                    }
                } finally {
                    // restore in finally keeps save and restore balanced even when drawing throws.
                    canvas.restore();
                }

            } catch (Exception ex) {
                AppLog.logError("PhotoUtil", ex, null);
            }
        }
    }

    public static void drawWrappedText(Canvas canvas, String text, Paint paint,
                                       int pageWidth, int pageHeight, int lineHeight, boolean singleLine) {
        // Zero sizes return at once, which also keeps the division by lineHeight from failing.
        if (pageWidth == 0 || pageHeight == 0 || lineHeight == 0)
            return;

        try {
            canvas.save();
            // Lines are drawn at the canvas origin and the canvas moves down lineHeight after
            // each, so the caller translates the canvas to the first baseline beforehand;
            // textLength tracks characters still undrawn.
            int textLength = text.length();
            int maxLineCount = singleLine ? 1 : (int) Math.floor((pageHeight / lineHeight));
            int countPerLine = 0;
            int fromIndex = 0;
            int toIndex = 0;
            String currentLine;
            // Example: ten characters fit, two lines, "hello world again": line one draws "hello
            // ", leaving 11; line two finds 10 fit but 11 remain, so it draws "world ag..".
            while ((countPerLine = paint.breakText(text.substring(fromIndex), true, pageWidth, null)) > 0) {
                toIndex = fromIndex + countPerLine - 1;
                if (textLength > countPerLine) {
                    if (maxLineCount == 1) {  // Last line, simple truncation
                        // The final allowed line keeps one character fewer still and adds "..",
                        // and the early return still runs the finally restore.
                        canvas.drawText(
                            text.substring(fromIndex, --toIndex) + "..", 0, 0, paint);
                        return;
                    } else {
                        // Try to find space to break best at word boundaries.
                        currentLine = text.substring(fromIndex, toIndex);
                        int lastSpace = currentLine.lastIndexOf(' ');

                        if (lastSpace >= 0 && lastSpace < (currentLine.length() - 1)) {
                            // Moves the end to just past the last space, so the space ends this
                            // line and the next starts at the following word.
                            toIndex -= (currentLine.length() - lastSpace - 1);
                            canvas.drawText(text.substring(fromIndex, toIndex), 0, 0, paint);
                            textLength -= (toIndex - fromIndex);
                        } else {
                            canvas.drawText(currentLine, 0, 0, paint);
                            textLength -= (countPerLine - 1);
                        }
                        maxLineCount -= 1;
                        canvas.translate(0, lineHeight);

                        if (textLength <= 0 || maxLineCount <= 0)
                            break;
                        fromIndex = toIndex;
                    }
                } else {
                    canvas.drawText(text.substring(fromIndex), 0, 0, paint);
                    break;
                }
            }
        } catch (Exception ex) {
            AppLog.logError("PhotoUtil", ex, null);
        } finally {
            canvas.restore();
        }
    }

    public static void closeCursor(Cursor cursor) {
        try {
            if (cursor != null && !cursor.isClosed())
                cursor.close();
        } catch (Exception ex) {
        }
    }

    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (Exception e) {
            }
        }
    }

    public static void runOnNewThread(Runnable job) {
        new Thread(job).start();
    }

    public static final String formatDateTime(long timeInMillis) {
        String dateTime = "N/A";
        // Zero, negative and future times give "N/A"; the +1 lets the current millisecond through.
        if (timeInMillis > 0 && timeInMillis < System.currentTimeMillis() + 1) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(timeInMillis);
            dateTime = dateTimeFormat.format(calendar.getTime());
        }
        return dateTime;
    }

    public static final String formatDate(long timeInMillis) {
        String date = "N/A";
        if (timeInMillis > 0 && timeInMillis < System.currentTimeMillis() + 1) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(timeInMillis);
            date = dateFormat.format(calendar.getTime());
        }
        return date;
    }

    private static final String[] sizeUnits = {"bytes", "KB", "MB"};

    public static final String formatBytesAuto(long sizeInBytes) {
        return formatBytes(sizeInBytes, -1);
    }

    public static final String formatBytes(long sizeInBytes, int unit) {
        try {
            if (sizeInBytes >= 0) {
                StringBuffer sb = new StringBuffer();
                if (unit < 0) {
                    // The auto unit is floor(log base 1024 of the size), capped at MB; negative
                    // sizes give null. Example: 1,572,864 bytes gives unit 2 and "1.5 MB";
                    // 2,147,483,648 bytes stays at "2,048 MB"; 0 gives "0 bytes".
                    unit = sizeInBytes > 0 ? (int) (Math.log10(sizeInBytes) / Math.log10(1024)) : 0;
                }
                if (unit > sizeUnits.length - 1)
                    unit = sizeUnits.length - 1;
                sb.append(new DecimalFormat("#,##0.#").format(sizeInBytes / Math.pow(1024, unit)));
                sb.append(" ").append(sizeUnits[unit]);
                return sb.toString();
            }
        } catch (Exception e) {
            return null;
        }
        return null;
    }

    public static final long parseExifTime(String exifTimeString) {
        // -1 stands for a null or unparsable string; parsing uses the shared formatter's default
        // time zone.
        long time = -1;
        if (exifTimeString != null) {
            try {
                Date date = exifDateFormat.parse(exifTimeString);
                if (date != null)
                    time = date.getTime();
            } catch (Exception ex) {
            }
        }
        return time;
    }

    public static String[] cacheDirectoryPaths() {
        // Lowercased to match startsWithAny, which lowercases only its input.
        return new String[]{
                StorageUtils.resolvePreferredPath("FishBowlPhoto/.cache").toLowerCase(),
                StorageUtils.resolvePreferredPath("FishBowlPhoto/.trash").toLowerCase(),
                StorageUtils.resolvePreferredPath("FishBowlPhoto/.data").toLowerCase(),
                StorageUtils.resolvePreferredPath("FishBowlPhoto/.ztmp").toLowerCase()
        };
    }

    public static boolean startsWithAny(String inputString, String[] check) {
        boolean found = false;
        String lowercaseWeb = inputString.toLowerCase();
        for (String s : check) {
            // Entries of check must already be lowercase, as cacheDirectoryPaths supplies them.
            if (lowercaseWeb.startsWith(s)) {
                found = true;
                break;
            }
        }
        return found;
    }
}
