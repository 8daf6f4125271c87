package com.privono.lib.viewer;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.privono.lib.ResourceIds;
import com.privono.lib.album.Album;
import com.privono.lib.album.AlbumState;
import com.privono.lib.album.FileItemMap;
import com.privono.lib.album.MediaItem;
import com.privono.lib.edit.CropImage;
import com.privono.lib.feature.FeatureController;
import com.privono.lib.fileviewer.ViewDirectories;
import com.privono.lib.locker.Locker;
import com.privono.lib.util.AppLog;
import com.privono.lib.util.FeatureFlags;
import com.privono.lib.util.MediaStoreUris;
import com.privono.lib.util.PhotoSettings;
import com.privono.lib.util.PhotoUtil;
import com.privono.lib.widget.SmoothSeekBar;
import com.privono.photo.metadata.AppStatsManager;

import java.io.File;
import java.lang.reflect.Constructor;
import java.util.ArrayList;

/**
 * Activity that dispatches options-menu items to album, photo, slideshow and debug actions. Any
 * exception in a handler is logged and reported with a toast rather than thrown out of the menu
 * callback.
 */
public class ViewPhotoList extends Activity {

    static Constructor reflectConstructor = null;
    /**
     * Fields are volatile because some are read on threads started with PhotoUtil.runOnNewThread
     * as well as on the UI thread. Volatile gives visibility only, so a read followed by a write
     * across threads is not atomic.
     */
    private volatile ImageButton actionButton;
    private volatile EditText commentField;
    private volatile TextView infoText;
    private volatile TextView titleText;
    private volatile TextView detailText;
    private volatile LinearLayout controlsLayout;
    volatile ImageView imageView;
    private volatile FeatureController featureController;
    private volatile Button actionButton2;
    private volatile ProgressDialog progressDialog;
    private volatile ProgressDialog secondaryProgressDialog;
    private volatile Context context;
    volatile Handler handler;
    volatile PhotoView photoView;
    volatile PhotoAdapter photoAdapter;
    private volatile SmoothSeekBar seekBar;
    private volatile View controlsView;
    private volatile TextView statusText;

    private volatile boolean actionMenuShown = false;
    private volatile boolean multiSelectMode = false;
    private volatile boolean busy = false;

    /**
     * Set right before buildDialog(7, ...). It is 1 on the save path for an item of unknown store
     * type and 0 on the move, undelete and album-move paths.
     */
    private volatile int pendingAction = 0;

    /**
     * Items the next dialog or save acts on. Handlers replace the whole array rather than editing
     * it. A single image is wrapped as a one-element array.
     */
    private volatile MediaItem[] albumItems = null;
    private volatile FileItemMap fileMap = null;

    private volatile SlideshowController slideshow = null;
    private volatile Intent savedIntent = null;

