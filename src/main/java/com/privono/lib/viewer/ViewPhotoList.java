/*
 * Runs the photo gallery screen: a PhotoView draws albums and images from a MediaAdapter, and this
 * activity owns the menus, dialogs, overlay controls and file operations around it. Listeners and
 * worker threads post numbered messages to handler, and MessageCallback.handleMessage turns each
 * one into a UI action on the main thread. Loads, shares, moves, hides, rotations, copies, folder
 * scans and trash emptying run as AsyncTasks held in currentTask; each starter cancels the
 * previous task and drives one of the two progress dialogs. A move or save spans several dialogs,
 * so albumItems, pendingAction, currentAlbum and currentInfo carry the selection until
 * resetPendingState clears them.
 */
package com.privono.lib.viewer;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import com.privono.lib.ResourceIds;
import com.privono.lib.album.Album;
import com.privono.lib.album.AlbumState;
import com.privono.lib.album.FileItemMap;
import com.privono.lib.album.GalleryState;
import com.privono.lib.album.MoveBundle;
import com.privono.lib.album.MediaItem;
import com.privono.lib.album.ViewState;
import com.privono.lib.fish.FishBowlView;
import com.privono.lib.util.AppLog;
import com.privono.lib.util.OneShotMenu;
import com.privono.lib.util.PhotoMediaScanner;
import com.privono.lib.util.PhotoSettings;
import com.privono.lib.util.PhotoUtil;
import com.privono.lib.util.StorageUtils;
import com.privono.lib.util.UriUtil;
import com.privono.lib.widget.SmoothSeekBar;
import com.privono.lib.widget.VerticalSeekBar;
import com.privono.photo.metadata.AppStatsManager;

import java.io.File;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Random;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;

import org.acra.ErrorReporter;
import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Message;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.ViewStub;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.Toast;
import com.privono.lib.R;
import com.privono.lib.album.AlbumAction;
import com.privono.lib.album.BucketItem;
import com.privono.lib.album.CopyJob;
import com.privono.lib.album.ExportPlan;
import com.privono.lib.album.FolderItem;
import com.privono.lib.album.GalleryConfig;
import com.privono.lib.album.ImageData;
import com.privono.lib.album.IntentBundle;
import com.privono.lib.album.ItemRange;
import com.privono.lib.album.LockInfo;
import com.privono.lib.album.MetadataCallback;
import com.privono.lib.album.Record;
import com.privono.lib.album.SelectionState;
import com.privono.lib.album.VideoEntry;
import com.privono.lib.dialogs.AlbumSelectDialog;
import com.privono.lib.dialogs.HideOptionsDialog;
import com.privono.lib.dialogs.MessageDialog;
import com.privono.lib.dialogs.MetadataDialog;
import com.privono.lib.dialogs.PasswordDialog;
import com.privono.lib.dialogs.RotateDialog;
import com.privono.lib.dialogs.ShareDialog;
import com.privono.lib.dialogs.WallpaperDialog;
import com.privono.lib.edit.BitmapRotator;
import com.privono.lib.edit.CropImage;
import com.privono.lib.edit.ImageRotation;
import com.privono.lib.fileviewer.ViewDirectories;
import com.privono.lib.locker.Locker;
import com.privono.lib.locker.LockerFileNames;
import com.privono.lib.quickaction.ProgressDialog2;
import com.privono.lib.render.GalleryItem;
import com.privono.lib.util.AlbumConversionException;
import com.privono.lib.util.AlbumMetaData;
import com.privono.lib.util.CacheStores;
import com.privono.lib.util.Counters;
import com.privono.lib.util.FeatureFlags;
import com.privono.lib.util.FileTypeMap;
import com.privono.lib.util.LicenseHelper;
import com.privono.lib.util.LicensePolicy;
import com.privono.lib.util.LockStore;
import com.privono.lib.util.MediaStoreUris;
import com.privono.lib.util.PhotoThumbnailUtil;
import com.privono.lib.util.StorageVolumeInfo;
import com.privono.lib.util.StorageVolumeList;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * The static fields below are shared by every instance in the process: the storage check and load
 * counters, the load lock and the reflected menu item view class and constructor. Everything else
 * belongs to one screen and is rebuilt in onCreate, or restored there from the retained ViewState
 * after a configuration change.
 */
@SuppressWarnings({"deprecation","unchecked"})
public class ViewPhotoList extends Activity {
    // Each verifyStorage run takes the next number from this counter before it checks storage.
    // When it finishes, it stores low-memory mode only if no newer run has taken a number since,
    // so a slow early check cannot overwrite a later one. Example: runs get 1 and 2; run 1
    // finishes last, sees the counter at 2 and drops its result.
    private static final AtomicInteger storageCheckSeq = new AtomicInteger();
    // Each LoadGalleryTask takes the next value in its constructor. applyConfig does its work only
    // while its own value is still the newest, so when several loads queue up on sharedLock, only
    // the last one created touches the view and the others return at once.
    private static final AtomicInteger requestCounter = new AtomicInteger();
    // Held by applyConfig for its whole run, so two gallery loads never reconfigure photoView at
    // the same time, even when one was cancelled after it had already started.
    private static final ReentrantLock sharedLock = new ReentrantLock();
    // Class and constructor of the framework menu item view, looked up by name and cached by the
    // layout factory in onCreateOptionsMenu on the first inflation. They are static so later menus
    // and later instances reuse them instead of repeating the reflection.
    static Class menuItemViewClass = null;
    static Constructor reflectConstructor = null;
    // The (Context, AttributeSet) signature that LayoutInflater uses for views built from XML; the
    // factory finds the menu item view's constructor with it.
    private static final Class[] constructorArgTypes = new Class[] {
        Context.class, AttributeSet.class
    };

    // Set to this at the start of onCreate; worker threads and the inner tasks read it for
    // strings, toasts and the content resolver.
    private volatile Context context;
    // Created in onCreate on the main thread around handlerCallback, so every message posted from
    // a worker thread is handled on the main thread. postText and most helpers check it for null
    // and do nothing before it exists.
    volatile Handler handler;
    // True while photoSensor is registered with sensorManager. registerListeners sets it and
    // onPause clears it, so the two can run in any order without registering twice or
    // unregistering a listener that was never added.
    private volatile AtomicBoolean loadingFlag = new AtomicBoolean(false);

    // True while the window lacks focus; it starts true and onWindowFocusChanged keeps it up to
    // date. onResume registers listeners only when it is false, and otherwise leaves the
    // registration to the focus callback.
    private final AtomicBoolean running = new AtomicBoolean(true);
    // True while receiver is registered; it keeps registerListeners and onPause from registering
    // or unregistering the receiver twice.
    private volatile AtomicBoolean busy2 = new AtomicBoolean(false);
    // Last media state seen for the external, non-removable volume, as a string such as "mounted";
    // null until checkStorageMounts has seen the volume once. It survives rotations through
    // ViewState.
    private volatile String savedAlbumKey = null;
    // Last media state seen for the removable volume; same use and life as savedAlbumKey.
    private volatile String albumName = null;

    // True while items in the open album are being marked, with the page bar shown. showActionMenu
    // sets it and hideSelectionOverlay clears it. While it is set, share, delete, move and rotate
    // act on the marked items from getAllItems instead of on the open image, and the menus show
    // the multi-item actions.
    private volatile boolean actionMenuShown = false;
    // True while albums in the album list (single mode) are being marked. Hide, unhide, delete,
    // lock and move then collect their albums from the render rects that carry data; without it
    // those actions find no album in the list.
    private volatile boolean multiSelectMode = false;
    // True while the user picks a destination album on screen for a pending move or save.
    // startDestinationSelection sets it and endSelectionMode clears it; hideControls and
    // hideSelectionOverlay cancel the selection if they run while it is set.
    private volatile boolean busy = false;

    // 1 when the pending items are to be saved (copied) to the chosen destination, 0 when they are
    // to be moved. It chooses the dialog titles and whether the destination helpers call
    // saveFramesTo or moveFramesToFolder.
    private volatile int pendingAction = 0;
    // Album tapped as the destination while busy is set (message 37); dialog 5 and
    // useSelectedDestination read it.
    private volatile AlbumState currentAlbum = null;
    // Items the next share, move, save or delete works on. It is filled just before the dialog
    // that asks for confirmation or a destination, and cleared by resetPendingState.
    private volatile MediaItem[] albumItems = null;
    // Move result kept when MoveTask found files that already exist at the destination; dialog 6
    // runs the move again from it when the user agrees.
    private volatile MoveBundle currentInfo = null;
    private volatile FileItemMap fileItems = null;

    // Favorite slot chosen in dialog 19. The next album tap outside destination selection stores
    // that album in this slot through addToFavorites, which checks it against getFavoriteCount; -1
    // means no slot was chosen.
    private volatile int currentPosition = -1;
    private volatile SlideshowController slideshow = null;

    // Share intents built by ShareTask, and the alternative intents built beside them.
    // shareIntents removes the first entry of each list per call, and onActivityResult with
    // request 1 calls it again, so the choosers open one after another until the first list is
    // empty.
    private volatile ArrayList<Intent> initialIntents = null;
    private volatile ArrayList<Intent> currentIntents = null;
    // The starting intent when it asks for a pick or a view. returnPickedItem reads it to choose
    // between returning the URI, cropping or setting a wallpaper, and handleBackPress lets the
    // activity finish after closing the image of a view request.
    private volatile Intent pendingIntent = null;

    private volatile LinearLayout pageBarLayout, bottomBar;
    private volatile ImageButton cameraButton, nextButton, actionButton, menuButton;
    private volatile Button confirmButton, actionButton2;
    private volatile FishBowlView fishBowlView;
    private volatile EditText commentField;
    private volatile SmoothSeekBar seekBar;
    volatile ImageView imageView;
    private volatile TextView counterText, captionView, captionText, infoText, statusText;
    private volatile VerticalSeekBar vertSeekBar;
    private volatile View overlayView;
    private volatile Animation fadeOutAnimation, fadeInAnimation;

    private volatile int albumMenuId = 0;
    private volatile int imageMenuId = 0;
    private volatile int savedPosition = 0;

    // The one dialog on screen; buildDialog dismisses it before building the next, and onDestroy
    // dismisses it.
    private volatile Dialog activeDialog = null;
    // Media scanner started after a folder scan or a copy; SCAN_COMPLETE and onDestroy disconnect
    // it and set the field to null.
    private volatile PhotoMediaScanner actionHelper = null;
    // Number of wrong locker passwords typed; verifyPassword refuses to try once it reaches 3. It
    // travels through ViewState, so rotating the device does not reset it.
    private final AtomicInteger failedAttempts = new AtomicInteger(0);
    // Set when a scan or copy starts the media scanner with a request to refresh. SCAN_COMPLETE
    // clears it with getAndSet and refreshes the open album only when it was set.
    private final AtomicBoolean cancelFlag = new AtomicBoolean(false);
    // True once a gallery load has rotated the album backup and saved the album cache;
    // checkStorageMounts clears it after a mount change so the next load does this again.
    private final AtomicBoolean mediaNotified = new AtomicBoolean(false);
    // True once cacheHelper has been created by a load, or restored as true from a retained state.
    // The one-time LockInfo check in LoadGalleryTask runs only while it is true.
    private final AtomicBoolean loading = new AtomicBoolean(false);
    // Makes the LockInfo check in LoadGalleryTask run at most once per activity instance.
    private final AtomicBoolean finishFlag = new AtomicBoolean(false);
    private volatile IntentFilter mediaFilter;
    // Created at most once, by a gallery load with pageViewLevel above 0 while loading is still
    // false; onDestroy calls a() on it and sets it to null.
    private volatile com.b.a.a.e cacheHelper = null;
    // Created on the first call to getCacheStore and returned by every later call.
    private volatile com.b.a.a.i cacheStore = null;
    // Horizontal progress bar shared by the share, move, edit, hide and scan tasks.
    // createProgressDialog replaces it; dismissProgressDialog and cancelProgressDialog close it
    // and set it to null, after which updateProgress does nothing.
    private volatile ProgressDialog progressDialog;
    // Spinner shown while the trash is emptied or albums are gathered for a move, lock or unlock;
    // the matching task closes it in onPostExecute or onCancelled.
    private volatile ProgressDialog progressDialog2;
    // The single background task of the activity. Every starter cancels it first if it is still
    // live, so a new operation replaces the old one instead of running beside it; onDestroy
    // cancels it too.
    private volatile AsyncTask currentTask = null;
    private volatile BroadcastReceiver receiver;
    // Orientation listener handed to photoView; taken from the retained GalleryState after a
    // rotation, or created fresh in onCreate.
    private volatile PhotoSensor photoSensor;
    private volatile MessageCallback handlerCallback;
    private volatile SensorManager sensorManager;
    private volatile Sensor orientationSensor;
    // Keeps the options menu handed to onCreateOptionsMenu, so onKeyDown can update its items when
    // the MENU key is pressed.
    private volatile OneShotMenu optionsMenuHelper = new OneShotMenu();

    volatile MediaAdapter photoAdapter;
    volatile PhotoView photoView;
	private volatile FileItemMap pendingFileMap = null;

	// Dismissed in onDestroy when it has been set.
	private volatile ProgressDialog2 loader;
	private static final String TAG = "ViewPhotoList";
	
	// Message code whose handler calls invalidateOptionsMenu; sendDelayedRefresh posts it.
	private static final int MESSAGE_DELAYED_REFRESH = 41;
    private volatile TextView titleText;
    private volatile TextView detailText;
    private volatile LinearLayout controlsLayout;
    private volatile ProgressDialog secondaryProgressDialog;
    private volatile View controlsView;
    private volatile FileItemMap fileMap = null;
    private volatile Intent savedIntent = null;
	// Request code of the camera; when it returns, onActivityResult rebuilds the album data and
	// reloads the gallery so new photos appear.
	private final static int REQ_PHOTOCAPTURE = 2;
	// Trash location relative to the preferred storage; StorageUtils.resolvePreferredPath turns it
	// into a full path.
	private final static String TRASH_FOLDER = "FishBowlPhoto/.trash";
	
	// Same value as the generic show-dialog message 27, so the bundle showMetadataDialog posts is
	// handled like any other dialog request: its dialog_type of 16 opens the metadata dialog.
	final static int STATE_SHOW_METADATA = 27;
    static Constructor cachedConstructor = null;
    private volatile LinearLayout overlayLayout;

  // Carries an album bundle from LoadGalleryTask so the subtitle follows the album just opened.
  private static final int ALBUM_CHANGED = 16;
  // Codes handed to PhotoMediaScanner for its start, progress and end reports; handleMessage uses
  // them to show, advance and close the progress bar.
  private static final int SCAN_STARTED = 42;
  private static final int SCAN_PROGRESS = 43;
  private static final int SCAN_COMPLETE = 44;
  
  private volatile View contentView;
  
  // - Instance Attributes

  private final AtomicBoolean  activeFlag = new AtomicBoolean(true);

  private volatile AtomicBoolean  busyFlag = new AtomicBoolean(false);

  // - Instance Variables
  
  private volatile String currentName = null;

  private volatile boolean toggleState = false;
  
  // media scanner helper
  private volatile PhotoMediaScanner mediaScanner = null;
  
  // set once a media scan of the saved photos has been started
  private final AtomicBoolean  scanStarted = new AtomicBoolean(false);
	static Constructor<?> cons = null;
	private volatile EditText inputText;

