/*
 * Crops a photo and delivers the result. onCreate reads the extras into fields, decodes the photo
 * through loadBitmap and hands it to CropImageView. Save copies the crop rectangle on the main
 * thread, then save runs on a worker. save crops, sends the result to one destination and posts
 * finish or fail back through mHandler. loadBitmap sets mSourcePath, which both the EXIF read and
 * saveBeside depend on.
 */
package com.privono.lib.edit;

import android.app.WallpaperManager;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Toast;

import com.privono.lib.ResourceIds.Ids;
import com.privono.lib.ResourceIds.Layouts;
import com.privono.lib.ResourceIds.Strings;
import com.privono.lib.util.AppLog;
import com.privono.lib.util.PhotoSettings;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Crops the photo given by the intent's data Uri (a content Uri or a file path). Save writes the
 * crop as a new JPEG beside the original and returns its Uri; with "setWallpaper" it sets the
 * wallpaper instead, at "outputX" x "outputY" when "scale" is on ("scaleToFitOutputY" keeps the
 * aspect and fits the height). A picker's "output" Uri or "return-data" are honoured too.
 * Discard returns RESULT_CANCELED.
 */
public class CropImage extends MonitoredActivity {

    private static final String TAG = "CropImage";

    /**
     * Created with the activity on the main thread, so the Runnable that save posts runs fail's
     * Toast and finish there rather than on the worker.
     */
    private final Handler mHandler = new Handler();
    private CropImageView mImageView;
    private RotatedBitmap mBitmap;
    /**
     * Filled by loadBitmap from the file Uri or the provider's DATA column. It stays null when the
     * query returns no row, and then the EXIF step is skipped and saveBeside falls back to
     * Pictures and the name "photo".
     */
    private String mSourcePath;
    private boolean mSetWallpaper, mScale, mScaleToFitOutputY, mReturnData;
    private int mOutputX, mOutputY;
    private Uri mSaveUri;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            setContentView(Layouts.cropimage);
            mImageView = (CropImageView) findViewById(Ids.image);

            Intent intent = getIntent();
            Bundle extras = intent.getExtras();
            // An aspect of 0 lets CropImageView take any shape. aspectX and aspectY win; otherwise
            // the output size sets it, e.g. outputX 300 and outputY 200 give 1.5. That is not done
            // with scaleToFitOutputY, where the width follows the crop.
            float aspect = 0;
            if (extras != null) {
                mSetWallpaper = extras.getBoolean("setWallpaper", false);
                // With no extras at all these fields keep their Java defaults, so mScale is false
                // then, although it defaults to true when extras exist.
                mScale = extras.getBoolean("scale", true);
                mScaleToFitOutputY = extras.getBoolean("scaleToFitOutputY", false);
                mReturnData = extras.getBoolean("return-data", false);
                mOutputX = extras.getInt("outputX", 0);
                mOutputY = extras.getInt("outputY", 0);
                mSaveUri = (Uri) extras.getParcelable(MediaStore.EXTRA_OUTPUT);
                int aspectX = extras.getInt("aspectX", 0), aspectY = extras.getInt("aspectY", 0);
                if (aspectX > 0 && aspectY > 0) aspect = (float) aspectX / aspectY;
                else if (mOutputX > 0 && mOutputY > 0 && !mScaleToFitOutputY) aspect = (float) mOutputX / mOutputY;
            }

            // Null for a missing data Uri or a stream BitmapFactory cannot decode.
            mBitmap = loadBitmap(intent.getData());
            if (mBitmap == null) {
                fail(Strings.crop_error);
                return;
            }
            mImageView.setImage(mBitmap, aspect);