    /** Called when an options item is clicked. */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any exception from the branches below is logged and shown as err_option_menu_item, then
        // control falls through to the super call at the end.
        try {
            if (item.getItemId() == ResourceIds.id.quickstart) {
                showQuickStart();
                return true;
            } else if (item.getItemId() == ResourceIds.id.settings) {

                // Preferences stuff
                try {
                    Intent prefIntent = new Intent(ViewPhotoList.this, EditPreferences.class);
                    // CLEAR_TOP brings an existing instance of the target activity to the front
                    // and clears activities above it, instead of stacking another copy.
                    prefIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    // Request codes used here tell results apart: 5 is preferences, 8 is crop and
                    // 10 is the media finder.
                    startActivityForResult(prefIntent, 5);
                } catch (Exception e) {
                    AppLog.logError("ViewPhotoList", e, null);
                }
                return true;
            } else if (item.getItemId() == ResourceIds.id.exit) {
                finish();
                return true;
            } else if (item.getItemId() == ResourceIds.id.menu_search) { // search
                PhotoUtil.sendStringMessage(handler, 25, "");
                return true;
            } else if (item.getItemId() == ResourceIds.id.menu_camera) { // open camera
                openCamera();
                return true;
            } else if (handlePhotoMenuItem(item)) {
                return true;
            } else if (item.getItemId() == ResourceIds.id.refresh_thumbnails) { // scan for changes in the current album only
                try {
                    AlbumState albInfo = photoAdapter.getAlbumState(photoView.getAlbum().getAlbumId());
                    if (albInfo != null) {
                        MediaItem item1 = null;
                        // The cover item is only built for provider store types. Any other type,
                        // or a blank path, falls back to a plain album refresh.
                        if (albInfo.hasCoverItem()) {
                            if (MediaStoreUris.isProviderType(albInfo.coverStoreType)) {
                                item1 = photoAdapter.createItem(albInfo.coverItemKey, albInfo.coverItemId, albInfo.coverStoreType);
                            }
                        }
                        // Trimming makes a path of only whitespace count as empty.
                        if (item1 == null || item1.filePath == null || item1.filePath.trim().length() <= 0) {
                            refreshCurrentAlbum(); // simple refresh
                        } else {
                            // get the directory
                            final File file = new File(item1.filePath);
                            final File folder = file.getParentFile();

                            ArrayList<String> scanDirs = new ArrayList<>();
                            // getCanonicalPath gives one absolute form of the folder and may throw
                            // IOException, which the catch below logs.
                            scanDirs.add(folder.getCanonicalPath());
                            scanNewFiles(scanDirs, true);
                        }
                    }
                } catch (Exception e) {
                    AppLog.logError("ViewPhotoList", e, null);
                }
                return true;
            } else if (item.getItemId() == ResourceIds.id.refresh_gallery) { // refresh
                // The loader is paused first, then the list reloads from position 0.
                pauseLoader();
                loadAt(0);
                return true;
            } else if (item.getItemId() == ResourceIds.id.power_mode) {
                // Runs only when the mode is off. Order: record, mark the override, reset the
                // cache, then hide controls and reload last so the reload sees both changes.
                if (!PhotoSettings.isFishEyeActive()) {
                    AppStatsManager.recordMiscTwo();

                    PhotoSettings.markLayoutOverride();
                    ViewerCache.reset();

                    // The feature is enabled once, only if it is not yet enabled and is unlocked.
                    // Otherwise only the limit message is shown.
                    if (!FeatureFlags.isFevEnabled() && FeatureFlags.isMiscFeatureUnlocked()) {
                        FeatureFlags.enableFev();

                        // inform user
                        buildDialog(4, getString(ResourceIds.string.unlock_fisheye_dialog_message), null);
                    } else {
                        showTextResource(ResourceIds.string.fish_eye_mode_limit, false);
                    }
                    hideControls();
                    loadDefault();
                } else {
                    showTextResource(ResourceIds.string.fish_eye_mode_already_on, true);
                }
                return true;
            } else if (item.getItemId() == ResourceIds.id.menu_32bit_color) {
                if (!PhotoSettings.isUse32bit()) {
                    AppStatsManager.recordMaxColor();

                    PhotoSettings.markMultiOverride();

                    // Same pattern as fish-eye: enable once if eligible and show the unlock
                    // dialog, otherwise show the info dialog and the limit message.
                    if (!FeatureFlags.isI32bEnabled() && FeatureFlags.isI32bEligible()) {
                        FeatureFlags.enableI32b();

                        // inform user
                        buildDialog(4, getString(ResourceIds.string.unlock_i32bit_dialog_message), null);
                    } else {
                        buildDialog(13, getString(ResourceIds.string.image_32bit_info), null);
                        showTextResource(ResourceIds.string.image_32bit_color_limit, false);
                    }
                    return true;
                } else {
                    showTextResource(ResourceIds.string.image_32bit_color_already_on, true);
                    return true;
                }
            } else if (item.getItemId() == android.R.id.home) {
                // When navigateUp() reports no up target, the activity just finishes.
                if (!navigateUp()) {
                    finish();
                }
                return true;
            } else if (item.getItemId() == ResourceIds.id.menu_slideshow_stop) {
                stopSlideshow();
                return true;
            } else if (item.getItemId() == ResourceIds.id.menu_slideshow_shuffle) {
                try {
                    // Shuffle needs an existing slideshow. Both a missing slideshow and a failure
                    // show the same error.
                    if (slideshow != null) {
                        slideshow.startShuffle();
                    } else {
                        showTextResource(ResourceIds.string.err_slideshow_op, true);
                    }
                } catch (Exception e) {
                    showTextResource(ResourceIds.string.err_slideshow_op, true);
                }

                return true;
            } else if (item.getItemId() == ResourceIds.id.menu_slideshow_pause) {
                slideshow.setPaused(true);
                playSlideshow();
                return true;
            } else if (item.getItemId() == ResourceIds.id.menu_slideshow_play) {
                slideshow.setPaused(false);
                pauseSlideshow();
                return true;
            } else if (item.getItemId() == ResourceIds.id.menu_slideshow_multiple) {
                buildDialog(12, null, null);
                return true;
            } else if (item.getItemId() == ResourceIds.id.debug) {
                buildDialog(17, null, null);
                return true;
            } else if (item.getItemId() == ResourceIds.id.media_finder) {
                try {
                    AppStatsManager.recordFinderStart();
                    final Intent fileIntent = new Intent(ViewPhotoList.this, ViewDirectories.class);
                    fileIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    fileIntent.putExtras(photoAdapter.getViewerExtras());
                    try {
                        AlbumState albInfo = photoAdapter.getAlbumState(photoView.getAlbum().getAlbumId());
                        if (albInfo != null) {
                            MediaItem item1 = null;
                            if (albInfo.hasCoverItem()) {
                                if (MediaStoreUris.isProviderType(albInfo.coverStoreType)) {
                                    item1 = photoAdapter.createItem(albInfo.coverItemKey, albInfo.coverItemId, albInfo.coverStoreType);
                                }
                            }
                            if (item1 != null && item1.filePath != null && item1.filePath.trim().length() > 0) {
                                // get the directory
                                File file = new File(item1.filePath);
                                File dir = file.getParentFile();
                                fileIntent.putExtra("currentDirectory", dir.getCanonicalPath());
                            }
                        }
                    } catch (Exception e) {
                        AppLog.logError("ViewPhotoList", e, null);
                    }
                    startActivityForResult(fileIntent, 10);
                } catch (Exception e) {
                    AppLog.logError("ViewPhotoList", e, null);
                }
                return true;
            } else if (item.getItemId() == ResourceIds.id.media_scanner) {
                rescanMedia();
                return true;
            } else if (item.getItemId() == ResourceIds.id.debug_dialog_processing) {
                buildDialog(3, null, null);
                return true;
            } else if (item.getItemId() == ResourceIds.id.debug_bg_scan) {
                ArrayList<String> files = new ArrayList<>();
                files.add("/system");
                scanNewFiles(files, false);
                return true;
            } else if (item.getItemId() == ResourceIds.id.debug_dialog_unlock) {
                buildDialog(4, getString(ResourceIds.string.unlock_album_shuffle_dialog_message), null);
                return true;
            } else if (item.getItemId() == ResourceIds.id.debug_dialog_welcome) {
                buildDialog(10, null, null);
                return true;
            } else if (item.getItemId() == ResourceIds.id.debug_dialog_whats_new) {
                buildDialog(20, null, null);
                return true;
            } else if (item.getItemId() == ResourceIds.id.debug_unlock) {
                Locker.createLocker("LOCKER_PASSWORD_PLACEHOLDER", "Dog", "Cat");
                return true;
            }
            // Returns 0 for any id that is not a delay item, which then goes to super. For a delay
            // item with no slideshow, control falls to the super call at the end.
            int delay = getSlideshowDelaySeconds(item);
            if (delay > 0) {
                if (slideshow != null) {
                    // Seconds to milliseconds, e.g. ss_delay_7 gives 7 * 1000 = 7000 ms. The
                    // largest value, 60, gives 60000 ms, well inside int range.
                    slideshow.setIntervalMs(delay * 1000);
                    postText(getString(ResourceIds.string.menu_ss_change, delay), true);
                    return true;
                }
            } else {
                return super.onOptionsItemSelected(item);
            }
        } catch (Exception e) {
            AppLog.logError("ViewPhotoList", e, null);
            showTextResource(ResourceIds.string.err_option_menu_item, true);
        }
        return super.onOptionsItemSelected(item);
    }

    /** Returns the slideshow delay in seconds chosen by the item, or 0 if it is no delay item. */
    private static int getSlideshowDelaySeconds(MenuItem item) {
        // Only 2, 3, 5, 7, 10, 30 or 60 can be returned, or 0 for any other id.
        int delaySeconds = 0;
        if (item.getItemId() == ResourceIds.id.ss_delay_2) {
            delaySeconds = 2;
        } else if (item.getItemId() == ResourceIds.id.ss_delay_3) {
            delaySeconds = 3;
        } else if (item.getItemId() == ResourceIds.id.ss_delay_5) {
            delaySeconds = 5;
        } else if (item.getItemId() == ResourceIds.id.ss_delay_7) {
            delaySeconds = 7;
        } else if (item.getItemId() == ResourceIds.id.ss_delay_10) {
            delaySeconds = 10;
        } else if (item.getItemId() == ResourceIds.id.ss_delay_30) {
            delaySeconds = 30;
        } else if (item.getItemId() == ResourceIds.id.ss_delay_60) {
            delaySeconds = 60;
        }
        return delaySeconds;
    }

    /**
     * Handles photo and album menu ids. Returns true when the id was handled and false otherwise,
     * so the caller keeps checking.
     */
    private boolean handlePhotoMenuItem(android.view.MenuItem item) {
        if (item.getItemId() == ResourceIds.id.mark_thumbnail) {
            photoView.setMultiSelect(true);
            showActionMenu();
        } else if (item.getItemId() == ResourceIds.id.unmark_thumbnail) {
            exitThumbnailMultiSelect();
            showTextResource(ResourceIds.string.multiselect_off, true);
        } else if (item.getItemId() == ResourceIds.id.mark_gallery) {
            markGallery();
        } else if (item.getItemId() == ResourceIds.id.unmark_gallery) {
            exitMultiSelect(true);
        } else if (item.getItemId() == ResourceIds.id.menu_save_photo) {
            // Stays false when there is no last image, when the store type matches none of the
            // three checks, or when an exception occurs. Each of these ends in save_error.
            boolean saveApproved = false;
            try {
                PhotoRenderer lastImage = this.photoView.getLastImage();
                if (lastImage != null) {
                    int iStoreType = lastImage.getStoreType();
                    if (MediaStoreUris.isProviderType(iStoreType)) {
                        showTextResource(ResourceIds.string.save_ok, true);
                        saveApproved = true;
                    } else if (MediaStoreUris.isFileType(iStoreType)) {
                        // Wrapped in a one-element array because the save and move paths work on
                        // albumItems.
                        MediaItem item1 = new MediaItem(lastImage.getPath(), iStoreType, (short) 0);
                        albumItems = new MediaItem[]{item1};
                        saveFramesTo((File) null);
                        saveApproved = true;
                    } else if (MediaStoreUris.isUnknownType(iStoreType)) {
                        MediaItem item1 = new MediaItem(lastImage.getPath(), iStoreType, (short) 0);
                        albumItems = new MediaItem[]{item1};
                        pendingAction = 1;
                        buildDialog(7, null, null);
                        saveApproved = true;
                    }
                }
            } catch (Exception e) {
                AppLog.logError("ViewPhotoList", e, null);
            }
            if (!saveApproved) {
                showTextResource(ResourceIds.string.save_error, true);
            }
        } else if (item.getItemId() == ResourceIds.id.menu_slideshow) {
            // Starting hides controls and the action menu, applies the stored delay and keeps the
            // screen on. Without a slideshow only an error is shown.
            if (slideshow != null) {
                hideControls();
                dismissActionMenu();
                slideshow.setIntervalMs(PhotoSettings.getSlideshowDelay());
                slideshow.start();
                setKeepScreenOn(true);
                notifyViewerUpdate();
                PhotoUtil.sendDelayedMessage(handler, 39, 0);
            } else {
                showTextResource(ResourceIds.string.err_slideshow_op, true);
            }
            // Recorded whether or not the slideshow started.
            AppStatsManager.recordSlideshowSingle();
        } else if (item.getItemId() == ResourceIds.id.menu_share_photos) {
            // With the action menu shown, the marked items are used. Otherwise albumItems is taken
            // from the open items.
            if (actionMenuShown) {
                startShareMarked(false);
            } else {
                final PhotoRenderer srcImage = photoView.getLastImage();
                if (srcImage != null) {
                    // albumItems is replaced only when a last image exists. Otherwise it keeps its
                    // earlier value.
                    albumItems = photoView.getOpenItems();
                }
                checkShareAllowed(false);
            }
        } else if (item.getItemId() == ResourceIds.id.menu_powershare_photos) {
            buildDialog(18, null, null);
        } else if (item.getItemId() == ResourceIds.id.menu_delete_photos) {
            if (actionMenuShown) {
                confirmDeleteFrames();
            } else {
                PhotoRenderer srcImage = photoView.getLastImage();
                if (srcImage != null) {
                    albumItems = photoView.getOpenItems();
                }
                buildDialog(2
                    , getString(ResourceIds.string.delete_dialog_body, albumItems.length)
                    , null);
            }
        } else if (item.getItemId() == ResourceIds.id.menu_rotate_photos) {
            if (actionMenuShown) {
                checkMarkedFrames();
            } else {
                buildDialog(8, null, null);
            }
        } else if (item.getItemId() == ResourceIds.id.menu_crop_photo) {
            // Stays null when there is no last image, and the crop activity is then started with
            // null data.
            Uri contentUri = null;

            try {
                AppStatsManager.recordCrop();
                PhotoRenderer lastImage = this.photoView.getLastImage();
                if (lastImage != null) {
                    int iStoreType = lastImage.getStoreType();
                    if (MediaStoreUris.isProviderType(iStoreType)) {
                        // Provider items get a content URI of the type's base URI with the media
                        // id appended, e.g. id 42 gives ".../42".
                        contentUri = ContentUris.withAppendedId(MediaStoreUris.uriForType(iStoreType), lastImage.getMediaId());
                    } else {
                        // pass file paths
                        contentUri = Uri.parse(lastImage.getPath());
                    }
                }

                final Intent cropIntent = new Intent(ViewPhotoList.this, CropImage.class);
                cropIntent.setData(contentUri);
                // Background work is cancelled and the view refreshed before the crop activity
                // starts.
                cancelBackgroundTasks();
                refreshView();
                startActivityForResult(cropIntent, 8);
            } catch (Exception e) {
                AppLog.logError("ViewPhotoList", e, null);
                showTextResource(ResourceIds.string.crop_error, true);
            }
        } else if (item.getItemId() == ResourceIds.id.set_wallpaper) {
            PhotoRenderer lastImage = this.photoView.getLastImage();
            if (lastImage != null) {
                Uri contentUri = null;
                // Same URI rule as crop: a content URI for provider types, the parsed file path
                // otherwise.
                if (MediaStoreUris.isProviderType(lastImage.getStoreType())) {
                    contentUri = ContentUris.withAppendedId(MediaStoreUris.uriForType(lastImage.getStoreType()), lastImage.getMediaId());
                } else {
                    contentUri = Uri.parse(lastImage.getPath());
                }
                showWallpaperCropper(contentUri, false);
            } else {
                showTextResource(ResourceIds.string.err_set_wallpaper_from_options, true);
            }
        } else if (item.getItemId() == ResourceIds.id.set_albumcover) {
            // setCoverImage runs off the UI thread. photoView is read from the worker thread,
            // which is one reason the field is volatile.
            PhotoUtil.runOnNewThread(new Runnable() { // non-blocking call
                @Override
                public void run() {
                    final PhotoRenderer lastImage = photoView.getLastImage();
                    if (lastImage != null) {
                        final Uri uri;
                        if (MediaStoreUris.isProviderType(lastImage.getStoreType())) {
                            uri = ContentUris.withAppendedId(MediaStoreUris.uriForType(lastImage.getStoreType()), lastImage.getMediaId());
                        } else {
                            uri = Uri.parse(lastImage.getPath());
                        }
                        setCoverImage(uri);
                    }
                }
            });
        } else if (item.getItemId() == ResourceIds.id.menu_image_details || item.getItemId() == ResourceIds.id.menu_trash_image_details) {
            loadImageInfo();
        } else if (item.getItemId() == ResourceIds.id.menu_edit_image_metadata) {
            // Metadata editing also runs on a new thread so the menu callback returns at once.
            PhotoUtil.runOnNewThread(new Runnable() { // non-blocking call
                @Override
                public void run() {
                    editImageMetadata();
                }
            });
        } else if (item.getItemId() == ResourceIds.id.menu_move_photos || item.getItemId() == ResourceIds.id.menu_trash_undelete) {
            if (actionMenuShown) {
                startMarkedAction();
            } else {
                final PhotoRenderer srcImage = photoView.getLastImage();
                if (srcImage != null) {
                    albumItems = photoView.getOpenItems();
                }
                pendingAction = 0;
                buildDialog(7, null, null);
            }
        } else if (item.getItemId() == ResourceIds.id.menu_shuffle_album) { // add/remove from album shuffle list
            // The force-share flag and the unlock or info step only happen when sharing is not yet
            // allowed. The adapter is invalidated and reloaded in every case.
            if (!PhotoSettings.isShareAllowed()) {
                AppStatsManager.recordShuffle();
                PhotoSettings.setForceShare(true);
                // handle special case - unlock shuffle feature
                if (!FeatureFlags.isAshufEnabled() && FeatureFlags.isAshufEligible()) {
                    FeatureFlags.enableAshuf();

                    // inform user
                    buildDialog(4, getString(ResourceIds.string.unlock_album_shuffle_dialog_message), null);
                } else { // otherwise show info message
                    buildDialog(13, getString(ResourceIds.string.album_shuffle_info), null);
                    showTextResource(ResourceIds.string.album_shuffle_limit, false);
                }
            }
            photoAdapter.invalidate();
            startLoad(0, 0, 0, null, true, false, false);
        } else if (item.getItemId() == ResourceIds.id.selectAlbum) {
            showControls();
        } else if (item.getItemId() == ResourceIds.id.hideAlbum) {
            // check for multi-select mode
            if (multiSelectMode) {
                // In multi-select mode the hide dialog gets includeSubfolderOption = true.
                // Otherwise it gets no arguments.
                final Bundle args = new Bundle();
                args.putBoolean("includeSubfolderOption", true);
                buildDialog(21, null, args);
            } else {
                buildDialog(21, null, null);
            }
        } else if (item.getItemId() == ResourceIds.id.unhideAlbum) { // show unhide single album dialog
            unhideAlbum(null);
        } else if (item.getItemId() == ResourceIds.id.unhideAllAlbumsTemp) { // show hidden albums in current session only
            try {
                // Temporary unhide only applies once. A second request shows unhide_all_already
                // and does not reload.
                if (!PhotoSettings.isSuppressed()) {
                    PhotoSettings.suppress();

                    // Order: cancel background tasks and pause the loader before reloading, so the
                    // reload starts with the new suppression state.
                    cancelBackgroundTasks();

                    pauseLoader();

                    // now load fresh
                    if (photoView.isSingleMode()) {
                        // Single mode switches to album 0 and loads from the start. Otherwise the
                        // current album is reloaded.
                        photoView.setAlbum(new Album(0));
                        loadAt(0);
                    } else {
                        loadItemFresh(photoView.getAlbum());
                    }
                    showTextResource(ResourceIds.string.unhide_all_temp_done, false);
                } else {
                    showTextResource(ResourceIds.string.unhide_all_already, true);
                }
            } catch (Exception e) {
                AppLog.logError("ViewPhotoList", e, null);
                showTextResource(ResourceIds.string.unhide_all_album_error, false);
            }
        } else if (item.getItemId() == ResourceIds.id.unhideAllAlbums) {
            try {
                // The session-only suppression is cleared first, then the stored hidden list, so
                // both kinds of hiding end.
                if (PhotoSettings.isSuppressed()) {
                    PhotoSettings.unsuppress();
                }

                PhotoSettings.clearHiddenAlbums();

                cancelBackgroundTasks();

                pauseLoader();

                // now load fresh
                if (photoView.isSingleMode()) {
                    photoView.setAlbum(new Album(0));
                    loadAt(0);
                } else {
                    loadItemFresh(photoView.getAlbum());
                }
                showTextResource(ResourceIds.string.unhide_all_done, false);
            } catch (Exception e) {
                AppLog.logError("ViewPhotoList", e, null);
                showTextResource(ResourceIds.string.unhide_all_album_error, true);
            }
        } else if (item.getItemId() == ResourceIds.id.unlockAllAlbumsTemp) { // show locked albums in current session only
            verifyPassword((String) null);
        } else if (item.getItemId() == ResourceIds.id.setAsDefaultAlbums) {
            setDefaultAlbum(photoView.getAlbum().getAlbumId());
        } else if (item.getItemId() == ResourceIds.id.menu_reset_albumcover) {
            resetAlbumCover(photoView.getAlbum());
        } else if (item.getItemId() == ResourceIds.id.menu_delete_albums) {
            confirmDeleteAlbums();
        } else if (item.getItemId() == ResourceIds.id.menu_move_albums) {
            pendingAction = 0;
            buildDialog(7, null, null);
        } else if (item.getItemId() == ResourceIds.id.menu_edit_album_metadata) {
            showMetadataDialog(photoView.getAlbum().getAlbumId());
        } else if (item.getItemId() == ResourceIds.id.empty_trash || item.getItemId() == ResourceIds.id.menu_trash_empty_trash) {
            promptEmptyTrash();
        } else {
            return false;
        }
        return true;
    }

    /**
     * Opens a dialog of the given type with no message and no arguments.
     */
    protected final void openDialog(int dialogType) {
        buildDialog(dialogType, null, null);
    }

}
