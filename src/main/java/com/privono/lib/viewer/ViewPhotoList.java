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
import com.privono.lib.feature.FeatureHelper;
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

/**
 * Full-screen photo browser activity. It wires the gallery view, the seek bars, the search box and
 * the zoom buttons, restores state kept across configuration changes, and watches media mount
 * broadcasts.
 */
public class ViewPhotoList extends Activity {
    /**
     * Shared by every instance so that only the newest storage check writes its result (see
     * verifyStorage).
     */
    private static final AtomicInteger storageCheckSeq = new AtomicInteger();
    private static final AtomicInteger requestCounter = new AtomicInteger();
    private static final ReentrantLock sharedLock = new ReentrantLock();
    static Class menuItemViewClass = null;
    static Constructor reflectConstructor = null;
    /**
     * Matches the (Context, AttributeSet) constructor signature that views inflated from layouts
     * use.
     */
    private static final Class[] constructorArgTypes = new Class[] {
        Context.class, AttributeSet.class
    };

    private volatile Context context;
    volatile Handler handler;
    private volatile AtomicBoolean loadingFlag = new AtomicBoolean(false);

    private final AtomicBoolean running = new AtomicBoolean(true);
    private volatile AtomicBoolean busy2 = new AtomicBoolean(false);
    private volatile String savedAlbumKey = null;
    private volatile String albumName = null;

    private volatile boolean actionMenuShown = false;
    private volatile boolean multiSelectMode = false;
    private volatile boolean busy = false;

    private volatile int pendingAction = 0;
    private volatile AlbumState currentAlbum = null;
    private volatile MediaItem[] albumItems = null;
    private volatile MoveBundle currentInfo = null;
    private volatile FileItemMap fileItems = null;

    private volatile int currentPosition = -1;
    private volatile SlideshowController slideshow = null;

    private volatile ArrayList<Intent> initialIntents = null;
    private volatile ArrayList<Intent> currentIntents = null;
    private volatile Intent pendingIntent = null;

    private volatile FeatureHelper featureHelper;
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

    private volatile Dialog activeDialog = null;
    private volatile PhotoMediaScanner actionHelper = null;
    private final AtomicInteger failedAttempts = new AtomicInteger(0);
    private final AtomicBoolean cancelFlag = new AtomicBoolean(false);
    private final AtomicBoolean mediaNotified = new AtomicBoolean(false);
    private final AtomicBoolean loading = new AtomicBoolean(false);
    private final AtomicBoolean finishFlag = new AtomicBoolean(false);
    private volatile IntentFilter mediaFilter;
    private volatile com.b.a.a.e cacheHelper = null;
    private volatile com.b.a.a.i cacheStore = null;
    private volatile ProgressDialog progressDialog;
    private volatile ProgressDialog progressDialog2;
    private volatile AsyncTask currentTask = null;
    private volatile BroadcastReceiver receiver;
    private volatile PhotoSensor photoSensor;
    private volatile MessageCallback handlerCallback;
    private volatile SensorManager sensorManager;
    private volatile Sensor orientationSensor;
    private volatile OneShotMenu optionsMenuHelper = new OneShotMenu();

    volatile MediaAdapter photoAdapter;
    volatile PhotoView photoView;

    /**
     * Any Exception or OutOfMemoryError during setup is reported, returns RESULT_CANCELED to the
     * caller and finishes the activity instead of leaving a half-built screen.
     */
    @Override
    @TargetApi(14)
    public void onCreate(Bundle savedState) {
        System.currentTimeMillis();
        super.onCreate(savedState);

        try {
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

                // On newer SDKs no SensorManager is kept, and orientation following is switched
                // off only when the device reports no sensors.
                if (!PhotoSettings.hasSensors() && PhotoSettings.isFollowOrientation())
                    PhotoSettings.disableOrientationFollow(context);
            }

            // Random IDs from a single Random instance
            Random rnd = new Random();
            // The three ids come from a single Random instance.
            albumMenuId = rnd.nextInt();
            imageMenuId = rnd.nextInt();
            savedPosition = rnd.nextInt();

            // Initialize handler
            handlerCallback = new MessageCallback();
            handler = new Handler(handlerCallback);

            // Full-screen is skipped on the isBnrvModel device only.
            if (!PhotoSettings.isBnrvModel())
                getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                                     WindowManager.LayoutParams.FLAG_FULLSCREEN);

            setContentView(ResourceIds.Layouts.main);

            photoAdapter = new MediaAdapter(this);
            photoView = (PhotoView) findViewById(ResourceIds.Ids.PhotoView);
            photoView.setHandler(handler);
            photoView.runTask(photoAdapter);