            findViewById(Ids.crop_save).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onSaveClicked();
                }
            });
            findViewById(Ids.crop_toggle).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mImageView.toggleOrientation();
                }
            });
            findViewById(Ids.crop_discard).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setResult(RESULT_CANCELED);
                    finish();
                }
            });
        } catch (OutOfMemoryError e) {
            fail(Strings.crop_lower_qual_oom_error);
        } catch (Exception e) {
            AppLog.logError(TAG, e, null);
            fail(Strings.crop_error);
        }
    }

    private void fail(int resId) {
        Toast.makeText(this, getString(resId), Toast.LENGTH_LONG).show();
        setResult(RESULT_CANCELED);
        finish();
    }

    /** Decodes the photo, sampled down near the edit size, with its EXIF rotation. */
    private RotatedBitmap loadBitmap(Uri uri) throws Exception {
        if (uri == null) return null;
        // A Uri with no scheme is treated as a bare file path, like a file Uri; any other scheme
        // asks the provider for the file behind it.
        if (uri.getScheme() == null || "file".equals(uri.getScheme())) {
            mSourcePath = uri.getPath();
        } else {
            Cursor c = getContentResolver().query(uri, new String[] { MediaStore.Images.Media.DATA }, null, null, null);
            if (c != null) {
                try {
                    if (c.moveToFirst()) mSourcePath = c.getString(0);
                } finally {
                    c.close();
                }
            }
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // The bounds pass decodes no pixels and only fills outWidth and outHeight. decode opens a
        // new stream each time because the first one is consumed.
        decode(uri, options);
        // The limit covers the larger of the edit size and the requested output. inSampleSize
        // doubles only while the halved image would still reach the limit. For a 4000 px side and
        // a limit of 1000, the result is 4, giving 1000 px.
        int limit = Math.max(PhotoSettings.getEditSize(), Math.max(mOutputX, mOutputY));
        options.inSampleSize = 1;
        while (Math.max(options.outWidth, options.outHeight) / (options.inSampleSize * 2) >= limit) {
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        Bitmap bitmap = decode(uri, options);
        if (bitmap == null) return null;
        RotatedBitmap rotated = new RotatedBitmap(bitmap);
        if (mSourcePath != null && new File(mSourcePath).isFile()) {
            // EXIF orientations 6, 3 and 8 are the plain quarter turns; any other value, mirrored
            // ones included, leaves the picture unrotated.
            int o = new ExifInterface(mSourcePath).getAttributeInt(ExifInterface.TAG_ORIENTATION, 1);
            rotated.setRotation(o == 6 ? 90 : o == 3 ? 180 : o == 8 ? 270 : 0);
        }
        return rotated;
    }

    private Bitmap decode(Uri uri, BitmapFactory.Options options) throws Exception {
        InputStream in = uri.getScheme() == null ? new FileInputStream(uri.getPath())
                : getContentResolver().openInputStream(uri);
        try {
            return BitmapFactory.decodeStream(in, null, options);
        } finally {
            EditUtils.closeQuietly(in);
        }
    }

    private void onSaveClicked() {
        // The rectangle is copied here on the main thread, so the worker never reads the view
        // while the user may still be dragging it.
        final RectF r = mImageView.getCropRect();
        EditUtils.runWithProgress(this, getString(mSetWallpaper ? Strings.wallpaper : Strings.savingImage),
                new Runnable() {
                    @Override
                    public void run() {
                        save(r);
                    }
                }, mHandler);
    }

    /** Cuts r out of the rotated picture and scales it as the extras ask. */
    private Bitmap crop(RectF r) {
        // Each side is rounded and kept at least 1, so createBitmap never gets a zero size. A
        // 400x300 crop with outputY 150 and scaleToFitOutputY becomes 200x150.
        int w = Math.max(1, Math.round(r.width())), h = Math.max(1, Math.round(r.height()));
        int outW = w, outH = h;
        if (mScale && mOutputX > 0 && mOutputY > 0) {
            outH = mOutputY;
            outW = mScaleToFitOutputY ? Math.max(1, Math.round((float) w * mOutputY / h)) : mOutputX;
        }
        Bitmap out = Bitmap.createBitmap(outW, outH, Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(out);
        // The canvas translates first and then scales, so the crop's top-left corner lands at
        // (0,0). The bitmap's own matrix turns the raw bitmap into the rotated picture's
        // coordinates.
        canvas.scale((float) outW / w, (float) outH / h);
        canvas.translate(-r.left, -r.top);
        canvas.drawBitmap(mBitmap.getBitmap(), mBitmap.getMatrix(), null);
        return out;
    }

    /** Runs on the worker thread of runWithProgress; finishes through the handler. */
    private void save(RectF r) {
        int error = 0;
        Intent result = new Intent();
        try {
            Bitmap cropped = crop(r);
            // Only one destination is used, in this order: wallpaper, then return-data (only
            // without an output Uri), then the caller's output Uri, then a new file beside the
            // original.
            if (mSetWallpaper) {
                WallpaperManager.getInstance(this).setBitmap(cropped);
            } else if (mReturnData && mSaveUri == null) {
                result.putExtra("data", cropped);
            } else if (mSaveUri != null) {
                OutputStream out = getContentResolver().openOutputStream(mSaveUri);
                try {
                    cropped.compress(Bitmap.CompressFormat.JPEG, PhotoSettings.getJpegQuality(), out);
                } finally {
                    EditUtils.closeQuietly(out);
                }
                result.setData(mSaveUri);
            } else {
                result.setData(saveBeside(cropped));
            }
            // The result is set before posting, so finish delivers it. After a failure, fail
            // replaces it with RESULT_CANCELED.
            setResult(RESULT_OK, result);
        } catch (OutOfMemoryError e) {
            error = Strings.crop_max_color_oom_error;
        } catch (Exception e) {
            AppLog.logError(TAG, e, null);
            error = Strings.crop_error;
        }
        // An error of 0 means success; any string resource id is nonzero.
        final int message = error;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (message != 0) fail(message);
                else finish();
            }
        });
    }

    /**
     * Writes the crop as name_cropN.jpg in the original's folder (or Pictures) and adds it to the
     * media provider, so it shows in its album; returns its content Uri, or its file Uri.
     */
    private Uri saveBeside(Bitmap cropped) throws Exception {
        File dir = mSourcePath != null ? new File(mSourcePath).getParentFile()
                : Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        // Only the last extension is stripped, so "a.b.jpg" becomes "a.b"; a name without a dot
        // stays whole.
        String base = mSourcePath != null ? new File(mSourcePath).getName().replaceFirst("\\.[^.]*$", "") : "photo";
        File file;
        int n = 0;
        // Because n++ is tested before it rises, the names tried are base_crop.jpg,
        // base_crop2.jpg, base_crop3.jpg and so on; base_crop1 is never used.
        do {
            file = new File(dir, base + "_crop" + (n++ == 0 ? "" : String.valueOf(n)) + ".jpg");
        } while (file.exists());
        // The folder is created only when writing, which matters for Pictures when it does not
        // exist yet.
        dir.mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        try {
            cropped.compress(Bitmap.CompressFormat.JPEG, PhotoSettings.getJpegQuality(), out);
        } finally {
            EditUtils.closeQuietly(out);
        }
        try {
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.DATA, file.getAbsolutePath());
            values.put(MediaStore.Images.Media.DISPLAY_NAME, file.getName());
            values.put(MediaStore.Images.Media.TITLE, base);
            values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
            values.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis());
            // The JPEG is already written, so if the provider insert throws or returns null, the
            // file Uri is still a usable result.
            Uri uri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            if (uri != null) return uri;
        } catch (Exception e) {
            AppLog.logError(TAG, e, null);
        }
        return Uri.fromFile(file);
    }
}