    @Override
    @TargetApi(14)
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);

        try {
            // Set first, since the worker threads started further down read it.
            context = this;

            // Initialize settings awareness
            PhotoSettings.attachPreferences(this);

            // Initialize statistics
            AppStatsManager.init(this, PhotoSettings.getAppId(),
                                 PhotoSettings.getVersionLabel());
            AppStatsManager.sendReportIfDue(context);

            // Configure sensors
            if (PhotoSettings.getSdkVersion() < 8) {
                SensorManager sm = (SensorManager)
                                   getSystemService(SENSOR_SERVICE);
                sensorManager = sm;

                if (sm != null) {
                    orientationSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);

                    if (orientationSensor == null && PhotoSettings.isFollowOrientation())
                        PhotoSettings.disableOrientationFollow(context);
                }
            } else {
                sensorManager = null;

                if (!PhotoSettings.hasSensors() && PhotoSettings.isFollowOrientation())
                    PhotoSettings.disableOrientationFollow(context);
            }

            // Random IDs from a single Random instance
            Random rnd = new Random();
            // Random ids for the album, image and trash action submenus built in buildOptionsMenu.
            // updateOptionsMenu finds those submenus again with findItem by the same ids, so they
            // stay fixed for the life of the instance.
            albumMenuId = rnd.nextInt();
            imageMenuId = rnd.nextInt();
            savedPosition = rnd.nextInt();

            // Initialize handler
            handlerCallback = new MessageCallback();
            handler = new Handler(handlerCallback);

            if (!PhotoSettings.isBnrvModel())
                getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                                     WindowManager.LayoutParams.FLAG_FULLSCREEN);

            setContentView(ResourceIds.Layouts.main);

            // The adapter is created and attached before the retained state is restored, because
            // the restore below fills the adapter's caches and hands saved state back to the view.
            photoAdapter = new MediaAdapter(this);
            photoView = (PhotoView) findViewById(ResourceIds.Ids.PhotoView);
            photoView.setHandler(handler);
            photoView.setDataSource(photoAdapter);

            // The action bar exists from Honeycomb on; the home button is enabled explicitly only
            // from SDK 14, and its clicks arrive as android.R.id.home in onOptionsItemSelected.
            if (PhotoSettings.isHoneycombOrLater()) {
                ActionBar actionBar = getActionBar();
                actionBar.setDisplayShowTitleEnabled(false);

                if (PhotoSettings.getSdkVersion() >= 14)
                    actionBar.setHomeButtonEnabled(true);

                actionBar.setDisplayHomeAsUpEnabled(true);
            }

            slideshow = new SlideshowController(context, handler, photoView, photoAdapter);
            // Non-null only after a configuration change, when onRetainNonConfigurationInstance
            // handed back a ViewState. Restoring it keeps the slideshow settings, lock attempts,
            // one-time flags, storage states and image caches instead of building them again.
            Object nonConfigState = getLastNonConfigurationInstance();

            if (nonConfigState != null) {
                try {
                    ViewState state = (ViewState) nonConfigState;
                    slideshow.setIntervalMs(state.getSlideshowDelay());
                    slideshow.setState(state.getPosition());
                    slideshow.setCurrentItem(state.getCurrentItem());
                    failedAttempts.set(state.getLockAttempts());
                    mediaNotified.set(state.isJobRan());
                    loading.set(state.isLcRan());
                    savedAlbumKey = state.getExtState();
                    albumName = state.getRemovableState();

                    GalleryState galleryState = state.getPhotoViewState();
                    photoSensor = galleryState.getSensor();
                    photoView.restoreState(galleryState);

                    photoAdapter.setAlbumCache(galleryState.getAlbumIdCache());
                    photoAdapter.setImageIdWindow(galleryState.getThumbExtCache());
                    photoAdapter.setBucketIdWindow(galleryState.getThumbIntCache());
                    photoAdapter.setVideoIdWindow(galleryState.getVideoThumbCache());
                    photoAdapter.setVideoBucketWindow(galleryState.getGalleryCache());
                    photoAdapter.setTask(galleryState.getShuffle());
                } catch (Exception e) {
                    AppLog.logError("ViewPhotoList", e, null);
                }
            } else {
                // Fresh start: open the default album from settings, clear transient flags and
                // reload settings.
                photoView.setAlbum(new Album(PhotoSettings.getDamValue()));
                PhotoSettings.clearTransientFlags();
                PhotoSettings.reloadSettings(this);
            }

            // Reuse the sensor carried by the retained state so a rotation keeps the same
            // listener; otherwise create one.
            if (photoSensor == null)
                photoSensor = new PhotoSensor();

            photoView.setSensor(photoSensor);

            // Storage warnings are shown only on a fresh start, so a rotation does not repeat
            // them; the stored low-memory result is the same either way.
            verifyStorage(nonConfigState == null);

            Intent viewerIntent = getIntent();

            if (viewerIntent != null) {
                try {
                    // Pick requests put the view into pick mode and keep the intent; the chosen
                    // item comes back later through message 8 and returnPickedItem. View requests
                    // keep the intent and open its data URI at once.
                    if (Intent.ACTION_GET_CONTENT.equals(viewerIntent.getAction()) ||
                        Intent.ACTION_PICK.equals(viewerIntent.getAction()) ||
                        Intent.ACTION_SET_WALLPAPER.equals(viewerIntent.getAction()) ||
                        "com.htc.HTCAlbum.action.ITEM_PICKER_FROM_COLLECTIONS"
                        .equals(viewerIntent.getAction())) {
                        photoView.setPickPending();
                        pendingIntent = viewerIntent;
                    } else if (isViewIntent(viewerIntent)) {
                        pendingIntent = viewerIntent;
                        openIntentData(viewerIntent);
                    }
                } catch (Exception e) {
                    AppLog.logError("ViewPhotoList", e, null);
                }
            }

            fishBowlView = (FishBowlView) findViewById(ResourceIds.Ids.fishBowl);
            // A long press on the fish bowl toggles the album list controls.
            fishBowlView.setOnLongClickListener(new View.OnLongClickListener() {
                public final boolean onLongClick(View view) {
                    toggleControls();
                    return true;
                }
            });

            fadeOutAnimation = AnimationUtils.loadAnimation(this, ResourceIds.Animations.fade_out);
            fadeInAnimation = AnimationUtils.loadAnimation(this, ResourceIds.Animations.fade_in);

            // The camera and gallery camera buttons both start the camera with REQ_PHOTOCAPTURE.
            cameraButton = (ImageButton) findViewById(ResourceIds.Ids.button_camera);
            cameraButton.setOnClickListener(new View.OnClickListener() {
                public final void onClick(View view) {
                    openCamera();
                }
            });

            nextButton = (ImageButton) findViewById(ResourceIds.Ids.button_gallery_camera);
            nextButton.setOnClickListener(new View.OnClickListener() {
                public final void onClick(View view) {
                    openCamera();
                }
            });

            // One button starts album marking in the list, or ends it with a toast when it is
            // already on.
            actionButton = (ImageButton) findViewById(ResourceIds.Ids.button_gallery_multiselect);
            actionButton.setOnClickListener(new View.OnClickListener() {
                public final void onClick(View view) {
                    if (multiSelectMode)
                        exitMultiSelect(true);
                    else
                        startMultiSelect();
                }
            });

            counterText = (TextView) findViewById(ResourceIds.Ids.helpText);
            // -1 is the ARGB value of opaque white.
            counterText.setTextColor(-1);
            imageView = (ImageView) findViewById(ResourceIds.Ids.mark_selection);

            overlayView = findViewById(ResourceIds.Ids.albumSeekBarVertTrack);

            vertSeekBar = (VerticalSeekBar) findViewById(ResourceIds.Ids.albumSeekBarVert);
            // The vertical seek bar scrubs through the open album. Only drags act, since tracking
            // is true between the start and stop of a touch; values set from code with setProgress
            // are ignored. With the counter text or camera button showing it jumps straight to the
            // position, otherwise it stops any fling and scrolls by pages; each change restarts
            // the bar's hide timer.
            vertSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                private boolean tracking = false;

                public final void onStopTrackingTouch(SeekBar seekBar) {
                    tracking = false;
                }

                public final void onStartTrackingTouch(SeekBar seekBar) {
                    tracking = true;
                }

                public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    try {
                        if (tracking) {
                            if (isInfoVisible()) {
                                photoView.clearRender();
                                photoView.setPosition(((VerticalSeekBar) seekBar).getPositionForProgress(progress));
                            } else {
                                photoView.stopFling();
                                photoView.scrollToPage(((VerticalSeekBar) seekBar).getPositionForProgress(progress));
                            }

                            scheduleHideSeekBar(PhotoSettings.getNavDelay(), true);
                        }
                    } catch (Exception e) {
                    }
                }
            });

            // The horizontal seek bar moves through the album list; as with the vertical one, only
            // drags change the position.
            seekBar = (SmoothSeekBar) findViewById(ResourceIds.Ids.albumSeekBarHorz);
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                private boolean tracking = false;

                public final void onStopTrackingTouch(SeekBar seekBar) {
                    tracking = false;
                }

                public final void onStartTrackingTouch(SeekBar seekBar) {
                    tracking = true;
                }

                public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    try {
                        if (tracking) {
                            photoView.clearRender();
                            photoView.setPosition(((SmoothSeekBar) seekBar).getPositionForProgress(progress));
                        }
                    } catch (Exception e) {
                    }
                }
            });
            seekBar.setThumbOffset(0);

            commentField = (EditText) findViewById(ResourceIds.Ids.album_preview_search_box);
            // Typing in the search box jumps to the album whose name matches the trimmed text, as
            // found by getAlbumByName. Empty text, no match or the album already open change
            // nothing. While the box is visible the list position and the seek bar follow the
            // match; then the navigation hides and the album loads without a refresh.
            commentField.addTextChangedListener(new TextWatcher() {
                public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                public final void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                public final void afterTextChanged(Editable s) {
                    if (s != null) {
                        try {
                            String text = s.toString().trim();

                            if (text.length() > 0) {
                                AlbumState state = photoAdapter.getAlbumByName(text);

                                if (state != null && !photoView.getAlbum().equals(state)) {
                                    if (isInputVisible()) {
                                        int idx = photoAdapter.getAlbumOffset(state.getAlbumId());
                                        photoView.setPosition(idx);
                                        seekBar.setProgress(idx);
                                    }

                                    hideNavigation();
                                    loadItem(state, false);
                                    resetPhotoView();
                                }
                            }
                        } catch (Exception e) {
                            AppLog.logError("ViewPhotoList", e, null);
                        }
                    }
                }
            });
            // Done closes the search box, and hides the controls unless a destination is being
            // chosen, because hideControls would cancel that selection. Returning false lets the
            // editor run its own handling too.
            commentField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                public final boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        try {
                            if (!busy)
                                hideControls();

                            hideInput();
                        } catch (Exception e) {
                            AppLog.logError("ViewPhotoList", e, null);
                        }
                    }

                    return false;
                }
            });
            // Enter does the same as Done, once per press, since key repeats are ignored.
            commentField.setOnKeyListener(new View.OnKeyListener() {
                public final boolean onKey(View v, int keyCode, KeyEvent event) {
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        switch (keyCode) {
                            case KeyEvent.KEYCODE_ENTER:
                                if (event.getRepeatCount() == 0) {
                                    try {
                                        if (!busy)
                                            hideControls();

                                        hideInput();
                                    } catch (Exception e) {
                                        AppLog.logError("ViewPhotoList", e, null);
                                    }
                                }

                                break;
                        }
                    }

                    return false;
                }
            });

            menuButton = (ImageButton) findViewById(ResourceIds.Ids.button_search);
            menuButton.setOnClickListener(new View.OnClickListener() {
                public final void onClick(View view) {
                    try {
                        // Message 25 toggles the search input on the main thread.
                        PhotoUtil.sendStringMessage(handler, 25, "");
                    } catch (Exception e) {
                        AppLog.logError("ViewPhotoList", e, null);
                    }
                }
            });

            // Long presses on photoView open the context menu built in onCreateContextMenu from
            // the PhotoView.ContextInfo it reports.
            registerForContextMenu(photoView);

            confirmButton = (Button) findViewById(ResourceIds.Ids.button_zoom_in);
            // Zoom in; while photoView.isSelectMode is true, the state in which onPause pauses the
            // slideshow, the menu is refreshed so its play and pause items stay current.
            confirmButton.setOnClickListener(new View.OnClickListener() {
                public final void onClick(View view) {
                    try {
                        photoView.tryZoomIn();
                        photoView.requestRedraw();

                        if (photoView.isSelectMode())
                            sendDelayedRefresh();
                    } catch (Exception e) {
                        AppLog.logError("ViewPhotoList", e, null);
                    }
                }
            });

            actionButton2 = (Button) findViewById(ResourceIds.Ids.button_zoom_out);
            actionButton2.setOnClickListener(new View.OnClickListener() {
                public final void onClick(View view) {
                    try {
                        photoView.tryZoomOut();
                        photoView.requestRedraw();

                        if (photoView.isSelectMode())
                            sendDelayedRefresh();
                    } catch (Exception e) {
                        AppLog.logError("ViewPhotoList", e, null);
                    }
                }
            });

            // Turns media broadcasts into a state string, "mounted", "unmounted" or "shared". When
            // the broadcast names a readable path, checkStorageMounts applies that state to the
            // volume mounted there; for any other broadcast it compares every volume with the
            // state the registry reports.
            receiver = new BroadcastReceiver() {
                public final void onReceive(Context context, Intent intent) {
                    if (intent != null) {
                        String action = intent.getAction();
                        String data = intent.getDataString();
                        String eventType = null;

                        if (Intent.ACTION_MEDIA_MOUNTED.equals(action))
                            eventType = "mounted";
                        else if (Intent.ACTION_MEDIA_UNMOUNTED.equals(action))
                            eventType = "unmounted";
                        else if ("android.intent.action.MEDIA_SHARED".equals(action))
                            eventType = "shared";

                        if (eventType != null && data != null) {
                            String path = UriUtil.fileUriToPath(data, true);

                            if (path != null)
                                checkStorageMounts(eventType, new File(path.trim()));
                            else
                                checkStorageMounts(null, null);
                        } else {
                            checkStorageMounts(null, null);
                        }
                    }
                }
            };
            // The filter needs the file data scheme: media broadcasts carry a file: URI, and a
            // filter without a data scheme does not match intents that have data.
            // registerListeners and onPause add and remove it.
            mediaFilter = new IntentFilter();
            mediaFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
            mediaFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
            mediaFilter.addAction("android.intent.action.MEDIA_SHARED");
            mediaFilter.addDataScheme("file");

            // On a fresh instance both lists are null, so shareIntents launches nothing and
            // returns false.
            shareIntents(initialIntents, currentIntents);
        } catch (OutOfMemoryError e) {
            // Memory errors at start are counted apart from other failures before the activity
            // closes.
            AppStatsManager.recordOomError();
            showTextResource(ResourceIds.Strings.err_app_start_no_memory, false);
            ErrorReporter.getInstance().handleException(e);
            setResult(RESULT_CANCELED);
            finish();
        } catch (Exception e) {
            AppLog.logError("ViewPhotoList", e, null);
            showTextResource(ResourceIds.Strings.err_app_start, false);
            ErrorReporter.getInstance().handleException(e);
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    /**
     * Runs the storage check on a separate thread. It clears low-memory mode when the primary
     * storage is not mounted, when the adapter is still loading, or when less than 20 MiB is free,
     * and sets it otherwise: the adapters save generated thumbnails to disk only while it is set.
     * showMessages controls only whether the user is told; the stored result is the same either
     * way.
     */
    private void verifyStorage(final boolean showMessages) {
        PhotoUtil.runOnNewThread(new Runnable() {
            public final void run() {
                try {
                    // The number is taken before the slow checks so that a later call can overtake
                    // this one.
                    int seq = storageCheckSeq.incrementAndGet();
                    boolean mounted = StorageUtils.isPrimaryMounted();
                    boolean memOk = true;
                    PhotoSettings.isInternalStorage();

                    if (!mounted) {
                        memOk = false;

                        // Dialog 1 reports missing storage, but only after the welcome dialog has
                        // been shown, so the two do not stack on first start.
                        if (showMessages && PhotoSettings.isWelcomeShown())
                            ViewPhotoList.showDialogOfType(ViewPhotoList.this, 1);
                    } else if (photoAdapter.isExternalVolume()) {
                        if (showMessages) {
                            ViewPhotoList.showDialogOfType(ViewPhotoList.this, 3);
                            memOk = false;
                        } else {
                            memOk = false;
                        }
                    } else if (mounted && !StorageUtils.hasFreeSpace(StorageUtils.resolvePreferredPath(""),
                                                                     20971520L)) {
                        memOk = false;

                        // Dialog 9 warns about low storage; the limit checked above is 20 MiB on
                        // the preferred path.
                        if (showMessages)
                            ViewPhotoList.showDialogOfType(ViewPhotoList.this, 9);
                    }

                    // Only the latest check stores its result
                    if (seq == storageCheckSeq.get())
                        PhotoSettings.setLowMemoryMode(memOk);
                } catch (Exception e) {
                    AppLog.logError("ViewPhotoList", e, null);
                }
            }
        });
    }


	// Compares each volume's state with the last one recorded for it and stores the new one.
	// Removable volumes are tracked in albumName, external ones in savedAlbumKey, and all others
	// are skipped. The first sighting of a volume only records its state; the first change found
	// in a call shows a mounted or unmounted text and reloads the gallery. Example: savedAlbumKey
	// is "mounted" and an unmount broadcast names the external volume's path, so the state becomes
	// "unmounted", the unmounted text shows and the gallery reloads.
	private void checkStorageMounts(String state, File mountPoint) {
		try {
			// Reload the volume registry before reading it
			StorageUtils.reset();
			StorageVolumeList registry = StorageUtils.getRegistry();
			boolean refresh = false;
			int position = 0, count = registry.size();
			int showTextResId = 0;
			for (int i = 0; i < count; i++) {
				StorageVolumeInfo volume = registry.getVolumeAt(i);
				if (volume != null) {
					String newState = null;
					// The broadcast state replaces the registry state only for the volume whose
					// mount point equals the broadcast path.
					if (state != null && mountPoint != null) {
						File file = volume.getFile();
						if (file != null && file.compareTo(mountPoint) == 0)
							newState = state;
					}
					if (newState == null)
						newState = volume.getState();
					// Get the current state
					String oldState = null;
					if (volume.isRemovable())
						oldState = albumName;
					else if (!volume.isExternal())
						continue;
					else
						oldState = savedAlbumKey;
					if (newState != null) {
						if (oldState == null) {
							// No previous state recorded yet
							if (volume.isRemovable())
								albumName = newState;
							else if (volume.isExternal())
								savedAlbumKey = newState;
						} else if (position == 0 && !newState.equals(oldState)) {
							PhotoSettings.resume();
							// State has changed, take appropriate action.
							if("mounted".equals(newState) || "mounted_ro".equals(newState)) {
								showTextResId = ResourceIds.Strings.media_mounted;
								position++;
								refresh = true;
							}
							else if("unmounted".equals(newState) || "shared".equals(newState)) {
								showTextResId = ResourceIds.Strings.media_unmounted;
								position++;
								refresh = true;
							}
						}
						// Save states for each mounted volume type (ie. removable or external)
						if (volume.isRemovable()) {
							albumName = newState;
						} else if (volume.isExternal()) {
							savedAlbumKey = newState;
						}
					}
				}
			}
			if (showTextResId != 0)
				showTextResource(showTextResId, false);
			// Reload sequence: forget that the one-time cache save ran, repeat the storage check
			// with dialogs through message 47, rebuild and reset the adapter's album data, reset
			// the view, load fresh and show the navigation again.
			if (refresh) {
				mediaNotified.set(false);
				Bundle bundle = new Bundle();
				bundle.putBoolean("showDialog", true);
				PhotoUtil.sendBundleMessage(handler, 47, bundle, 0);
				resumeLoader();
				pauseLoader();
				resetPhotoView();
				loadItemFresh((Album) null);
				showNavigation();
			}
		} catch (Exception e) {
			AppLog.logError("ViewPhotoList", e, null);
		}
	}

	// Adds or clears FLAG_KEEP_SCREEN_ON on the window; the slideshow sets it while running, and
	// pause, stop and onDestroy clear it. Failures are ignored.
	private void setKeepScreenOn(boolean keepOn) {
		try {
			if (keepOn)
				getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			else
				getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		} catch (Exception e) { }
	}

	// Replaces progressDialog with a new horizontal bar that the back key cannot cancel. Callers
	// set its maximum and message and show it themselves, then start the task that reports
	// progress into it.
	private void createProgressDialog() {
		progressDialog = new ProgressDialog(this);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.setCancelable(false);
		// Disable search button
		progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			// Swallows the first press of the search key so it cannot open search over the bar;
			// every other key goes on to the dialog.
			public final boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0)
					return true;
				return false;
			}
		});
	}

	// Static so the inner tasks can close the bar. The field is set to null afterwards, so late
	// progress updates from a task do nothing.
	static void dismissProgressDialog(ViewPhotoList activity) {
		try {
			if (activity.progressDialog != null) {
				if (activity.progressDialog.isShowing())
					activity.progressDialog.dismiss();
				activity.progressDialog = null;
			}
		} catch (Exception e) { }
	}

	// Same as dismissProgressDialog but closes with cancel; both leave progressDialog null.
	private void cancelProgressDialog() {
		try {
			if (progressDialog != null) {
				if(progressDialog.isShowing())
					progressDialog.cancel();
				progressDialog = null;
			}
		} catch (Exception e) { }
	}

	// Reuses an existing bar for the media scanner's start report: its maximum becomes the number
	// of files and it restarts at 0. With no bar, or a maximum of 0 or less, nothing is shown.
	static void showProgressDialog(ViewPhotoList activity, int max, String message) {
		if (activity.progressDialog != null && max > 0) {
			activity.progressDialog.setMax(max);
			activity.progressDialog.setMessage(message);
			activity.progressDialog.show();
			activity.progressDialog.setProgress(0);
		}
	}

	// Moves the bar; does nothing once the bar has been closed.
	public final void updateProgress(int progress) {
		if (progressDialog != null)
			progressDialog.setProgress(progress);
	}

	// ACTION_VIEW and the review action are treated alike, as requests to show one item.
	private static boolean isViewIntent(Intent intent) {
		return Intent.ACTION_VIEW.equals(intent.getAction()) || "com.cooliris.media.action.REVIEW".equals(intent.getAction());
	}

	// Hands the intent's data URI to photoView to open; an intent without data changes nothing.
	private void openIntentData(Intent intent) {
		if (intent != null) {
			try {
				Uri uri = intent.getData();
				// Set the given uri
				if (uri != null)
					photoView.setUri(uri);
			} catch (Exception e) {
				AppLog.logError("ViewPhotoList", e, null);
			}
		}
	}

	// Shares albumItems. The IntentBundle carries the items, the share size and the caller's flag;
	// ShareTask builds the send intents from it and publishes one progress step per item, so the
	// bar's maximum is the item count. With no items the user is told nothing is marked.
	public final void shareMarkedFrames(int shareType, boolean useForumActivity) {
		if (albumItems != null && albumItems.length > 0) {
			IntentBundle bundle = new IntentBundle(albumItems, shareType, useForumActivity);
			// Cancel any running task
			if (currentTask != null && !currentTask.isCancelled())
				currentTask.cancel(true);
			// Start the progress bar
			createProgressDialog();
			progressDialog.setMax(albumItems.length);
			progressDialog.setMessage(getString(ResourceIds.Strings.share_progress_title));
			progressDialog.show();
			progressDialog.setProgress(0);
			currentTask = new ShareTask().execute(bundle);
			AppStatsManager.recordShareAttempt();
		} else {
			showTextResource(ResourceIds.Strings.no_marked_frames, true);
		}
	}

	// Opens a chooser for the first share intent and removes it from its list, so each call uses
	// up one entry. The title reads "Share <title> using:", with fb_title cut to its first 19
	// characters plus "..." when longer than 20, so a 25-character title shows 19 characters then
	// "...". The first alternative intent is also removed and offered as an initial choice only
	// when some activity can handle it. Request 1 brings onActivityResult back here for the next
	// intent; the result tells whether a chooser opened.
	public final boolean shareIntents(ArrayList<Intent> shareIntents, ArrayList<Intent> altIntents) {
		boolean launched = false;
		try {
			if (shareIntents != null && shareIntents.size() > 0) {
				Intent shareIntent = shareIntents.remove(0);
				StringBuffer titleBuffer = new StringBuffer("Share ");
				Bundle bundle = shareIntent.getExtras();
				if (bundle != null) {
					String title = bundle.getString("fb_title");
					if (title != null) {
						if (title.length() > 20)
							titleBuffer.append(title.substring(0, 19)).append("...");
						else
							titleBuffer.append(title);
					}
				}
				// Create a chooser intent and launch
				String title = titleBuffer.append(" using:").toString();
				Intent chooserIntent = Intent.createChooser(shareIntent, title);
				// Add an alternative intent
				if (altIntents != null && altIntents.size() > 0) {
					Intent[] extraIntents = null;
					Intent altIntent = altIntents.remove(0);
					PackageManager manager = getPackageManager();
					List<ResolveInfo> infos = manager.queryIntentActivities(altIntent, PackageManager.MATCH_DEFAULT_ONLY);
					if (infos.size() > 0) {
						extraIntents = new Intent[] { altIntent };
						chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, extraIntents);
					}
				}
				startActivityForResult(chooserIntent, 1);
				launched = true;
			}
		} catch (Exception e) {
			AppLog.logError("ViewPhotoList", e, null);
		}
		return launched;
	}

	// Asks before emptying the trash. The number shown is one less than the count from
	// getDirStats, so a count of 5 shows 4 files; at 0 or fewer the trash is reported empty. A
	// missing trash folder or an error each show their own text.
	private void promptEmptyTrash() {
		try {
			File trashDir = StorageUtils.getTrashDir();
			if (trashDir == null) {
				showTextResource(ResourceIds.Strings.trash_dir_err, false);
				return;
			}
			Counters result = null;
			if (trashDir != null) {
				result = StorageUtils.getDirStats(trashDir);
				int trashCount = result.count - 1;
				if (result != null) {
					if (trashCount > 0) {
						Bundle bundle = new Bundle();
						bundle.putInt("numFiles", trashCount);
						buildDialog(15, null, bundle);
					} else {
						showTextResource(ResourceIds.Strings.trash_is_empty, true);
					}
					return;
				}
			}
		} catch (Exception e) {
			AppLog.logError("ViewPhotoList", e, null);
		}
		showTextResource(ResourceIds.Strings.trash_panel_err, true);
	}

	// Shows a spinner the user cannot cancel and starts EmptyTrashTask, which closes it when done
	// or cancelled.
	public final void startTrashDeletion() {
		try {
			// Cancel any running task
			if (currentTask != null && !currentTask.isCancelled())
				currentTask.cancel(true);
			progressDialog2 = new ProgressDialog(this);
			progressDialog2.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog2.setCancelable(false);
			progressDialog2.setMessage(getString(ResourceIds.Strings.trash_spinner));
			progressDialog2.show();
			// Disable search button
			progressDialog2.setOnKeyListener(new DialogInterface.OnKeyListener() {
				public final boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					if (keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0)
						return true;
					return false;
				}
			});
			currentTask = new EmptyTrashTask().execute();
			AppStatsManager.recordEmptyTrash();
		} catch (Exception e) {
			AppLog.logError("ViewPhotoList", e, null);
		}
	}

	// Lets the user tap an album as the destination instead of typing a folder name; this is the
	// negative button of dialog 7. In album view the album list opens and an instruction names the
	// save or move; the tap arrives as message 37.
	public final void startDestinationSelection() {
		busy = true;
		photoView.setRenderVisible(true);
		if (!photoView.isSingleMode()) {
			photoView.setSelectMode(false);
			showControls();
			if (pendingAction == 1)
				showCounterText(getString(ResourceIds.Strings.as_select_destination, getString(ResourceIds.Strings.as_panel_title_save)));
			else
				showCounterText(getString(ResourceIds.Strings.as_select_destination, getString(ResourceIds.Strings.as_panel_title_move)));
		}
	}

	// Tells the user the save or move was cancelled, then ends the on-screen selection and drops
	// the pending items.
	public final void cancelDestinationSelection() {
		if (pendingAction == 1)
			postText(getString(ResourceIds.Strings.as_mode_canceled, getString(ResourceIds.Strings.as_panel_title_save)), true);
		else
			postText(getString(ResourceIds.Strings.as_mode_canceled, getString(ResourceIds.Strings.as_panel_title_move)), true);
		endSelectionMode();
		resetPendingState();
	}

	private void endSelectionMode() {
		busy = false;
		photoView.setRenderVisible(false);
	}

	// Clears every field that carries a pending move or save from one dialog to the next.
	private void resetPendingState() {
		pendingAction = 0;
		currentAlbum = null;
		currentInfo = null;
		albumItems = null;
		fileItems = null;
	}

	// Drops the cached thumbnail pages of the open album, rebuilds the album data and reloads the
	// album fresh.
	private void refreshCurrentAlbum() {
		// Delete cached images for this set
		PhotoThumbnailUtil.deleteCachedPagesById(photoView.getAlbum().getAlbumId());
		resumeLoader();
		pauseLoader();
		loadItemFresh((Album) null);
	}

	// Uses the album tapped during destination selection. Its folder is the parent of the item the
	// adapter builds from the album's lockToken, lockLevel and lockMode, and that folder must be
	// writable. A save copies albumItems there; a move passes the folder and the album's folder
	// name. A missing album, an item without a path or a read-only folder each show their own
	// text.
	static void useSelectedDestination(ViewPhotoList activity) {
		try {
			if (activity.currentAlbum != null) {
				MediaItem item = activity.photoAdapter.createItem(activity.currentAlbum.lockToken
						, activity.currentAlbum.lockLevel, activity.currentAlbum.lockMode);
				// instanceof is false for null, so a missing item gives a null folder name here
				// and is then rejected by the check below.
				String folderName = item instanceof FolderItem ? ((FolderItem) item).folderName
						: item instanceof BucketItem ? ((BucketItem) item).folderName : null;
				if (item != null && item.filePath != null && item.filePath.trim().length() > 0) {
					File file = new File(item.filePath.trim());
					// The destination is the folder holding the selected item
					File destDir = new File(file.getParent());
					if (destDir.canWrite()) {
						activity.endSelectionMode();
						if (activity.pendingAction == 1)
							activity.saveFramesTo(destDir);
						else
							activity.moveFramesToFolder(destDir.toString(), folderName);
					} else {
						activity.showTextResource(ResourceIds.Strings.as_destination_read_only, true);
					}
				} else {
					activity.showTextResource(ResourceIds.Strings.as_invalid_destination, true);
				}
			} else {
				activity.showTextResource(ResourceIds.Strings.as_no_destination, true);
			}
		} catch (Exception e) {
			AppLog.logError("ViewPhotoList", e, null);
		}
	}

	// Uses a folder name typed in dialog 7. The cleaned name goes under FishBowlPhoto on the
	// primary storage, or under the internal media path when there is no primary storage and
	// internal storage is allowed. Paths inside a cache directory are refused; the folder is
	// created when needed and must be writable before the save or move starts.
	static void useNewFolderDestination(ViewPhotoList activity, String folderName) {
		try {
			String dirName = StorageUtils.sanitizeFileName(folderName);
			if (dirName != null && dirName.length() > 0) {
				StringBuffer pathBuffer = new StringBuffer();
				// Prefer the external volume, fall back to internal storage if allowed
				StorageVolumeInfo volume = StorageUtils.getPrimaryStorage();
				if (volume != null) {
					pathBuffer.append(volume.pathFor("FishBowlPhoto"));
				} else {
					if (!PhotoSettings.isInternalStorage()) {
						activity.showTextResource(ResourceIds.Strings.move_no_external, false);
						return;
					}
					pathBuffer.append(StorageUtils.getMediaPath("FishBowlPhoto"));
				}
				pathBuffer.append("/").append(dirName);
				if (!PhotoUtil.startsWithAny(pathBuffer.toString(), PhotoUtil.cacheDirectoryPaths())) {
					File destDir = new File(pathBuffer.toString());
					if (StorageUtils.ensureDirectory(destDir) && destDir.canWrite()) {
						activity.endSelectionMode();
						if (activity.pendingAction == 1)
							activity.saveFramesTo(destDir);
						else
							activity.moveFramesToFolder(destDir.toString(), folderName.trim());
					} else {
						activity.postText(activity.getString(ResourceIds.Strings.as_destination_read_only), false);
					}
				} else {
					activity.postText(activity.getString(ResourceIds.Strings.as_folder_name_reserved, dirName), false);
				}
			} else {
				activity.showTextResource(ResourceIds.Strings.as_invalid_destination, true);
			}
		} catch (Exception e) {
			AppLog.logError("ViewPhotoList", e, null);
		}
	}

	// Copies albumItems to destDir through CopyPhotosTask. The pending state is cleared before the
	// task starts, so the task works only from the ExportPlan. destDir may be null, as from the
	// save item of handlePhotoMenuItem; the task reads it only for items of unknown type. No
	// items, or any error, show a save error.
	private void saveFramesTo(File destDir) {
		try {
			if (albumItems != null && albumItems.length > 0) {
				ExportPlan params = new ExportPlan();
				params.setDestDir(destDir);
				for (MediaItem item : albumItems) {
					params.addItem(item);
				}
				try {
					resetPendingState();
					if (currentTask != null && !currentTask.isCancelled())
						currentTask.cancel(true);
					currentTask = new CopyPhotosTask().execute(params);
					return;
				} catch (Exception e) {
					AppLog.logError("ViewPhotoList", e, null);
					showTextResource(ResourceIds.Strings.save_error, true);
					return;
				}
			}
		} catch (Exception e) {
			AppLog.logError("ViewPhotoList", e, null);
		}
		showTextResource(ResourceIds.Strings.save_error, true);
	}

	// Locks the marked albums, or the open album in album view, under the locker name; openNow is
	// passed on into the CopyJob.
	public final void lockMarkedFrames(boolean openNow) {
		lockFramesInAlbum(null, openNow);
	}

	// Operation 2 is the locker operation; AlbumOperationTask and MoveTask treat priority and
	// destination type 2 as locking.
	public final void lockFramesInAlbum(Album albumInfo, boolean openNow) {
		runAlbumOperation(albumInfo, getString(ResourceIds.Strings.locker_name), null, 2, openNow);
	}

	// With items in albumItems, moves just those items into one folder, naming the open album as
	// the source that updateMovedPhotos checks afterwards. Without items it moves whole albums
	// instead, as operation 1. A null path is rejected at once.
	private void moveFramesToFolder(String destDirPath, String destPhotoFolderName) {
		try {
			if (destDirPath == null) {
				showTextResource(ResourceIds.Strings.as_invalid_destination, true);
			} else if (albumItems != null && albumItems.length > 0) {
				ArrayList<AlbumState> sourceAlbums = null;
				if (photoView.getAlbum() != null) {
					sourceAlbums = new ArrayList<AlbumState>();
					int id = photoView.getAlbum().getAlbumId();
					AlbumState album = photoAdapter.getAlbumAt(id);
					sourceAlbums.add(album);
				}
				FileItemMap destDirPhotoMap = new FileItemMap();
				File destDir = new File(destDirPath);
				destDirPhotoMap.add(albumItems, destDir);
				MoveBundle moveInfo = new MoveBundle(sourceAlbums, null, destDirPhotoMap, destPhotoFolderName
						, 1);
				startMoveOperation(moveInfo);
			} else {
				runAlbumOperation(null, destPhotoFolderName, destDirPath, 1, false);
			}
		} catch (Exception e) {
			AppLog.logError("ViewPhotoList", e, null);
			String message = getString(ResourceIds.Strings.move_none, destPhotoFolderName);
			postText(message, true);
		}
	}

	// Collects the albums an operation applies to and starts it. In the album list only marked
	// albums count, taken from render rects that carry data, and only while album marking is on;
	// in album view it is the open album, or clickedAlbum when given. With none, the user is told
	// no album is marked.
	private void runAlbumOperation(Album clickedAlbum, String destPhotoFolderName
			, String destDirPath, int operationId, boolean openNow) {
		try {
			int albumId = -1;
			ArrayList<AlbumState> albums = new ArrayList<AlbumState>();
			if (photoView.isSingleMode()) {
				// Loop through rects and get selected albums
				if (multiSelectMode) {
					// Get photo rects
					GalleryItem[] rects = photoView.getRenderRects();
					if (rects.length > 0) {
						GalleryItem rect = null;
						int count = rects.length;
						for (int i = 0; i < count; i++) {
							rect = rects[i];
							if (rect.getData() != null)
								albums.add(rect.getData());
						}
					}
				}
			} else {
				albumId = photoView.getAlbum().getAlbumId();
				if (clickedAlbum != null) albumId = clickedAlbum.getAlbumId();
				AlbumState currentAlbum = photoAdapter.getAlbumAt(albumId);
				albums.add(currentAlbum);
			}
			if (albums.size() > 0) {
				startAlbumJob(albums, destPhotoFolderName, destDirPath, operationId, openNow);
			} else {
				showTextResource(ResourceIds.Strings.no_marked_albums, true);
			}
		} catch (Exception e) {
			AppLog.logError("ViewPhotoList", e, null);
			postText(getString(ResourceIds.Strings.scan_album_error), true);
		}
	}

	// Operation 3 is the unlock operation; HideItemsTask uses it for locked albums that are being
	// unhidden.
	static void processAlbums(ViewPhotoList activity, ArrayList albums, String destPhotoFolderName) {
		activity.startAlbumJob(albums, destPhotoFolderName, null, 3, false);
	}

	// Shows the spinner and starts AlbumOperationTask, which gathers the albums' items and then
	// starts the move itself.
	private void startAlbumJob(ArrayList<AlbumState> albums, String destPhotoFolderName
			, String destDirPath, int operationId, boolean openNow) {
		try {
			if (currentTask != null && !currentTask.isCancelled())
				currentTask.cancel(true);
			progressDialog2 = new ProgressDialog(this);
			progressDialog2.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog2.setCancelable(false);
			progressDialog2.setMessage(getString(ResourceIds.Strings.scan_album_spinner));
			progressDialog2.show();
			// Disable search button
			progressDialog2.setOnKeyListener(new DialogInterface.OnKeyListener() {
				public final boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					if (keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0)
						return true;
					return false;
				}
			});
			CopyJob job = new CopyJob(albums, destPhotoFolderName, destDirPath, operationId, openNow);
			currentTask = new AlbumOperationTask().execute(job);
		} catch (Exception e) {
			AppLog.logError("ViewPhotoList", e, null);
			String message = getString(ResourceIds.Strings.locker_none);
			postText(message, true);
		}
	}

	// Starts MoveTask. The pending state is cleared first, since the MoveBundle carries all the
	// task needs; the bar's maximum is the total item count of the destination map, matching the
	// task's one step per item.
	private void startMoveOperation(MoveBundle moveInfo) {
		try {
			resetPendingState();
			if (currentTask != null && !currentTask.isCancelled())
				currentTask.cancel(true);
			// Show the progress bar
			createProgressDialog();
			progressDialog.setMax(moveInfo.getDestDirPhotoMap().totalCount());
			progressDialog.setMessage(getString(ResourceIds.Strings.move_progress_title, moveInfo.getDestAlbumName()));
			progressDialog.show();
			progressDialog.setProgress(0);
			currentTask = new MoveTask().execute(moveInfo);
			if (moveInfo.getDestinationType() == 2)
				AppStatsManager.recordLocker();
			else AppStatsManager.recordMove();
		} catch (Exception e) {
			AppLog.logError("ViewPhotoList", e, null);
			String message = getString(ResourceIds.Strings.move_none, moveInfo.getDestAlbumName());
			postText(message, true);
		}
	}

	// Scans folders for media files the media store does not know yet. isNew becomes the state's
	// select-all flag, which later decides whether the open album refreshes when the media scanner
	// ends. The bar starts with the folder count and is later reused by SCAN_STARTED with the file
	// count.
	private void scanNewFiles(ArrayList<String> filePaths, boolean isNew) {
		try {
			SelectionState state = new SelectionState();
			for (String path : filePaths)
				state.addFile(new File(path));
			state.setSelectAll(isNew);
			if (state.getFiles().size() > 0) {
				if (currentTask != null && !currentTask.isCancelled())
					currentTask.cancel(true);
				createProgressDialog();
				progressDialog.setMax(state.getFiles().size());
				progressDialog.setMessage(getString(ResourceIds.Strings.scan_new_progress_start));
				progressDialog.show();
				progressDialog.setProgress(0);
				currentTask = new ScanAlbumsTask().execute(state);
			}
		} catch (Exception e) {
			AppLog.logError("ViewPhotoList", e, null);
			String message = getString(ResourceIds.Strings.scan_new_error);
			postText(message, true);
		}
	}

	// Rotates the open items, or all marked items when no image is open, by the angle from dialog
	// 8 (90, 180 or 270), which editPhotos reads back through getEnd. The bar counts one step per
	// item.
	public final void startEditTask(int action) {
		try {
			// Get selected photos
			MediaItem[] items = null;
			if (photoView.getLastImage() == null)
				items = photoView.getAllItems();
			else items = photoView.getOpenItems();
			ItemRange task = new ItemRange(items, action);
			if (items.length > 0) {
				if (currentTask != null && !currentTask.isCancelled())
					currentTask.cancel(true);
				// Start the progress bar
				createProgressDialog();
				progressDialog.setMax(items.length);
				progressDialog.setMessage(getString(ResourceIds.Strings.edit_progress_title));
				progressDialog.show();
				progressDialog.setProgress(0);
				currentTask = new EditTask().execute(new ItemRange[] {task});
				AppStatsManager.recordRotate();
			} else {
				showTextResource(ResourceIds.Strings.no_marked_frames, true);
			}
		} catch (Exception e) {
			AppLog.logError("ViewPhotoList", e, null);
			showTextResource(ResourceIds.Strings.edit_none, true);
		}
	}

	// Shares at once when a share size is set, or when every item is a video; otherwise dialog 25
	// asks for the size first. Example: with size 0, a video and an image open the dialog while
	// two videos share at once. With albumItems null the dialog opens whenever the size is 0. Both
	// paths return false.
	private boolean checkShareAllowed(boolean useForumActivity) {
		boolean openVideoSettings = false;
		int shareType = PhotoSettings.getShareSize();
		if (albumItems != null) {
			openVideoSettings = true;
			for (MediaItem item : albumItems) {
				if (!MediaStoreUris.isVideoType(item.sourceType))
					openVideoSettings = false;
			}
		}
		// Ask for the share size unless it is set or only videos are shared
		if (shareType == 0 && !openVideoSettings) {
			Bundle bundle = new Bundle();
			bundle.putBoolean("powerShare", useForumActivity);
			buildDialog(25, null, bundle);
			return false;
		}
		shareMarkedFrames(shareType, useForumActivity);
		return false;
	}

	// Shares all marked items; useForumActivity is passed on to ShareTask through the bundle.
	private void startShareMarked(boolean useForumActivity) {
		try {
			albumItems = photoView.getAllItems();
			if (albumItems != null && albumItems.length > 0) {
				checkShareAllowed(useForumActivity);
			} else {
				showTextResource(ResourceIds.Strings.no_marked_frames, true);
			}
		} catch (Exception e) {
			AppLog.logError("ViewPhotoList", e, null);
		}
	}

	// Moves the marked items: dialog 7 asks for the destination with pendingAction 0.
	private void startMarkedAction() {
		try {
			albumItems = photoView.getAllItems();
			if (albumItems != null && albumItems.length > 0) {
				pendingAction = 0;
				buildDialog(7, null, null);
			} else {
				showTextResource(ResourceIds.Strings.no_marked_frames, true);
			}
		} catch (Exception e) {
			AppLog.logError("ViewPhotoList", e, null);
		}
	}

	// Rotates the marked items: dialog 8 asks for the angle.
	private void checkMarkedFrames() {

		try {
			if (photoView.getAllItems().length > 0) {
				buildDialog(8, null, null);
			}else {
				showTextResource(R.string.no_marked_frames,true);
			}
		}catch (Exception e) {
			AppLog.logError("ViewPhotoList",e,null);
		}

	}

	// Shows the selection mark image and plays the spin animation on it; the attached listener
	// handles the end of the animation.
	static void startSpinAnimation(final ViewPhotoList list) {
		try {
			Animation animation = AnimationUtils.loadAnimation(list.context, R.anim.spin_expand_fade);
			animation.setAnimationListener(new ViewPhotoList$11(list));
			list.imageView.setVisibility(View.VISIBLE);
			list.imageView.startAnimation(animation);
		}catch (Exception e) {
			AppLog.logError("ViewPhotoList",e,null);
		}
	}
	
	// Reads the last opened image on a worker thread and builds its details text, for a video or
	// an image. The text is posted as message 27 with dialog type 11, so the dialog opens on the
	// main thread; with no index and no URI, or on error, message 6 shows a short "none" text
	// instead.
	private void loadImageInfo() {
		PhotoUtil.runOnNewThread(new Runnable() {
			@Override
			public final void run() {
				try {
					PhotoRenderer entry=photoView.getLastImage();
					int pos = entry.getPageIndex();
					String dataUri=entry.getUri();
					int curType = entry.getSourceType();
					if (pos > 0 || dataUri != null) {
						String info=null;
						if (MediaStoreUris.isVideoType(curType)) {
							info=buildItemInfo(dataUri, pos,curType);
						}else {
							int w=entry.getViewportWidth(); int h=entry.getViewportHeight();info=buildImageInfo(dataUri, pos,curType,w,h);
						}
						if (info != null) {
							Bundle b = new Bundle();
							b.putInt("dialog_type", 11);
							b.putString("body_text", info);
							PhotoUtil.sendBundleMessage(handler, 27, b,0);
						}
						AppStatsManager.recordImageDetails();
					}else {
						PhotoUtil.sendStringMessage(handler,6,getString(R.string.image_dialog_none)); 
					}
				}catch (Exception e) {
					AppLog.logError("ViewPhotoList",e,null);
					PhotoUtil.sendStringMessage(handler,6,getString(R.string.image_dialog_none)); 
				}
			}
		});	
	}
	
	// Builds image details through the adapter: the metadata record is applied, the album name
	// comes from the album matching the bucket id, and width and height of 0 or less become 0.
	// Returns null on failure, which loadImageInfo skips.
	private String buildImageInfo(String dataUri, int index,int mediatType,int w,int h) {
		try {
			ImageData d=(ImageData)photoAdapter.createItem(dataUri, index,mediatType);
			if (d != null) {
				AlbumMetaData.applyMetaRecord(d);
				AlbumState match = photoAdapter.getAlbumAt(d.bucketId);
				if (match != null && match.name != null) d.album = match.name;
				d.width = (w <= 0 ? 0 : w);d.height = (h <= 0 ? 0 : h);
				StringBuffer info = new StringBuffer(d.describe(context));
				FeatureFlags.isFeatureDisabled();
				return info.toString();
			}
		}catch (Exception e) {
			AppLog.logError("ViewPhotoList",e,null);
		}
		return null;
	}
	
	// Same as buildImageInfo for videos, without the viewport size.
	private String buildItemInfo(String dataUri, int index,int mediatType) {
		try {
			VideoEntry d=(VideoEntry)photoAdapter.createItem(dataUri, index,mediatType);
			if (d != null) {
				AlbumMetaData.applyMetaRecord(d);
				AlbumState match = photoAdapter.getAlbumAt(d.bucketId);
				if (match != null && match.name != null) d.album = match.name;
				return d.describe(context);
			}
		}catch (Exception e) {
			AppLog.logError("ViewPhotoList",e,null);
		}
		return null;
	}

	// The load helpers all go through startLoad. Mode 1 (loadAt, reloadFromStart) moves the album
	// list to an index; mode 0 opens an album. loadItem destroys images only when refresh is set,
	// loadItemFresh destroys and refreshes, loadItemAt also starts at a thumbnail index, and
	// loadDefault additionally remeasures the layout; a null album means applyConfig uses the
	// album photoView already has.
	public final void reloadFromStart() {
		loadAt(0);
	}
	
	public final void loadAt(int startPos) {
		startLoad(1,0,startPos,null,true,false,false);
	}

	public final void loadItem(Album album, boolean refresh) {
		startLoad(0,0,0,album,refresh,false,false);
	}
	
	public final void loadItemFresh(Album album) {
		startLoad(0,0,0,album,true,true,false);
	}
	
	private void loadDefault() {
		startLoad(0,0,0,null,true,true,true);
	}
	
	public final void loadItemAt(Album album, int startThumbIndex) {
		startLoad(0,startThumbIndex,0,album,true,true,false);
	}
	
	// Reloads settings, cancels an unfinished task and starts a LoadGalleryTask. The flags map
	// onto GalleryConfig: freshStart destroys images, keepSelection refreshes the gallery, force
	// remeasures the layout, startPos is the album list index and startIndex the thumbnail index.
	private void startLoad(int type, int startIndex, int startPos, Album album, boolean freshStart, boolean keepSelection, boolean force) {
		try {
			PhotoSettings.reloadSettings(this);
			if (currentTask != null && (currentTask.getStatus() != AsyncTask.Status.FINISHED && !currentTask.isCancelled())) currentTask.cancel(true);
			GalleryConfig cfg=new GalleryConfig(type,startIndex);
			if (album != null) cfg.setAlbum(album);
			cfg.setDestroyImages(freshStart);cfg.setRefreshGallery(keepSelection);cfg.setMeasureLayout(force);
			cfg.setStartAlbumIndex(startPos);currentTask = new LoadGalleryTask().execute(cfg);
		}catch (Exception e) {
			AppLog.logError("ViewPhotoList",e,null);
		}
	}

	public final void pauseLoader() {
		try {
			// The callers have changed files or albums: the album list is built again on the next load.
			if (photoAdapter != null) { photoAdapter.resetWindows(); photoAdapter.resetAlbums(); }
		}catch (Exception e) {
			AppLog.logError("ViewPhotoList",e,null);
		}
	}
	
	// Rebuilds the adapter's album data; callers that changed files pair it with pauseLoader.
	public final void resumeLoader() {
		try {
			if (photoAdapter != null) photoAdapter.buildAlbumCache();
		}catch (Exception e) {
			AppLog.logError("ViewPhotoList",e,null);
		}
	}
	
	// Closes every open image and frees their memory; used before another activity takes over and
	// as the first remedy after an OutOfMemoryError.
	private void refreshView() {
		photoView.closeAll();photoView.reclaimMemory();
	}

	static void showErrorResource(ViewPhotoList list, int resId) {
		list.showTextResource(resId, true);
	}

	// Shows a string resource as a toast; callable from any thread, since postText sends it
	// through the handler.
	void showTextResource(int resId,boolean error) {
		postText(context.getString(resId),error);
	}

	static void showErrorText(ViewPhotoList list, String txt) {
		list.postText(txt, true);
	}

	static void showInfoText(ViewPhotoList list, String txt) {
		list.postText(txt, false);
	}
	
	// Posts the text as message 6 for an error or 7 for information, so worker threads can show
	// toasts; handleMessage shows 6 as a short toast and 7 as a long one. Null text, or no handler
	// yet, is ignored.
	private void postText(String txt,boolean error) {
		try {
			if ((txt != null) & (handler != null)) {
				Message m = handler.obtainMessage();
				if (error) {
					m.what = 6;
				}else {
					m.what = 7;
				}
				Bundle b = new Bundle();b.putString("text", txt);m.setData(b);handler.sendMessage(m);
			}
		}catch (Exception e) {
			AppLog.logError("ViewPhotoList",e,null);
		}
	}

	// ok true gives a short toast, false a long one; null text shows nothing.
	public final void showToast(String msg,boolean ok) {
		if (msg != null) {
			if (ok) {
				Toast.makeText(context,msg,Toast.LENGTH_SHORT).show();
			}else {
				Toast.makeText(context,msg,Toast.LENGTH_LONG).show();
			}
		}
	}
	
	// Request codes: 1 share chooser, 2 camera, 3 quick start, 4 crop for a pick, 5 settings, 6
	// and 7 wallpaper crop, 8 crop edit, 10 media finder. After any of them, a dialog that is
	// showing is dismissed and shown again.
	@Override
	protected void onActivityResult(int request, int result, Intent data) {
		super.onActivityResult(request, result, data);
		try {
			switch (request) {
			// A finished share opens the next pending chooser; when none is left, the album
			// reloads.
			case 1:
				AppStatsManager.recordShareComplete();sendDelayedRefresh();
				if (!shareIntents(initialIntents, currentIntents)) loadItemFresh(null);
				break;
			case 2:
				resumeLoader();
				pauseLoader();
				loadItemFresh(null);
				photoView.markSizeChanged();
				break;
			// A cancelled quick start finishes the activity with RESULT_CANCELED.
			case 3:
				if (result == Activity.RESULT_CANCELED) {
					setResult(RESULT_CANCELED);finish();
				}
				break;
			// The crop of a picked item hands its result to the caller and finishes either way.
			case 4:
				if (result == Activity.RESULT_CANCELED) {
					setResult(RESULT_CANCELED);
				}else {
					setResult(RESULT_OK, data);
				}
				finish();
				break;
			// After settings return OK, the shared page bitmap is dropped, pending state cleared
			// and the gallery reloaded with a remeasured layout.
			case 5:
				if (result == RESULT_OK) {
					ThumbnailPage.recycleSharedBitmap();resetPendingState();pauseLoader();loadDefault();
				}
				break;
			// Wallpaper crop started with exitOnCancel: finish on any result.
			case 6:
				if (result == Activity.RESULT_CANCELED) {
					setResult(RESULT_CANCELED);
				}else {
					setResult(RESULT_OK, data);
				}
				finish();
				break;
			// Wallpaper crop from the menu: finish only on success; a cancelled crop stays in the
			// gallery.
			case 7:
				if (result == Activity.RESULT_CANCELED) {
					setResult(RESULT_CANCELED);
				}else {
					setResult(RESULT_OK, data);finish();
				}
				break;
			// A saved crop edit rebuilds the album data and reloads so the new file shows.
			case 8:
				if (result == Activity.RESULT_CANCELED) {
					setResult(RESULT_CANCELED);
				}else {
					resumeLoader();pauseLoader();loadItemFresh(null);
				}
				break;
			// Media finder result: the extras may describe an album, mustRefresh asks for fresh
			// album data, and a data URI names a file to open. The gallery reloads when a refresh
			// is asked, a real album other than the open one is chosen, or a URI is given; an
			// album the adapter does not know falls back to the open one. A URI opens after the
			// load starts, with the view reset first.
			case 10:
				if ((result == Activity.RESULT_OK) && (data != null)) {
					Album album;Bundle b=data.getExtras();
					if (b != null) {
						album = new Album(b);
					}else {
						album = null;
					}
					boolean refreshView = data.getBooleanExtra("mustRefresh", false);
					if (refreshView) {
						pauseLoader();resumeLoader();
					}
					if ((refreshView) || ( (album != null) && (!album.isMinId()) && (!album.equals(photoView.getAlbum()) ) || (data.getData() != null) )) {
						if ((album == null) || (photoAdapter.getAlbumAt(album.getAlbumId()) == null)) album = photoView.getAlbum();
						hideNavigation();if (data.getData() != null) resetPhotoView();
						startLoad(0,0,0,album,false,true,false);
						hideControls();hideInput();
					}
					if (data.getData() != null) {
						photoView.setUriString("");openIntentData(data);
					}
				}
				break;
			}
			if (activeDialog != null) {
				if (activeDialog.isShowing()) {
					activeDialog.dismiss();activeDialog.show();
				}
			}
		}catch (OutOfMemoryError oom) { AppStatsManager.recordOomError(); }catch (Exception e) { AppLog.logError("ViewPhotoList",e,null); }
	}
	
	@Override
	public void onRestoreInstanceState(Bundle state) {
		super.onRestoreInstanceState(state);
	}

	@Override
	public void onStart(){
		super.onStart();
	}

	@Override
	public void onRestart() {
		super.onRestart();
	}
	
	// Shows the fish bowl unless hidden in settings. While not finishing and with no dialog open,
	// picks the startup dialog: quick start until the terms are accepted, what's new after an
	// upgrade, or welcome on first run. Listeners are registered here only when the window already
	// has focus.
	@Override
	public void onResume() {
		super.onResume();
		if (!PhotoSettings.isHideFishBowl()) {
			fishBowlView.setVisibility(View.VISIBLE);
		}else {
			fishBowlView.setVisibility(View.INVISIBLE);
		}
		if (!isFinishing()) {
			if (!PhotoSettings.isEulaAccepted()) {
				openQuickStart();
			}else {
				int lastVersion = PhotoSettings.getLastVersion();
				if (activeDialog == null) {
					// After an upgrade with welcome already shown, what's new opens only when the
					// last version was 14 or lower, but the stored version is updated in both
					// cases. Example: last 12 and current 20 show dialog 20 and store 20; last 15
					// stores 20 silently.
					if ((PhotoSettings.getVersionCode() > lastVersion) && PhotoSettings.isWelcomeShown()) {
						if (lastVersion <= 14) {
							buildDialog(20, null, null);
						}
						if (PhotoSettings.getVersionCode() > 0) PhotoSettings.setLastVersion(PhotoSettings.getVersionCode());
					}else if ((!PhotoSettings.isWelcomeShown()) && (PhotoSettings.getDamValue() == Integer.MIN_VALUE)) {
						buildDialog(10, null, null);PhotoUtil.runOnNewThread(new Runnable() {
							@Override
							public final void run() {
								try {
									if (PhotoSettings.getVersionCode() > 0) PhotoSettings.setLastVersion(PhotoSettings.getVersionCode());PhotoSettings.setFlDialogEnabled(false);
								}catch (Exception e) {
									AppLog.logError("ViewPhotoList",e,null);
								}
							}
						});
					}
				}
			}
		}
		// running is false only once the window has focus, so listeners are otherwise registered
		// by onWindowFocusChanged.
		if (running.get() != true) registerListeners();
	}
	
	// Registers the orientation listener and the media receiver, each guarded by its flag so calls
	// from onResume and onWindowFocusChanged never register twice. Then resumes the views and the
	// slideshow, and rechecks storage, because mount broadcasts are not received while paused.
	private void registerListeners() {
		try {
			if ((PhotoSettings.isFollowOrientation()) && (orientationSensor != null) && (sensorManager != null) && (loadingFlag.get() != true) ) {
				sensorManager.registerListener(photoSensor, orientationSensor,SensorManager.SENSOR_DELAY_NORMAL);loadingFlag.set(true);
			}
		}catch (Exception e) {						
		} 
		try {
			if ((receiver != null) && (mediaFilter != null) && (busy2.get() != true) ) {
				registerReceiver(receiver,mediaFilter);busy2.set(true);
			}
		}catch (Exception e) {							
		} 
		photoView.resume();fishBowlView.resume();
		if (photoView.isSelectMode() == true) resumeSlideshow();checkStorageMounts(null,null);	
	}
	
	@Override
	public void onSaveInstanceState(Bundle state) {
		super.onSaveInstanceState(state);
	}

	// Mirror of registerListeners: unregisters what the flags say is registered, pauses a running
	// slideshow and pauses the views.
	@Override
	public void onPause() {
		super.onPause();
		try {
			if ((PhotoSettings.isFollowOrientation()) && (orientationSensor != null) && (sensorManager != null) && (photoSensor != null) &&  ((loadingFlag.get() == true) )  ) {
				sensorManager.unregisterListener(photoSensor);loadingFlag.set(false);
			}
		}catch (Exception e) {
		}
		try {
			if ((receiver != null) && (busy2.get() == true) ) { unregisterReceiver(receiver);busy2.set(false); }
		}catch (Exception e) {						
		}
		if (photoView.isSelectMode() == true) pauseSlideshow();
		photoView.pause();fishBowlView.pause();
	}
	
	// Losing focus, as to a dialog or the notification shade, pauses the slideshow; regaining it
	// registers the listeners and resumes.
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		if (!hasFocus){
			running.set(true);
			if (photoView.isSelectMode() == true) pauseSlideshow();
		}else {
			running.set(false);registerListeners();
		}
	}
	
	@Override
	public void onStop() {
		super.onStop();
	}
	
	@Override
	public Object onRetainNonConfigurationInstance() {
		ViewState state=null;
		try {
			state = new ViewState();			
			if (photoView != null) {
				GalleryState pvState = photoView.saveState();
				state.setPhotoViewState(pvState);
				state.setLockAttempts(failedAttempts.get());
				state.reset();
				state.setJobRan(mediaNotified.get());
				state.setLcRan(loading.get());
				state.setExtState(savedAlbumKey);
				state.setRemovableState(albumName);
				if (slideshow != null) {
					state.setSlideshowDelay(slideshow.getIntervalMs());
					state.setPosition(slideshow.getState());
					state.setCurrentItem(slideshow.getCurrentItem());
				} 
			}
			return state;
		}catch (Exception e) {
			AppLog.logError("ViewPhotoList",e,null);
			state = null;
		}
		return state;
	}
	
	// Cancels the task, telling the user unless it was a gallery load, then releases dialogs,
	// views, caches, scanner and helper and restores brightness and the keep-screen-on flag. Each
	// step has its own try so one failure does not skip the rest.
	@Override
	public void onDestroy() {
		try {
			if (currentTask != null) {
				if (!currentTask.isCancelled()) {
					if (currentTask.cancel(true)) {
						if (!(currentTask instanceof LoadGalleryTask)) showTextResource(R.string.cancel_async_task_when_orientation_changes,false); 
					}
				}
			}
		}catch (Exception e) {
			AppLog.logError("ViewPhotoList",e,null);
		}
		try {
			if (activeDialog != null) {
				if (activeDialog.isShowing()) activeDialog.dismiss();
				activeDialog = null;
			}
		}catch (Exception e) {
			AppLog.logError("ViewPhotoList",e,null);
		}
		try {
			cancelProgressDialog();
		}catch (Exception e) {
			AppLog.logError("ViewPhotoList",e,null);
		}
		try {
			if (progressDialog2 != null) {
				if (progressDialog2.isShowing()) progressDialog2.cancel();
			}
		}catch (Exception e) {
			AppLog.logError("ViewPhotoList",e,null);
		}
		try {
			if (loader != null) {
				loader.dismiss();
			}
		}catch (Exception e) {
			AppLog.logError("ViewPhotoList",e,null);
		}
		try {
			if (photoView != null) { unregisterForContextMenu(photoView);photoView.destroy(); }
		}catch (Exception e) {
			AppLog.logError("ViewPhotoList",e,null);
		}
		try {
			if (photoAdapter != null) { photoAdapter.clearCaches(); }
		}catch (Exception e) {
			AppLog.logError("ViewPhotoList",e,null);
		}
		try {
			ThumbnailPage.recycleSharedBitmap();
		}catch (Exception e) {
			AppLog.logError("ViewPhotoList",e,null);
		}
		try {
			if (actionHelper != null) { actionHelper.disconnectScanner();actionHelper = null; }	
		}catch (Exception e) {
			AppLog.logError("ViewPhotoList",e,null);
		}
		try {
			if (cacheHelper != null) {
				cacheHelper.a();cacheHelper = null;
			}
		}catch (Exception e) {
			AppLog.logError("ViewPhotoList",e,null);
		}
		try {
			Window window = getWindow();
			WindowManager.LayoutParams attrs = window.getAttributes();
			attrs.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
			window.setAttributes(attrs);
		}catch (Exception e) {
		}
		try {
			setKeepScreenOn(false);
		}catch (Exception e) {
			AppLog.logError("ViewPhotoList",e,null);
		}
		AppStatsManager.recordAppFinish();
		super.onDestroy();
	}

	// Menu type 2 is a favorite slot and 3 an image; any other type with an album builds the album
	// menu, or the trash menu for the special trash album. The header shows the album or image
	// title, or a fixed "Unknown" text when it is missing.
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		try {
			if ((menuInfo != null) && (menuInfo instanceof PhotoView.ContextInfo)) {				
				AlbumState selAlbum = ((PhotoView.ContextInfo)menuInfo).item;
				int menuType = ((PhotoView.ContextInfo)menuInfo).menuType;
				MenuInflater inflater = getMenuInflater();
				if (menuType == 2) {
					inflater.inflate(R.menu.context_menu_favorite, menu);
					menu.setHeaderTitle(selAlbum != null ? selAlbum.name : "Unknown Album");
				}else if (menuType == 3) {
					inflater.inflate(R.menu.context_menu_image, menu);
					PhotoRenderer data = ((PhotoView.ContextInfo)menuInfo).image;
					menu.setHeaderTitle(data != null ? data.getListener().title : "Unknown Image");
				}else if (selAlbum != null) {
					boolean isTrashAlbum = selAlbum.isSpecialId();
					if (isTrashAlbum) {
						inflater.inflate(R.menu.context_menu_trash, menu);
					}else {
						inflater.inflate(R.menu.context_menu_album, menu);
					}
					menu.setHeaderTitle(selAlbum.name);
				}
			}
		}catch (Exception e) {
			AppLog.logError("ViewPhotoList",e,null);
		}
	}

	// Handles context items for the album or image held in the ContextInfo; unknown items fall
	// through to the superclass.
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		
		try {
			
			ContextMenu.ContextMenuInfo menuInfo = item.getMenuInfo();
			if (menuInfo instanceof PhotoView.ContextInfo) {
				final PhotoView.ContextInfo contextInfo = (PhotoView.ContextInfo) menuInfo;
				final AlbumState albumState = contextInfo.item;
				final int index = contextInfo.index;
				
				if (item.getItemId() == ResourceIds.Ids.hideAlbum) {
					if (albumState != null) {
						if (albumState.isLockerDir()) {
							showTextResource(ResourceIds.Strings.hide_single_already_locker, false);
						} else {
							buildDialog(21, null, albumState.toBundle());
						}
						
					}
					return true;
				} else if (item.getItemId() == ResourceIds.Ids.unhideAlbum) {
					if (albumState != null) {
						unhideAlbum(albumState);
					}
					return true;
				} else if (item.getItemId() == ResourceIds.Ids.setAsDefaultAlbums) {
					if (albumState != null) {
						setDefaultAlbum(albumState.getAlbumId());
					}
					return true;
				} else if (item.getItemId() == ResourceIds.Ids.menu_edit_album_metadata) {
					showMetadataDialog(albumState.getAlbumId());
					return true;
				} else if (item.getItemId() == ResourceIds.Ids.menu_reset_albumcover) {
					resetAlbumCover((Album)albumState);
					return true;
				} else if (item.getItemId() == ResourceIds.Ids.menu_remove_favorite) {

					try {
						// A slot is accepted when 0 ≤ index < getDisplayMode(); clearing stores 0
						// in it and redraws that slot.
						if (index >= 0 && index < PhotoSettings.getDisplayMode()) {
							// Clear favorite
							PhotoSettings.setFavorite(index, 0);

							photoView.setRenderSize(index);
							showTextResource(ResourceIds.Strings.remove_fav_success, true);
						} else {
							showTextResource(ResourceIds.Strings.err_remove_favorite, true);
						}

					} catch (Exception ex) {
						AppLog.logError(TAG, ex, null);
						showTextResource(ResourceIds.Strings.err_remove_favorite, true);
					}

					return true;

				} else if (item.getItemId() == ResourceIds.Ids.empty_trash) {
					promptEmptyTrash();
					return true;
				} else if (item.getItemId() == ResourceIds.Ids.menu_image_details) {
					loadImageInfo();
					return true;
				} else if (item.getItemId() == ResourceIds.Ids.menu_image_star) {
					// Starts marking in the open album and redraws; postInvalidate may be called
					// from the worker thread.
					actionMenuShown = true;
					PhotoUtil.runOnNewThread(new Runnable() {
						@Override
						public void run() {
							photoView.postInvalidate();
						}
					});
					return true;
				} else if (item.getItemId() == ResourceIds.Ids.menu_image_sendback) {
					photoView.moveLastToFirst();
					return true;
				}
			}
		} catch (Exception ex) {
			AppLog.logError(TAG, ex, null);
		}
		return super.onContextItemSelected(item);
	}
	
	// Keeps the menu for onKeyDown and builds the gallery menu in the album list (single mode) or
	// the grid menu otherwise. When isBntv250 is true, a layout factory also builds the
	// framework's menu item views itself so it can set their background colour.
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		try {
			optionsMenuHelper.setMenu(menu);
			
			if (photoView != null && photoView.isSingleMode()) {
				buildOptionsMenu(menu, 1);
			} else {
				buildOptionsMenu(menu, 0);
			}

			// give the overflow menu items a custom background through a layout factory
			if(PhotoSettings.isBntv250())
			{
				getLayoutInflater().setFactory(new LayoutInflater.Factory()
				{
					@Override
					public View onCreateView(String name, Context context, AttributeSet attrs)
					{
						// Only this framework class is built here; returning null lets the
						// inflater create every other view the usual way.
						if(!name.equalsIgnoreCase("com.android.internal.view.menu.ListMenuItemView"))
						{
							return null;
						}
						if(ViewPhotoList.menuItemViewClass == null)
						{
							try
							{
								ViewPhotoList.menuItemViewClass = getClassLoader().loadClass(name);
							}
							catch(ClassNotFoundException e)
							{
								return null;
							}
						}
						if(ViewPhotoList.menuItemViewClass == null)
						{
							return null;
						}
						if(ViewPhotoList.reflectConstructor == null)
						{
							try
							{
								ViewPhotoList.reflectConstructor = ViewPhotoList.menuItemViewClass.getConstructor(constructorArgTypes);
							}
							catch(SecurityException | NoSuchMethodException e)
							{
								return null;
							}
						}
						if(ViewPhotoList.reflectConstructor == null)
						{
							return null;
						}
						View itemView = null;
						try
						{
							// Builds the view through the cached constructor; any reflection
							// failure returns null so default inflation takes over.
							itemView = (View) ViewPhotoList.reflectConstructor.newInstance(new Object[] { context, attrs });
							if(itemView == null)
							{
								return null;
							}
						}
						catch(IllegalArgumentException | InstantiationException | IllegalAccessException | InvocationTargetException e)
						{
							return null;
						}
						final View view = itemView;
						// set the color on a later pass of the message loop
						new Handler().post(new Runnable()
						{
							@Override
							public void run()
							{
								try
								{
									view.setBackgroundColor(getResources().getColor(ResourceIds.Colors.dark_aqua));
								}
								catch(ClassCastException e)
								{
								}
							}
						});
						return itemView;
					}
				});
			}
		} catch (Exception ex) {
			AppLog.logError(TAG, ex, null);
		}
		return true;
	}

	// Posts message 27 with the dialog type, so a worker thread such as the one in verifyStorage
	// can open a dialog on the main thread.
	static void showDialogOfType(ViewPhotoList list, int dialogType) {
		Bundle bundle = new Bundle();
		bundle.putInt("dialog_type", dialogType);
		PhotoUtil.sendBundleMessage(list.handler, 27, bundle, 0);
	}

	// invalidateOptionsMenu exists from API 11, so the refresh is posted only on Honeycomb or
	// later; older versions prepare the menu each time it opens.
	private void sendDelayedRefresh() {
		if (PhotoSettings.isHoneycombOrLater()) {
			PhotoUtil.sendDelayedMessage( handler, MESSAGE_DELAYED_REFRESH, 0);
		}
	}

	// Opens the slideshow delay choices as a popup. A chosen delay of n seconds sets the interval
	// to n × 1000 ms, so 7 gives 7000; an item that is no delay, or no slideshow, shows an invalid
	// text.
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void onSlideshowDelayActionViewClick(View view) {
		if (PhotoSettings.isHoneycombOrLater()) {
			PopupMenu popup = new PopupMenu(this, view);
			MenuInflater inflater = popup.getMenuInflater();
			inflater.inflate(ResourceIds.Menus.ss_delay_submenu, popup.getMenu());
			popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
				public boolean onMenuItemClick(MenuItem item) {
					try {
						int seconds = getSlideshowDelaySeconds(item);
						if (seconds > 0 && slideshow != null) {
							slideshow.setIntervalMs(seconds * 1000);
							ViewPhotoList.showInfoText(ViewPhotoList.this, getString(ResourceIds.Strings.menu_ss_change, seconds));
							return true;
						}
					} catch (Exception ex) {
						AppLog.logError(TAG, ex, null);
					}
					ViewPhotoList.showErrorResource(ViewPhotoList.this, ResourceIds.Strings.menu_ss_invalid);
					return true;
				}
			});
			popup.show();
		}
	}

	// Builds the action popup for the current mode: the gallery album submenu in the album list;
	// otherwise an image or trash submenu chosen by the last opened image, or with no image by the
	// trash album and marking state, falling back to the album submenu. Clicks go to
	// handlePhotoMenuItem.
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void onAlbumActionViewClick(View view) {
		if (PhotoSettings.isHoneycombOrLater()) {
			PopupMenu popup = new PopupMenu(this, view);
			boolean singleMode = photoView.isSingleMode();
			MenuInflater inflater = popup.getMenuInflater();
			Menu menu = popup.getMenu();
			if (singleMode) {
				inflater.inflate(ResourceIds.Menus.gallery_album_submenu, menu);
				updateMultiSelectMenu(menu);

			} else {
				PhotoRenderer image = photoView.getLastImage();
				
				if (image != null) {
					if (image.isProviderSource() || image.isFileThumbnailSource()) {
						inflater.inflate(ResourceIds.Menus.grid_image_submenu, menu);
						updateImageMenuVisibility(menu);
					} else if (image.isInTrash()) {
						inflater.inflate(ResourceIds.Menus.grid_trash_submenu, menu);
						updateImageMenuVisibility(menu);
					}
					else {
						inflater.inflate(ResourceIds.Menus.grid_image_submenu, menu);
						updateImageMenuVisibility(menu);
					}
				} else {
					if (photoView.getAlbum().isSpecialId()) {
						inflater.inflate(ResourceIds.Menus.grid_trash_submenu, menu);
						updateImageMenuVisibility(menu);
					} else if (actionMenuShown){
						inflater.inflate(ResourceIds.Menus.grid_image_submenu, menu);
						updateImageMenuVisibility(menu);
					} else {
						inflater.inflate(ResourceIds.Menus.grid_album_submenu, menu);
					}

				}
			}

			popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
				public boolean onMenuItemClick(MenuItem item) {
					try {
						handlePhotoMenuItem(item);
					} catch (Exception ex) {
						AppLog.logError(TAG, ex, null);
					}
					return true;
				}
			});
			popup.show();
		}
	}

	// Only the gallery menu holds mark_gallery, so its presence tells which of the two menus is
	// built right now.
	private final static boolean hasGalleryMenu(Menu menu) {
			return (menu != null && menu.findItem(ResourceIds.Ids.mark_gallery) !=  null);
	}

	// Mode 0 builds the grid menu with three action submenus, for albums, images and trash, plus
	// the slideshow delay submenu; mode 1 builds the gallery menu with one album submenu. On
	// Honeycomb or later the submenus become action views that open popups. The submenu ids are
	// the random ids from onCreate.
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void buildOptionsMenu(Menu menu, int mode) {
		SubMenu subMenu = null;
		MenuItem actionMenuItem = null;
		MenuInflater inflater = getMenuInflater();
		if (mode == 0) {	//album grid mode
			inflater.inflate(ResourceIds.Menus.grid_menu, menu);
			
			subMenu = menu.addSubMenu(ResourceIds.Ids.menu_album_group, albumMenuId, 15, ResourceIds.Strings.menu_actions);
			inflater.inflate(ResourceIds.Menus.grid_album_submenu, subMenu);
			
			SubMenu imageSubMenu = menu.addSubMenu(Menu.NONE, imageMenuId, 15, ResourceIds.Strings.menu_actions);
			inflater.inflate(ResourceIds.Menus.grid_image_submenu, imageSubMenu);
			actionMenuItem = imageSubMenu.getItem();
			actionMenuItem.setIcon(ResourceIds.Drawables.ic_actions);

			imageSubMenu = menu.addSubMenu(Menu.NONE, savedPosition, 15, ResourceIds.Strings.menu_actions);
			inflater.inflate(ResourceIds.Menus.grid_trash_submenu, imageSubMenu);
			MenuItem trash = imageSubMenu.getItem();
			trash.setIcon(ResourceIds.Drawables.ic_actions);
			
			imageSubMenu = menu.addSubMenu(ResourceIds.Ids.menu_slideshow_group, Menu.NONE, 55, ResourceIds.Strings.menu_slideshow_delay);
			inflater.inflate(ResourceIds.Menus.ss_delay_submenu, imageSubMenu);
			MenuItem delay = imageSubMenu.getItem();
			delay.setIcon(ResourceIds.Drawables.ic_slower);
			if (PhotoSettings.isHoneycombOrLater()) {
				delay.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
				delay.setActionView(ResourceIds.Layouts.slideshow_delay_action_view);
				actionMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
				actionMenuItem.setActionView(ResourceIds.Layouts.album_action_view);
				trash.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
				trash.setActionView(ResourceIds.Layouts.album_action_view);
			}
		} else {
			inflater.inflate(ResourceIds.Menus.gallery_menu, menu);
			subMenu = menu.addSubMenu(Menu.NONE, albumMenuId, 19, ResourceIds.Strings.menu_actions);
			inflater.inflate(ResourceIds.Menus.gallery_album_submenu, subMenu);
		}
		// subMenu is the album submenu in both modes, so this icon and action view apply to it.
		actionMenuItem = subMenu.getItem();
		actionMenuItem.setIcon(ResourceIds.Drawables.ic_actions);

		if (PhotoSettings.isHoneycombOrLater()) {
			actionMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
			actionMenuItem.setActionView(ResourceIds.Layouts.album_action_view);
		}
	}

	// While marking, shows the multi-album action group and the unmark item; otherwise only the
	// mark item.
	private void updateMultiSelectMenu(Menu menu) {
		if (multiSelectMode) {
			menu.setGroupVisible(ResourceIds.Ids.menu_gallery_multi_action_group, true);
			menu.findItem(ResourceIds.Ids.mark_gallery).setVisible(false);
			menu.findItem(ResourceIds.Ids.unmark_gallery).setVisible(true);
		} else {
			menu.setGroupVisible(ResourceIds.Ids.menu_gallery_multi_action_group, false);
			menu.findItem(ResourceIds.Ids.mark_gallery).setVisible(true);
			menu.findItem(ResourceIds.Ids.unmark_gallery).setVisible(false);
		}
	}

	// Sets visible items for the last opened image: provider and file thumbnail sources show the
	// normal and single actions without save, trash items show details and undelete, others only
	// save. With no image, the trash album shows undelete while marking, and other albums show the
	// multi-item actions while marking.
	private void updateImageMenuVisibility(Menu menu) {
		
		PhotoRenderer image = photoView.getLastImage();
		if (image != null) {
			if (image.isProviderSource() || image.isFileThumbnailSource()) {
				menu.findItem(ResourceIds.Ids.menu_save_photo).setVisible(false);
				menu.setGroupVisible(ResourceIds.Ids.menu_image_normal_action_group, true);
				menu.setGroupVisible(ResourceIds.Ids.menu_image_single_action_group, true);
				menu.setGroupVisible(ResourceIds.Ids.menu_image_multi_action_group, false);
			} else if (image.isInTrash()) {
				menu.findItem(ResourceIds.Ids.mark_thumbnail).setVisible(false);
				menu.findItem(ResourceIds.Ids.unmark_thumbnail).setVisible(false);
				menu.findItem(ResourceIds.Ids.menu_trash_image_details).setVisible(true);
				menu.findItem(ResourceIds.Ids.menu_trash_undelete).setVisible(true);
			}
			else {
				menu.findItem(ResourceIds.Ids.menu_save_photo).setVisible(true);
				menu.setGroupVisible(ResourceIds.Ids.menu_image_normal_action_group, false);
				menu.setGroupVisible(ResourceIds.Ids.menu_image_single_action_group, false);
				menu.setGroupVisible(ResourceIds.Ids.menu_image_multi_action_group, false);
			}
		} else {

			if (photoView.getAlbum().isSpecialId()) {
				menu.findItem(ResourceIds.Ids.menu_trash_image_details).setVisible(false);
				if (actionMenuShown) {
					menu.findItem(ResourceIds.Ids.mark_thumbnail).setVisible(false);
					menu.findItem(ResourceIds.Ids.unmark_thumbnail).setVisible(true);
					menu.findItem(ResourceIds.Ids.menu_trash_undelete).setVisible(true);
				} else {
					menu.findItem(ResourceIds.Ids.mark_thumbnail).setVisible(true);
					menu.findItem(ResourceIds.Ids.unmark_thumbnail).setVisible(false);
					menu.findItem(ResourceIds.Ids.menu_trash_undelete).setVisible(false);
				}

			} else if (actionMenuShown){
				menu.findItem(ResourceIds.Ids.menu_save_photo).setVisible(false);
				menu.setGroupVisible(ResourceIds.Ids.menu_image_normal_action_group, true);
				menu.setGroupVisible(ResourceIds.Ids.menu_image_single_action_group, false);
				menu.setGroupVisible(ResourceIds.Ids.menu_image_multi_action_group, true);
			}
		}
	}
	
	// Rebuilds the menu when the built one does not match the mode, then sets visibility. In the
	// grid, slideshow mode shows only the slideshow items; an open image shows the image or trash
	// submenu by its source; otherwise the trash album shows the trash submenu and other albums
	// show the album group or, while marking, the image submenu. Before Honeycomb the submenu
	// items are updated here; later versions update them when the popup opens.
	private void updateOptionsMenu(Menu menu) {
		try {
			boolean isWideScreen = PhotoSettings.isHoneycombOrLater();
			
			if (photoView.isSingleMode()) {
				if (!hasGalleryMenu(menu)) {
					menu.clear();
					buildOptionsMenu(menu, 1);
				}
				menu.findItem(ResourceIds.Ids.settings).setVisible(true);
				if (!isWideScreen) {
					SubMenu subMenu = menu.findItem(albumMenuId).getSubMenu();
					updateMultiSelectMenu(subMenu);
				}
			} else {	// Grid Mode
				if (hasGalleryMenu(menu)) {
					menu.clear();
					buildOptionsMenu(menu, 0);
				}
				MenuItem actionMenuItem = menu.findItem(imageMenuId);
				MenuItem trash = menu.findItem(savedPosition);
				Album album = null;
				PhotoRenderer image = photoView.getLastImage();
				if (photoView.isSelectMode()) {
					menu.setGroupVisible(ResourceIds.Ids.menu_slideshow_group, true);
					actionMenuItem.setVisible(false);
					trash.setVisible(false);
					menu.setGroupVisible(ResourceIds.Ids.menu_album_group, false);
					menu.findItem(ResourceIds.Ids.settings).setVisible(false);
					menu.findItem(ResourceIds.Ids.menu_search).setVisible(false);
					menu.findItem(ResourceIds.Ids.menu_camera).setVisible(false);
					// A pending message 21, the next-slide step, means the slideshow is playing,
					// so pause is offered instead of play.
					if (handler.hasMessages(21)) {
						menu.findItem(ResourceIds.Ids.menu_slideshow_play).setVisible(false);
						menu.findItem(ResourceIds.Ids.menu_slideshow_pause).setVisible(true);
					} else {
						menu.findItem(ResourceIds.Ids.menu_slideshow_play).setVisible(true);
						menu.findItem(ResourceIds.Ids.menu_slideshow_pause).setVisible(false);
					}
					// State 1, the multi-album slideshow, hides the item that starts it.
					if (slideshow.getState() == 1) {
						menu.findItem(ResourceIds.Ids.menu_slideshow_multiple).setVisible(false);
					}
				} else if (image != null) {
					menu.findItem(ResourceIds.Ids.settings).setVisible(true);
					menu.setGroupVisible(ResourceIds.Ids.menu_album_group, false);
					menu.setGroupVisible(ResourceIds.Ids.menu_slideshow_group, false);

					if (image.isProviderSource()) {
						actionMenuItem.setVisible(true);
						if (!isWideScreen) {
							SubMenu subMenu = actionMenuItem.getSubMenu();
							updateImageMenuVisibility(subMenu);
						}
						trash.setVisible(false);
					} else if (image.isFileThumbnailSource()) {
						actionMenuItem.setVisible(true);
						if (!isWideScreen) {
							SubMenu subMenu = actionMenuItem.getSubMenu();
							updateImageMenuVisibility(subMenu);
						}
						trash.setVisible(false);
					} else if (image.isInTrash()) {
						actionMenuItem.setVisible(false);
						trash.setVisible(true);
						if (!isWideScreen) {
							SubMenu subMenu = trash.getSubMenu();
							updateImageMenuVisibility(subMenu);
						}
						
					} 
					else {
						if (MediaStoreUris.isFileImageType(image.getSourceType()) || MediaStoreUris.isUnknownType(image.getSourceType())) {
							actionMenuItem.setVisible(true);
							if (!isWideScreen) {
								SubMenu subMenu = actionMenuItem.getSubMenu();
								updateImageMenuVisibility(subMenu);
							}
						} else {
							actionMenuItem.setVisible(false);
						}
						trash.setVisible(false);
					}
				} else {	
					menu.findItem(ResourceIds.Ids.settings).setVisible(true);
					menu.setGroupVisible(ResourceIds.Ids.menu_slideshow_group, false);
					if (photoView.getAlbum().isSpecialId()) {
						menu.setGroupVisible(ResourceIds.Ids.menu_album_group, false);
						actionMenuItem.setVisible(false);
						trash.setVisible(true);
						if (!isWideScreen) {
							SubMenu subMenu = trash.getSubMenu();
							updateImageMenuVisibility(subMenu);
						}
					} else {
						trash.setVisible(false);	
						if (actionMenuShown) {
							menu.setGroupVisible(ResourceIds.Ids.menu_album_group, false);
							actionMenuItem.setVisible(true);
							if (!isWideScreen) {
								SubMenu subMenu = actionMenuItem.getSubMenu();
								updateImageMenuVisibility(subMenu);
							}
						} else {
							menu.setGroupVisible(ResourceIds.Ids.menu_album_group, true);
							actionMenuItem.setVisible(false);
						}
					}
				}

				// Once the album data is ready, the album submenu's header shows the open album's
				// name.
				if (photoAdapter != null && photoAdapter.isAlbumCacheReady()) {

					album = photoView.getAlbum();

					AlbumState albumState = photoAdapter.getAlbumAt(album.getAlbumId());
					if (albumState != null) {
						SubMenu subMenu = menu.findItem(albumMenuId).getSubMenu();
						if (subMenu != null) {
							subMenu.setHeaderTitle(albumState.name);
						}
					}
				}
			}
			// Before Honeycomb search and camera are left out of the menu, since showControls and
			// showNavigation show them as on-screen buttons.
			if(!isWideScreen) {
				menu.findItem(ResourceIds.Ids.menu_search).setVisible(false);
				menu.findItem(ResourceIds.Ids.menu_camera).setVisible(false);
			}

			if (!PhotoSettings.isCameraButtonOn() || !PhotoSettings.hasCamera()) {
				menu.findItem(ResourceIds.Ids.menu_camera).setVisible(false);
			}

		} catch (Exception ex) {
			AppLog.logError(TAG, ex, null);
		}
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		updateOptionsMenu(menu);
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onOptionsMenuClosed(Menu menu) {
		super.onOptionsMenuClosed(menu);
	}

    /** Called when an options item is clicked. */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        try {
            if (item.getItemId() == ResourceIds.Ids.quickstart) {
                openQuickStart();
                return true;
            } else if (item.getItemId() == ResourceIds.Ids.settings) {

                // Preferences stuff
                try {
                    // Settings open with request 5; an OK result reloads the gallery.
                    Intent prefIntent = new Intent(ViewPhotoList.this, EditPreferences.class);
                    prefIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivityForResult(prefIntent, 5);
                } catch (Exception e) {
                    AppLog.logError("ViewPhotoList", e, null);
                }
                return true;
            } else if (item.getItemId() == ResourceIds.Ids.exit) {
                finish();
                return true;
            } else if (item.getItemId() == ResourceIds.Ids.menu_search) { // search
                PhotoUtil.sendStringMessage(handler, 25, "");
                return true;
            } else if (item.getItemId() == ResourceIds.Ids.menu_camera) { // open camera
                openCamera();
                return true;
            } else if (handlePhotoMenuItem(item)) {
                return true;
            } else if (item.getItemId() == ResourceIds.Ids.refresh_thumbnails) { // scan for changes in the current album only
                try {
                    AlbumState albInfo = photoAdapter.getAlbumAt(photoView.getAlbum().getAlbumId());
                    if (albInfo != null) {
                        MediaItem item1 = null;
                        if (albInfo.isLocked()) {
                            if (MediaStoreUris.isProviderType(albInfo.lockMode)) {
                                item1 = photoAdapter.createItem(albInfo.lockToken, albInfo.lockLevel, albInfo.lockMode);
                            }
                        }
                        if (item1 == null || item1.filePath == null || item1.filePath.trim().length() <= 0) {
                            refreshCurrentAlbum(); // simple refresh
                        } else {
                            // get the directory
                            final File file = new File(item1.filePath);
                            final File folder = file.getParentFile();

                            ArrayList<String> scanDirs = new ArrayList<>();
                            scanDirs.add(folder.getCanonicalPath());
                            scanNewFiles(scanDirs, true);
                        }
                    }
                } catch (Exception e) {
                    AppLog.logError("ViewPhotoList", e, null);
                }
                return true;
            } else if (item.getItemId() == ResourceIds.Ids.refresh_gallery) { // refresh
                // Resets the album windows and reloads the album list from its start.
                pauseLoader();
                loadAt(0);
                return true;
            } else if (item.getItemId() == ResourceIds.Ids.power_mode) {
                // Fish eye mode: the layout is marked overridden and the shared page bitmap
                // dropped before a full reload; an eligible first use unlocks the feature with
                // dialog 4, otherwise a toast names the limit.
                if (!PhotoSettings.isFishEyeActive()) {
                    AppStatsManager.recordMiscTwo();

                    PhotoSettings.markLayoutOverride();
                    ThumbnailPage.recycleSharedBitmap();

                    if (!FeatureFlags.isFevEnabled() && FeatureFlags.isMiscFeatureUnlocked()) {
                        FeatureFlags.enableFev();

                        // inform user
                        buildDialog(4, getString(ResourceIds.Strings.unlock_fisheye_dialog_message), null);
                    } else {
                        showTextResource(ResourceIds.Strings.fish_eye_mode_limit, false);
                    }
                    hideControls();
                    loadDefault();
                } else {
                    showTextResource(ResourceIds.Strings.fish_eye_mode_already_on, true);
                }
                return true;
            } else if (item.getItemId() == ResourceIds.Ids.menu_32bit_color) {
                // 32-bit colour: an eligible first use unlocks it with dialog 4; otherwise dialog
                // 13 explains the feature and a toast names its limit.
                if (!PhotoSettings.isUse32bit()) {
                    AppStatsManager.recordMaxColor();

                    PhotoSettings.markMultiOverride();

                    if (!FeatureFlags.isI32bEnabled() && FeatureFlags.isI32bEligible()) {
                        FeatureFlags.enableI32b();

                        // inform user
                        buildDialog(4, getString(ResourceIds.Strings.unlock_i32bit_dialog_message), null);
                    } else {
                        buildDialog(13, getString(ResourceIds.Strings.image_32bit_info), null);
                        showTextResource(ResourceIds.Strings.image_32bit_color_limit, false);
                    }
                    return true;
                } else {
                    showTextResource(ResourceIds.Strings.image_32bit_color_already_on, true);
                    return true;
                }
            } else if (item.getItemId() == android.R.id.home) {
                // When handleBackPress() reports no up target, the activity just finishes.
                if (!handleBackPress()) {
                    finish();
                }
                return true;
            } else if (item.getItemId() == ResourceIds.Ids.menu_slideshow_stop) {
                stopSlideshow();
                return true;
            } else if (item.getItemId() == ResourceIds.Ids.menu_slideshow_shuffle) {
                try {
                    if (slideshow != null) {
                        slideshow.shuffle();
                    } else {
                        showTextResource(ResourceIds.Strings.err_slideshow_op, true);
                    }
                } catch (Exception e) {
                    showTextResource(ResourceIds.Strings.err_slideshow_op, true);
                }

                return true;
            } else if (item.getItemId() == ResourceIds.Ids.menu_slideshow_pause) {
                // Pause and play also set the controller's paused flag before the schedule
                // changes.
                slideshow.setPaused(true);
                pauseSlideshow();
                return true;
            } else if (item.getItemId() == ResourceIds.Ids.menu_slideshow_play) {
                slideshow.setPaused(false);
                resumeSlideshow();
                return true;
            } else if (item.getItemId() == ResourceIds.Ids.menu_slideshow_multiple) {
                buildDialog(12, null, null);
                return true;
            } else if (item.getItemId() == ResourceIds.Ids.debug) {
                buildDialog(17, null, null);
                return true;
            } else if (item.getItemId() == ResourceIds.Ids.media_finder) {
                // Opens the media finder with the album list and, for a locked provider album, the
                // folder of its lock item as the starting directory; its result comes back as
                // request 10.
                try {
                    AppStatsManager.recordFinderStart();
                    final Intent fileIntent = new Intent(ViewPhotoList.this, ViewDirectories.class);
                    fileIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    fileIntent.putExtras(photoAdapter.getAlbumBundle());
                    try {
                        AlbumState albInfo = photoAdapter.getAlbumAt(photoView.getAlbum().getAlbumId());
                        if (albInfo != null) {
                            MediaItem item1 = null;
                            if (albInfo.isLocked()) {
                                if (MediaStoreUris.isProviderType(albInfo.lockMode)) {
                                    item1 = photoAdapter.createItem(albInfo.lockToken, albInfo.lockLevel, albInfo.lockMode);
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
            } else if (item.getItemId() == ResourceIds.Ids.media_scanner) {
                rescanMedia();
                return true;
            } else if (item.getItemId() == ResourceIds.Ids.debug_dialog_processing) {
                buildDialog(3, null, null);
                return true;
            } else if (item.getItemId() == ResourceIds.Ids.debug_bg_scan) {
                ArrayList<String> files = new ArrayList<>();
                files.add("/system");
                scanNewFiles(files, false);
                return true;
            } else if (item.getItemId() == ResourceIds.Ids.debug_dialog_unlock) {
                buildDialog(4, getString(ResourceIds.Strings.unlock_album_shuffle_dialog_message), null);
                return true;
            } else if (item.getItemId() == ResourceIds.Ids.debug_dialog_welcome) {
                buildDialog(10, null, null);
                return true;
            } else if (item.getItemId() == ResourceIds.Ids.debug_dialog_whats_new) {
                buildDialog(20, null, null);
                return true;
            } else if (item.getItemId() == ResourceIds.Ids.debug_unlock) {
                Locker.createLocker("LOCKER_PASSWORD_PLACEHOLDER", "Dog", "Cat");
                return true;
            }
            // Remaining items may be slideshow delays: one sets the interval to its seconds × 1000
            // ms. Items that are no delay go to the superclass.
            int delay = getSlideshowDelaySeconds(item);
            if (delay > 0) {
                if (slideshow != null) {
                    slideshow.setIntervalMs(delay * 1000);
                    postText(getString(ResourceIds.Strings.menu_ss_change, delay), true);
                    return true;
                }
            } else {
                return super.onOptionsItemSelected(item);
            }
        } catch (Exception e) {
            AppLog.logError("ViewPhotoList", e, null);
            showTextResource(ResourceIds.Strings.err_option_menu_item, true);
        }
        return super.onOptionsItemSelected(item);
    }

    /** Returns the slideshow delay in seconds chosen by the item, or 0 if it is no delay item. */
    private static int getSlideshowDelaySeconds(MenuItem item) {
        int delaySeconds = 0;
        if (item.getItemId() == ResourceIds.Ids.ss_delay_2) {
            delaySeconds = 2;
        } else if (item.getItemId() == ResourceIds.Ids.ss_delay_3) {
            delaySeconds = 3;
        } else if (item.getItemId() == ResourceIds.Ids.ss_delay_5) {
            delaySeconds = 5;
        } else if (item.getItemId() == ResourceIds.Ids.ss_delay_7) {
            delaySeconds = 7;
        } else if (item.getItemId() == ResourceIds.Ids.ss_delay_10) {
            delaySeconds = 10;
        } else if (item.getItemId() == ResourceIds.Ids.ss_delay_30) {
            delaySeconds = 30;
        } else if (item.getItemId() == ResourceIds.Ids.ss_delay_60) {
            delaySeconds = 60;
        }
        return delaySeconds;
    }

    // Handles the items shared by the options menu and the action popups; returns false for any
    // other item so onOptionsItemSelected can go on.
    private boolean handlePhotoMenuItem(android.view.MenuItem item) {
        if (item.getItemId() == ResourceIds.Ids.mark_thumbnail) {
            photoView.setMultiSelect(true);
            showActionMenu();
        } else if (item.getItemId() == ResourceIds.Ids.unmark_thumbnail) {
            hideSelectionOverlay();
            showTextResource(ResourceIds.Strings.multiselect_off, true);
        } else if (item.getItemId() == ResourceIds.Ids.mark_gallery) {
            startMultiSelect();
        } else if (item.getItemId() == ResourceIds.Ids.unmark_gallery) {
            exitMultiSelect(true);
        } else if (item.getItemId() == ResourceIds.Ids.menu_save_photo) {
            // Saving depends on the last image's source: provider images are already in the media
            // store and are only reported saved, file images go to saveFramesTo with no folder,
            // and items of unknown type ask for a destination with pendingAction 1. Any other case
            // shows a save error.
            boolean saveApproved = false;
            try {
                PhotoRenderer lastImage = this.photoView.getLastImage();
                if (lastImage != null) {
                    int iStoreType = lastImage.getSourceType();
                    if (MediaStoreUris.isProviderType(iStoreType)) {
                        showTextResource(ResourceIds.Strings.save_ok, true);
                        saveApproved = true;
                    } else if (MediaStoreUris.isFileType(iStoreType)) {
                        MediaItem item1 = new MediaItem(lastImage.getUri(), iStoreType, (short) 0);
                        albumItems = new MediaItem[]{item1};
                        saveFramesTo((File) null);
                        saveApproved = true;
                    } else if (MediaStoreUris.isUnknownType(iStoreType)) {
                        MediaItem item1 = new MediaItem(lastImage.getUri(), iStoreType, (short) 0);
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
                showTextResource(ResourceIds.Strings.save_error, true);
            }
        } else if (item.getItemId() == ResourceIds.Ids.menu_slideshow) {
            // Starts the single-album slideshow: state 0, interval from settings, screen kept on,
            // menu refreshed and message 39 to hide the action bar.
            if (slideshow != null) {
                hideControls();
                hideSelectionOverlay();
                slideshow.setState(0);
                slideshow.setIntervalMs(PhotoSettings.getSlideshowDelay());
                slideshow.start();
                setKeepScreenOn(true);
                sendDelayedRefresh();
                PhotoUtil.sendDelayedMessage(handler, 39, 0);
            } else {
                showTextResource(ResourceIds.Strings.err_slideshow_op, true);
            }
            AppStatsManager.recordSlideshowSingle();
        } else if (item.getItemId() == ResourceIds.Ids.menu_share_photos) {
            // While marking, shares the marked items; otherwise the open items, or albumItems as
            // it stands when no image is open.
            if (actionMenuShown) {
                startShareMarked(false);
            } else {
                final PhotoRenderer srcImage = photoView.getLastImage();
                if (srcImage != null) {
                    albumItems = photoView.getOpenItems();
                }
                checkShareAllowed(false);
            }
        } else if (item.getItemId() == ResourceIds.Ids.menu_powershare_photos) {
            buildDialog(18, null, null);
        } else if (item.getItemId() == ResourceIds.Ids.menu_delete_photos) {
            if (actionMenuShown) {
                confirmDeleteFrames();
            } else {
                PhotoRenderer srcImage = photoView.getLastImage();
                if (srcImage != null) {
                    albumItems = photoView.getOpenItems();
                }
                // The dialog body states how many items go to the trash.
                buildDialog(2
                    , getString(ResourceIds.Strings.delete_dialog_body, albumItems.length)
                    , null);
            }
        } else if (item.getItemId() == ResourceIds.Ids.menu_rotate_photos) {
            if (actionMenuShown) {
                checkMarkedFrames();
            } else {
                buildDialog(8, null, null);
            }
        } else if (item.getItemId() == ResourceIds.Ids.menu_crop_photo) {
            // Crop works on the last image: provider images by a content URI built from the type's
            // base URI and the page index, others by their stored URI. Background work stops and
            // images are released before the crop activity starts with request 8.
            Uri contentUri = null;

            try {
                AppStatsManager.recordCrop();
                PhotoRenderer lastImage = this.photoView.getLastImage();
                if (lastImage != null) {
                    int iStoreType = lastImage.getSourceType();
                    if (MediaStoreUris.isProviderType(iStoreType)) {
                        contentUri = ContentUris.withAppendedId(MediaStoreUris.uriForType(iStoreType), lastImage.getPageIndex());
                    } else {
                        // pass file paths
                        contentUri = Uri.parse(lastImage.getUri());
                    }
                }

                final Intent cropIntent = new Intent(ViewPhotoList.this, CropImage.class);
                cropIntent.setData(contentUri);
                cancelBackgroundTasks();
                refreshView();
                startActivityForResult(cropIntent, 8);
            } catch (Exception e) {
                AppLog.logError("ViewPhotoList", e, null);
                showTextResource(ResourceIds.Strings.crop_error, true);
            }
        } else if (item.getItemId() == ResourceIds.Ids.set_wallpaper) {
            // Wallpaper from the menu opens dialog 14 with exitOnCancel false, so a cancelled crop
            // keeps the gallery open.
            PhotoRenderer lastImage = this.photoView.getLastImage();
            if (lastImage != null) {
                Uri contentUri = null;
                if (MediaStoreUris.isProviderType(lastImage.getSourceType())) {
                    contentUri = ContentUris.withAppendedId(MediaStoreUris.uriForType(lastImage.getSourceType()), lastImage.getPageIndex());
                } else {
                    contentUri = Uri.parse(lastImage.getUri());
                }
                showWallpaperCropper(contentUri, false);
            } else {
                showTextResource(ResourceIds.Strings.err_set_wallpaper_from_options, true);
            }
        } else if (item.getItemId() == ResourceIds.Ids.set_albumcover) {
            // The cover job (ViewPhotoList$82) runs off the UI thread. photoView is read from the worker thread,
            // which is one reason the field is volatile.
            PhotoUtil.runOnNewThread(new Runnable() { // non-blocking call
                @Override
                public void run() {
                    final PhotoRenderer lastImage = photoView.getLastImage();
                    if (lastImage != null) {
                        final Uri uri;
                        if (MediaStoreUris.isProviderType(lastImage.getSourceType())) {
                            uri = ContentUris.withAppendedId(MediaStoreUris.uriForType(lastImage.getSourceType()), lastImage.getPageIndex());
                        } else {
                            uri = Uri.parse(lastImage.getUri());
                        }
                        new ViewPhotoList$82(ViewPhotoList.this).run();
                    }
                }
            });
        } else if (item.getItemId() == ResourceIds.Ids.menu_image_details || item.getItemId() == ResourceIds.Ids.menu_trash_image_details) {
            loadImageInfo();
        } else if (item.getItemId() == ResourceIds.Ids.menu_edit_image_metadata) {
            PhotoUtil.runOnNewThread(new Runnable() { // non-blocking call
                @Override
                public void run() {
                    new ViewPhotoList$77(ViewPhotoList.this).run();
                }
            });
        } else if (item.getItemId() == ResourceIds.Ids.menu_move_photos || item.getItemId() == ResourceIds.Ids.menu_trash_undelete) {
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
        } else if (item.getItemId() == ResourceIds.Ids.menu_shuffle_album) { // add/remove from album shuffle list
            // When sharing is not yet allowed, the use is counted, the setting forced and either
            // the shuffle feature unlocked with dialog 4 or explained with dialog 13. In every
            // case the album list is rebuilt and reloaded.
            if (!PhotoSettings.isShareAllowed()) {
                AppStatsManager.recordShuffle();
                PhotoSettings.setForceShare(true);
                // handle special case - unlock shuffle feature
                if (!FeatureFlags.isAshufEnabled() && FeatureFlags.isAshufEligible()) {
                    FeatureFlags.enableAshuf();

                    // inform user
                    buildDialog(4, getString(ResourceIds.Strings.unlock_album_shuffle_dialog_message), null);
                } else { // otherwise show info message
                    buildDialog(13, getString(ResourceIds.Strings.album_shuffle_info), null);
                    showTextResource(ResourceIds.Strings.album_shuffle_limit, false);
                }
            }
            photoAdapter.resetAlbums();
            startLoad(0, 0, 0, null, true, false, false);
        } else if (item.getItemId() == ResourceIds.Ids.selectAlbum) {
            showControls();
        } else if (item.getItemId() == ResourceIds.Ids.hideAlbum) {
            // check for multi-select mode
            if (multiSelectMode) {
                // With albums marked, dialog 21 also offers to include subfolders.
                final Bundle args = new Bundle();
                args.putBoolean("includeSubfolderOption", true);
                buildDialog(21, null, args);
            } else {
                buildDialog(21, null, null);
            }
        } else if (item.getItemId() == ResourceIds.Ids.unhideAlbum) { // show unhide single album dialog
            unhideAlbum(null);
        } else if (item.getItemId() == ResourceIds.Ids.unhideAllAlbumsTemp) { // show hidden albums in current session only
            // Shows hidden albums for this session only: the setting is suppressed once, tasks
            // stop and the gallery reloads, the album list from album 0 or the open album fresh.
            try {
                if (!PhotoSettings.isSuppressed()) {
                    PhotoSettings.suppress();

                    cancelBackgroundTasks();

                    pauseLoader();

                    // now load fresh
                    if (photoView.isSingleMode()) {
                        photoView.setAlbum(new Album(0));
                        loadAt(0);
                    } else {
                        loadItemFresh(photoView.getAlbum());
                    }
                    showTextResource(ResourceIds.Strings.unhide_all_temp_done, false);
                } else {
                    showTextResource(ResourceIds.Strings.unhide_all_already, true);
                }
            } catch (Exception e) {
                AppLog.logError("ViewPhotoList", e, null);
                showTextResource(ResourceIds.Strings.unhide_all_album_error, false);
            }
        } else if (item.getItemId() == ResourceIds.Ids.unhideAllAlbums) {
            // Unhides every album for good: clears the session suppression and the hidden list,
            // then reloads as in the temporary case.
            try {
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
                showTextResource(ResourceIds.Strings.unhide_all_done, false);
            } catch (Exception e) {
                AppLog.logError("ViewPhotoList", e, null);
                showTextResource(ResourceIds.Strings.unhide_all_album_error, true);
            }
        } else if (item.getItemId() == ResourceIds.Ids.unlockAllAlbumsTemp) { // show locked albums in current session only
            // A null password first tries the default one; verifyPassword asks through dialog 24
            // if that fails.
            verifyPassword((String) null);
        } else if (item.getItemId() == ResourceIds.Ids.setAsDefaultAlbums) {
            setDefaultAlbum(photoView.getAlbum().getAlbumId());
        } else if (item.getItemId() == ResourceIds.Ids.menu_reset_albumcover) {
            resetAlbumCover(photoView.getAlbum());
        } else if (item.getItemId() == ResourceIds.Ids.menu_delete_albums) {
            confirmDeleteAlbums();
        } else if (item.getItemId() == ResourceIds.Ids.menu_move_albums) {
            pendingAction = 0;
            buildDialog(7, null, null);
        } else if (item.getItemId() == ResourceIds.Ids.menu_edit_album_metadata) {
            showMetadataDialog(photoView.getAlbum().getAlbumId());
        } else if (item.getItemId() == ResourceIds.Ids.empty_trash || item.getItemId() == ResourceIds.Ids.menu_trash_empty_trash) {
            promptEmptyTrash();
        } else {
            return false;
        }
        return true;
    }

    // Opens dialog dialogType with no message and no extras.
    protected final void openDialog(int dialogType) {
        buildDialog(dialogType, null, null);
    }

    // Builds and shows dialog dialogId after dismissing the current one. message fills the body of
    // dialogs that take one, and extras carries the data of dialogs 13 to 25. Dialog 5 needs
    // currentAlbum, and dialogs 14, 15, 16, 19 and 25 read extras; a missing value shows an error
    // or is caught and logged.
    protected final void buildDialog(int dialogId, String message, Bundle extras) {
        try {
            if (activeDialog != null && activeDialog.isShowing()) activeDialog.dismiss();
            activeDialog = null;

            switch (dialogId) {

                case 1:
                    // dialog_nosd: construct MessageDialog
                    activeDialog = new MessageDialog.Builder(this)
                            .setDialogId(1)
                            .setTitle(R.string.nosd_dialog_header)
                            .setIcon(R.drawable.ic_warning)
                            .setMessage(R.string.nosd_dialog_body)
                            .setPositiveButton(R.string.nosd_dialog_btn_ok,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    })
                            .create();
                    break;

                // Item delete confirmation: yes moves albumItems to the trash through
                // moveFolderToTrash.
                case 2:
                    // dialog_delete: construct MessageDialog
                    activeDialog = new MessageDialog.Builder(this)
                            .setDialogId(2)
                            .setTitle(R.string.delete_dialog_title)
                            .setIcon(R.drawable.icon_delete)
                            .setMessage(message)
                            .setPositiveButton(R.string.delete_dialog_btn_yes,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                            moveFolderToTrash();
                                        }
                                    })
                            .setNegativeButton(R.string.delete_dialog_btn_no,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    })
                            .create();
                    break;

                // Scanning dialog: the negative button finishes the activity with RESULT_OK.
                case 3:
                    // dialog_scanning: construct MessageDialog
                    activeDialog = new MessageDialog.Builder(this)
                            .setDialogId(3)
                            .setTitle(R.string.scanning_dialog_header)
                            .setIcon(R.drawable.ic_warning)
                            .setMessage(R.string.scanning_dialog_body)
                            .setPositiveButton(R.string.scanning_dialog_btn_yes,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    })
                            .setNegativeButton(R.string.scanning_dialog_btn_no,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                            setResult(android.app.Activity.RESULT_OK);
                                            finish();
                                        }
                                    })
                            .create();
                    break;

                // Unlock notice: the positive button opens the market page when an intent can be
                // built for it.
                case 4:
                    // dialog_unlock: construct MessageDialog
                    activeDialog = new MessageDialog.Builder(this)
                            .setDialogId(4)
                            .setTitle(R.string.unlock_dialog_title)
                            .setIcon(R.drawable.mark_icon_glow)
                            .setMessage(message)
                            .setPositiveButton(R.string.btn_rate,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                            Intent marketIntent = PhotoUtil.createMarketIntent(getString(
                                                    R.string.market_id));
                                            if (marketIntent != null) {
                                                startActivity(marketIntent);
                                            }
                                        }
                                    })
                            .setNegativeButton(R.string.btn_close,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    })
                            .create();
                    break;

                // Move confirmation for the album tapped on screen: yes uses it; no cancels the
                // selection and closes the list and the search box.
                case 5:
                    // dialog_move: construct MessageDialog
                    if (currentAlbum != null) {
                        activeDialog = new MessageDialog.Builder(this)
                                .setDialogId(5)
                                .setTitle(R.string.move_dialog_title)
                                .setIcon(R.drawable.btn_maybe_pressed)
                                .setMessage(getString(R.string.move_dialog_body, currentAlbum.name))
                                .setPositiveButton(R.string.move_dialog_btn_yes,
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                                ViewPhotoList.useSelectedDestination(ViewPhotoList.this);
                                            }
                                        })
                                .setNegativeButton(R.string.move_dialog_btn_no,
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                                cancelDestinationSelection();
                                                hideControls();
                                                hideInput();
                                            }
                                        })
                                .create();
                    } else {
                        showTextResource(R.string.as_no_destination, true);
                    }
                    break;

                // Duplicates found by MoveTask: yes runs the same move again from currentInfo,
                // whose duplicate check MoveTask switched off, so existing names no longer hold
                // files back. This dialog reuses id 5.
                case 6:
                    // dialog_move_dup: construct MessageDialog
                    try {
                        activeDialog = new MessageDialog.Builder(this)
                                .setDialogId(5)
                                .setTitle(R.string.move_dup_dialog_title)
                                .setIcon(R.drawable.btn_maybe_pressed)
                                .setMessage(getString(R.string.move_dup_dialog_body, currentInfo.getDestAlbumName()))
                                .setPositiveButton(R.string.move_dup_dialog_btn_yes,
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                                startMoveOperation(currentInfo);
                                            }
                                        })
                                .setNegativeButton(R.string.move_dup_dialog_btn_no,
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                                cancelDestinationSelection();
                                                hideControls();
                                                hideInput();
                                            }
                                        })
                                .create();
                    } catch (Exception e) {
                        AppLog.logError("ViewPhotoList", e, null);
                        showTextResource(R.string.move_dup_err, true);
                    }
                    break;

                // Destination dialog: the positive button and Enter in the name box use the typed
                // name as a new folder, the negative button switches to tapping an album on
                // screen, and the neutral button only closes. The title names a save or a move
                // after pendingAction.
                case 7:
                    // dialog_move_destination: construct AlbumSelectDialog
                    int moveResId = pendingAction == 1 ? R.string.as_panel_title_save
                            : R.string.as_panel_title_move;
                    activeDialog = new AlbumSelectDialog.Builder(this)
                            .applyStyle()
                            .setTitle(getString(moveResId))
                            .setPositiveButton(new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    try {
                                        ViewPhotoList.useNewFolderDestination(ViewPhotoList.this, ((AlbumSelectDialog) dialog).getNameBox().getText().toString());
                                    } catch (Exception e) {
                                        AppLog.logError("ViewPhotoList", e, null);
                                        ViewPhotoList.showErrorResource(ViewPhotoList.this, R.string.move_none);
                                    }
                                }
                            })
                            .setKeyListener(new View.OnKeyListener() {
                                @Override
                                public boolean onKey(View v, int keyCode, KeyEvent event) {
                                    if (event.getAction() == KeyEvent.ACTION_DOWN
                                            && keyCode == KeyEvent.KEYCODE_ENTER
                                            && event.getRepeatCount() == 0) {
                                        try {
                                            activeDialog.dismiss();
                                            ViewPhotoList.useNewFolderDestination(ViewPhotoList.this, ((EditText) v).getText().toString());
                                            return true;
                                        } catch (Exception e) {
                                            AppLog.logError("ViewPhotoList", e, null);
                                        }
                                    }
                                    return false;
                                }
                            })
                            .setNegativeButton(new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    startDestinationSelection();
                                }
                            })
                            .setNeutralButton(new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                            .create();
                    break;

                // The rotation choices pass 90, 180 or 270 degrees to startEditTask.
                case 8:
                    // dialog_rotate: construct RotateDialog
                    activeDialog = new RotateDialog.Builder(this)
                            .applyStyle()
                            .setRotate90Listener(new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    try {
                                        ViewPhotoList.this.startEditTask(90);
                                    } catch (Exception e) {

                                        AppLog.logError("ViewPhotoList", e, null);
                                        ViewPhotoList.showErrorResource(ViewPhotoList.this, R.string.edit_none);
                                    }
                                }
                            })
                            .setRotate180Listener(new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    try {
                                        ViewPhotoList.this.startEditTask(180);
                                    } catch (Exception e) {
                                        AppLog.logError("ViewPhotoList", e, null);
                                        ViewPhotoList.showErrorResource(ViewPhotoList.this, R.string.edit_none);
                                    }
                                }
                            })
                            .setRotate270Listener(new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    try {
                                        ViewPhotoList.this.startEditTask(270);
                                    } catch (Exception e) {
                                        AppLog.logError("ViewPhotoList", e, null);
                                        ViewPhotoList.showErrorResource(ViewPhotoList.this, R.string.edit_none);
                                    }
                                }
                            })
                            .setNegativeListener(new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                            .create();
                    break;

                case 9:
                    // dialog_low_storage: construct MessageDialog
                    activeDialog = new MessageDialog.Builder(this)
                            .setDialogId(9)
                            .setTitle(R.string.low_storage_dialog_header)
                            .setIcon(R.drawable.ic_warning)
                            .setMessage(R.string.low_storage_dialog_body)
                            .setPositiveButton(R.string.low_storage_dialog_btn_yes,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    })
                            .create();
                    break;

                // Welcome: OK records that it was shown, which also lets verifyStorage show its
                // missing-storage dialog from then on.
                case 10:
                    // dialog_welcome: construct MessageDialog with icon, title, ok button
                    activeDialog = new MessageDialog.Builder(this)
                            .setDialogId(10)
                            .setTitle(R.string.welcome_dialog_header)
                            .setIcon(R.drawable.mark_icon_glow)
                            .setPositiveButton(R.string.welcome_dialog_btn_ok,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            PhotoSettings.setWelcomeShown(true);
                                            dialog.dismiss();
                                        }
                                    })
                            .createWithContent(R.layout.photo_welcome_dialog);
                    break;

                case 11:
                    // dialog_image_error: construct MessageDialog
                    activeDialog = new MessageDialog.Builder(this)
                            .setDialogId(11)
                            .setTitle(R.string.image_dialog_header)
                            .setIcon(R.drawable.mark_icon_glow)
                            .setMessage(message)
                            .setNegativeButton(R.string.image_dialog_btn_ok,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    })
                            .create();
                    break;

                case 12:
                    // dialog_slideshow_multi: construct MessageDialog
                    activeDialog = new MessageDialog.Builder(this)
                            .setDialogId(12)
                            .setTitle(R.string.slideshow_multi_dialog_header)
                            .setIcon(R.drawable.btn_maybe_pressed)
                            .setMessage(R.string.slideshow_multi_dialog_body)
                            .setPositiveButton(R.string.slideshow_multi_dialog_btn_yes,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                            ViewPhotoList.startSlideshow(ViewPhotoList.this);
                                            AppStatsManager.recordSlideshowMulti();
                                        }
                                    })
                            .setNegativeButton(R.string.slideshow_multi_dialog_btn_no,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    })
                            .create();
                    break;

                // Info dialog with an optional dialog_title from extras; an empty or missing title
                // uses the default one.
                case 13:
                    // dialog_info: construct MessageDialog
                    String customTitle = null;
                    if (extras != null) customTitle = extras.getString("dialog_title");
                    activeDialog = new MessageDialog.Builder(this)
                            .setDialogId(13)
                            .setTitle(customTitle != null && customTitle.length() > 0 ? customTitle
                                    : context.getString(R.string.info_dialog_title))
                            .setIcon(R.drawable.mark_icon_glow)
                            .setMessage(message)
                            .setPositiveButton(R.string.info_dialog_btn_ok,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    })
                            .create();
                    break;

                // Wallpaper scale choice: fill, center and fill height pass modes 0, 1 and 2 to
                // startWallpaperCrop; exitOnCancel decides whether a cancelled crop finishes the
                // activity.
                case 14:
                    // dialog_wallpaper: construct WallpaperDialog
                    try {
                        final boolean exitOnCancel = extras.getBoolean("exitOnCancel");
                        final Uri picUri = Uri.parse(extras.getString("picUri"));
                        activeDialog = new WallpaperDialog.Builder(this)
                                .applyStyle()
                                .setFillListener(new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        try {
                                            ViewPhotoList.startWallpaperCrop(ViewPhotoList.this, picUri, 0, exitOnCancel);
                                        } catch (Exception e) {
                                            AppLog.logError("ViewPhotoList", e, null);
                                            ViewPhotoList.showErrorResource(ViewPhotoList.this, R.string.edit_none);
                                        }
                                    }
                                })
                                .setCenterListener(new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        try {
                                            ViewPhotoList.startWallpaperCrop(ViewPhotoList.this, picUri, 1, exitOnCancel);
                                        } catch (Exception e) {
                                            AppLog.logError("ViewPhotoList", e, null);
                                            ViewPhotoList.showErrorResource(ViewPhotoList.this, R.string.edit_none);
                                        }
                                    }
                                })
                                .setFillHeightListener(new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();

                                        try {
                                            ViewPhotoList.startWallpaperCrop(ViewPhotoList.this, picUri, 2, exitOnCancel);
                                        } catch (Exception e) {
                                            AppLog.logError("ViewPhotoList", e, null);
                                            ViewPhotoList.showErrorResource(ViewPhotoList.this, R.string.edit_none);
                                        }
                                    }
                                })
                                .setNegativeListener(new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                })
                                .create();

                    } catch (Exception e) {
                        AppLog.logError("ViewPhotoList", e, null);
                        showTextResource(R.string.err_set_wallpaper, true);
                    }
                    break;

                // Empty trash confirmation with the file count from promptEmptyTrash.
                case 15:
                    try {
                        int numFiles = extras.getInt("numFiles");
                        activeDialog = new MessageDialog.Builder(this)
                                .setDialogId(15)
                                .setTitle(R.string.trash_panel_title)
                                .setIcon(R.drawable.btn_maybe_pressed)
                                .setMessage(getString(R.string.trash_panel_description, numFiles))
                                .setPositiveButton(R.string.trash_panel_btn_yes,
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                                startTrashDeletion();
                                            }
                                        })
                                .setNegativeButton(R.string.trash_panel_btn_no,
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                            }
                                        })
                                .create();
                    } catch (Exception e) {
                        AppLog.logError("ViewPhotoList", e, null);
                        showTextResource(R.string.move_dup_err, true);
                    }
                    break;

                // Metadata editor. Panel type 0 edits an album rebuilt from the extras, 1 an image
                // named by provider type, file name, size and id. Enter in either box is swallowed
                // so it adds no line. Saving puts the title in rec.title and the description in
                // rec.path and writes them on a worker thread.
                case 16:
                    try {
                        final int panelType = extras.getInt("panel_type");
                        final String title = extras.getString("title");
                        final String desc = extras.getString("desc");
                        final String filename = extras.getString("filename");
                        final long filesize = extras.getLong("filesize");
                        final String uri = extras.getString("uri");
                        final int imageId = extras.getInt("image_id");
                        final int providerType = extras.getInt("provider_type");
                        final Album album = (panelType == 0) ? new Album(extras) : null;
                        activeDialog = new MetadataDialog.Builder(this)
                                .applyStyle()
                                .setTitleKeyListener(new View.OnKeyListener() {
                                    @Override
                                    public boolean onKey(View v, int keyCode, KeyEvent event) {
                                        return event.getAction() == KeyEvent.ACTION_DOWN
                                                && keyCode == KeyEvent.KEYCODE_ENTER
                                                && event.getRepeatCount() == 0;
                                    }
                                })
                                .setDescKeyListener(new View.OnKeyListener() {
                                    @Override
                                    public boolean onKey(View v, int keyCode, KeyEvent event) {
                                        return event.getAction() == KeyEvent.ACTION_DOWN
                                                && keyCode == KeyEvent.KEYCODE_ENTER
                                                && event.getRepeatCount() == 0;
                                    }
                                })
                                .setPositiveButton(new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        try {
                                            String newTitle = ((MetadataDialog) dialog).getTitleBox().getText().toString();
                                            String newDesc = ((MetadataDialog) dialog).getDescBox().getText().toString();
                                            Record rec = new Record();
                                            rec.title = newTitle;
                                            rec.path = newDesc;
                                            if (panelType == 0)
                                                PhotoUtil.runOnNewThread(new ViewPhotoList$81(ViewPhotoList.this, album.getAlbumId(), rec));
                                            else if (panelType == 1)
                                                PhotoUtil.runOnNewThread(new ViewPhotoList$80(ViewPhotoList.this, providerType, filename, filesize, rec, imageId));
                                        } catch (Exception e) {
                                            AppLog.logError("ViewPhotoList", e, null);
                                        }
                                        dialog.dismiss();
                                    }
                                })
                                .setNegativeButton(new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                })
                                .setTitleText(title)
                                .setDescText(desc)
                                .create();
                    } catch (Exception e) {
                        AppLog.logError("ViewPhotoList", e, null);
                        showTextResource(R.string.err_edit_metadata, true);
                    }
                    break;

                // Debug report: closing it resets the first-run flags, the first three favorite
                // slots, the default album preference and the backup time, deletes album_s.dat and
                // switches off two unlocked features.
                case 17:
                    // dialog_debug: construct MessageDialog
                    activeDialog = new MessageDialog.Builder(this)
                            .setDialogId(17)
                            .setTitle(R.string.debug_dialog_title)
                            .setIcon(R.drawable.btn_maybe_pressed)
                            .setMessage(AppStatsManager.getReportText() + AppStatsManager.getDebugSummary())
                            .setNegativeButton(R.string.debug_dialog_btn_ok,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                            PhotoSettings.setEulaAccepted(false);
                                            PhotoSettings.setWelcomeShown(false);
                                            PhotoSettings.setLastVersion(-1);
                                            PhotoSettings.setFavorite(0, 0);
                                            PhotoSettings.setFavorite(1, 0);
                                            PhotoSettings.setFavorite(2, 0);
                                            PhotoSettings.clearAlbumPref(Integer.MIN_VALUE);
                                            PhotoSettings.setFlDialogEnabled(false);
                                            PhotoSettings.setLastBackupTime(0);
                                            File dat = new File(StorageUtils.resolvePreferredPath("FishBowlPhoto/.data") + "/album_s.dat");
                                            StorageUtils.deleteIfExists(dat);
                                            FeatureFlags.disableI32b();
                                            FeatureFlags.disableAshuf();
                                        }
                                    })
                            .create();
                    break;

                // Power share confirmation: yes runs startShareMarked with useForumActivity true.
                case 18:
                    // Confirm powershare
                    activeDialog = new MessageDialog.Builder(this)
                            .setDialogId(18)
                            .setTitle(R.string.powershare_dialog_title)
                            .setIcon(R.drawable.btn_maybe_pressed)
                            .setMessage(R.string.powershare_dialog_body)
                            .setPositiveButton(R.string.powershare_dialog_btn_yes,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            startShareMarked(true);
                                            AppStatsManager.recordPowerShare();
                                            dialog.dismiss();
                                        }
                                    })
                            .setNegativeButton(R.string.powershare_dialog_btn_no,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    })
                            .create();
                    break;

                // Favorite slot: OK stores the slot and makes the album list tappable; the next
                // album tap outside destination selection reaches addToFavorites through message
                // 37.
                case 19:
                    // dialog_add_fav: construct MessageDialog
                    final int position = extras.getInt("position");
                    activeDialog = new MessageDialog.Builder(this)
                            .setDialogId(19)
                            .setTitle(R.string.add_fav_dialog_header)
                            .setIcon(R.drawable.btn_maybe_pressed)
                            .setMessage(R.string.add_fav_dialog_body)
                            .setPositiveButton(R.string.image_dialog_btn_ok,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            photoView.setRenderVisible(true);
                                            ViewPhotoList.this.currentPosition = position;
                                            dialog.dismiss();
                                        }
                                    })
                            .setNegativeButton(R.string.slideshow_multi_dialog_btn_no,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    })
                            .create();
                    break;

                // What's new: OK stores the current version so the dialog does not return.
                case 20:
                    // dialog_whatsnew: construct MessageDialog with icon and custom content
                    activeDialog = new MessageDialog.Builder(this)
                            .setDialogId(20)
                            .setTitle(R.string.whatsnew_dialog_title)
                            .setIcon(R.drawable.mark_icon_glow)
                            .setPositiveButton(R.string.whatsnew_dialog_btn_ok,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            if (PhotoSettings.getVersionCode() > 0) {
                                                PhotoSettings.setLastVersion(PhotoSettings.getVersionCode());
                                            }
                                            dialog.dismiss();
                                        }
                                    })
                            .createWithContent(R.layout.photo_whats_new_dialog);
                    break;

                // Hide options. The extras may describe an album, and includeSubfolderOption shows
                // the subfolder checkbox. The positive button hides that album, or the marked
                // albums when none is given, with the checkbox choosing subfolders; the second
                // option opens the locker confirmation, dialog 22, storing the checkbox in the
                // same extras as subfolderChecked.
                case 21:
                    // Hide options dialog
                    Album tempAlbum = null;
                    boolean optionsDialog3 = false;
                    if (extras != null) {
                        try {
                            tempAlbum = new Album(extras);
                        } catch (AlbumConversionException e) {
                            // no album in the extras
                        }
                        optionsDialog3 = extras.getBoolean("includeSubfolderOption", false);
                    }
                    final Album hideAlbum = tempAlbum;
                    HideOptionsDialog.Builder hideBuilder = new HideOptionsDialog.Builder(this)
                            .applyStyle()
                            .setPositiveButton(new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    try {
                                        boolean subfolders = ((HideOptionsDialog) dialog).isChecked();
                                        ViewPhotoList.hideAlbums(ViewPhotoList.this, hideAlbum, subfolders);
                                    } catch (Exception e) {
                                        AppLog.logError("ViewPhotoList", e, null);
                                        ViewPhotoList.showErrorResource(ViewPhotoList.this, R.string.hide_error);
                                    }
                                }
                            })
                            .setOption2Button(new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    try {
                                        boolean subChecked = ((HideOptionsDialog) dialog).isChecked();
                                        // Without extras the choice is not passed on, and dialog
                                        // 22 opens with no album and no subfolders.
                                        if (extras != null) {
                                            if (subChecked)
                                                extras.putBoolean("subfolderChecked", true);
                                            else
                                                extras.putBoolean("subfolderChecked", false);
                                        }
                                        buildDialog(22, null, extras);
                                    } catch (Exception e) {
                                        AppLog.logError("ViewPhotoList", e, null);
                                        ViewPhotoList.showErrorResource(ViewPhotoList.this, R.string.locker_none);
                                    }
                                }
                            });
                    FeatureFlags.isAlwaysEnabled();
                    activeDialog = hideBuilder
                            .hideOption2()
                            .setOption3Shown(optionsDialog3)
                            .setNegativeButton(new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                            .create();
                    break;

                // Locker confirmation. With albums marked, they are locked with or without
                // subfolders as chosen; otherwise the album from the extras, or failing that the
                // marked albums without subfolders. The subfolder note joins the text when chosen.
                case 22:
                    // Confirm moving to the locker
                    try {
                        Album albumFinal = null;
                        boolean subfolderChecked = false;
                        if (extras != null) {
                            try {
                                albumFinal = new Album(extras);
                            } catch (AlbumConversionException e) {
                                // no album in the extras
                            }
                            subfolderChecked = extras.getBoolean("subfolderChecked", false);
                        }
                        final Album lockAlbum = albumFinal;
                        final boolean lockSubfolders = subfolderChecked;
                        StringBuffer desc = new StringBuffer(getString(R.string.locker_panel_description));
                        if (subfolderChecked) {
                            desc.append(getString(R.string.locker_panel_subfolder));
                        }
                        activeDialog = new MessageDialog.Builder(this)
                                .setDialogId(22)
                                .setTitle(R.string.locker_panel_title)
                                .setIcon(R.drawable.btn_maybe_pressed)
                                .setMessage(desc.toString())
                                .setPositiveButton(R.string.trash_panel_btn_yes,
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                                try {
                                                    if (ViewPhotoList.this.multiSelectMode) {
                                                        if (lockSubfolders)
                                                            ViewPhotoList.this.lockMarkedFrames(true);
                                                        else
                                                            ViewPhotoList.this.lockMarkedFrames(false);
                                                    } else if (lockAlbum != null) {
                                                        ViewPhotoList.this.lockFramesInAlbum(lockAlbum, false);
                                                    } else {
                                                        ViewPhotoList.this.lockMarkedFrames(false);
                                                    }
                                                } catch (Exception e) {
                                                    AppLog.logError("ViewPhotoList", e, null);
                                                    ViewPhotoList.showErrorResource(ViewPhotoList.this, R.string.locker_none);
                                                }
                                            }
                                        })
                                .setNegativeButton(R.string.trash_panel_btn_no,
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                            }
                                        })
                                .create();
                    } catch (Exception e) {
                        AppLog.logError("ViewPhotoList", e, null);
                        showTextResource(R.string.move_dup_err, true);
                    }
                    break;

                // Album delete confirmation: yes moves the selected albums to the trash.
                case 23:
                    // Confirm deleting the album
                    activeDialog = new MessageDialog.Builder(this)
                            .setDialogId(23)
                            .setTitle(R.string.delete_dialog_title)
                            .setIcon(R.drawable.icon_delete)
                            .setMessage(message)
                            .setPositiveButton(R.string.delete_dialog_btn_yes,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                            moveAlbumToTrash();
                                        }
                                    })
                            .setNegativeButton(R.string.delete_dialog_btn_no,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    })
                            .create();
                    break;

                // Password entry: OK, Done or the first Enter press passes the text to
                // verifyPassword.
                case 24:
                    // Text entry dialog
                    activeDialog = new PasswordDialog.Builder(this)
                            .applyStyle()
                            .setPositiveButton(new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    try {
                                        String input = ((PasswordDialog) dialog).getPasswordBox().getText().toString();
                                        ViewPhotoList.this.verifyPassword(input);
                                    } catch (Exception e) {

                                        AppLog.logError("ViewPhotoList", e, null);
                                        ViewPhotoList.showErrorResource(ViewPhotoList.this, R.string.move_none);
                                    }
                                }
                            })
                            .setEditorActionListener(new TextView.OnEditorActionListener() {
                                @Override
                                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                                    if (actionId == EditorInfo.IME_ACTION_DONE
                                            || (event.getAction() == KeyEvent.ACTION_DOWN
                                            && event.getKeyCode() == KeyEvent.KEYCODE_ENTER
                                            && event.getRepeatCount() == 0)) {
                                        try {
                                            activeDialog.dismiss();
                                            ViewPhotoList.this.verifyPassword(((EditText) v).getText().toString());
                                            return true;
                                        } catch (Exception e) {
                                            AppLog.logError("ViewPhotoList", e, null);
                                        }
                                    }
                                    return false;
                                }
                            })
                            .setNegativeButton(new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                            .create();
                    break;

                // Share size picker: the chosen radio button maps to quality index 0 to 3, or 1
                // when none matches, and getShareSizeAt turns the index into a share size. The
                // share starts at once; with the box checked the index is also saved on a worker
                // thread.
                case 25:
                    // Share size picker
                    final boolean powerShare = extras.getBoolean("powerShare", false);
                    activeDialog = new ShareDialog.Builder(this)
                            .applyStyle()
                            .setQualityListener(new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    try {
                                        boolean saveSelection = ((ShareDialog) dialog).isChecked();
                                        int qualityIndex = 1;
                                        if (which == R.id.radio_low)
                                            qualityIndex = 0;
                                        else if (which == R.id.radio_medium)
                                            qualityIndex = 1;
                                        else if (which == R.id.radio_high)
                                            qualityIndex = 2;
                                        else if (which == R.id.radio_full)
                                            qualityIndex = 3;
                                        ViewPhotoList.this.shareMarkedFrames(PhotoSettings.getShareSizeAt(qualityIndex), powerShare);
                                        if (saveSelection) {
                                            final int idx = qualityIndex;
                                            PhotoUtil.runOnNewThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    PhotoSettings.setShareQuality((Activity) ViewPhotoList.this.context, idx);
                                                }
                                            });
                                        }
                                    } catch (Exception e) {
                                        AppLog.logError("ViewPhotoList", e, null);
                                        ViewPhotoList.showErrorResource(ViewPhotoList.this, R.string.share_resize_none);
                                    }
                                }
                            })
                            .setNegativeButton(new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                            .create();
                    break;

            }

            // Every dialog swallows the first press of the search key, and it is shown only while
            // the activity is not finishing.
            if (activeDialog != null) {
                activeDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        return keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0;
                    }
                });
                if (!isFinishing()) activeDialog.show();
            }
        } catch (Exception e) {
            AppLog.logError("ViewPhotoList", e, null);
        }
    }
	
	
	// Creates the store on first use and returns the same one afterwards.
	static com.b.a.a.i getCacheStore(ViewPhotoList list)
	{
		if (list.cacheStore == null)
			list.cacheStore = CacheStores.create(list.context);
		
		return list.cacheStore;
	}
	
	
	// Opens the options menu through the custom overflow when that is enabled and succeeds, else
	// the standard way; the menu refresh is posted first.
	static void showMenu(ViewPhotoList list)
	{
		list.sendDelayedRefresh();
		
		if (PhotoSettings.isCustomMenuEnabled())
		{
			if (!ActionBarHelper.openOverflowMenu((Activity) list.context))
				list.openOptionsMenu();
		} else
			list.openOptionsMenu();
	}
	
	
	// Advances the slideshow one step; message 21 calls it.
	static void showNextSlide(ViewPhotoList list)
	{
		if (list.slideshow != null)
			list.slideshow.next();
		else
			list.showTextResource(R.string.err_slideshow_op, true);
	}
	
	
	// Same step as showNextSlide.
	static void skipSlide(ViewPhotoList list)
	{
		if (list.slideshow != null)
			list.slideshow.next();
		else
			list.showTextResource(R.string.err_slideshow_op, true);
	}
	
	
	// Cancels the scheduled next slide and lets the screen sleep, keeping the current slide.
	private void pauseSlideshow()
	{
		setKeepScreenOn(false);
		if (slideshow != null)
		{
			slideshow.cancelNext();
			sendDelayedRefresh();
		} else
			showTextResource(R.string.err_slideshow_op, true);
	}
	
	// Stops the slideshow, returns it to state 0 and shows the album list.
	private void stopSlideshow()
	{
		setKeepScreenOn(false);
		if (slideshow != null)
		{
			slideshow.stop();
			sendDelayedRefresh();
			slideshow.setState(0);
			showControls();
		} else
			showTextResource(R.string.err_slideshow_op, true);
	}
	
	// Schedules the next slide again and keeps the screen on.
	private void resumeSlideshow()
	{
		if (slideshow != null)
		{
			slideshow.reschedule();
			setKeepScreenOn(true);
			sendDelayedRefresh();
		} else
			showTextResource(R.string.err_slideshow_op, true);
	}
	
	
	// Starts the still-image camera with request 2, after which the gallery reloads; a missing
	// camera app shows an error.
	private void openCamera()
	{
		try
		{
			AppStatsManager.recordMiscOne();
			Intent i = new Intent(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA);
			i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivityForResult(i, REQ_PHOTOCAPTURE);
			
		} catch (Exception e) {
			showTextResource(R.string.err_camera_not_found, true);
			AppLog.logError(TAG, e, null);
		}
		
	}
	
	
	// Asks the system to scan the preferred storage by broadcasting a mount event for its root,
	// tells the user and closes the activity; without mounted storage it only reports the failure.
	// It returns false on every path.
	private boolean rescanMedia()
	{
		try
		{
			if (StorageUtils.isPrimaryMounted())
			{
				sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED,
						Uri.parse(UriUtil.toFileUri(
								StorageUtils.resolvePreferredPath("")))));
				
				this.showTextResource(R.string.scanner_started, false);
				this.finish();
				
			} else {
				this.showTextResource(R.string.scanner_start_failed,
							false);
			}
		} catch (Exception e) {
			AppLog.logError(TAG, e, null);
		}
		return false;
	}
	
	
	/**
	 * Returns the picked item to the calling activity, either directly,
	 * through the cropper or as a wallpaper.
	 */
	static void returnPickedItem(ViewPhotoList list, String uriString)
	{
		try
		{
			// A crop is requested when the caller's extras hold "crop" as the string "true".
			Uri uri = Uri.parse(uriString);
			boolean crop = list.pendingIntent != null && list.pendingIntent.getExtras() != null
					&& "true".equals(list.pendingIntent.getExtras().getString("crop"));
			
			// Wallpaper requests accept images only; for a video the view goes back to pick mode
			// and the user is told. When pendingIntent is null this call throws and the catch
			// returns RESULT_CANCELED.
			if (Intent.ACTION_SET_WALLPAPER.equals(list.pendingIntent.getAction()))
			{
				if (MediaStoreUris.isImageType(MediaStoreUris.typeOfUri(uriString)))
				{
					list.showWallpaperCropper(uri, true);
				} else {
					list.photoView.setPickPending();
					list.showTextResource(R.string.err_return_picked_video, true);
				}
				
			} else if (crop) {
				
				// The caller's extras go to the crop activity unchanged, and its result returns to
				// the caller through request 4.
				if (MediaStoreUris.isImageType(MediaStoreUris.typeOfUri(uriString)))
				{
					Bundle extras = list.pendingIntent.getExtras();
					
					try
					{
						AppStatsManager.recordCrop();
						Intent intent = new Intent(list, CropImage.class);
						intent.setData(uri);
						
						if (extras != null)
							intent.putExtras(extras);
						
						list.cancelBackgroundTasks(); list.refreshView();
						list.startActivityForResult(intent, 4);
						
					} catch (Exception e) {
						AppLog.logError(TAG, e, null);
						list.showTextResource(R.string.crop_error, true);
					}
				} else {
					list.photoView.setPickPending();
					list.showTextResource(R.string.err_return_picked_video, true);
				}
				
			} else {
				// A plain pick returns the URI with RESULT_OK and finishes.
				Intent intent = new Intent();
				intent.setData(uri);
				list.setResult(Activity.RESULT_OK, intent);
				list.finish();
			}
		} catch (Exception e) {
			AppLog.logError(TAG, e, null);
			list.showTextResource(R.string.err_return_picked, true);
			list.setResult(Activity.RESULT_CANCELED, null);
			list.finish();
		}
	}
	
	
	// Plays a video in an external player after stopping background work and releasing images;
	// request 9 has no case in onActivityResult, so nothing reloads on return.
	static void playVideo(ViewPhotoList list, String uriString)
	{
		try
		{
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uriString));
			list.cancelBackgroundTasks(); list.refreshView();
			list.startActivityForResult(intent, 9);
			
		} catch (Exception e) {
			AppLog.logError(TAG, e, null);
			list.showTextResource(R.string.err_load_video, true);
		}
	}
	
	
	// Reads the album on a worker thread once album data is ready and posts a bundle for dialog
	// 16, panel 0. The bundle starts from album.toBundle so buildDialog can rebuild the Album from
	// it.
	private void showMetadataDialog(final int position)
	{
		PhotoUtil.runOnNewThread(new Runnable() {
			@Override
			public final void run()
			{
				try
				{
					if ((photoAdapter!=null)&&photoAdapter.isAlbumCacheReady())
					{
						AlbumState album = photoAdapter.getAlbumAt(position);
						
						Bundle b = album.toBundle();
						b.putInt("dialog_type", 16);
						b.putInt("panel_type", 0);
						b.putString("title", album.name);
						b.putString("desc", album.tag);
						
						PhotoUtil.sendBundleMessage(handler, STATE_SHOW_METADATA,
								b, 0);
					}
					
				} catch (Exception e) {
					AppLog.logError(TAG, e, null);
					PhotoUtil.sendStringMessage(handler, 6,
							getString(R.string.err_edit_metadata));
				}
			}
		});
	}
	
	
	// Runs the callback on a worker thread with the album at position; when album data is not
	// ready, the callback is not called.
	static void updateItemMetadata(final ViewPhotoList list, final int position,
			final int field, final String value, final long timestamp,
			final MetadataCallback callback)
	{
		PhotoUtil.runOnNewThread(new Runnable() {
			@Override
			public final void run()
			{
				try
				{
					if ((list.photoAdapter!=null)&&list.photoAdapter.isAlbumCacheReady())
					{
						callback.onMetadataChanged(list.photoAdapter.getAlbumAt(position),
								field, value, timestamp);
					}
				} catch (Exception e) {
					AppLog.logError(TAG, e, null);
				}
			}
		});
	}
	
	
	// Loads the album at position for the callback on a worker thread, under the same readiness
	// rule.
	static void loadItemMetadata(final ViewPhotoList list, final int position,
			final MetadataCallback callback)
	{
		PhotoUtil.runOnNewThread(new Runnable() {
			@Override
			public final void run()
			{
				try
				{
					if ((list.photoAdapter!=null)&&list.photoAdapter.isAlbumCacheReady())
					{
						callback.onMetadataLoaded(list.photoAdapter.getAlbumAt(position));
					}
				} catch (Exception e) {
					AppLog.logError(TAG, e, null);
				}
			}
		});
	}
	
	
	// Asks to store an album in slot, accepted from 0 to getFavoriteCount() - 1; other values show
	// an error.
	static void confirmSetFavorite(ViewPhotoList list, int slot)
	{
		try
		{
			if (slot >= 0 && slot < PhotoSettings.getFavoriteCount())
			{
				Bundle b = new Bundle();
				b.putInt("position", slot);
				list.buildDialog(19, null, b);
				
			} else {
				list.showTextResource(R.string.err_set_favorite, true);
			}
		} catch (Exception e) {
			AppLog.logError(TAG, e, null);
			list.showTextResource(R.string.err_set_favorite, true);
		}
	}
	
	
	// Stores album in the slot chosen in dialog 19. Hidden, locker and trash albums are refused
	// with a text; a valid album is stored and its slot redrawn.
	static void addToFavorites(ViewPhotoList list, Album album)
	{
		try
		{
			if (list.currentPosition >= 0
					&& list.currentPosition < PhotoSettings.getFavoriteCount())
			{
				if (PhotoSettings.isAlbumHidden(album.getAlbumId()))
				{
					list.showTextResource(R.string.add_fav_hidden, false);
					
				} else if (album.isLockerDir()) {
					list.showTextResource(R.string.add_fav_locked, false);
					
				} else if (album.isSpecialId()) {
					list.showTextResource(R.string.add_fav_trash, false);
					
				} else {
					PhotoSettings.setFavorite(list.currentPosition, album.getAlbumId());
					list.photoView.setRenderSize(list.currentPosition);
					list.showTextResource(R.string.add_fav_success, true);
				}
			} else {
				list.showTextResource(R.string.err_set_favorite, true);
			}
		} catch (Exception e) {
			AppLog.logError(TAG, e, null);
			list.showTextResource(R.string.err_set_favorite, true);
		}
	}
	
	
	// Opens the scale dialog for the wallpaper crop; remove becomes exitOnCancel and is true for
	// pick requests.
	private void showWallpaperCropper(Uri uri, boolean remove)
	{
		try
		{
			AppStatsManager.recordMiscThree();
			Bundle b = new Bundle();
			b.putString("picUri", UriUtil.uriToString(uri));
			b.putBoolean("exitOnCancel", remove);
			
			buildDialog(14, null, b);
			
		} catch (Exception e) {
			AppLog.logError(TAG, e, null);
			showTextResource(R.string.err_set_wallpaper, true);
		}
	}
	
	
	// Starts the crop activity as a wallpaper setter. The output size is the wallpaper manager's
	// desired minimum, or the context's when that is not positive, and is passed only when both
	// values are non-zero. Scale mode 1 turns scaling off, 2 scales to fit the output height,
	// others scale normally. Request 6 finishes on any result, 7 only on success.
	static void startWallpaperCrop(ViewPhotoList list, Uri uri, int scaleMode,
			boolean exitAfter)
	{
		try
		{
			Intent intent = new Intent(list, CropImage.class);
			intent.setData(uri);
			
			WallpaperManager manager = WallpaperManager.getInstance(list);
			int width = manager.getDesiredMinimumWidth();
			int height = manager.getDesiredMinimumHeight();
			
			if (width <= 0 || height <= 0)
			{
				width = list.context.getWallpaperDesiredMinimumWidth();
				height = list.context.getWallpaperDesiredMinimumHeight();
			}
			
			Bundle b = new Bundle();
			b.putBoolean("setWallpaper", true);
			b.putBoolean("noFaceDetection", true);
			
			switch (scaleMode)
			{
				case 1:
					b.putBoolean("scale", false);
					break;
				case 2:
					b.putBoolean("scale", true);
					b.putBoolean("scaleToFitOutputY", true);
					break;
				default:
					b.putBoolean("scale", true);
					break;
			}
			
			if (width != 0 && height != 0)
			{
				b.putInt("outputX", width);
				b.putInt("outputY", height);
			}
			
			intent.putExtras(b);
			list.cancelBackgroundTasks(); list.refreshView();
			
			if (exitAfter)
				list.startActivityForResult(intent, 6);
			else
				list.startActivityForResult(intent, 7);
			
		} catch (Exception e) {
			AppLog.logError(TAG, e, null);
			list.showTextResource(R.string.err_set_wallpaper, true);
		}
	}
	
	
	// Clears the album's cover preference when there is one, resets the album data and refreshes
	// the controls; without a preference it only says so. A null album means the open one.
	private void resetAlbumCover(Album album)
	{
		try
		{
			if (album == null)
				album = photoView.getAlbum();
			
			if (PhotoSettings.getAlbumPref(album.getAlbumId()) == null)
			{
				showTextResource(R.string.reset_albumcover_none_exists,
						true);
				
			} else {
				PhotoSettings.clearAlbumPref(album.getAlbumId());
				showTextResource(R.string.reset_albumcover_succeed, true);
				pauseLoader();
				listAlbumFiles(photoAdapter.getAlbumAt(album.getAlbumId()));
				
				if (photoView.canSwipe())
					hideControls(); showControls();
			}
		} catch (Exception e) {
			AppLog.logError(TAG, e, null);
			showTextResource(R.string.err_reset_albumcover, true);
		}
	}
	
	
	// Hides or unhides the albums in imgItems with HideItemsTask; allFrames becomes the action's
	// ready flag, which hideItems reads to include the albums below these. The bar's maximum is
	// the id count, one step per id.
	private void setPhotosHidden(ArrayList<Integer> imgItems, boolean hide, boolean allFrames)
	{
		try
		{
			AlbumAction action = new AlbumAction((hide? AlbumAction.HIDE
					: AlbumAction.UNHIDE), imgItems);
			
			action.setReady(allFrames);
			
			if (currentTask != null && !currentTask.isCancelled())
				currentTask.cancel(true);
			
			createProgressDialog();
			
			progressDialog.setMax(imgItems.size());
			
			progressDialog.setMessage(getString(hide?
						R.string.hide_progress_title
						: R.string.unhide_progress_title));
			
			progressDialog.show();
			progressDialog.setProgress(0);
			
			currentTask = new HideItemsTask().execute(new AlbumAction[] {action});

			if (hide)
				AppStatsManager.recordHideAttempt();
				
		} catch (Exception e) {
			AppLog.logError(TAG, e, null);
			showTextResource(hide? R.string.hide_error
					: R.string.unhide_error, true);
		}
	}
	
	
	// Lists the subfolders of the album's folder through StorageUtils.listSubdirectories with the
	// argument 4; null when the album has no folder or on error.
	File[] listAlbumFiles(AlbumState album)
	{
		File[] folders = null;
		
		try
		{
			File albumFolder = getAlbumDirectory(album);
			
			if (albumFolder == null)
				return null;
			
			folders = StorageUtils.listSubdirectories(albumFolder, 4);
			
		} catch (Exception e) {
			AppLog.logError(TAG, e, null);
		}
		
		return folders;
	}
	
	// Finds the album's folder: its own directory when it has one; otherwise, for provider-type
	// albums without a directory, the parent of the video or image its lock fields name. Null in
	// every other case.
	private File getAlbumDirectory(AlbumState album)
	{
		File albumDir = null;
		
		try
		{
			if (album == null)
				return null;
			
			if (album.hasDir())
			{
				return new File(album.getAlbumDir());
				
			} else if (album.hasNoDir() && MediaStoreUris.isProviderType(album.lockMode)) {
				
				MediaItem data = null;
				
				if (MediaStoreUris.isVideoType(album.lockMode))
				{
					data = photoAdapter.getVideoDetails(
							album.lockLevel, album.lockMode);
				} else {
					data = photoAdapter.getImageDetails(
							album.lockLevel, album.lockMode);
				}
				
				if (data != null)
					return new File(data.filePath).getParentFile();
			}
		} catch (Exception e) {
			AppLog.logError(TAG, e, null);
		}
		
		return albumDir;
	}
	
	
	// Adjusts the startup settings for an album at position that is being hidden, using the stored
	// default album and the hidden flag of Integer.MIN_VALUE.
	static void applyStartPosition(ViewPhotoList list, int position)
	{
		list.applyPositionSetting(position, PhotoSettings.getDamValue(),
				PhotoSettings.isAlbumHidden(Integer.MIN_VALUE));
	}
	
	
	// Acts only when the hidden album is the default one. A real default with the flag false is
	// cleared to Integer.MIN_VALUE, the no-default value onResume also tests; otherwise startup
	// mode 1 is set if it is not already. Example: default 7, album 7 hidden, flag false: the
	// default becomes Integer.MIN_VALUE.
	private void applyPositionSetting(int currentPosition,
			int position, boolean setAsDefault)
	{
		if (currentPosition == position)
		{	
			if ((currentPosition != Integer.MIN_VALUE) && !setAsDefault)
			{
				Context ctx = context;
				PhotoSettings.setDamValue(Integer.MIN_VALUE);
				
			} else if (PhotoSettings.getStartupModeValue() != 1) {
				PhotoSettings.setStartupMode(context, 1);
			}
		}
	}
	
	
	// Returns the album id stored in each favorite slot, indexed by slot; null on error.
	private static ArrayList<Integer> loadFavoriteIds()
	{
		try
		{
			ArrayList<Integer> idArray = new ArrayList<Integer>();
			
			int count = PhotoSettings.getFavoriteCount();
			
			for (int i=0; i<count; i++)
			{
				idArray.add(PhotoSettings.getFavorite(i));
			}
			return idArray;
			
		} catch (Exception e) {
			AppLog.logError(TAG, e, null);
		}
		
		return null;
	}
	
	
	// Clears every slot holding albumId and redraws it, so duplicate entries are cleared too.
	// Example: slots [5, 9, 5] and id 5 clear slots 0 and 2. A null list reads the slots fresh.
	static void removeFavorite(ViewPhotoList list, int albumId, ArrayList<Integer> favoriteIds)
	{
		try
		{
			Iterator<Integer> iterator = (favoriteIds == null ? loadFavoriteIds()
					: favoriteIds).iterator();
			int slot = 0;
			
			while (iterator.hasNext())
			{
				if (iterator.next().intValue() == albumId)
				{
					PhotoSettings.setFavorite(slot, 0);
					list.photoView.setRenderSize(slot);
				}
				slot++;
			}
		} catch (Exception e) {
			AppLog.logError(TAG, e, null);
		}
	}
	
	
	// Collects the albums to hide as runAlbumOperation does: marked albums in the album list, or
	// the given or open album otherwise; then starts the hide, with allFrames deciding on
	// subfolders.
	static void hideAlbums(ViewPhotoList list, Album album, boolean allFrames)
	{
		try
		{
			ArrayList<Integer> albumIds = new ArrayList<Integer>();
			
			if (album == null && list.photoView.isSingleMode())
			{
				if (list.multiSelectMode)
				{
					GalleryItem[] renderRects = list.photoView.getRenderRects();
					
					if (renderRects.length > 0)
					{
						for (GalleryItem item : renderRects)
						{
							if (item.getData() != null)
								albumIds.add(item.getData().getAlbumId());
						}
					}
				}
			} else {
				if (album == null)
					album = list.photoView.getAlbum();
				
				albumIds.add(album.getAlbumId());
			}
			
			if (albumIds.size() > 0)
			{
				list.setPhotosHidden(albumIds, true, allFrames);
				
			} else {
				list.showTextResource(R.string.no_marked_albums, true);
			}
		} catch (Exception e) {
			AppLog.logError(TAG, e, null);
			list.showTextResource(R.string.hide_error, true);
		}
	}
	
	
	// Same collection for unhiding, never with subfolders.
	private void unhideAlbum(Album album)
	{
		try
		{
			ArrayList<Integer> albumIds = new ArrayList<Integer>();
			
			if (album == null && photoView.isSingleMode())
			{
				if (multiSelectMode)
				{
					GalleryItem[] renderRects = photoView.getRenderRects();
					
					if (renderRects.length > 0)
					{
						for (GalleryItem item : renderRects)
						{
							if (item.getData()!=null)
								albumIds.add(item.getData().getAlbumId());
						}
					}
				}
			} else {
				if (album == null)
					album = photoView.getAlbum();
				
				albumIds.add(album.getAlbumId());
			}
			
			if (albumIds.size() > 0)
			{	
				setPhotosHidden(albumIds, false, false);
				
			} else {
				showTextResource(R.string.no_marked_albums, true);
			}
		} catch (Exception e) {
			AppLog.logError(TAG, e, null);
			showTextResource(R.string.unhide_error, true);
		}
	}
	
	
	// Deleting items moves them to the trash folder under the trash name: albumItems when set,
	// whole albums otherwise.
	public final void moveFolderToTrash()
	{
		try
		{
			moveFramesToFolder(
					new File(StorageUtils.resolvePreferredPath(TRASH_FOLDER)).toString(),
					getString(R.string.trash_name));
			
			AppStatsManager.recordDelete();
			
		} catch (Exception e) {
			AppLog.logError(TAG, e, null);
			showTextResource(R.string.delete_error, true);
		}
	}
	
	
	// Confirms deletion of the marked items, with their count in the text.
	private void confirmDeleteFrames()
	{
		try
		{
			albumItems = photoView.getAllItems();
			
			if (albumItems == null || albumItems.length <= 0)
			{
				showTextResource(R.string.no_marked_frames, true);
				return;
			}
			
			buildDialog(2, getString(
					R.string.delete_dialog_body, albumItems.length), null);
			
		} catch (Exception e) {
			AppLog.logError(TAG, e, null);
			showTextResource(R.string.delete_error, true);
		}
	}

	
	// Moves the selected albums to the trash folder as operation 1.
	public final void moveAlbumToTrash()
	{
		try
		{	
			runAlbumOperation((Album)null, getString(R.string.trash_name),
			new File(StorageUtils.resolvePreferredPath(TRASH_FOLDER)).toString(),
			1, false);
			
			AppStatsManager.recordDelete();
			
		} catch (Exception e) {
			AppLog.logError(TAG, e, null);
			showTextResource(R.string.delete_error, true);
		}
	}
	
	
	// Confirms deletion of the marked albums, or of the open album in album view, with their count
	// in the text.
	private void confirmDeleteAlbums()
	{
		try
		{
			ArrayList<Integer> albumIds = new ArrayList<Integer>();
			
			if (photoView.isSingleMode())
			{
				if (multiSelectMode)
				{
					GalleryItem[] renderRects = photoView.getRenderRects();
					
					if (renderRects.length > 0)
					{
						for (GalleryItem item : renderRects)
						{
							if (item.getData() != null)
								albumIds.add(item.getData().getAlbumId());
						}
					}
				}
			} else {
				Album album = photoView.getAlbum();
				albumIds.add(album.getAlbumId());
			}
			
			if (albumIds.size() > 0)
			{
				buildDialog(23, getString(
						R.string.delete_album_dialog_body, albumIds.size()), null);
				
			}  else {	
				showTextResource(R.string.no_marked_albums, true);
			}		
		} catch (Exception e) {
			AppLog.logError(TAG, e, null);
			showTextResource(R.string.delete_error, true);
		}
	}

    // Unlocks locked albums for the session. If already unlocked it only says so. Otherwise, on a
    // worker thread with primary storage mounted and fewer than 3 failures, it tries the password,
    // or the default one when null. Success posts message 40; failure with the premium flag counts
    // a typed password as wrong, or for null asks through dialog 24. Example: after three wrong
    // typed passwords the fourth try reports too many attempts.
    private void verifyPassword(final String password)
    {
    	if(PhotoSettings.isPaused())
		{
			showTextResource(ResourceIds.Strings.unlock_all_already, true);
		}
		else
		{
            PhotoUtil.runOnNewThread(new Runnable()
			{
				@Override
				public final void run()
				{
					try
		            {
						if(!StorageUtils.isPrimaryMounted())
			    			showTextResource(ResourceIds.Strings.unlock_no_external, false);
						else
						{
							 String pwd = (password == null ? "DEFAULT_LOCKER_PASSWORD" : password);

							 if(failedAttempts.get() >= 3)
					        	 showTextResource(ResourceIds.Strings.locker_exceeded_attempts, false);
							 else if(Locker.unlockLocker(pwd))
							 {
				                 PhotoUtil.sendDelayedMessage(handler, 40, 0);
							 }
							 else if(FeatureFlags.isPremiumSecondary())
							 {
				                 if(password != null)
				                 {
				                	 failedAttempts.incrementAndGet();

				                	 showTextResource(ResourceIds.Strings.locker_invalid_pwd, true);
				                 }
				                 else
				                 {
				            		 Bundle bundle = new Bundle();
				            		 bundle.putInt("dialog_type", 24);
			             			 PhotoUtil.sendBundleMessage(handler, 27, bundle, 0);
				                 }
				             }
							 else
			    				 showTextResource(ResourceIds.Strings.locker_pay_version_only, false);
						}
		            }
					catch (AlbumConversionException exception)
					{
		            	// The error code taken from the exception is shown in the text.
		            	int errorCode = Locker.getErrorCode(exception);

		                showErrorText(ViewPhotoList.this,
		                		ViewPhotoList.this.getString(ResourceIds.Strings.locker_cannot_create_destination,
		                		Integer.valueOf(errorCode)));
					}
		            catch (Exception e)
					{
		                AppLog.logError("ViewPhotoList", e, null);

		                showTextResource(ResourceIds.Strings.unlock_all_album_error, false);
					}
				}
			});
		}
    }

    // Marks the session unlocked, resets album data and marking, releases images and reloads: the
    // album list from album 0, or the open album fresh.
    static void completeTempUnlock(ViewPhotoList list)
    {
    	try
    	{
    		PhotoSettings.pause();
    		list.pauseLoader();
    		list.hideSelectionOverlay();
    		list.refreshView();

    		if(list.photoView.isSingleMode())
    		{
    			list.photoView.setAlbum(new Album(0));
    			list.loadAt(0);
    		}
    		else
    			list.loadItemFresh(list.photoView.getAlbum());

    		list.showTextResource(ResourceIds.Strings.unlock_all_temp_done, false);
    	}
    	catch (Exception e)
    	{
    		AppLog.logError("ViewPhotoList", e, null);

    		list.showTextResource(ResourceIds.Strings.unlock_all_album_error, false);
    	}
    }

    // Sets the marked flag of the album at pos, when there is one.
    static void setAlbumMarked(ViewPhotoList list, int pos, boolean marked)
    {
    	try
    	{
    		AlbumState album = list.photoAdapter.getAlbumAt(pos);

    		if(album != null)
    			album.marked = marked;
    	}
    	catch (Exception e)
    	{
    		AppLog.logError("ViewPhotoList", e, null);
    	}
    }

    // Makes the album at pos the default one with startup mode 0; hidden albums and albums whose
    // lock mode is a file thumbnail type are refused.
    private void setDefaultAlbum(int pos)
    {
    	try
        {
            if(PhotoSettings.isAlbumHidden(pos))
				showTextResource(ResourceIds.Strings.set_hidden_default_album, false);
			else if(MediaStoreUris.isFileThumbnailType(photoAdapter.getAlbumAt(pos).lockMode))
				showTextResource(ResourceIds.Strings.set_locked_default_album, false);
			else
			{
				Context ctx = context;

				PhotoSettings.setDamValue(pos);

                PhotoSettings.setStartupMode(context, 0);

				showTextResource(ResourceIds.Strings.set_default_album, true);
			}
        }
		catch (Exception e)
        {
            AppLog.logError("ViewPhotoList", e, null);

            showTextResource(ResourceIds.Strings.err_set_default_album, true);
        }
    }

    private boolean isInputVisible()
	{
		return (commentField.getVisibility() == View.VISIBLE);
	}

    // Shows an emptied search box with a fade and asks for the soft keyboard; returns true only
    // when the box was hidden before.
    private boolean showInput()
    {
    	try
    	{
    		if(!isInputVisible())
        	{
        		commentField.setText("");
            	
        		commentField.startAnimation(fadeInAnimation);
        		commentField.setVisibility(View.VISIBLE);
        		commentField.requestLayout();
            	
            	// Open keyboard dialog
        		InputMethodManager mgr = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        		mgr.showSoftInput(commentField, InputMethodManager.SHOW_IMPLICIT);
        		
        		return true;
        	}
    	}
        catch (Exception e)
        {
        	AppLog.logError("ViewPhotoList", e, null);
        }

		return false;
    }
    
    // Fades out and empties the search box and closes the keyboard when it is attached to the box;
    // returns true only when the box was visible.
    private boolean hideInput()
    {
    	try
    	{
    		if(isInputVisible())
    		{
        		commentField.startAnimation(fadeOutAnimation);
        		
        		commentField.setVisibility(View.INVISIBLE);

        		// Close keyboard dialog
        		InputMethodManager mgr = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        		
        		if(mgr != null && mgr.isActive(commentField))
	        		mgr.hideSoftInputFromWindow(commentField.getWindowToken(), 0);

    			commentField.setText("");
        		
        		return true;
    		}
    	}
        catch (Exception e)
        {
        	AppLog.logError("ViewPhotoList", e, null);
        }

		return false;
    }

    private void toggleInput()
    {
    	try
    	{
    		if(!isInputVisible())
				showInput();
			else
				hideInput();
    	}
        catch (Exception e)
        {
            AppLog.logError("ViewPhotoList", e, null);
        }
    }
    
    // Writes the album line into the counter text as "Name (N pics)", where N is the album's flags
    // value, plus ". tag" on Honeycomb or later when it has a tag, such as "Camera (42 pics).
    // Trip". During destination selection the instruction shows instead. Returns false when the
    // album is unknown.
    private boolean updateSubtitle(final Album page)
    {
    	try
    	{
    		final StringBuffer capBuff = new StringBuffer();
	
    		if(photoAdapter != null && photoView != null)
    		{
    			AlbumState origAlbum = photoAdapter.getAlbumAt(page.getAlbumId());
				
    			if(origAlbum != null)
    			{
		    		if(busy)
		    		{
		    			if(pendingAction == 1)
		            		capBuff.append(getString(ResourceIds.Strings.as_select_destination, getString(ResourceIds.Strings.as_panel_title_save)));
		            	else
		            		capBuff.append(getString(ResourceIds.Strings.as_select_destination, getString(ResourceIds.Strings.as_panel_title_move)));
		    		}
		    		else
		    		{
		    			capBuff.append(origAlbum.name);
		    			capBuff.append(" (").append(origAlbum.flags).append(" pics)");
		    			
		    			if(PhotoSettings.isHoneycombOrLater())
		    			{
		    				if(origAlbum.tag != null && origAlbum.tag.length() > 0)
		    					capBuff.append(". ").append(origAlbum.tag);
		    			}
		    		}

		            showCounterText(capBuff.toString());

		            return true;
    			}
    		}
    	}
        catch (Exception e)
        {
            AppLog.logError("ViewPhotoList", e, null);
        }

    	return false;
    }

    // showControls and hideControls treat canSwipe as the album list being open, so this reports
    // the same.
    static boolean isControlsShown(ViewPhotoList list)
    {
    	return list.photoView.canSwipe();
    }
    
    // Opens the album list over the view unless it is already open. Outside destination selection
    // item marking ends and the subtitle updates; inside it the zoom buttons hide. The list
    // scrolls to the open album. Before Honeycomb the search and camera buttons sit above the
    // list; when the view reports a busy render, the horizontal bar spans 0 to count - 1, so 10
    // albums give 0 to 9.
    final void showControls()
    {
    	try
    	{
    		if(photoView.canSwipe() || photoAdapter == null)
            	return;
    		
    		Album page = photoView.getAlbum();
    		
			if(!busy)
			{
				hideSelectionOverlay();
				
				updateSubtitle(page);
			}
			else
				hideOverlayButtons();

            int pagePos = photoAdapter.getAlbumOffset(page.getAlbumId());

            photoView.enterViewMode();

			if(pagePos >= 0)
				photoView.setPosition(pagePos);
			
			if(PhotoSettings.isHoneycombOrLater())
			{
				nextButton.setVisibility(View.INVISIBLE);
				menuButton.setVisibility(View.INVISIBLE);
			}
			else
			{
				RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) menuButton.getLayoutParams();
				lp.setMargins(lp.leftMargin, lp.topMargin, lp.rightMargin, photoView.getRenderY());
				menuButton.setLayoutParams(lp);
				lp = (RelativeLayout.LayoutParams) nextButton.getLayoutParams();
				lp.setMargins(lp.leftMargin, lp.topMargin, lp.rightMargin, photoView.getRenderY());
				nextButton.setLayoutParams(lp);

				if(PhotoSettings.isCameraButtonOn() && PhotoSettings.hasCamera())
				{
					nextButton.startAnimation(fadeInAnimation);
					nextButton.setVisibility(View.VISIBLE);
				}

				menuButton.startAnimation(fadeInAnimation);
				menuButton.setVisibility(View.VISIBLE);
			}
			
    		int pageCount = photoAdapter.getAlbumCount();
    		int renderVal = photoView.getRenderSize();
    		
    		if(photoView.isRenderBusy())
    		{
    			RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) seekBar.getLayoutParams();
    			lp.setMargins(lp.leftMargin, lp.topMargin, lp.rightMargin, photoView.getRenderY());

    			if(PhotoSettings.isHoneycombOrLater())
    				lp.addRule(RelativeLayout.LEFT_OF, -1);

    			seekBar.setLayoutParams(lp);
                seekBar.setMax(pageCount-1);
    			seekBar.setRawOffset(renderVal - 2);
    			
    			if(pagePos >= 0)
    			{
                	photoView.setPosition(pagePos);
                	
    				seekBar.setProgress(pagePos);
    			}

    			seekBar.startAnimation(fadeInAnimation);
    			seekBar.setVisibility(View.VISIBLE);
    		}

			AppStatsManager.recordGalleryShown();
    	}
        catch (Exception e)
        {
            AppLog.logError("ViewPhotoList", e, null);
        }
    }

    // Moves the horizontal bar only while it is shown and pos is not negative.
    static void updateSeekBarProgress(ViewPhotoList list, int pos)
    {
    	try
    	{
    		if(list.seekBar.getVisibility() == View.VISIBLE && pos >= 0)
    			list.seekBar.setProgress(pos);
    	}
    	catch (Exception e)
    	{
    		AppLog.logError("ViewPhotoList", e, null);
    	}
    }
    
    // Closes the album list and its buttons; a destination selection in progress is cancelled
    // first.
    final void hideControls()
    {
    	try
    	{
    		if(busy)
    		{
    			cancelDestinationSelection();
    		}
    		
    		if(photoView.canSwipe())
    		{
    			photoView.exitViewMode();
    			
    			seekBar.setVisibility(View.INVISIBLE);
    			nextButton.setVisibility(View.INVISIBLE);
    			menuButton.setVisibility(View.INVISIBLE);
    		}
    	}
        catch (Exception e)
        {
            AppLog.logError("ViewPhotoList", e, null);
        }
    }
    
    private void toggleControls()
    {
     	try
    	{
    		 if(!photoView.canSwipe())
 				showControls();
 			else
 				hideControls();
 		}
     	catch (Exception e)
 		{
 			AppLog.logError("ViewPhotoList", e, null);
 		}
    }

    static boolean isPhotoViewSingleMode(ViewPhotoList list)
    {
    	return list.photoView.isSingleMode();
    }
    
    // Hides the vertical bar and, in album view, switches the view to its alternate mode, shows
    // the page bar while marking and scrolls to the album if it is out of sight. Before Honeycomb
    // the action, camera and search buttons are placed and faded in; later versions keep them
    // hidden.
    private void showNavigation()
    {
    	try
    	{
    		scheduleHideSeekBar(0, false);
    		
    		if(!photoView.isSingleMode()) 
    		{
    			int pos = photoAdapter.getAlbumOffset(photoView.getAlbum().getAlbumId());
    			
    			photoView.setViewModeAlt();
    			sendDelayedRefresh();
    			
    			if (actionMenuShown) showPageBar();
    		
    			if(pos >= 0 && !photoView.isIndexVisible(pos))
    				photoView.setPosition(pos);
    		}
    		
     		try
			{
     			if(PhotoSettings.isHoneycombOrLater())
     			{
     				actionButton.setVisibility(View.INVISIBLE);
					menuButton.setVisibility(View.INVISIBLE);
    				nextButton.setVisibility(View.INVISIBLE);
     			}
     			else
     			{
     				RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) actionButton.getLayoutParams();
     	    		lp.setMargins(photoView.getRenderX(), lp.topMargin, lp.rightMargin, photoView.getRenderWidth());
     				actionButton.setLayoutParams(lp);
     				
     				actionButton.startAnimation(fadeInAnimation);
     				actionButton.setVisibility(View.VISIBLE);

     				lp = (RelativeLayout.LayoutParams) nextButton.getLayoutParams();
     				lp.setMargins(lp.leftMargin, lp.topMargin, lp.rightMargin, photoView.getRenderWidth());
     				nextButton.setLayoutParams(lp);
     				
     				if(PhotoSettings.isCameraButtonOn() && PhotoSettings.hasCamera())
     				{
     					nextButton.startAnimation(fadeInAnimation);
         				nextButton.setVisibility(View.VISIBLE);
     				}

     				lp = (RelativeLayout.LayoutParams) menuButton.getLayoutParams();
     	    		lp.setMargins(lp.leftMargin, lp.topMargin, lp.rightMargin, photoView.getRenderWidth());
    				menuButton.setLayoutParams(lp);

    				menuButton.startAnimation(fadeInAnimation);
    				menuButton.setVisibility(View.VISIBLE);
     			}
			}
			catch (Exception e)
	        {
	            AppLog.logError("ViewPhotoList", e, null);
			}
    	}
        catch (Exception e)
        {
            AppLog.logError("ViewPhotoList", e, null);
        }
    }

    // Shows the vertical bar and its track when hidden, placed at top when top is not negative,
    // then restarts the hide timer whenever the bar is visible.
    static void showVerticalSeekBar(ViewPhotoList list, int top, int progress, int max, int offset)
    {
    	try
    	{
    		if(list.vertSeekBar.getVisibility() == View.INVISIBLE)
    		{
    			if(top >= 0)
    			{
    				RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) list.vertSeekBar.getLayoutParams();
    				lp.setMargins(lp.leftMargin, top, lp.rightMargin, lp.bottomMargin);
    				list.vertSeekBar.setLayoutParams(lp);
    				RelativeLayout.LayoutParams overlayLp = (RelativeLayout.LayoutParams) list.overlayView.getLayoutParams();
    				overlayLp.setMargins(overlayLp.leftMargin, top, overlayLp.rightMargin, overlayLp.bottomMargin);
    				list.overlayView.setLayoutParams(overlayLp);
    			}

    			list.vertSeekBar.setMax(max);
    			list.vertSeekBar.setThumbOffset(offset);
    			list.vertSeekBar.setProgress(progress);
    			list.vertSeekBar.startAnimation(list.fadeInAnimation);
    			list.overlayView.startAnimation(list.fadeInAnimation);
    			list.overlayView.setVisibility(View.VISIBLE);
    			list.vertSeekBar.setVisibility(View.VISIBLE);
    		}

    		if(list.vertSeekBar.getVisibility() == View.VISIBLE)
    			list.scheduleHideSeekBar(PhotoSettings.getNavDelay(), true);
    	}
    	catch (Exception e)
    	{
    		AppLog.logError("ViewPhotoList", e, null);
    	}
    }

    // Follows the scroll position while the bar is shown and restarts its hide timer; a negative
    // progress only restarts the timer.
    static void updateVerticalSeekBar(ViewPhotoList list, int progress)
    {
    	try
    	{
    		if(list.vertSeekBar.getVisibility() == View.VISIBLE)
    		{
    			if(progress >= 0)
    				list.vertSeekBar.setProgress(progress);

    			list.scheduleHideSeekBar(PhotoSettings.getNavDelay(), true);
    		}
    	}
    	catch (Exception e)
    	{
    		AppLog.logError("ViewPhotoList", e, null);
    	}
    }

    static void hideVerticalSeekBar(ViewPhotoList list)
    {
    	list.scheduleHideSeekBar(0, false);
    }
    
    // Cancels any pending hide; then, if the bar is shown, hides it after delay through message
    // 19, or at once when delay is 0 or less, fading only when allowAnim is set.
    private void scheduleHideSeekBar(int delay, boolean allowAnim)
    {
    	try
    	{
    		if(handler != null)
    			handler.removeMessages(19);
    		
    		if(vertSeekBar.getVisibility() == View.VISIBLE)
    		{
    			if(delay > 0)
					PhotoUtil.sendIntMessageDelayed(handler, 19, "", 0, delay);
				else
				{
		    		if(allowAnim)
		    		{
		    			vertSeekBar.startAnimation(fadeOutAnimation);
		    			overlayView.startAnimation(fadeOutAnimation);
		    		}
			    		
	    			overlayView.setVisibility(View.INVISIBLE);
	    			vertSeekBar.setVisibility(View.INVISIBLE);
	    		}
    		}
    	}
        catch (Exception e)
        {
            AppLog.logError("ViewPhotoList", e, null);
        }
    }
    
    // Hides the bottom buttons while the album list is in use.
    private void hideNavigation()
    {
    	try
    	{
    		if(photoView.isSingleMode())
    		{
    			actionButton.setVisibility(View.INVISIBLE);
				nextButton.setVisibility(View.INVISIBLE);
				menuButton.setVisibility(View.INVISIBLE);
    		}
    	}
    	catch (Exception e)
    	{
    		AppLog.logError("ViewPhotoList", e, null);
    	}
    }
    
    // Starts album marking in the list: captions on, button selected, menu refreshed, user told.
    private void startMultiSelect()
    {
    	if(!multiSelectMode)
		{
    		multiSelectMode = true;

    		photoView.setShowCaption(true);
    		
    		actionButton.setSelected(true);
    		
    		sendDelayedRefresh();
    		
    		showTextResource(ResourceIds.Strings.multiselect_on, true);
		}
    }

    static void exitMultiSelectWithText(ViewPhotoList list)
    {
    	list.exitMultiSelect(true);
    }

    static void exitMultiSelectQuietly(ViewPhotoList list)
    {
    	list.exitMultiSelect(false);
    }
    
    // Ends album marking and clears the render cache so the marks disappear; showText decides on
    // the toast.
    private void exitMultiSelect(boolean showText)
    {
		if(photoView != null && multiSelectMode)
		{
			multiSelectMode = false;

			actionButton.setSelected(false);

			photoView.setShowCaption(false);
			photoView.clearRenderCache();
			
			sendDelayedRefresh();

    		if(showText)
    			showTextResource(ResourceIds.Strings.multiselect_off, true);
		}
    }
    
    // Hides the vertical bar, sets the view busy and returns it to normal mode, then refreshes the
    // menu.
    private void resetPhotoView()
    {
    	try
    	{
    		scheduleHideSeekBar(0, false);
    		
    		photoView.setBusy(true);
    		photoView.setViewModeNormal();
    		
    		sendDelayedRefresh();
    	}
        catch (Exception e)
        {
            AppLog.logError("ViewPhotoList", e, null);
        }
    }

    // Shows the zoom buttons when enabled in settings and restarts their hide timer, message 3, on
    // every call.
    static void showOverlayButtons(ViewPhotoList list)
    {
    	try
    	{
    		if(PhotoSettings.isZoomButtonsOn())
    		{
    			if(list.confirmButton.getVisibility() == View.INVISIBLE)
    			{
    				if(list.bottomBar == null)
    					list.bottomBar = (LinearLayout) list.findViewById(ResourceIds.Ids.overlay);

    				list.bottomBar.setVisibility(View.VISIBLE);
    				list.bottomBar.setVisibility(View.GONE);
    				list.confirmButton.setVisibility(View.VISIBLE);
    				list.actionButton2.setVisibility(View.VISIBLE);
    			}

    			if(list.confirmButton.getVisibility() == View.VISIBLE && list.handler != null)
    			{
    				list.handler.removeMessages(3);
    				PhotoUtil.sendIntMessageDelayed(list.handler, 3, "", 0, PhotoSettings.getNavDelay());
    			}
    		}
    	}
    	catch (Exception e)
    	{
    		AppLog.logError("ViewPhotoList", e, null);
    	}
    }
    
    // Fades out the zoom buttons and cancels their timer.
    private void hideOverlayButtons()
    {
    	try
    	{
    		if(confirmButton.getVisibility() == View.VISIBLE)
    		{
    			confirmButton.startAnimation(fadeOutAnimation);
        		confirmButton.setVisibility(View.INVISIBLE);
	
        		actionButton2.startAnimation(fadeOutAnimation);
        		actionButton2.setVisibility(View.INVISIBLE);
    		}

    		handler.removeMessages(3);
    	}
        catch (Exception e)
        {
            AppLog.logError("ViewPhotoList", e, null);
        }
    }
    
    private boolean isPageBarVisible()
	{
		return (pageBarLayout != null && pageBarLayout.getVisibility() == View.VISIBLE);
	}
	
	// True while the counter text or the camera button is showing.
	private boolean isInfoVisible()
	{
		return (counterText.getVisibility() == View.VISIBLE || cameraButton.getVisibility() == View.VISIBLE);
	}
	
    // Starts marking items in the open album: album marking ends, the page bar opens, open images
    // close and the menu refreshes. Does nothing when already marking.
    private void showActionMenu()
    {
    	try
    	{
    		if(!actionMenuShown)
    		{
    			hideSelectionOverlay();

    			showPageBar();

    			actionMenuShown = true;
        		
        		photoView.closeAll();
        		
        		sendDelayedRefresh();
    		}
    	}
    	catch (Exception e)
    	{
    		AppLog.logError("ViewPhotoList", e, null);
    	}
    }
    
    // The trash album shows only the instruction. Other albums inflate the page bar on first use,
    // wire its share, rotate, move and delete buttons, fade it in and restart its hide timer,
    // message 11.
    private void showPageBar()
    {
    	try
    	{
    		if(photoView.getAlbum().isSpecialId())
    		{
    			if(!actionMenuShown)
    				showCounterText(getString(ResourceIds.Strings.page_action_menu_instructions));
    		}
    		else
    		{
	    		if(!isPageBarVisible())
	    		{
	    			if(pageBarLayout == null)
	    			{
	        			// A ViewStub inflates only once, so later calls reuse pageBarLayout.
	        			pageBarLayout = (LinearLayout) ((ViewStub) findViewById(ResourceIds.Ids.page_bar_stub)).inflate();
	        			
				        Button shareButton = (Button) findViewById(ResourceIds.Ids.button_share);
				        shareButton.setOnClickListener(new View.OnClickListener()
			    		{
				            @Override
				            public final void onClick(View v)
				            {
				                ViewPhotoList.hidePageBar(ViewPhotoList.this);
				                ViewPhotoList.this.startShareMarked(false);
				            }
				        });
				        
				        Button shareButton2 = (Button) findViewById(ResourceIds.Ids.button_rotate);
				        shareButton2.setOnClickListener(new View.OnClickListener()
			    		{
				            @Override
				            public final void onClick(View v)
				            {
				                ViewPhotoList.hidePageBar(ViewPhotoList.this);
				                ViewPhotoList.this.checkMarkedFrames();
				            }
				        });
				        
				        Button moveButton = (Button) findViewById(ResourceIds.Ids.button_move);
				        moveButton.setOnClickListener(new View.OnClickListener()
	    		        {
	    		            @Override
	    		            public final void onClick(View v)
	    		            {
	    		            	ViewPhotoList.hidePageBar(ViewPhotoList.this);
	    		            	ViewPhotoList.this.startMarkedAction();
	    		            }
	    		        });
				        
				        Button deleteButton = (Button) findViewById(ResourceIds.Ids.button_delete);
				        deleteButton.setOnClickListener(new View.OnClickListener()
	    		        {
	    		            @Override
	    		            public final void onClick(View v)
	    		            {
	    		            	ViewPhotoList.hidePageBar(ViewPhotoList.this);
	    		            	ViewPhotoList.this.confirmDeleteFrames();
	    		            }
	    		        });
	    			}

	    			pageBarLayout.startAnimation(fadeInAnimation);
	    			pageBarLayout.setVisibility(View.VISIBLE);
		    	
	        		// Instructions only while the action menu isn't shown yet
	        		if(!actionMenuShown)
	        			showCounterText(getString(ResourceIds.Strings.page_action_menu_instructions));
	    		}
	
	    		if(isPageBarVisible() && handler != null)
	    		{
	    			handler.removeMessages(11);

	    			PhotoUtil.sendIntMessageDelayed(handler, 11, "", 0, PhotoSettings.getNavDelay());
	    		}
    		}
    	}
    	catch (Exception e)
    	{
    		AppLog.logError("ViewPhotoList", e, null);
    	}
    }


	// Fades out the page bar and cancels its timer.
	static void hidePageBar(ViewPhotoList list) {
		try {
			if(list.isPageBarVisible()) {
				list.pageBarLayout.startAnimation(list.fadeOutAnimation);
				list.pageBarLayout.setVisibility(View.INVISIBLE);
			}
			list.handler.removeMessages(11);
		} catch (Exception e) {
			AppLog.logError("ViewPhotoList", e, null);
		}
	}


	// Ends item marking: view marks cleared, pages redrawn, destination selection cancelled, page
	// bar hidden and menu refreshed. The page bar timer is cancelled in every case.
	private void hideSelectionOverlay() {
		try {
			if(actionMenuShown) {
				actionMenuShown = false;
				photoView.setMultiSelect(false);
				photoView.setMultiSelectStarted(false);
				photoView.updatePages();
				if(busy)
					cancelDestinationSelection();
				if(pageBarLayout != null)
					pageBarLayout.setVisibility(View.INVISIBLE);
				sendDelayedRefresh();
			}
			handler.removeMessages(11);
		} catch (Exception e) {
			AppLog.logError("ViewPhotoList", e, null);
		}
	}

	
	// Posts message 38, which shows the action bar for a moment when auto-hide is on.
	private void showDeferredHint() {
		PhotoUtil.sendDelayedMessage(handler, 38, 0);
	}
	
	
	// Posts message 38 passing "fade" and 1, so handleMessage also schedules message 39 to hide
	// the action bar again.
	private void showFadeHint() {
		PhotoUtil.sendIntMessage(handler, 38, "fade", 1);
	}
	
	
	// Shows message in the counter text, fading it and the camera button in when hidden, then
	// restarts the hide timer, message 5. When hidden, a null message keeps the old text.
	private void showCounterText(String message) {
		try {
			if(! isCounterShown()) {
				if(message != null)
					counterText.setText(message);
				if(PhotoSettings.isPageInfoPanelOn()) {
					counterText.startAnimation(fadeInAnimation);
					counterText.setVisibility(View.VISIBLE);
				}
				if(PhotoSettings.isCameraButtonOn() && PhotoSettings.hasCamera()) {
					if(!PhotoSettings.isHoneycombOrLater()) { 
						cameraButton.startAnimation(fadeInAnimation);
						cameraButton.setVisibility(View.VISIBLE);
					}
				}
			}
			else
				counterText.setText(message);
			
			// Restart the auto-hide timer while the counter is shown
			if(isCounterShown() && handler != null) {
				handler.removeMessages(5);
				PhotoUtil.sendIntMessageDelayed(
						handler, 5, "", 0, PhotoSettings.getNavDelay());
			}
		} catch (Exception e) {
			AppLog.logError("ViewPhotoList", e, null);
		}
	}


	// Fills the bottom overlay with the image's title, date taken, size and description, finding
	// the views on first use. The date shows only when positive and not after now; an empty
	// description hides its line. The overlay hides after the navigation delay, and null info
	// hides it at once.
	static void showImageInfo(ViewPhotoList list, ImageData info) {
		try {
			if(list.bottomBar == null)
				list.bottomBar = (LinearLayout)list.findViewById(ResourceIds.Ids.overlay);
			if(list.infoText == null)
				list.infoText = (TextView)list.findViewById(ResourceIds.Ids.overlay_title);
			if(list.captionView == null)
				list.captionView = (TextView)list.findViewById(ResourceIds.Ids.overlay_desc);
			if(list.captionText == null)
				list.captionText = (TextView)list.findViewById(ResourceIds.Ids.overlay_date);
			if(list.statusText == null)
				list.statusText = (TextView)list.findViewById(ResourceIds.Ids.overlay_size);
			if(info == null)
				list.hideOverlay(0, false);
			else {
				if(PhotoSettings.isShowDataOverlay()) {
					list.infoText.setText(info.title);
					StringBuffer buffer = new StringBuffer();
					if(info.dateTaken > 0L && info.dateTaken < System.currentTimeMillis() + 1L) {
						buffer.append("Taken: ");
						buffer.append(PhotoUtil.formatDate(info.dateTaken));
					}
					list.captionText.setText(buffer.toString());
					String size = PhotoUtil.formatBytesAuto(info.size);
					if(size != null)
						list.statusText.setText(size);
					else
						list.statusText.setText("");
					if(info.description != null && info.description.length() > 0) {
						list.captionView.setText(info.description);
						list.captionView.setVisibility(View.VISIBLE);
					}
					else {
						list.captionView.setText("");
						list.captionView.setVisibility(View.GONE);
					}
					list.bottomBar.setVisibility(View.VISIBLE);
				}
				if(list.bottomBar.getVisibility() == View.VISIBLE)
					list.hideOverlay(PhotoSettings.getNavDelay(), true);
			}
		} catch (Exception e) {
			AppLog.logError("ViewPhotoList", e, null);
		}
	}


	static void hideImageInfo(ViewPhotoList list) {
		list.hideOverlay(0, false);
	}
	
	
	// Cancels a pending hide, then hides the overlay after delay via message 29, or at once: faded
	// to INVISIBLE when animate, or set GONE without.
	private void hideOverlay(int delay, boolean animate) {
		try {
			if(handler != null)
				handler.removeMessages(29);
			if(bottomBar == null)
				bottomBar = (LinearLayout)findViewById(ResourceIds.Ids.overlay);
			if(bottomBar.getVisibility() == View.VISIBLE) {
				if(delay > 0)
					PhotoUtil.sendIntMessageDelayed(handler, 29, "", 0, delay);
				else {
					if(animate) {
						bottomBar.startAnimation(fadeOutAnimation);
						bottomBar.setVisibility(View.INVISIBLE);
					}
					else
						bottomBar.setVisibility(View.GONE);
				}
			}
		} catch (Exception e) {
			AppLog.logError("ViewPhotoList", e, null);
		}
	}


	// Fades out the counter text and, before Honeycomb with the camera button on, the camera
	// button.
	static void hideCounterText(ViewPhotoList list) {
		try {
			if(list.isCounterShown()) {
				list.counterText.startAnimation(list.fadeOutAnimation);
				list.counterText.setVisibility(View.INVISIBLE);
				if(PhotoSettings.isCameraButtonOn() && PhotoSettings.hasCamera() && !PhotoSettings.isHoneycombOrLater()) {
					list.cameraButton.startAnimation(list.fadeOutAnimation);
					list.cameraButton.setVisibility(View.INVISIBLE);
				}
			}
		} catch (Exception e) {
			AppLog.logError("ViewPhotoList", e, null);
		}
	}

	
	// Closes every overlay: item marking, album list, info overlay and search box.
	private void resetOverlays() {
		try {
			hideSelectionOverlay();
			hideControls();
			hideControls();
			hideOverlay(0, false);
			hideInput();
		} catch (Exception e) {
			AppLog.logError("ViewPhotoList", e, null);
		}
	}
	
	
	// Opens the quick start with request 3; cancelling it finishes the activity.
	private void openQuickStart() {
		Intent intent;
		
		try {
			intent = new Intent(this, ShowQuickStart.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivityForResult(intent, 3);
		} catch(Exception e) {
			AppLog.logError("ViewPhotoList", e, null);
		}
	}

	
    // MENU updates the kept menu and, on Honeycomb or later with the action bar hidden, shows it
    // briefly. SEARCH toggles the search box in the album list, or opens it elsewhere when the
    // setting allows. BACK goes through handleBackPress and finishes when nothing was closed.
    // SEARCH and BACK are consumed; other keys go to the superclass.
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean stop = false;
        
        try {
        	if(keyCode == KeyEvent.KEYCODE_MENU && event.getRepeatCount() == 0) {
        		Menu menu = optionsMenuHelper.takeMenu();
        		if(menu != null) {
        			updateOptionsMenu(menu);
        		}
        		if(PhotoSettings.isHoneycombOrLater()) {
	    			if(!ActionBarManager.isActionBarShowing(this))
	    				showFadeHint();
        		}
        	}
			if(keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0) {
				if(photoView.isSingleMode())
					toggleInput();
				else if(PhotoSettings.isSearchKeyPreview())
					showInput();
				stop = true;
			}
        	else if(keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
        		if(! handleBackPress())
        			finish();
        		stop = true;
        	}
		} catch (Exception e) {
			AppLog.logError("ViewPhotoList", e, null);
		}

		if(!stop)
			return super.onKeyDown(keyCode, event);
		else
			return true;
    }


	// Undoes the topmost state in this order: slideshow, album list, search box, open image, item
	// marking, a non-default album under startup mode 1, album marking. Returns false when nothing
	// was undone, or after closing the image of a view request, so the caller finishes. Example:
	// with the list over an open image, the first press closes the list and the second the image.
	private boolean handleBackPress() {
		boolean action = true;

		if(photoView.isSelectMode())
			stopSlideshow();
		else if(photoView.canSwipe())
			hideControls();
		else if(isInputVisible())
			hideInput();
		else if(photoView.closeTopImage()) {
			if(pendingIntent != null && isViewIntent(pendingIntent))
				action = false;
		} else if(actionMenuShown) {
			hideSelectionOverlay();
			showTextResource(ResourceIds.Strings.multiselect_off, true);
		}
		else if(PhotoSettings.getStartupModeValue() == 1
				&& !photoView.isSingleMode()
				&& (pendingIntent == null || ! isViewIntent(pendingIntent))) {
			resetOverlays();
			loadDefault();
		}
		else if(photoView.isSingleMode() && multiSelectMode)
			exitMultiSelect(true);
		else
			action = false;
		return action;
	}
	    
	    
    // Rotates images in the background, then reloads the open album at the current index when any
    // file was saved.
    private final class EditTask extends AsyncTask {
        @Override
        protected final Object doInBackground(Object... params) {
            return editPhotos((ItemRange[])params);
        }
        
    	
        @Override
        protected final void onPostExecute(Object result) {
        	ArrayList<Parcelable> uriList = (ArrayList)result;
        	
        	try {
        		ViewPhotoList.dismissProgressDialog(ViewPhotoList.this);
        		if(!isCancelled() && photoAdapter != null) {
	        		if(uriList.size() > 0) {
	        			if(photoAdapter != null) {
	        				refreshView();
	        				refreshCurrentAlbum();
	        				hideSelectionOverlay();
	        				ViewPhotoList.hideImageInfo(ViewPhotoList.this);
	        				photoView.setKeepImages(true);
	        				loadItemAt((Album)null, photoView.getCurrentIndex());
	        			}
	        		}
	            }
        	} catch(Exception e) {
        		AppLog.logError("ViewPhotoList", e, null);
        	}
        }

        
    	@Override
        protected final void onProgressUpdate(Object... values) {
			Integer[] progress = (Integer[])values;
			
			if(!isCancelled()) {
				try {
					updateProgress(progress[0]);
				} catch (Exception e) {
					AppLog.logError("ViewPhotoList", e, null);
				}
	        }
        }


        private EditTask() {}
        
        
        @Override
        protected final void onCancelled() {
        	dismissProgressDialog(ViewPhotoList.this);
        	super.onCancelled();
        }
        
        
		/**
		 * Rotates each item and saves a copy. Items whose exists() is false are processed; others
		 * only count as progress, and videos are skipped and noted. Each image loads at the edit
		 * size with one retry after freeing memory, and turns by its orientation plus the chosen
		 * angle. A summary toast gives the count and the first problem met: storage, space, memory
		 * or videos.
		 */
		private ArrayList<Parcelable> editPhotos(ItemRange... params) {
    		int fileType, count = 0, rotationOffset, retry;
    		Uri saveUri;
    		boolean primaryAvailable, storageMounted = true;
    		boolean diskSpace = true, imageOom = false, fishBowlDir = false;
    		boolean isVideo = false, useMediaStore, preferredStorage;
    		String albumPath, fileName;
    		StringBuffer buffer;
    		File file, outputDir;
    		ImageData imageData;
    		ArrayList<Parcelable> innerUriList = new ArrayList<Parcelable>();
    		ItemRange selection;
    		MediaItem mediaItems[];
    		Bitmap bitmap, outBitmap;
    		
    		try {
    			photoView.setKeepImages(false);
   				selection = params[0];
   				if(selection == null)
   					return innerUriList;
    			mediaItems = selection.getItems();
                selection.getStart();
                rotationOffset = selection.getEnd();
    			primaryAvailable = StorageUtils.isPrimaryAvailable();
    			for(MediaItem item : mediaItems) {
    				if(isCancelled() || photoAdapter == null)
    					return null;
    				saveUri = null;
    				try {
        				fileType = item.sourceType;
    	    			useMediaStore = MediaStoreUris.isProviderType(fileType);
    	    			if(! item.exists()) {
	       					if(MediaStoreUris.isImageType(fileType)) {
	       						// Unreadable images are skipped without counting them as progress
	       						if((useMediaStore
	       								? photoAdapter.getImageOptions(item.itemId, fileType)
	       								: photoAdapter.getBounds(item.uri)) == null)
	       							continue;
	       						imageData = (ImageData) photoAdapter.createItem(item.uri, item.itemId, fileType);
	       						bitmap = null;
	       						outBitmap = null;
	       						// On out of memory, free memory and retry once; a second failure is reported
								for(retry = 0; retry < 2; retry++) {
									try {
										if(isCancelled())
											return innerUriList;
										if(photoAdapter != null) {
											if(useMediaStore)
												bitmap = photoAdapter.getThumbnailBySize(item.itemId, fileType, item.timestamp, PhotoSettings.getEditSize(), 3780000);
											else
												bitmap = photoAdapter.loadBitmap(item.uri, fileType, PhotoSettings.getEditSize(), 3780000);
											if(bitmap != null)
												outBitmap = BitmapRotator.rotate(bitmap, (imageData.orientation + rotationOffset)%360);
										}
										break;
									} catch(OutOfMemoryError e) {
										if(retry > 0)
											imageOom = true;
										else
											refreshView();
		    				    		if(bitmap != null && ! bitmap.isRecycled()) {
		    				    			bitmap.recycle();
		    				    			bitmap = null;
		    				    		}
									}
								}
								if(outBitmap == null)
									continue;
								file = new File(imageData.filePath);
								// Locked file thumbnail items keep their folder and get a name
								// rebuilt with _edited and .jpg; others get stripExtension(name) +
								// "_edited.jpg", in their own folder when writable or else in the
								// saved photos folder.
								if(MediaStoreUris.isFileThumbnailType(fileType)) {
									albumPath = file.getParent();
									fileName = LockerFileNames.rebuildPath(file.getName(), "_edited", ".jpg");
								}
								else {
									if(file.getParentFile().canWrite())
										albumPath = file.getParent();
									else {
										albumPath = StorageUtils.resolvePreferredPath("FishBowlPhoto/FishBowl_Saved_Photos");
										fishBowlDir = true;
									}
									buffer = new StringBuffer(StorageUtils.stripExtension(file.getName()));
									buffer.append("_edited.jpg");
									fileName = buffer.toString();
								}
		    					outputDir = new File(albumPath);
		    					preferredStorage = StorageUtils.removeFromPreferred(outputDir);
		    					// The folder must be on available preferred storage, or writable
		    					// elsewhere, and have 20 MiB free before the copy is written;
		    					// otherwise the matching flag is set and nothing is saved for this
		    					// item.
		    					if((preferredStorage && primaryAvailable) || (!preferredStorage && outputDir.canWrite()))
		    					{
		    						if(StorageUtils.hasFreeSpace(albumPath, 20971520L)) {
		    							imageData.title += " (rotated)";
		    							imageData.displayName = fileName;
		    							imageData.orientation = (short)0;
		    							saveUri = photoAdapter.saveBitmap(albumPath, fileName, outBitmap, imageData, false, useMediaStore);
		    						} else
		    							diskSpace = false;
		    					} else
		    						storageMounted = false;
	       					} else {
	            				if(MediaStoreUris.isVideoType(fileType))
	            					isVideo = true;
	       					}
    	    			}
    				} catch(Exception e) {
    					AppLog.logError("ViewPhotoList", e, null);
    					saveUri = null;
    				}
       				if(saveUri != null)
       					innerUriList.add(saveUri);
   					// Every item that reaches here counts one step, whether saved or not.
   					count++;
   					publishProgress(new Integer[] { count });
    			}
    			count = innerUriList.size();
    			buffer = new StringBuffer();
    			if(count <= 0)
    				buffer.append(getString(ResourceIds.Strings.edit_none));
    			else
    				buffer.append(getString(ResourceIds.Strings.edit_completed, count));
        		if(!storageMounted)
        			buffer.append(" ").append(getString(ResourceIds.Strings.edit_storage_not_mounted));
        		else if(!diskSpace)
        			buffer.append(" ").append(getString(ResourceIds.Strings.edit_insufficent_space));
        		else if(imageOom)
        			buffer.append(" ").append(getString(ResourceIds.Strings.edit_oom));
        		else if(isVideo)
        			buffer.append(" ").append(getString(ResourceIds.Strings.edit_video));
        		if(fishBowlDir && storageMounted)
        			buffer.append(" ").append(getString(ResourceIds.Strings.edit_save_fishbowl_dir));
    			ViewPhotoList.showInfoText(ViewPhotoList.this, buffer.toString());
			} catch (Exception e) {
				AppLog.logError("ViewPhotoList", e, null);
				ViewPhotoList.showErrorResource(ViewPhotoList.this, ResourceIds.Strings.edit_none);
			}
			return innerUriList;
    	}
    }

	// Empties the trash with a spinner; settingEnabled is read when the task is created and
	// decides whether the gallery reloads afterwards.
	private final class EmptyTrashTask extends AsyncTask {
		private final boolean settingEnabled = PhotoSettings.isShowTrash();

		private EmptyTrashTask() {
		}

		/**
		 * Texts go through postText, which is why they can be shown from the background thread.
		 */
		private Boolean emptyTrash() {
			try {
				if(settingEnabled) {
					photoView.setKeepImages(false);
				}

				File trash = StorageUtils.getTrashDir();
				if(trash == null) {
					showTextResource(R.string.trash_dir_err, true);
					return false;
				}

				if(StorageUtils.clearTrash()) {
					showTextResource(R.string.trash_done, false);
					return true;
				}
			} catch(Exception e) {
				AppLog.logError("ViewPhotoList", e, null);
			}

			showTextResource(R.string.trash_err, true);
			return false;
		}
		
		@Override
		protected final Object doInBackground(Object... args) {
			return emptyTrash();
		}

		/**
		 * Closes both bars and, when the trash is shown in settings, reloads: the album list from
		 * album 0, or the default album fresh.
		 */
		@Override
		protected final void onPostExecute(Object result) {
			try {
				progressDialog2.dismiss();

				cancelProgressDialog();

				if(!isCancelled() && photoAdapter!=null) {
					if(settingEnabled) {
						pauseLoader();

						photoView.setKeepImages(true);

						if(photoView.isSingleMode()) {
							photoView.setAlbum(new Album(0));
							reloadFromStart();
							showDeferredHint();
						} else {
							loadItemFresh(new Album(PhotoSettings.getDamValue()));
							sendDelayedRefresh();
							hideControls();
							hideInput();
							showDeferredHint();
						}
					}
				}
			} catch(Exception e) {
				AppLog.logError("ViewPhotoList", e, null);
			}
		}

		@Override
		protected final void onCancelled() {
			try {
				if(progressDialog2!=null) {
					if(progressDialog2.isShowing()) {
						progressDialog2.cancel();
					}
					cancelProgressDialog();
				}
			} catch(Exception ignored) {
			}
			super.onCancelled();
		}
	};

	// Hides or unhides albums in the background and reports a summary.
	private final class HideItemsTask extends AsyncTask {
		private HideItemsTask() {
		}

		/**
		 * First gathers the albums for the ids, adding, when the action is ready, those found
		 * below each ordinary album, with one progress step per id. Then it handles each album.
		 * Hiding skips locker albums, the trash and albums already hidden, marking each case; the
		 * rest leave the favorites, may clear the default, are hidden and dropped from the cache.
		 * Unhiding restores hidden albums and collects locked ones that are not hidden for an
		 * unlock.
		 */
		private AlbumAction hideItems(AlbumAction... actions) {
			AlbumAction action = null;
			try {
				action = actions[0];
				ArrayList<Integer> ids = action.getIds();
				ArrayList<AlbumState> albums = new ArrayList<AlbumState>();
				boolean hideFlag = (action.getType() == AlbumAction.HIDE);
				boolean autoHideFlag = action.isReady();
				int currentIndex = 0;
				ArrayList<Integer> favorites = null;
				int defaultAlbumID = PhotoSettings.getDamValue();
				boolean autoSelectIndex = PhotoSettings.isAlbumHidden(Integer.MIN_VALUE);
				Iterator<Integer> it = ids.iterator();
				while(it.hasNext()) {
					Integer ID = it.next();
					try {
						if(isCancelled() || photoAdapter==null) return null;
						AlbumState state = photoAdapter.getAlbumAt(ID);
						albums.add(state);

						// also collect the albums stored below this one
						if(autoHideFlag && !state.isSpecialId() && !state.isSpecialId() && !state.isLockerDir()) {
							File[] subAlbumFiles = listAlbumFiles(state);
							if(subAlbumFiles != null) {
								for(File subAlbumFile : subAlbumFiles) {
									// A subfolder's album is looked up by the path hash of the
									// folder, the same value used as album id elsewhere in this
									// class.
									int cacheFileHash = PhotoUtil.pathHash(subAlbumFile);
									AlbumState subState = photoAdapter.getAlbumAt(cacheFileHash);
									if(subState != null) {
										albums.add(subState);
									}
								}
							}
						}
					} catch(Exception e) {
						AppLog.logError("ViewPhotoList", e, null);
					}
					publishProgress(new Integer[] { ++currentIndex });
				}

				if(hideFlag) {
					favorites = loadFavoriteIds();
				}

				Iterator<AlbumState> albumIterator = albums.iterator();
				while(albumIterator.hasNext()) {
					AlbumState state = albumIterator.next();
					try {
						if(isCancelled() || photoAdapter==null) return null;

						int albumID = state.getAlbumId();
						if(hideFlag) {
							if(state.isLockerDir()) {
								action.markFinished();
							} else if(state.isSpecialId()) {
								action.markStarted();
							} else if(PhotoSettings.isAlbumHidden(albumID)) {
								action.markCancelled();
							} else {
								removeFavorite(ViewPhotoList.this, albumID, favorites);
								applyPositionSetting(albumID, defaultAlbumID, autoSelectIndex);
								PhotoSettings.hideAlbum(albumID);
								action.addPendingId(albumID);
								removeFromCache(albumID);
							}
						} else {
							if(PhotoSettings.isAlbumHidden(albumID)) {
								if(PhotoSettings.isAlbumHidden(albumID)) {
									PhotoSettings.unhideAlbum(albumID);
									action.addPendingId(albumID);
								}
								removeFromCache(albumID);
							} else if(state.isLockerDir()) {
								// Locked albums that are not hidden are collected instead of
								// counted; any such album suppresses the summary and leads to
								// processAlbums (out of the locker) after execution.
								action.addAlbum(state);
							} else {
								action.markCancelled();
							}
						}
					} catch(Exception e) {
						AppLog.logError("ViewPhotoList", e, null);
					}
				}

				// The summary depends on how many ids were given. Example: hiding three albums,
				// one of them the trash, hides two and adds the system album note; hiding one
				// album that is already hidden says so.
				int doneCount = action.getPendingCount();
				StringBuffer message = new StringBuffer();
				if(action.getAlbums().size() <= 0) {
					int size = ids.size();
					if(size > 1) {
						if(doneCount <= 0) {
							message.append(getString(hideFlag ? R.string.hide_none : R.string.unhide_none));
						} else {
							message.append(getString(hideFlag ? R.string.hide_multiple_completed : R.string.unhide_multiple_completed, Integer.valueOf(doneCount)));
						}
						if(action.isStarted() || action.isFinished()) {
							message.append(" ");
							message.append(getString(hideFlag ? R.string.hide_has_system_album : R.string.unhide_has_system_album));
						}
					} else if(doneCount <= 0) {
						if(hideFlag) {
							if(action.isFinished()) {
								message.append(getString(R.string.hide_single_already_locker));
							} else if(action.isStarted()) {
								message.append(getString(R.string.hide_single_already_trash));
							} else if(action.isCancelled()) {
								message.append(getString(R.string.hide_single_already_hidden));
							} else {
								message.append(getString(R.string.hide_none));
							}
						} else if(action.isCancelled()) {
							message.append(getString(R.string.unhide_single_not_hidden));
						} else {
							message.append(getString(R.string.unhide_none));
						}
					} else {
						message.append(getString(hideFlag ? R.string.hide_single_done : R.string.unhide_single_done, Integer.valueOf(doneCount)));
					}
					postText(message.toString(), false);
				}
			} catch(Exception e) {
				AppLog.logError("ViewPhotoList", e, null);
			}

			return action;
		}
		
		@Override
		protected final Object doInBackground(Object... args) {
			return hideItems((AlbumAction []) args);
		}

		@Override
		protected final void onProgressUpdate(Object... values) {
			Integer[] p = (Integer[]) values;
			if(!isCancelled()) {
				try {
					updateProgress(p[0]);
				} catch(Exception e) {
					AppLog.logError("ViewPhotoList", e, null);
				}
			}
		}

		@Override
		protected final void onPostExecute(Object result) {
			AlbumAction action = (AlbumAction) result;

			try {
				dismissProgressDialog(ViewPhotoList.this);

				showDeferredHint();

				// Locked albums collected while unhiding are moved out of the locker with
				// operation 3 under the unlock name.
				if(!isCancelled() && photoAdapter!=null && action.getAlbums().size()>0) {
					ViewPhotoList.processAlbums(ViewPhotoList.this, action.getAlbums(), getString(R.string.locker_unlock_name));
				}
				// Hidden albums leave the shown list, and shown ones come back, at once.
				if(!isCancelled() && photoAdapter!=null && action.getPendingCount()>0) {
					pauseLoader();
					if(photoView.isSingleMode()) {
						photoView.setAlbum(new Album(0));
						loadAt(0);
					} else
						loadItemFresh(photoView.getAlbum());
				}
			} catch(Exception e) {
				AppLog.logError("ViewPhotoList", e, null);
			}
		}

		@Override
		protected final void onCancelled() {
			cancelProgressDialog();
			super.onCancelled();
		}
	}

	// Moves files into folders, the locker or the trash, then refreshes the gallery and reports
	// the outcome.
	private final class MoveTask extends AsyncTask<MoveBundle, Integer, MoveBundle> {

		@Override
		protected final MoveBundle doInBackground(MoveBundle... params) {
			return moveFiles(params);
		}

		@Override
		protected final void onPostExecute(final MoveBundle bundle) {

			try {

				cancelProgressDialog();

				if (!this.isCancelled() && photoAdapter != null) {

					if (bundle != null) {

						int count = bundle.getSourceCount();

						int destCount = bundle.getDestCount();

						if (photoAdapter != null) {

							// The gallery reloads when something moved or no duplicates are
							// waiting. In album view, an album whose flags value is at most the
							// moved count is treated as emptied and the default album opens
							// instead. Example: flags 5 and 5 moved opens the default album.
							if (count != 0 || destCount <= 0) {

								resumeLoader();

								int id = photoView.getAlbum().getAlbumId();

								AlbumState albumState = photoAdapter.getAlbumAt(id);

								pauseLoader();

								photoView.setKeepImages(true);

								if (photoView.isSingleMode()) {

									photoView.setAlbum(new Album(0));

									int pos = photoView.getBottomBarHeight();

									loadAt(pos);

									showDeferredHint();

								}
								else {

									int idx = photoView.getCurrentIndex();

									if (albumState != null && albumState.flags <= count) {

										showTextResource(ResourceIds.Strings.no_photo_jump_to_default, false);

										loadItemAt(new Album(PhotoSettings.getDamValue()), idx);
									}
									else {

										loadItemAt((Album) null, idx);
									}

									sendDelayedRefresh();

									hideControls();

									hideInput();

									showDeferredHint();
								}
							}
						}

						StringBuffer buffer = new StringBuffer();

						if (bundle.getDestinationType() == 2) {

							if (count <= 0) {
								buffer.append(getString(ResourceIds.Strings.locker_none));
							}
							else {
								buffer.append(getString(ResourceIds.Strings.locker_completed, count));
							}
						}
						else {

							if (count <= 0) {
								buffer.append(getString(ResourceIds.Strings.move_none));
							}
							else {
								buffer.append(getString(ResourceIds.Strings.move_completed, count));
							}
						}

						// markLockerDone is called on a space shortfall in moveFiles, so
						// isLockerDone adds the space note; isNormalDone comes from an unwritable
						// folder and isUnlockDone from an item without a path.
						if (bundle.isLockerDone() == true) {

							buffer.append(" ");
							buffer.append(getString(ResourceIds.Strings.move_insufficent_space));
						}

						if (bundle.isNormalDone() == true) {

							buffer.append(" ");
							buffer.append(getString(ResourceIds.Strings.move_dest_read_only_error));
						}
						else if (bundle.isUnlockDone() == true) {

							buffer.append(" ");
							buffer.append(getString(ResourceIds.Strings.move_invalid_source));
						}

						postText(buffer.toString(), false);

						// Duplicates held files back: the bundle is kept with its duplicate check
						// off, and dialog 6 offers to move them anyway.
						if (bundle.isDetectDuplicate() == true && destCount > 0) {

							currentInfo = bundle;

							currentInfo.disableDetectDuplicate();

							openDialog(6);
						}
					}
				}
			}
			catch (Exception e) {

				AppLog.logError("ViewPhotoList", e, null);
			}
		}

		@Override
		protected final void onProgressUpdate(final Integer... values) {

			if (!this.isCancelled()) {

				try {

					updateProgress(values[0]);
				}
				catch (Exception e) {

					AppLog.logError("ViewPhotoList", e, null);
				}
			}
		}

		/**
		 * Moves each destination folder's items. Locker moves need the session unlocked. An
		 * unwritable folder counts all its items as progress at once; otherwise each item counts
		 * one step. Example: folders of 3 and 2 items with the first unwritable report 3, then 4
		 * and 5. The source albums are updated afterwards.
		 */
		private final MoveBundle moveFiles(final MoveBundle... params) {

			MoveBundle result = null;

			try {

				photoView.setKeepImages(false);

				result = params[0];

				if (result == null) {
					return result;
				}

				FileItemMap destMap = result.getDestDirPhotoMap();

				HashSet<File> files = destMap.files();

				final boolean toLocker = result.getDestinationType() == 2;

				if (toLocker == true && PhotoSettings.isPaused() == false) {

					showTextResource(ResourceIds.Strings.locker_cannot_open, false);
					return null;
				}

				int upd = 0;

				for (File directory : files) {

					if (isCancelled() == true || photoAdapter == null) {
						break;
					}

					final boolean removePrimary = StorageUtils.removeFromPreferred(directory);

					final boolean removeReadOnly = StorageUtils.removeFromSecondary(directory);

					// lockMedia marks the locker folder and lockTrash the trash; they decide
					// naming, folder preparation and metadata handling below.
					final boolean lockMedia = LockerFileNames.isTempFile(directory.getAbsolutePath());

					final boolean lockTrash = StorageUtils.isTrashPath(directory.getAbsolutePath());

					final HashSet<MediaItem> photoSet = destMap.get(directory);

					if (lockTrash == true && StorageUtils.getTrashDir() == null) {

						showTextResource(ResourceIds.Strings.trash_dir_err, false);
						break;
					}

					// the destination must be on an available volume or be writable
					boolean writable = (removePrimary == true && StorageUtils.isPrimaryAvailable() == true)
							|| (removeReadOnly == true && StorageUtils.isSecondaryAvailable() == true)
							|| (removePrimary == false && removeReadOnly == false && directory.canWrite());

					if (writable == false) {

						result.markNormalDone();

						upd = upd + photoSet.size();

						publishProgress(upd);

						continue;
					}

					// The locker folder is prepared so it is not media-scanned and must exist
					// afterwards; other folders except the trash are created when needed.
					if (lockMedia == true) {

						StorageUtils.prepareNoMediaDir(directory.getAbsolutePath());

						if (StorageUtils.fileExists(directory) == false) {

							showTextResource(ResourceIds.Strings.locker_cannot_create_destination, false);
							break;
						}
					}
					else if (lockTrash == false) {

						StorageUtils.ensureDirectory(directory);
					}

					for (MediaItem item : photoSet) {

						if (isCancelled() == true || photoAdapter == null) {
							break;
						}

						try {

							moveItem: {

								boolean video = MediaStoreUris.isVideoType(item.sourceType);

								final MediaItem item2 = photoAdapter.refreshItem(item);

								// An item the adapter cannot refresh is dropped and counted as
								// moved when going to the trash; otherwise it is flagged as an
								// invalid source.
								if (item2 == null || item2.filePath == null || item2.filePath.trim().length() <= 0) {

									if (lockTrash == true) {

										photoAdapter.removeItem(item);

										result.addSource(item, directory);
									}
									else {

										result.markUnlockDone();
									}

									break moveItem;
								}

								File photoFile = new File(item2.filePath);

								String destFilename;

								// Into the locker, ordinary files get a locker name; out of it,
								// locker files get their tag back as name; otherwise the name
								// stays.
								if (lockMedia == true
										&& MediaStoreUris
												.isFileThumbnailType(item2.sourceType) == false) {

									destFilename = LockerFileNames.buildFileName(item2);
								}
								else if (lockMedia == false
										&& MediaStoreUris.isFileThumbnailType(item2.sourceType) == true) {

									destFilename = LockerFileNames.extractTag(photoFile.getName());
								}
								else {

									destFilename = photoFile.getName();
								}

								if (lockTrash == true) {

									if (item2.exists() == true) {
										break moveItem;
									}
								}

								// Each file needs its own length plus 1 MiB free in the
								// destination.
								if (StorageUtils.hasFreeSpace(directory.toString(),
										photoFile.length() + 1024L * 1024L) == false) {

									result.markLockerDone();
									break moveItem;
								}

								// With the duplicate check on, a name already present keeps the
								// item back for dialog 6.
								boolean destExists = result.isDetectDuplicate()
										&& StorageUtils.existsIn(destFilename, directory.toString());

								if (destExists == true) {

									result.addDest(item2, directory);

									break moveItem;
								}

								if (video == true) {

									AlbumMetaData.applyMetaRecord((VideoEntry) item2);
								}
								else {

									AlbumMetaData.applyMetaRecord((ImageData) item2);
								}

								Bitmap bmp = null;

								// Videos going into the locker have a bitmap loaded first, which
								// is saved as the thumbnail of the moved file afterwards.
								if (lockMedia == true && video == true) {

									bmp = loadThumbnail(item2);
								}

								File dpath = null;

								try {

									// The last argument is true only for ordinary folders, neither
									// locker nor trash.
									dpath = photoAdapter.exportItem(item2, directory, destFilename,
											(!lockMedia && !lockTrash));
								}
								catch (FileNotFoundException e) {

									if (lockTrash == true) {

										photoAdapter.removeItem(item2);

										result.addSource(item2, directory);
									}
								}

								if (dpath != null) {

									result.addSource(item2, directory);

									if (lockMedia == true && video == true && bmp != null) {

										PhotoThumbnailUtil.saveFileThumbnail(bmp,
												UriUtil.toFileUri(dpath.getAbsolutePath()), 12);

										PhotoUtil.recycleBitmap(bmp);
									}

									long imageSize = 0L;

									if (video == true) {

										imageSize = ((VideoEntry) item2).size;
									}
									else {

										imageSize = ((ImageData) item2).size;
									}

									// A move to the trash deletes the metadata record; elsewhere a
									// file that got a new name has its record moved to that name.
									if (lockTrash == true) {

										// delete metadata

										AlbumMetaData.deleteMetaRecord(photoFile.getName(), imageSize,
												item2.sourceType);
									}
									else {

										if (destFilename.equals(dpath.getName()) == false) {

											// update metadata

											AlbumMetaData.moveMetaRecord(photoFile.getName(), imageSize,
													item2.sourceType, dpath.getName(), lockMedia);
										}
									}
								}
							}
						}
						catch (Exception e) {

							AppLog.logError("ViewPhotoList", e, null);
						}

						upd = upd + 1;

						publishProgress(upd);
					}
				}

				// update the album

				updateMovedPhotos(result);
			}
			catch (Exception e) {

				AppLog.logError("ViewPhotoList", e, null);

				showTextResource(ResourceIds.Strings.as_invalid_destination, true);
			}

			return result;
		}

		/**
		 * For each source album that countItems now finds empty: unhide it, clear its favorite
		 * slots and cached pages, and remember its destination outside the trash by album id,
		 * found through the path hash of the source folder. syncAlbumFiles then receives the
		 * remembered pairs.
		 */
		private void updateMovedPhotos(final MoveBundle bundle) {

			try {

				ArrayList<AlbumState> sourceList = bundle.getSourceAlbums();

				ArrayList<Integer> cameraAlbums = loadFavoriteIds();

				HashMap<File, File> destMap = bundle.getSrcDirToDestDir();

				HashMap<Integer, File> invertMap = new HashMap<Integer, File>();

				HashMap<Integer, File> destAlbums = new HashMap<Integer, File>();

				int[] hiddenList = PhotoSettings.getHiddenAlbumIds();

				// map the album id of each source folder to its destination folder

				if (destMap != null) {

					for (File srcDir : destMap.keySet()) {

						File destDir = destMap.get(srcDir);

						if (destDir != null) {

							invertMap.put(PhotoUtil.pathHash(srcDir), destDir);
						}
					}
				}

				for (AlbumState state : sourceList) {

					try {

						// Unhiding, favorites and cache clearing only happen when countItems
						// returns 0.
						if (photoAdapter.countItems(state, hiddenList) == 0) {

							if (PhotoSettings.isAlbumHidden(state.getAlbumId()) == true) {

								PhotoSettings.unhideAlbum(state.getAlbumId());
							}

							// update favorites

							removeFavorite(ViewPhotoList.this, state.getAlbumId(), cameraAlbums);

							// clear album thumbnail cache

							removeFromCache(state.getAlbumId());

							PhotoThumbnailUtil.deleteCachedPagesById(state.getAlbumId());

							File destDir = invertMap.get(state.getAlbumId());

							if (destDir != null) {

								if (StorageUtils.isTrashPath(destDir.getAbsolutePath()) == false) {

									destAlbums.put(state.getAlbumId(), destDir);
								}
							}
						}
					}
					catch (Exception e) {

						AppLog.logError("ViewPhotoList", e, null);
					}
				}

				AlbumMetaData.syncAlbumFiles(destAlbums);
			}
			catch (Exception e) {

				AppLog.logError("ViewPhotoList", e, null);
			}
		}

		/**
		 * Loads a video's bitmap, freeing images after the first OutOfMemoryError and giving up
		 * after two; null when it fails or the adapter is gone.
		 */
		private Bitmap loadThumbnail(final MediaItem source) {

			int retry = 0;

			while (true) {

				try {

					if (retry >= 2 || photoAdapter == null) {
						return null;
					}

					return photoAdapter.loadItemBitmap(source);
				}
				catch (OutOfMemoryError e) {

					// free memory before the first retry

					if (retry <= 0) {

						refreshView();
					}

					retry++;
				}
			}
		}

		@Override
		protected final void onCancelled() {

			cancelProgressDialog();

			super.onCancelled();
		}
	}

  // Finds media files on disk that the media store lacks and hands them to the media scanner.
  private final class ScanAlbumsTask extends AsyncTask<SelectionState, Void, SelectionState> {

    /**
     * Cache folders are read once per task and skipped during the scan.
     */
    private String[] cachePaths = PhotoUtil.cacheDirectoryPaths();

    private ScanAlbumsTask() {}

    @Override
    protected final SelectionState doInBackground(SelectionState... parameters) {
      return scanFolders(parameters);
    }

    @Override
    protected final void onPostExecute(SelectionState result) {
      // New files start PhotoMediaScanner, with cancelFlag recording whether the album refreshes
      // at the end. When none are found the bar closes and the album refreshes directly if asked;
      // a failed scan shows an error.
      try {
        if (!isCancelled()) {
          if ((result != null) && (result.getNames() != null)) {
            ArrayList<String> toAdd = result.getNames();
            if (toAdd.size() > 0) {
              actionHelper = new PhotoMediaScanner(
                  context, toAdd, handler,
                  SCAN_STARTED, SCAN_PROGRESS, SCAN_COMPLETE);
              cancelFlag.set(result.isSelectAll());
            } else {
              cancelProgressDialog();
              if (result.isSelectAll()) {
                refreshCurrentAlbum();
              }
            }
          } else {
            cancelProgressDialog();
            showTextResource(ResourceIds.Strings.scan_new_error, true);
          }
        }
      } catch (Exception e) {
        AppLog.logError("PhotoMediaScannerAsyncTask", e, null);
        cancelProgressDialog();
        showTextResource(ResourceIds.Strings.scan_new_error, true);
      }
    }

    /**
     * Collects the media store's file names per folder for the given bucket ids. Rows come sorted
     * by bucket id, so each bucket's rows are contiguous and a new id flushes the names gathered
     * for the previous folder. Folders and names are lowercased for the comparison in scanFolders.
     */
    private void queryFolders(Context context, FolderIndex index,
                              int mediaType, String pathHashes) {
      Cursor c = null;
      try {
        long start = System.currentTimeMillis();
        Uri uri = MediaStoreUris.uriForType(mediaType);
        try {
          String column = MediaStoreUris.isVideoType(mediaType) ?
              MediaStore.Video.Media.DATA : MediaStore.Images.Media.DATA;
          // pathHashes holds the folder path hashes from scanFolders, compared with each row's
          // bucket_id.
          String query = "bucket_id" +
                " in (" + pathHashes + ")";
          String sort = "bucket_id" + " DESC";
          c = context.getContentResolver().query(uri,
              new String[]{ "bucket_id", column }, query, null, sort);
          int lastHash = Integer.MIN_VALUE;
          if ((c != null) && c.moveToFirst()) {
            HashSet<String> names = new HashSet<String>();
            String lastFolder = null;
            int lastIndex = 0;
            do {
              try {
                if (isCancelled()) {
                  return;
                }
                int newHash = c.getInt(0);
                String nextFile = c.getString(1);
                //update indexes if a new bucket found
                if (newHash != lastHash) {
                  lastHash = newHash;
                  if (lastFolder != null) {
                    // process previous bucket
                    if (names.size() > 0) {
                      index.addFiles(lastFolder, names);
                      // reset names
                      names = new HashSet<String>();
                    }
                  }
                  // adjust to new bucket
                  lastIndex = nextFile.lastIndexOf("/");
                  // The bucket's folder is taken from its first file's path, up to the last slash.
                  lastFolder = nextFile.substring(0, lastIndex).toLowerCase();
                }
                if (nextFile != null) {
                  names.add(nextFile.substring(lastIndex + 1).toLowerCase());
                }
              } catch (Exception e) {
                AppLog.logError("PhotoMediaScannerAsyncTask", e, null);
              }
            } while ((c != null) && !c.isClosed() && c.moveToNext());
            if (names.size() > 0) {
              index.addFiles(lastFolder, names);
            }
          }
        } catch (Exception e) {
          AppLog.logError("PhotoMediaScannerAsyncTask", e, "Cannot open cursor.");
        }
      } finally {
        PhotoUtil.closeCursor(c);
      }
    }

    /**
     * Canonicalizes the chosen directories, queries four media types for their hashes, then
     * compares each folder's media files on disk with the names known for it. A file is new when
     * its folder is unknown or its lowercased name is not known. Example: known {a.jpg} and on
     * disk a.jpg and B.JPG: only <folder>/B.JPG is new.
     */
    private SelectionState scanFolders(SelectionState... states) {
      try {
        SelectionState selection = states[0];
        if (selection == null) {
          return null;
        }
        FolderIndex index = new FolderIndex();
        ArrayList<File> selFolders = selection.getFiles();
        HashSet<File> dbFolders = new HashSet<File>();
        StringBuffer paths = new StringBuffer();
        for (File next : selFolders) {
          if (next.isDirectory()) {
            File canonical = next.getCanonicalFile();
            if (!dbFolders.contains(canonical)) {
              dbFolders.add(canonical);
            }
            if (paths.length() > 0) {
              paths.append(",");
            }
            paths.append(PhotoUtil.pathHash(next));
          }
        }
        if (paths.length() > 0) {
          ArrayList<Integer> types = new ArrayList<Integer>();
          types.add(1);
          types.add(5);
          types.add(2);
          types.add(6);
          for (Integer nextType : types) {
            int mediaType = nextType;
            if (isCancelled()) {
              return null;
            }
            // a string "hash1,hash2, ..."
            queryFolders(
                context, index, mediaType, paths.toString());
          }
        }
        ArrayList<String> newFiles = new ArrayList<String>();
        for (File nextFile : dbFolders) {
          if (isCancelled()) {
            return null;
          }
          try {
            String path = nextFile.toString();
            if (PhotoUtil.startsWithAny(path, cachePaths)) {
              continue;
            }
            String pathKey = path.toLowerCase();
            HashSet<String> known = index.folders.get(pathKey);
            String[] names = StorageUtils.listNames(nextFile, new FilenameFilter() {

              @Override
              public boolean accept(File folder, String name) {
                return FileTypeMap.isMediaFile(name);
              }
            });
            // delete .nomedia if it exists
            File nomediaFile = new File(path, ".nomedia");
            if (StorageUtils.fileExists(nomediaFile)) {
              StorageUtils.deleteIfExists(nomediaFile);
            }
            for (String nextFileName : names) {
              if (isCancelled()) {
                return null;
              }
              try {
                boolean saveEntry = (known == null);
                if (!saveEntry && (known != null)) {
                  // if not in known list, it's new
                  saveEntry = !known.contains(nextFileName.toLowerCase());
                }
                if (saveEntry) {
                  newFiles.add(nextFile + "/" + nextFileName);
                }
              } catch (Exception ee) {
                AppLog.logError("PhotoMediaScannerAsyncTask", ee, null);
              }
            }
          } catch (Exception e) {
            AppLog.logDebug("PhotoMediaScannerAsyncTask", e, null);
          }
        }
        selection.setNames(newFiles);
        return selection;
      } catch (Exception e) {
        AppLog.logError("PhotoMediaScannerAsyncTask", e, null);
        return null;
      }
    }

    @Override
    protected final void onCancelled() {
      cancelProgressDialog();
      super.onCancelled();
    }

    /**
     * Lowercased folder path to the lowercased names the media store knows there; names for the
     * same folder are merged.
     */
    final private class FolderIndex {

      HashMap<String, HashSet<String>> folders = new HashMap<String, HashSet<String>>();

      public FolderIndex() {
        super();
      }

      public final void addFiles(String folder, HashSet<String> names) {
        if (folders.containsKey(folder)) {
          folders.get(folder).addAll(names);
        } else {
          folders.put(folder, names);
        }
      }
    }
  }

  // Applies a GalleryConfig to the view in the background, then builds album data and runs
  // one-time work on a further thread.
  private final class LoadGalleryTask extends AsyncTask<GalleryConfig, Void, Void> {

    private volatile int requestId = -1;

    public LoadGalleryTask() {
      requestId = requestCounter.incrementAndGet();
    }

    @Override
    protected final Void doInBackground(GalleryConfig... parameters) {
      return applyConfig(parameters);
    }

    /**
     * Skips the work when a newer load exists or this one was cancelled. Otherwise hidden albums
     * are loaded into the adapter and the layout may restart; mode 1 zooms the list to the album
     * index, while mode 0 opens the album at the thumbnail index and zooms when nothing is laid
     * out yet or a refresh is asked. When opening fails with images destroyed, the list zooms with
     * navigation hidden and shown again.
     */
    private Void applyConfig(GalleryConfig... parameters) {
      GalleryConfig config = parameters[0];
      try {
        sharedLock.lock();
        if ((requestId == requestCounter.get()) && !isCancelled()) {
          final int mode = config.getMode();
          final Album albumRef = (config.getAlbum() == null)?
              photoView.getAlbum() : config.getAlbum();
          int index = config.getStartThumbIndex();
          int groupIndex = config.getStartAlbumIndex();
          int[] photoIds = PhotoSettings.getHiddenAlbumIds();
          photoAdapter.loadIds(photoIds);
          if (config.isMeasureLayout()) {
            photoView.restartRender();
          }
          if (mode == 1) {
            photoView.setZoom(groupIndex);
          } else {
            if (photoView.openAlbum(albumRef, index, config.isDestroyImages())) {
              if ((photoView.getRenderHeight() <= 0) || config.isRefreshGallery()) {
                photoView.setZoom(groupIndex);
              }
            } else {
              if (config.isDestroyImages()) {
                hideNavigation();
                photoView.setZoom(groupIndex);
                showNavigation();
              }
            }
          }
          if (isCancelled()) {
            return null;
          }
          // The rest runs on a new thread after the lock is released: the album cache is built
          // and, in mode 0, the subtitle updated through ALBUM_CHANGED; the backup and cache save
          // run once until a mount change resets mediaNotified.
          PhotoUtil.runOnNewThread(new Runnable() {

            @Override
            public void run() {
              try {
                MediaAdapter adapter = photoAdapter;
                PhotoSettings.getHiddenAlbumIdsString();
                adapter.buildAlbumCache();
                if (mode == 0) {
                  Bundle b = albumRef.toBundle();
                  PhotoUtil.sendBundleMessage(handler, ALBUM_CHANGED, b, 0);
                }
              } catch (Exception e) {
                AppLog.logError(TAG, e, null);
              }
              try {
                if (!mediaNotified.getAndSet(true)) {
                  AlbumMetaData.rotateAlbumBackup();
                  if (photoAdapter.saveAlbumCache()) {
                    photoView.resetZoom();
                  }
                }
              } catch (Exception e) {
                AppLog.logError(TAG, e, null);
              }
              try {
                // Runs at most once per instance, only once a helper exists and with pageViewLevel
                // above 0. The stored LockInfo is read and saved back when its lockedUntil is not
                // positive; the comparisons below switch save mode on or off. 1728000000 ms is 20
                // × 24 × 60 × 60 × 1000.
                if (loading.get() && (PhotoSettings.pageViewLevel > 0)) {
                  PhotoSettings.isLegacyDevice();
                  if (!finishFlag.getAndSet(true)) {
                    LockInfo data = LicensePolicy.load(
                        context, LockStore.readKey(ViewPhotoList.this));
                    if (data.lockedUntil <= 0L) {
                      LicensePolicy.save(
                          context, LockStore.readKey(ViewPhotoList.this), data);
                    }
                    if ("QsDm==".equals(data.albumName)) {
                      PhotoSettings.enterSaveMode();
                    } else if (data.lockedUntil > 0L) {
                      // older than 20 days
                      boolean expired = ((System.currentTimeMillis() - data.lockedUntil)
                          > 1728000000L);
                      if (expired || "c18=".equals(data.source)) {
                        PhotoSettings.enterSaveMode();
                        showTextResource(ResourceIds.Strings.err_license, false);
                      } else if ("NcTr=".equals(data.albumName)) {
                        PhotoSettings.exitSaveMode();
                      }
                    } else {
                      throw new AlbumConversionException("L2 timestamp not yet initialized!");
                    }
                  }
                }
              } catch (Exception e) {
              }
              try {
                if (PhotoSettings.pageViewLevel > 0) {
                  PhotoSettings.isLegacyDevice();
                  // The helper is created once, with handlerCallback receiving its results.
                  if (!loading.getAndSet(true)) {
                    cacheHelper = new com.b.a.a.e(
                        context, new LicensePolicy(
                        context, LockStore.readKey(ViewPhotoList.this)),
                        "CyA6KgsFNiIEDhgZKgQeK38eQyoDPjIqByg8KwM+Ty0LIDoqAQg8Lwc4NiktBS1bDVkkACY4HgIME0E6NA0ZIn4gGCMnJicFBSMpCQcYEEMuHzkhBzsyIhAAMToTNg1bAyARKS0uBx8oETUgdiIQLRw6Bzo4DhMjACcZIQsMGyMEDks5OyglXjcbHQoGIEU+PAoYGnokHyQwC0QnFQBPKwkqMlo7QDM6dxw5HmkVQB4jKxg7KBwWDw8hEiQsKgMeciIUCjs1AAMDXxccc1cRBy4DBTIqViMmBVgBBioEOwY8BjgfCR5cPTQMFhoVKDUqdVsDXXYMGQsgBToAMTkfVH8MFBJwJgEYMhEGXxUEMV0NPSpQA1Y/NgoaIx8HJjE5KS8cDiUJGiIuLCsKCR8vHDJfHAQDCCQ7flg6OXsBLUN/BCcMGyIhBhBaNVF1XA4vKR4FOTc/Bx4sCkskLD8gWhI6MFgUNyAiMx05BHYpFjpzDxI+eh0zAxBeNhlxIB8edzg6LAM+Ni4=");
                    cacheHelper.a(handlerCallback);
                  }
                }
              } catch (Exception e) {
              }
            }
          });
        }
      } catch (Exception e) {
        AppLog.logError(TAG, e, null);
      } finally {
        sharedLock.unlock();
      }
      return null;
    }

    @Override
    protected final void onCancelled() {
      super.onCancelled();
    }
  }

  // - Inner Classes

  /** Class to implement an async task for copying photos from albums. */
  private final class CopyPhotosTask extends AsyncTask<ExportPlan, Void, ExportPlan>
    {
      private CopyPhotosTask()
        {}

      /** Background task to copy the photos. */
      @SuppressWarnings("resource")
      @Override
      protected final ExportPlan doInBackground(ExportPlan... args)
        { ExportPlan t;
          t = null;
          try
            { t = args[0];
              if (t == null)
                return t;
            
              ArrayList<MediaItem> all = t.getItems();
              ContentResolver cr = context.getContentResolver();

              for (MediaItem i : all)
                { try
                    { if (isCancelled())
                        return null;
                
                      InputStream is;
                      File fi;
                  
                      // check source type
                      int albumtype = i.sourceType;
                      // Provider items are already in the media store, so they are skipped.
                      if (MediaStoreUris.isProviderType(albumtype))
                        { continue;
                        }
                    
                      // file images are added by their path
                      else if (MediaStoreUris.isFileImageType(albumtype))
                        { String src = UriUtil.fileUriToPath(i.uri, true);
                          t.addPath(src);
                          continue;
                        }
                      // other content is copied into the destination folder
                      else if (MediaStoreUris.isUnknownType(albumtype))
                        { // get destination folder
                          // Items of unknown type are read through the content resolver and
                          // written into the destination as Photo.jpg. The trash and the locker
                          // folder are refused and at least 1 MiB must be free; each refusal
                          // reports once and ends the copy.
                          File aFile = t.getDestDir();
                      
                          // check for valid path
                          boolean isLockPath = LockerFileNames.isTempFile(aFile.getAbsolutePath());
                          boolean isAvailable = StorageUtils.isTrashPath(aFile.getAbsolutePath());
                          if (isAvailable)
                            { // refuse to save into the trash
                              showTextResource(ResourceIds.Strings.save_trash, false);
                              return t;
                            }

                          Uri fileUri = Uri.parse(i.uri);
                          if (isLockPath)
                            {
                              showTextResource(ResourceIds.Strings.save_invalid_dest, false);
                              return t;
                            }

                          // minimum required space (1 MB)
                          final long PHOTO_FILE_SIZE = 1048576L;
                    
                          // check for sufficient space
                          if (StorageUtils.hasFreeSpace(aFile.toString(), PHOTO_FILE_SIZE))
                            { // get input stream
                              is = cr.openInputStream(fileUri);
                              try
                                { String fileName = "Photo.jpg";
                                  fi = StorageUtils.writeStreamToFile(aFile, fileName, is);
                                }
                              finally
                                { PhotoUtil.closeQuietly(is);
                                }
                        
                              // add path
                              if (fi != null)
                                { String src = fi.getAbsolutePath();
                                  t.addPath(src);
                                }
                            }
                          else
                            { // show error
                              showErrorResource(ViewPhotoList.this, ResourceIds.Strings.save_insufficent_space);
                              return t;
                            }

                          continue;
                        }
                    }
                  catch (Exception ex)
                    { AppLog.logError(TAG, ex, null);
                    }
                }
            }
          // end copy
          catch (Exception ex)
            { AppLog.logError(TAG, ex, null);
            }
          
          return t;
        }
      
      /** Finishes the operation on the UI thread. */
      @Override
      protected final void onPostExecute(ExportPlan result)
        { try
            {
              // Plain paths go to the media scanner with a refresh at the end; without them,
              // locked paths alone are reported saved and the album refreshed. Either way pending
              // state and overlays are reset. A null result or an error shows a save error.
              if (isCancelled())
                return;
  
              if (result != null)
                { // get paths
                  ArrayList<String> pList = result.getPlainPaths();
                  if (pList.size() > 0)
                    { // start media scanner, reporting to the handler with message codes 42, 43 and 44
                      actionHelper = new PhotoMediaScanner(context, pList, handler, 42, 43, 44);
                      cancelFlag.set(true);
                    }
                  else
                    { // get locked paths
                      ArrayList<String> lkPath = result.getLockedPaths();
                      if (lkPath.size() > 0)
                        { // mark as saved
                          showErrorResource(ViewPhotoList.this, ResourceIds.Strings.save_ok);
  
                          // UI
                          refreshCurrentAlbum();
                        }
                    }
                  
                  // reset UI
                  resetPendingState();
                  hideControls();
                  hideInput();
                  sendDelayedRefresh();
                  return;
                }
            }
          catch (Exception ex)
            { AppLog.logError(TAG, ex, null);
            }
        
          // show error
          showErrorResource(ViewPhotoList.this, ResourceIds.Strings.save_error);
        }
      
      @Override
      protected final void onCancelled()
        { super.onCancelled();
        }
    }
  
  /** Class to implement an async task for moving the album content. */
  private final class AlbumOperationTask extends AsyncTask<CopyJob, Void, CopyJob>
    {
      private AlbumOperationTask()
        {}

      /** Background task to prepare a move of album contents. */
      @Override
      protected final CopyJob doInBackground(CopyJob... args)
        {
          // Sorts the albums into a source map and a destination map for MoveTask. Skipped albums
          // only set a mark: isMinId albums as started, the trash as scanned, a locker album in a
          // lock as finished, a normal album in an unlock as paused, and one without a folder as
          // failed. Subfolders join when recursive and the album is not a locker.
          try
            { // get job info
              CopyJob task;
              task = args[0];
              
              // albums to process
              ArrayList<AlbumState> iList;
              iList = task.getItems();
              
              // source folder to destination folder
              File finat;
              HashMap<File, File> saveAlbums = new HashMap<File, File>();
              
              HashMap<File, AlbumState> faMap = new HashMap<File, AlbumState>();
              File srcDir;
              String aPath;
              
              aPath = task.getPath();
              if (aPath == null)
                finat = null;
              else
                finat = new File(aPath);
              
              // get folder operation type
              boolean isLockFolder;
              isLockFolder = task.getPriority() == 2;

              boolean isUnlockFolder;
              isUnlockFolder = task.getPriority() == 3;
            
              // get include flag
              boolean inSubFolder = task.isRecursive();

              FileItemMap iMap = new FileItemMap();
              FileItemMap dMap = new FileItemMap();
              
              // save maps
              task.setInput(iMap);
              task.setOutput(dMap);
              task.setFileMap(saveAlbums);

              int[] hidden = PhotoSettings.getHiddenAlbumIds();

              AlbumState a;
              MediaItem[] items;
                
              // collect the album folders
              for (AlbumState a2 : iList)
                { try
                    { // check for cancel
                      if (isCancelled())
                        return null;
                      
                      if (a2.isMinId())
                        { task.markStarted();
                          continue;
                        }
                      
                      if (a2.isSpecialId())
                        { task.markScanned();
                          continue;
                        }
                        
                      // get album type
                      boolean isLockAlbum = a2.isLockerDir();

                      // check album type
                      if (isLockFolder && isLockAlbum)
                        { task.markFinished();
                          continue;
                        }
                        
                      if (isUnlockFolder && !isLockAlbum)
                        { task.markPaused();
                          continue;
                        }
                          
                      // add to map
                      srcDir = getAlbumDirectory(a2);
                      if (srcDir != null)
                        { // put album
                          faMap.put(srcDir, a2);
                        
                          // check for include folder
                          if (inSubFolder && !isLockAlbum)
                            { // get subfolders
                              File[] fList = listAlbumFiles(a2);
                            
                              if (fList != null)
                                { for (File f : fList)
                                    { int albumId = PhotoUtil.pathHash(f);
                                      a = photoAdapter.getAlbumAt(albumId);
                                      if (a == null)
                                        continue;
                                    
                                      faMap.put(f, a);
                                    }
                                }
                            }
                          continue;
                        }

                      // set invalid album
                      task.markFailed();
                    }
                  catch (Exception e)
                    { AppLog.logError(TAG, e, null);
                    }
                }

              // add items
              for (File f : faMap.keySet())
                { try
                    { // check for cancel
                      if (isCancelled())
                        return null;
                      
                      // get folder item
                      a = faMap.get(f);

                      // load items
                      items = photoAdapter.loadItems(a, hidden);

                      // copy from input
                      iMap.add(items, f);
                      
                      // update output map
                      File oFile;
                      
                      // Lock: file thumbnail albums go to the given folder or are left out; others
                      // go to FishBowlPhoto/.ztmp/<folder name> when no folder is given. Unlock:
                      // vInfo.pathFor("FishBowlPhoto/<folder name>") on writable storage, so a
                      // folder Trip goes back to FishBowlPhoto/Trip there. Move: the given folder.
                      // saveAlbums records the folder pairs for the metadata sync after the move.
                      if (isLockFolder)
                        { int decryptmode = a.lockMode;
                          
                          if (MediaStoreUris.isFileThumbnailType(decryptmode))
                            { // set save location
                              if (finat == null)
                                oFile = null;
                              else
                                oFile = finat;
                            }
                          // target folder
                          else
                            { if (finat == null)
                                { // get target folder
                                  aPath = StorageUtils.resolvePreferredPath("FishBowlPhoto/.ztmp");
                                  oFile = new File(aPath + "/" + f.getName());
                                  saveAlbums.put(f, oFile);
                                }
                              else
                                { // set save location
                                  oFile = finat;
                                }
                            }
                        
                          if (oFile != null)
                            { // add to output map
                              dMap.add(items, oFile);
                            }
                        }
                      else if (isUnlockFolder)
                        { // get writable volume
                          StorageVolumeInfo vInfo;
                          vInfo = StorageUtils.getWritableStorage();
                          if (vInfo != null)
                            { // set save location
                              String oPath;
                              StringBuffer sb = new StringBuffer();

                              sb.append("FishBowlPhoto/").append(f.getName());
                              oPath = sb.toString();
                              
                              // set full path
                              oPath = vInfo.pathFor(oPath);
                              
                              // add to save albums
                              oFile = new File(oPath);
                              saveAlbums.put(f, oFile);

                              // add to output
                              dMap.add(items, oFile);
                            }                          
                        }
                      else
                        { // add to output map
                          dMap.add(items, finat);
                          saveAlbums.put(f, finat);
                        }
                    }
                  catch (Exception e)
                    { AppLog.logError(TAG, e, null);
                    }
                }

              return task;
            }
          catch (Exception e)
            { // show error
              AppLog.logError(TAG, e, null);
          
              showErrorResource(ViewPhotoList.this, ResourceIds.Strings.scan_album_error);
          
              return null;
            }
        }
      
      /** Reports skipped albums and starts the move. */
      @Override
      protected final void onPostExecute(CopyJob result)
        { try
            { // dismiss progress
              // Builds a note about skipped albums from the operation and the marks, then starts
              // MoveTask when any items remain, adding how many files proceed when some albums
              // were skipped; with no items only the note is shown.
              progressDialog2.dismiss();
              dismissProgressDialog(ViewPhotoList.this);
              
              if (isCancelled() || result == null)
                return;
              
              // get output map
              FileItemMap dMap = result.getOutput();
  
              // get operation
              boolean isLockFolder = result.getPriority() == 2;
              boolean isUnlockFolder = result.getPriority() == 3;

              // get info string
              StringBuffer dlgBuffer = new StringBuffer();

              if (isLockFolder)
                { if (!result.isStarted() && !result.isScanned())
                    {
                      if (result.isFinished())
                        // has locker albums
                        dlgBuffer.append(getString(ResourceIds.Strings.locker_has_lockedalbums));
                      else if (result.isFailed())
                        // has invalid album
                        dlgBuffer.append(getString(ResourceIds.Strings.scan_has_invalid_album));
                    }
                  else if (result.isFinished())
                    // has locker albums
                    dlgBuffer.append(getString(ResourceIds.Strings.locker_has_system_lockedalbums));
                  else
                    // has system folder
                    dlgBuffer.append(getString(ResourceIds.Strings.locker_has_system_folder));
                }
              else if (isUnlockFolder)
                {
                  if (result.isPaused())
                    // has normal albums
                    dlgBuffer.append(getString(ResourceIds.Strings.unlock_has_normalalbums));
                  else if (result.isFailed())
                    // has invalid album
                    dlgBuffer.append(getString(ResourceIds.Strings.scan_has_invalid_album));
                }
              else
                {
                  if (!result.isStarted() && !result.isScanned())
                    {
                      if (result.isFailed())
                        // has invalid album
                        dlgBuffer.append(getString(ResourceIds.Strings.scan_has_invalid_album));
                    }
                  else
                    // has system folder
                    dlgBuffer.append(getString(ResourceIds.Strings.as_has_system_folder));
                }
                
              // check for items to move
              if (dMap != null && dMap.totalCount() > 0)
                { // check for skipped albums
                  if (result.isStarted() || result.isScanned() ||
                      result.isFinished() || result.isFailed())
                    {
                      dlgBuffer.append(" ").append(getString(ResourceIds.Strings.move_proceed_albums, dMap.fileCount()));
                      showInfoText(ViewPhotoList.this, dlgBuffer.toString());
                    }
                    
                  // launch image move
                  MoveBundle tuple = new MoveBundle(result.getItems(), result.getFileMap(), dMap,
                      result.getLabel(), result.getPriority());
                      
                  // start move operation
                  startMoveOperation(tuple);
                }
              else
                { // check for skipped albums
                  if (result.isStarted() || result.isScanned() ||
                      result.isFinished() || result.isFailed())
                    {
                      showInfoText(ViewPhotoList.this, dlgBuffer.toString());
                    }
                }
            }
          catch (Exception ex)
            { AppLog.logError(TAG, ex, null);
            }
        }

      /** Closes the progress dialog when the task is cancelled. */
      @Override
      protected final void onCancelled()
        { try
            { // check is showing
              if (progressDialog2 != null)
                { if (progressDialog2.isShowing())
                    progressDialog2.cancel();
                    
                  // dismiss
                  dismissProgressDialog(ViewPhotoList.this);
                }
            }
          catch (Exception ignore)
            {}
            
          super.onCancelled();
        }
    }

	// Prepares files and send intents for a share in the background.
	private final class ShareTask extends AsyncTask<IntentBundle,Integer,IntentBundle>
	{
		/**
		 * Only items whose exists() is false and whose type is known get a URI. Locker items are
		 * skipped; images needing rotation, or a share size other than -1, are loaded from the
		 * original or a cached copy, scaled or turned, and saved to the shared photos folder as
		 * <name>_resized<index>.jpg; others share their original URI. One step per item, then one
		 * ACTION_SEND per file with a SEND_MSG alternative, or one SEND_MULTIPLE.
		 */
		private IntentBundle buildShareIntents(IntentBundle... bundle)
		{
			try
			{
				// shared uris and their display names
				final HashMap<Uri,String> uriMap = new HashMap<Uri,String>();
				IntentBundle intentBundle = bundle[0];

				MediaItem[] items = intentBundle.getItems();

				ViewPhotoList.this.photoView.setKeepImages(false);

				final int shareSize = intentBundle.getCount();
				int sharePart = 0;
				int resizeCount = 0;
				boolean lockerSkipped = false;

				final boolean hasSdk = StorageUtils.isPrimaryAvailable();

				boolean resizeInsufficient = false;

				itemLoop:
				for (MediaItem item : items)
				{
					if (isCancelled() || ViewPhotoList.this.photoAdapter == null) return null;

					Uri uri1 = null;
					String displayName = null;
					Bitmap bitmap2 = null;
					try
					{
						try
						{
							final int sourceType = item.sourceType;
							final int thumbType = MediaStoreUris.toProviderType(sourceType);
							final boolean isProvider = MediaStoreUris.isProviderType(sourceType);

							if (!item.exists()
							&& !MediaStoreUris.isUnknownType(sourceType))
							{
								if (MediaStoreUris.isFileThumbnailType(sourceType))
								{
									lockerSkipped = true;
								} else if (!MediaStoreUris.isVideoType(sourceType)
								&& hasSdk
								&& (item.orientation != 0 || shareSize != -1))
								{// resizing or rotating
									// check for a cached version of the original image
									BitmapFactory.Options options;
									if (isProvider)
									{
										options = ViewPhotoList.this.photoAdapter.getImageOptions(item.itemId, sourceType);
									} else
									{
										options = ViewPhotoList.this.photoAdapter.getBounds(item.uri);
									}

									if (options == null)
									{
										if (isProvider)
										{
											options = ViewPhotoList.this.photoAdapter.getVideoOptions(item.rotation, thumbType);
										} else
										{
											options = ViewPhotoList.this.photoAdapter.getBoundsForRotation(item.uri, thumbType);
										}

										// nothing to share for this item
										if (options == null) continue itemLoop;

										if (isProvider)
										{
											uri1 = ContentUris.withAppendedId(MediaStoreUris.uriForType(thumbType), item.rotation);
										} else
										{
											uri1 = Uri.parse(UriUtil.toFileUri(PhotoThumbnailUtil.fileCachePath(item.uri, thumbType)));
										}
									} else if (isProvider)
									{
										uri1 = ContentUris.withAppendedId(MediaStoreUris.uriForType(sourceType), item.itemId);
									} else
									{
										uri1 = Uri.parse(item.uri);
									}

									// A sample size of 1 with no rotation needs no copy, so the
									// URI found above is shared as is.
									final int sampleSize = PhotoUtil.calculateInSampleSize(options, -1, shareSize);
									if (item.orientation != 0 || sampleSize != 1)
									{// resize or rotate a copy
										// second attempt after freeing memory
										for (int i = 0; i < 2; i++)
										{
											try
											{
												if (isCancelled()) return null;

												if (ViewPhotoList.this.photoAdapter != null)
												{
													if (isProvider)
													{
														bitmap2 = ViewPhotoList.this.photoAdapter.getThumbnailBySize(item.itemId, sourceType, item.timestamp, -1, shareSize);
													} else
													{
														bitmap2 = ViewPhotoList.this.photoAdapter.loadBitmap(item.uri, sourceType, -1, shareSize);
													}

													if (bitmap2 != null && item.orientation != 0)
													{
														bitmap2 = ImageRotation.rotate(bitmap2, item.orientation % 360);
													}
												}

												break;
											} catch (OutOfMemoryError memoryError)
											{
												if (i <= 0) ViewPhotoList.this.refreshView();

												if (bitmap2 != null && !bitmap2.isRecycled())
												{
													bitmap2.recycle();
												}
												bitmap2 = null;
											}
										}

										if (bitmap2 == null) continue itemLoop;

										// save the resized copy to the shared photos folder
										final String destPrefix = StorageUtils.resolvePreferredPath("FishBowlPhoto/FishBowl_Shared_Photos");
										ImageData imageData = (ImageData)ViewPhotoList.this.photoAdapter.createItem(item.uri, item.itemId, sourceType);
										File sourceFile = new File(imageData.filePath);
										String resizePath = new StringBuffer(StorageUtils.stripExtension(sourceFile.getName()))
												.append("_resized")
												.append(PhotoSettings.indexOfShareSize(shareSize))
												.append(".jpg").toString();

										// 20 << 20 is 20,971,520 bytes, 20 MiB; too little space
										// ends the loop and keeps what was already prepared.
										if (!StorageUtils.hasFreeSpace(destPrefix, 20 << 20))
										{// insufficient space, stop sharing
											resizeInsufficient = true;
											break itemLoop;
										}

										imageData.title = String.valueOf(imageData.title) + " (resized)";
										imageData.displayName = resizePath;
										imageData.orientation = (short)0;

										uri1 = ViewPhotoList.this.photoAdapter.saveBitmap(destPrefix, resizePath, bitmap2, imageData, true, isProvider);
										displayName = imageData.displayName;
										bitmap2.recycle();
										bitmap2 = null;
									}
								} else if (isProvider)
								{// shared as is
									uri1 = ContentUris.withAppendedId(MediaStoreUris.uriForType(sourceType), item.itemId);
								} else
								{
									uri1 = Uri.parse(item.uri);
								}
							}

							// The display name, later used as fb_title for the chooser title,
							// comes from the refreshed item when no copy was made.
							if (displayName == null)
							{
								MediaItem rebuilt = ViewPhotoList.this.photoAdapter.refreshItem(item);
								displayName = rebuilt != null ? rebuilt.displayName : null;
							}
						} catch (Exception error)
						{
							AppLog.logError("ViewPhotoList", error, null);
						}
					} finally
					{
						if (bitmap2 != null && !bitmap2.isRecycled())
						{
							bitmap2.recycle();
						}
					}

					if (uri1 != null)
					{
						uriMap.put(uri1, displayName);
						resizeCount++;
					}

					publishProgress(++sharePart);
				}

				// With nothing prepared, the text names space, locker items or resizing, checked
				// in that order, and no intents are returned.
				if (resizeCount <= 0)
				{
					if (resizeInsufficient)
					{// insufficient space
						ViewPhotoList.this.showTextResource(ResourceIds.Strings.share_insufficent_space_none, false);
						return null;
					}
					if (lockerSkipped)
					{
						ViewPhotoList.this.showTextResource(ResourceIds.Strings.share_locker_none, false);
						return null;
					}
					ViewPhotoList.showErrorResource(ViewPhotoList.this, ResourceIds.Strings.share_resize_none);
					return null;
				}

				// shared partially
				if (resizeInsufficient)
				{
					ViewPhotoList.showInfoText(ViewPhotoList.this, ViewPhotoList.this.getString(ResourceIds.Strings.share_insufficent_space_partial, resizeCount));
				} else if (lockerSkipped)
				{
					ViewPhotoList.showInfoText(ViewPhotoList.this, ViewPhotoList.this.getString(ResourceIds.Strings.share_locker_partial, resizeCount));
				} else if (resizeCount < items.length)
				{
					ViewPhotoList.showInfoText(ViewPhotoList.this, ViewPhotoList.this.getString(ResourceIds.Strings.share_resize_partial, resizeCount));
				}

				final ContentResolver resolver = ViewPhotoList.this.context.getContentResolver();

				String subject, body, title;

				final Set<Uri> keySet;
				Intent intent1;
				// One file, or the bundle's enabled flag, gives one intent per file; the SEND_MSG
				// copies become the alternative intents that shareIntents offers.
				if (uriMap.size() == 1
				|| intentBundle.isEnabled())
				{// one send intent per file
					keySet = uriMap.keySet();
					for (Uri uri1 : keySet)
					{
						title = uriMap.get(uri1);
						subject = ViewPhotoList.this.getString(ResourceIds.Strings.share_email_subject_single);
						body = ViewPhotoList.this.getString(ResourceIds.Strings.share_email_body);
						final String mime = resolver.getType(uri1);

						intent1 = new Intent(Intent.ACTION_SEND);
						if (!FeatureFlags.isPremiumAlt())
						{
							intent1.putExtra(Intent.EXTRA_SUBJECT, subject);
							intent1.putExtra(Intent.EXTRA_TEXT, body);
						}
						intent1.putExtra(Intent.EXTRA_STREAM, uri1);
						intent1.setType(mime);

						if (title != null) intent1.putExtra("fb_title", title);

						intent1.addCategory(Intent.CATEGORY_DEFAULT);
						intentBundle.addIntent(intent1);

						intent1 = new Intent("android.intent.action.SEND_MSG");
						if (!FeatureFlags.isPremiumAlt())
						{
							intent1.putExtra(Intent.EXTRA_SUBJECT, subject);
							intent1.putExtra(Intent.EXTRA_TEXT, body);
						}
						intent1.putExtra(Intent.EXTRA_STREAM, uri1);
						intent1.setType(mime);
						intentBundle.addExtraIntent(intent1);
					}
				} else
				{// multiple files in one intent
					ArrayList<Uri> list = new ArrayList<Uri>();
					keySet = uriMap.keySet();
					for (Uri uri : keySet)
					{
						list.add(uri);
					}

					// The subject counts all items given, not only those prepared.
					subject = ViewPhotoList.this.getString(ResourceIds.Strings.share_email_subject, items.length);
					body = ViewPhotoList.this.getString(ResourceIds.Strings.share_email_body);

					intent1 = new Intent(Intent.ACTION_SEND_MULTIPLE);
					if (!FeatureFlags.isPremiumAlt())
					{
						intent1.putExtra(Intent.EXTRA_SUBJECT, subject);
						intent1.putExtra(Intent.EXTRA_TEXT, body);
					}
					intent1.putParcelableArrayListExtra(Intent.EXTRA_STREAM, list);
					intent1.setType("*/*");
					intent1.addCategory(Intent.CATEGORY_DEFAULT);
					intentBundle.addIntent(intent1);
				}

				return intentBundle;
			} catch (Exception error)
			{
				AppLog.logError("ViewPhotoList", error, null);
				ViewPhotoList.showErrorResource(ViewPhotoList.this, ResourceIds.Strings.share_resize_none);

				return null;
			}
		}

		@Override
		protected final IntentBundle doInBackground(IntentBundle... bundle)
		{
			return buildShareIntents(bundle);
		}

		@Override
		protected final void onProgressUpdate(Integer... progress)
		{
			if (!isCancelled())
			{
				try
				{
					updateProgress((Integer)progress[0]);
				} catch (Exception error)
				{
					AppLog.logError("ViewPhotoList", error, null);
				}
			}
		}

		@Override
		protected final void onPostExecute(IntentBundle intentBundle)
		{
			try
			{
				// Stores both intent lists and opens the first chooser; onActivityResult opens the
				// rest one by one.
				dismissProgressDialog(ViewPhotoList.this);

				if (!isCancelled()
				&& ViewPhotoList.this.photoAdapter != null
				&& intentBundle != null)
				{
					resumeLoader();
					pauseLoader();
					cancelProgressDialog();

					ViewPhotoList.this.photoView.setKeepImages(true);

					ViewPhotoList.this.initialIntents = intentBundle.getIntents();
					ViewPhotoList.this.currentIntents = intentBundle.getExtraIntents();
					shareIntents(ViewPhotoList.this.initialIntents, ViewPhotoList.this.currentIntents);
				}
			} catch (ActivityNotFoundException error)
			{
				ViewPhotoList.showErrorResource(ViewPhotoList.this, ResourceIds.Strings.err_action_share);
			} catch (Exception error)
			{
				AppLog.logError("ViewPhotoList", error, null);
			}
		}

		@Override
		protected final void onCancelled()
		{
			ViewPhotoList.this.cancelProgressDialog();

			super.onCancelled();
		}
	}
	
	// handles the activity's messages and the licence check results
	private final class MessageCallback implements Handler.Callback, com.b.a.a.f{
		
		private MessageCallback(){}
		
		/**
		 * a() passes its code with a fixed tag to LicenseHelper.handleLicenseResult and also shows
		 * the licence error; b() and c() pass their codes with their own tags.
		 */
		@Override
		public final void a(int s) {
			LicenseHelper.handleLicenseResult(context, cacheHelper, s, "QsDm==");
			showTextResource(ResourceIds.Strings.err_license, false);
		}
		
		@Override
		public final void b(int s) {
			LicenseHelper.handleLicenseResult(context, cacheHelper, s, "d11=");
		}
		
		/**
		 * Dispatches message codes on the main thread; returns true for handled codes and false
		 * for unknown codes or when a handler throws. Codes 6 and 7 come from postText, and 27
		 * from every dialog request made off the main thread.
		 */
		@Override
		public final boolean handleMessage(Message msg){
			try{
				Bundle b = msg.getData();
				switch (msg.what){
					case 0: 
					{
						showActionMenu();
						return true;
					}
					case 1: 
					{
						hideSelectionOverlay();
						return true;
					}
					case 2: 
					{
						showOverlayButtons(ViewPhotoList.this);
						return true;
					}
					case 3: 
					{
						hideOverlayButtons();
						return true;
					}
					case 4: 
					{
						showCounterText(b.getString("text"));
						return true;
					}
					case 5: 
					{	
						hideCounterText(ViewPhotoList.this);
						return true;
					}
					case 6: {
						showToast(b.getString("text"), true);
						return true;
					}
					case 7: {
						showToast(b.getString("text"), false);
						return true;
					}
					case 8: 
					{
						returnPickedItem(ViewPhotoList.this, b.getString("text"));
						return true;
					}
					case 10: 
					{
						showPageBar();
						return true;
					}
					case 11: {   
						hidePageBar(ViewPhotoList.this);
						return true;
					}
					case 12: {
						startSlideshow(ViewPhotoList.this);
						return true;
					}
					case 13: {
						hideControls();
						return true;
					}
					case 14: {
						showInput();
						return true;
					}
					case 15: 
					{
						showTextResource(ResourceIds.Strings.err_image_not_found, false);
						return true;
					}
					case ALBUM_CHANGED: 
					{
						Album payload = new Album(b);
						updateSubtitle(payload);
						return true;
					}
					// An album chosen from the list: the vertical bar hides, the zoom buttons show
					// and the album loads, destroying images when asked; with the list open, the
					// list and the seek bar follow.
					case 17: 
					{
						Album payload = new Album(b);
						boolean destroyImages = b.getBoolean("destroy_images", false);

						hideVerticalSeekBar(ViewPhotoList.this);
						showOverlayButtons(ViewPhotoList.this);
						loadItem(payload, destroyImages);
						if (isControlsShown(ViewPhotoList.this)){
							int pos = photoAdapter.getAlbumOffset(payload.getAlbumId());
							photoView.setPosition(pos);
							seekBar.setProgress(pos);
						}
							
						return true;
					}
					case 18: {
						// refresh and activate the seek bar
						if (b != null){
							int topMargin = b.getInt("topMargin", -1);
							int pos = b.getInt("pos", -1);
							int maxPos = b.getInt("maxPos", -1);
							int offset = b.getInt("offset", -1);
							showVerticalSeekBar(ViewPhotoList.this, topMargin, pos, maxPos, offset);
						}
						return true;
					}
					case 19: {
						// schedule the closing of the seek bar
						if (b != null){
							int delay = b.getInt("delay", 0);
							boolean fade = b.getBoolean("fade", true);
							scheduleHideSeekBar(delay, fade);
						}else{
							hideVerticalSeekBar(ViewPhotoList.this);
						}
						return true;
					}
					case 20: {
						// scroll to position
						if (b != null){
							int pos = b.getInt("pos", -1);
							updateVerticalSeekBar(ViewPhotoList.this, pos);
						}
						return true;
						
					}
					case 21: {
						showNextSlide(ViewPhotoList.this);
						return true;
					}
					case 22: 
					{	
						pauseSlideshow();
						return true;
					}
					case 23: 
					{	
						resumeSlideshow();
						return true;
					}
					case 24: 
					{
						stopSlideshow();
						return true;
					}
					case 25: 
					{  
						toggleInput();
						return true;
					}
					case 26: 
					{
						playVideo(ViewPhotoList.this, b.getString("text"));
						return true;
					}
					case 27: {
						if (b != null){
							int dialogType = b.getInt("dialog_type", -1);
							String message = b.getString("body_text");
							if (dialogType >= 0){
								buildDialog(dialogType, message, b);
							}
						}
						return true;
					}
					case 28: 
					{	
						ImageData imageData = (ImageData) b.getSerializable("data");
						showImageInfo(ViewPhotoList.this, imageData);
						return true;
					}
					case 29: 
					{	  
						if (b != null){
							int delay = b.getInt("delay", 0);
							boolean fade = b.getBoolean("fade", true);
							hideOverlay(delay, fade);
						}else{
							hideControls();
						}
						return true;
					}
					case 30: 
					{
						photoView.resetImage();
						return true;
					}
					// Opens an album: it loads when its id is 0, it differs from the open one, or
					// the view has no images; otherwise the pages are only redrawn. The first-load
					// dialog shows once.
					case 31: 
					{
						hideNavigation();
						resetPhotoView();
						Album payload = new Album(b);

						if (payload.getAlbumId() == 0 || !payload.equals(photoView.getAlbum()) || photoView.getImageCount() <= 0){
							loadItem(payload, false);
							if (PhotoSettings.shouldShowFlDialog()){
								Bundle b1 = new Bundle();
								b1.putString("dialog_title", getString(ResourceIds.Strings.first_load_dialog_title));
								buildDialog(13, getString(ResourceIds.Strings.first_load_dialog_body), b1);
								PhotoSettings.setFlDialogEnabled(false);
							}
						}else{
							photoView.updatePages();
						}
						return true;
					}
					case 32: 
					{
						showNavigation();
						reloadFromStart();
						return true;
					}
					case 33: 
					{
						if (photoView != null){
							photoView.showContextMenu();
						}
						return true;
					}
					case 34: 
					{
						startMultiSelect();
						return true;
					}
					case 35: 
					{
						exitMultiSelectWithText(ViewPhotoList.this);
						return true;
					}
					case 36: 
					{  
						int position = b.getInt("position", 0);
						confirmSetFavorite(ViewPhotoList.this, position);
						return true;
					}
					// Album tap. During destination selection the album becomes the destination:
					// an isMinId album is refused with a hint, a save uses it at once and a move
					// asks first with dialog 5. Outside it, the tap ends the favorite pick and
					// stores the album.
					case 37: 
					{
						Album payload = new Album(b);

						if (busy){
							currentAlbum = photoAdapter.getAlbumAt(payload.getAlbumId());
							if (currentAlbum.isMinId()){
								if (pendingAction == 1){
									showCounterText(getString(ResourceIds.Strings.as_to_all_photos, 
										getString(ResourceIds.Strings.as_panel_title_save)));
								}else{
									showCounterText(getString(ResourceIds.Strings.as_to_all_photos, 
											getString(ResourceIds.Strings.as_panel_title_move)));
								}
								currentAlbum = null;
							}else{
								if (pendingAction == 1){
									ViewPhotoList.useSelectedDestination(ViewPhotoList.this);
								}else{
									openDialog(5);					
								}
							}
						}else{
							photoView.setRenderVisible(false);
							ViewPhotoList.addToFavorites(ViewPhotoList.this, payload);
						}
						
						return true;
					}
					case 38: 
					{
						// Shows the action bar and hides the fish bowl when auto-hide is on; a
						// fade value above 0 schedules message 39.
						if (photoView != null && PhotoSettings.isAutoHideActionBar()){
							handler.removeMessages(39);
							ActionBarManager.showChrome((Activity) context, photoView);
							fishBowlView.setVisibility(View.INVISIBLE);
							// hide the action bar again after the configured delay
							if (b != null && b.getInt("fade", 0) > 0){
								PhotoUtil.sendIntMessageDelayed(handler, 39, "", 0, PhotoSettings.getActionBarDelay());
							}
						}
						return true;
					}
					// Hides the action bar and shows the fish bowl again unless it is hidden in
					// settings.
					case 39: 
					{
						if (photoView != null && PhotoSettings.isAutoHideActionBar()){
							handler.removeMessages(39);
							ActionBarManager.hideChrome((Activity) context, photoView);
							if (!PhotoSettings.isHideFishBowl()){
								fishBowlView.setVisibility(View.VISIBLE);
							}
						}
						return true;
					}
					case 40: 
					{
						completeTempUnlock(ViewPhotoList.this);
						return true;
					}
					case MESSAGE_DELAYED_REFRESH: 
					{	invalidateOptionsMenu();
						return true;
					}
					case SCAN_STARTED: 
					{
						int filesFound = b.getInt("numFiles", 0);
						String desc = getString(ResourceIds.Strings.scan_new_progress_add);
						showProgressDialog(ViewPhotoList.this, filesFound, desc);
						
						return true;
					}
					case SCAN_PROGRESS: 
					{
						int numScanned = b.getInt("progress", -1);
						if (numScanned >= 0){
							updateProgress(numScanned);
						}
						return true;
					}
					// Scanner finished: the bar closes, found files are reported, the scanner is
					// disconnected and the album refreshes when cancelFlag asked for it.
					case SCAN_COMPLETE: 
					{
						dismissProgressDialog(ViewPhotoList.this);
						int filesFound = b.getInt("numFiles", 0);
						if (filesFound > 0){
							String mText = getString(ResourceIds.Strings.scan_completed, Integer.valueOf(filesFound));				
							showToast(mText, false);
						}
						if (actionHelper != null){
							actionHelper.disconnectScanner();
							actionHelper = null;
						}
										
						if (cancelFlag.getAndSet(false))
							refreshCurrentAlbum();
						return true;
					}
					case 45: 
					{	  
						int id = b.getInt("id", 0);
						long st = b.getLong("st", 0L);
						
						if (photoView.pickImage(id, st)){
							PhotoUtil.runOnNewThread(new ViewPhotoList$10(ViewPhotoList.this));
						}
						return true;
					}
					// Opens the context menu only when the touch id matches the current touch.
					case 46: 
					{   
						long st = b.getLong("st", 0L);
						  
						if (photoView.hasTouchId(st) && photoView != null){
							photoView.showContextMenu();
						}
						return true;
					}
					case 47: 
					{
						verifyStorage(b.getBoolean("showDialog", false));
						return true;
					}
					case 48: 
					{
						if (b != null){
							int position = b.getInt("pos", -1);
							updateSeekBarProgress(ViewPhotoList.this, position);
						}
						return true;
					}
					case 49: 
					{
						if (b != null){
							int onOff = b.getInt("on", 0);
							setKeepScreenOn(onOff == 1);
						}
						return true;
					}
					case 50: 
					{
						startSpinAnimation(ViewPhotoList.this);
						return true;
					}
					default: return false;
				}
			}catch (Exception e){
				AppLog.logError("ViewPhotoList", e, null);
				return false;
			}
		}
	    
		@Override
		public final void c(int s) {
			LicenseHelper.handleLicenseResult(context, cacheHelper, s, "NcTr=");
		}
	}

	/**
	 * Starts the slideshow over several albums (dialog 12): as the single-album start of the
	 * options menu, with the controller in its multiple-album state (1).
	 */
	static void startSlideshow(ViewPhotoList list) {
		if (list.slideshow != null) {
			list.hideControls();
			list.hideSelectionOverlay();
			list.slideshow.setState(1);
			// The multi-album slideshow opens the album with id Integer.MIN_VALUE from index 0,
			// destroying current images.
			list.photoView.openAlbum(new Album(Integer.MIN_VALUE), 0, true);
			list.slideshow.setIntervalMs(PhotoSettings.getSlideshowDelay());
			list.slideshow.start();
			list.setKeepScreenOn(true);
			list.sendDelayedRefresh();
			PhotoUtil.sendDelayedMessage(list.handler, 39, 0);
		} else {
			list.showTextResource(R.string.err_slideshow_op, true);
		}
	}

	/**
	 * Whether the counter text (helpText) is on screen.
	 */
	private boolean isCounterShown() {
		return counterText != null && counterText.getVisibility() == View.VISIBLE;
	}

	/**
	 * Cancels the running background task, if any, and pauses the adapter's loading, before the
	 * activity hands the screen to another one.
	 */
	private void cancelBackgroundTasks() {
		if (currentTask != null && currentTask.getStatus() != AsyncTask.Status.FINISHED) currentTask.cancel(true);
		pauseLoader();
	}

	/**
	 * Drops the cached thumbnail pages of an album whose contents moved, or that was hidden or
	 * shown again.
	 */
	private void removeFromCache(int albumId) {
		PhotoThumbnailUtil.deleteCachedPagesById(albumId);
	}
}