            // The action bar exists only from Honeycomb on. setHomeButtonEnabled is an API 14
            // call, so it is guarded separately; @TargetApi(14) only silences the lint check.
            if (PhotoSettings.isHoneycombOrLater()) {
                ActionBar actionBar = getActionBar();
                actionBar.setDisplayShowTitleEnabled(false);

                if (PhotoSettings.getSdkVersion() >= 14)
                    actionBar.setHomeButtonEnabled(true);

                actionBar.setDisplayHomeAsUpEnabled(true);
            }

            // The slideshow is created before the restore block because that block writes its
            // interval, state and current item.
            slideshow = new SlideshowController(context, handler, photoView, photoAdapter);
            Object nonConfigState = getLastNonConfigurationInstance();

            // A non-null value means this is a configuration change, so caches, counters and view
            // state are carried over instead of being reloaded. A failure partway through leaves a
            // partial restore, which is only logged.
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
                    photoAdapter.setThumbExtCache(galleryState.getThumbExtCache());
                    photoAdapter.setThumbIntCache(galleryState.getThumbIntCache());
                    photoAdapter.setVideoThumbCache(galleryState.getVideoThumbCache());
                    photoAdapter.setGalleryCache(galleryState.getGalleryCache());
                    photoAdapter.setShuffle(galleryState.getShuffle());
                } catch (Exception e) {
                    AppLog.logError("ViewPhotoList", e, null);
                }
            } else {
                // On a fresh start the album and settings are loaded from scratch and transient
                // flags are cleared.
                photoView.setUriAlbum(new Album(PhotoSettings.getDamValue()));
                PhotoSettings.clearTransientFlags();
                PhotoSettings.reloadSettings(this);
            }

            // The sensor comes from the restored state when there is one; otherwise, including
            // after a failed restore, a new one is created, so setSensor never receives null.
            if (photoSensor == null)
                photoSensor = new PhotoSensor();

            photoView.setSensor(photoSensor);

            // Messages are shown only on a fresh start, so a rotation does not repeat storage
            // warnings.
            verifyStorage(nonConfigState == null);

            Intent viewerIntent = getIntent();

            if (viewerIntent != null) {
                try {
                    // Picker-style requests, including a vendor picker action, put the view into
                    // pick mode and keep the intent so the result can be returned later. View
                    // intents open their data right away.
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
            // Returning true consumes the long click so nothing else handles it.
            fishBowlView.setOnLongClickListener(new View.OnLongClickListener() {
                public final boolean onLongClick(View view) {
                    toggleControls();
                    return true;
                }
            });

            fadeOutAnimation = AnimationUtils.loadAnimation(this, ResourceIds.Animations.fade_out);
            fadeInAnimation = AnimationUtils.loadAnimation(this, ResourceIds.Animations.fade_in);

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

            actionButton = (ImageButton) findViewById(ResourceIds.Ids.button_gallery_multiselect);
            actionButton.setOnClickListener(new View.OnClickListener() {
                public final void onClick(View view) {
                    if (multiSelectMode)
                        endSelectionMode();
                    else
                        startMultiSelect();
                }
            });

            counterText = (TextView) findViewById(ResourceIds.Ids.helpText);
            // -1 is the ARGB value 0xFFFFFFFF, opaque white.
            counterText.setTextColor(-1);
            imageView = (ImageView) findViewById(ResourceIds.Ids.mark_selection);

            overlayView = findViewById(ResourceIds.Ids.albumSeekBarVertTrack);

            vertSeekBar = (VerticalSeekBar) findViewById(ResourceIds.Ids.albumSeekBarVert);
            // Progress is acted on only while the user is dragging. Programmatic setProgress calls
            // do not move the gallery back. Errors while dragging are dropped.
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
                            // With the info overlay visible the position jumps directly. Otherwise
                            // any fling is stopped and the view scrolls to the page.
                            if (isInfoVisible()) {
                                photoView.clearRender();
                                photoView.setPosition(((VerticalSeekBar) seekBar).getPositionForProgress(progress));
                            } else {
                                photoView.stopFling();
                                photoView.scrollToPage(((VerticalSeekBar) seekBar).getPositionForProgress(progress));
                            }

                            // Each drag step pushes the auto-hide back by the navigation delay.
                            scheduleHideSeekBar(PhotoSettings.getNavDelay(), true);
                        }
                    } catch (Exception e) {
                    }
                }
            });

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
            // A zero thumb offset lets the thumb reach both ends of the track.
            seekBar.setThumbOffset(0);

            commentField = (EditText) findViewById(ResourceIds.Ids.album_preview_search_box);
            commentField.addTextChangedListener(new TextWatcher() {
                public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                public final void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                public final void afterTextChanged(Editable s) {
                    if (s != null) {
                        try {
                            // Input is trimmed, and empty text is ignored. An album is loaded only
                            // when the match differs from the current one, so typing more of the
                            // same name does not reload it.
                            String text = s.toString().trim();

                            if (text.length() > 0) {
                                AlbumState state = photoAdapter.findAlbum(text);

                                if (state != null && !photoView.getAlbum().equals(state)) {
                                    if (isInputVisible()) {
                                        int idx = photoAdapter.getAlbumPosition(state.getAlbumId());
                                        photoView.setPosition(idx);
                                        // Safe against feedback: the horizontal bar's listener
                                        // ignores changes made while the user is not touching it.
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
            commentField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                public final boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // Returns false so the default Done handling, such as closing the keyboard,
                    // still runs.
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
            commentField.setOnKeyListener(new View.OnKeyListener() {
                public final boolean onKey(View v, int keyCode, KeyEvent event) {
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        switch (keyCode) {
                            case KeyEvent.KEYCODE_ENTER:
                                // Only the first key-down is handled, so holding Enter does not
                                // hide the input repeatedly.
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
                        PhotoUtil.sendStringMessage(handler, 25, "");
                    } catch (Exception e) {
                        AppLog.logError("ViewPhotoList", e, null);
                    }
                }
            });

            registerForContextMenu(photoView);

            confirmButton = (Button) findViewById(ResourceIds.Ids.button_zoom_in);
            confirmButton.setOnClickListener(new View.OnClickListener() {
                public final void onClick(View view) {
                    try {
                        photoView.tryZoomIn();
                        refreshView();

                        // Selection controls depend on the zoom level and are refreshed only in
                        // select mode.
                        if (photoView.isSelectMode())
                            updateSelectionControls();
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
                        refreshView();

                        if (photoView.isSelectMode())
                            updateSelectionControls();
                    } catch (Exception e) {
                        AppLog.logError("ViewPhotoList", e, null);
                    }
                }
            });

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

                        // Unknown actions, a missing data URI or a URI that does not map to a path
                        // fall back to a general mount check with no path.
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
            mediaFilter = new IntentFilter();
            mediaFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
            mediaFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
            // Media mount broadcasts carry file: URIs. Without this scheme the filter would not
            // match them.
            mediaFilter.addDataScheme("file");

            shareIntents(initialIntents, currentIntents);
        } catch (OutOfMemoryError e) {
            AppStatsManager.recordGeneralError();
            showTextResource(ResourceIds.Strings.err_app_start_no_memory, false);
            ErrorReporter.getInstance().a(e);
            setResult(RESULT_CANCELED);
            finish();
        } catch (Exception e) {
            AppLog.logError("ViewPhotoList", e, null);
            showTextResource(ResourceIds.Strings.err_app_start, false);
            ErrorReporter.getInstance().a(e);
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    /**
     * Runs the storage check on a separate thread. It sets low-memory mode when the primary
     * storage is not mounted, when the adapter is still loading, or when less than 20 MiB is free.
     * showMessages controls only whether the user is told; the stored result is the same either
     * way.
     */
    private void verifyStorage(final boolean showMessages) {
        PhotoUtil.runOnNewThread(new Runnable() {
            public final void run() {
                try {
                    // The counter is static, so a check started by an earlier instance of this
                    // activity, for example before a rotation, is superseded by this one if it
                    // finishes later.
                    int seq = storageCheckSeq.incrementAndGet();
                    boolean mounted = StorageUtils.isPrimaryMounted();
                    boolean memOk = true;
                    PhotoSettings.isInternalStorage();

                    if (!mounted) {
                        memOk = false;

                        // The "not mounted" message appears only once the welcome screen has been
                        // shown, so a first launch is not greeted with an error.
                        if (showMessages && PhotoSettings.isWelcomeShown())
                            showMessageRes(1);
                    } else if (photoAdapter.isLoading()) {
                        if (showMessages) {
                            showMessageRes(3);
                            memOk = false;
                        } else {
                            memOk = false;
                        }
                    } else if (mounted && !StorageUtils.hasFreeSpace(StorageUtils.resolvePreferredPath(""),
                                                                     20971520L)) {
                        memOk = false;

                        if (showMessages)
                            showMessageRes(9);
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

}
