/*
 * Keeps the app's viewer, gallery and storage settings in static volatile fields that any thread
 * can read through plain getters. attachPreferences opens the shared "app" preferences file and
 * then calls reloadSettings. reloadSettings samples the device (package version, camera, sensors,
 * display density, touch slop) and turns each stored preference string into a value by finding its
 * position in a resource string array and reading the matching fixed table. Writes go through
 * synchronized helpers that commit at once and swallow failures. Per-album choices, favourites and
 * hidden flags are stored under a key prefix plus the album id, and the hidden set is rebuilt by
 * scanning every key, while a few flags live only in memory and change what some getters return.
 */
package com.privono.lib.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.ViewConfiguration;

import com.privono.lib.ResourceIds.Defaults;
import com.privono.lib.ResourceIds.Preferences;
import com.privono.lib.ResourceIds.Strings;
import com.privono.lib.album.MediaItem;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Every field and method is static, so the class acts as one process-wide settings holder reached
 * without an instance.
 */
public final class PhotoSettings {

    /**
     * The declaration order here does not follow the pref_values_page_sort array. reloadSettings
     * maps array indexes to constants one by one (index 0 to DATE_ASC, 2 to DATE_ADD_ASC, 7 to
     * TITLE_DESC and so on), so reordering these constants leaves that mapping intact. RANDOM is
     * not reached from any stored value in reloadSettings.
     */
    public enum PageSort {
        DATE_ASC, DATE_DESC, FILENAME_ASC, FILENAME_DESC, TITLE_ASC, TITLE_DESC, RANDOM, DATE_ADD_ASC, DATE_ADD_DESC
    }

    /**
     * A value above 0 makes the version label end in "p" rather than "f" and, unless overrideMode
     * is 1, enlarges the grid in applyPowerMode. Assigning it directly changes nothing until
     * reloadSettings, enterSaveMode or exitSaveMode next runs applyPowerMode, and the label only
     * updates on reloadSettings.
     */
    public static volatile int pageViewLevel = 0;
    /**
     * A value of 1 pins applyPowerMode to the default grid whatever pageViewLevel holds;
     * enterSaveMode sets it and exitSaveMode clears it only when it is 1.
     */
    public static volatile int overrideMode = 0;

    private static volatile String appId = "";
    private static volatile String versionLabel = "";
    /**
     * Stays -1 until reloadSettings reads the package info, and keeps its last value if that
     * lookup throws.
     */
    private static volatile int versionCode = -1;
    /**
     * Null until attachPreferences runs. Until then the accessors wrapped in try return their
     * fallback, while getBooleanPref, getDamValue and getFavorite throw NullPointerException.
     */
    private static volatile SharedPreferences prefs = null;
    /**
     * Holds 1.0 only until reloadSettings replaces it with the display's density; screenLayout
     * likewise stays 0, so isSmallScreen reports false before the first reload.
     */
    private static volatile float displayDensity = 1.0f;
    private static volatile int screenLayout = 0;

    /**
     * Index 0 is the mode for the first entry of pref_values_startup and index 1 the mode for any
     * other stored value; startupMode only ever holds one of these two entries, set by
     * reloadSettings or setStartupMode.
     */
    private static final int[] startupModeTable = { 1, 0 };
    private static volatile int startupMode = startupModeTable[0];

    private static volatile boolean imageNoFrames = false;
    private static volatile int gridColumns = 4;
    private static volatile int gridRows = 1;
    private static volatile boolean followOrientation = true;
    /**
     * The step, scroll and fling tables below each have three entries indexed by the touch
     * sensitivity choice in reloadSettings (0, 1 or 2). All six current values are always taken
     * from the same index, so the tables must keep the same length and order.
     */
    private static final int[] stepSmallTable = { 150, 300, 600 };
    private static final int[] stepLargeTable = { 800, 1200, 2000 };
    private static volatile int stepSmall = stepSmallTable[1];
    private static volatile int stepLarge = stepLargeTable[1];
    private static final int[] scrollTableA = { 300, 350, 400 };
    private static final int[] scrollTableB = { 100, 80, 60 };
    private static volatile int scrollStepA = scrollTableA[1];
    private static volatile int scrollStepB = scrollTableB[1];
    private static final int[] flingTableA = { 400, 550, 600 };
    private static final int[] flingTableB = { 200, 120, 50 };
    private static volatile int flingStepA = flingTableA[1];
    private static volatile int flingStepB = flingTableB[1];

    private static volatile int maxBitmapWidth = 800;
    private static volatile int maxBitmapHeight = 1000;
    private static volatile int frameColor = 0xffffffff;
    private static volatile int borderColor = 0xff333333;
    private static volatile boolean dropShadow = false;
    private static volatile boolean showDataOverlay = false;

    private static volatile boolean zoomWithEdge = true;
    private static volatile boolean rotateWithCorner = true;
    private static volatile boolean rotateMulti = true;
    private static volatile boolean zoomButtonsOn = true;
    private static volatile boolean centerOnGrid = false;
    private static volatile boolean touchEnabled = true;
    private static volatile boolean use32bit = false;

    public static volatile int sharedPhotoCount = 0;
    public static volatile int sharedPhotoLimit = 0;

    private static volatile int smallThumbSize = 20;
    private static volatile int thumbnailSize = 150;
    private static volatile int thumbnailSizeAlt = 150;

    /**
     * Overwritten in reloadSettings with a value derived from the display density; see the
     * calculation there.
     */
    private static volatile int tapSensitivity = 10;
    private static volatile int flingVelocity = 3600;
    private static volatile int backgroundColor = 0xff000000;
    private static volatile int highlightColor = 0xffffffff;
    private static volatile int shadowColor = 0x886699ff;
    /**
     * DATE_DESC is both the starting value and the fallback when the stored sort string matches no
     * mapped entry.
     */
    private static volatile PageSort pageSortOrder = PageSort.DATE_DESC;
    private static volatile int gridSpanX = 2;
    private static volatile int gridSpanY = 3;
    private static volatile int densityScale = 1;
    private static volatile int previewCount = 12;
    private static volatile int previewSize = 15;
    private static volatile int borderWidth = 5;
    private static volatile boolean pageInfoPanelOn = true;
    private static volatile boolean cameraButtonOn = true;
    private static volatile int navDelay = 4000;
    private static volatile int flipDelay = 800;
    private static volatile int loadingDelay = 10000;
    private static volatile int searchDelay = -1436116481;
    private static volatile int timeoutDelay = -1436116481;

    private static volatile int iconSize = 13;
    private static volatile int iconSizeSmall = 11;
    private static volatile boolean dimBackground = true;
    /**
     * Four entries indexed like the stepping values. dimAlpha starts at index 1, but a stored
     * value that matches none of stepping entries 1 to 3, including entry 0 itself, lands on index
     * 0.
     */
    private static final int[] dimAmountTable = { 0x60000000, 0xa9000000, 0xe0000000, 0xff000000 };
    private static volatile int dimAlpha = dimAmountTable[1];
    private static volatile boolean scrollX = true;

    private static volatile AlbumIdCache.Sort albumSort = AlbumIdCache.Sort.SORT_BY_NAME_ASC;
    private static volatile boolean searchSwipePreview = true;
    private static volatile boolean searchKeyPreview = true;
    private static volatile boolean albumRandomized = false;

    private static volatile int gridSpacing = 1;
    private static volatile int gridSpacingAlt = 5;
    private static volatile int titleHeight = 140;
    private static volatile int touchSlopScaled = 5;
    private static volatile int panelWidth = 3;
    private static volatile int marginDp = 50;
    private static volatile int panelHeight = 50;
    private static volatile int accentColor = 0xffffffff;
    private static volatile int tintColorA = 0xff1c5bab;
    private static volatile int textColor = 0xff666666;
    private static volatile int textColorAlt = 0xff7f7f7f;
    private static volatile int tintColorB = 0x00000000;
    private static volatile int tintColorC = 0xee000000;
    private static volatile int displayMode = 3;
    private static volatile int menuIconSize = 12;
    private static volatile int menuIconSizeAlt = 3;

    /**
     * Chosen by stepping entries 0 and 2; any other stored value, including entry 1, gives the
     * middle entry.
     */
    private static final int[] wallpaperQualityTable = { 500, 800, 1200 };
    private static volatile int wallpaperSize = wallpaperQualityTable[1];
    /**
     * Five entries matched position for position to pref_values_share_stepping, with index 4 as
     * both default and fallback. indexOfShareSize and getShareSizeAt convert between entries and
     * positions, and setShareQuality stores the string at a position. For example, a stored string
     * equal to shareSteppingRaw[2] gives 3840000.
     */
    private static final int[] shareSizeTable = { 240000, 960000, 3840000, -1, 0 };
    private static volatile int shareSize = shareSizeTable[4];
    /**
     * Entries 0 and 1 are picked by stepping values 0 and 1; everything else, including a missing
     * preference, gives the last entry.
     */
    private static final int[] editQualityTable = { 500, 800, 1200 };
    private static volatile int editSize = editQualityTable[2];
    /**
     * Indexed by qualityMaxIndex (0 to 3) before any fish-eye reduction, so maxImageSize follows
     * the stored quality even when the sample rates are lowered.
     */
    private static final int[] maxSampleTable = { 500, 800, 1400, 4000 };
    private static volatile int maxImageSize = maxSampleTable[2];

    /**
     * sampleRateTable and editSampleTable are indexed by qualityMaxIndex after the fish-eye step,
     * which lowers it by one but not below 0. For example, stored quality 1 with fish eye on gives
     * index 0, so both rates are 2; without fish eye the thumbnail rate is 2 and the edit rate 1.
     */
    private static final int[] sampleRateTable = { 2, 2, 1, 1 };
    private static volatile int thumbnailSampleRate = sampleRateTable[1];
    private static final int[] editSampleTable = { 2, 1, 1, 1 };
    private static volatile int editSampleRate = editSampleTable[1];

    private static volatile int jpegQuality = 90;
    private static volatile boolean fishEyeView = false;
    private static volatile int slideshowDelay = 4000;
    private static volatile int slideshowFrames = 3;
    private static volatile int minImageSize = 500;
    private static volatile int maxCacheBytes = 20000;

    private static volatile boolean internalStorage = true;
    private static volatile boolean showVideo = true;
    private static volatile boolean hideFishBowl = false;
    private static volatile boolean forceUseSd = false;
    /**
     * Null unless the preference holds a directory string; reloadSettings passes the current value
     * as the default, so a missing key keeps whatever was read before.
     */
    private static volatile String forceUseSdDir = null;
    private static volatile boolean lowMemoryMode = false;

    /**
     * The three battery tables are parallel: reloadSettings always picks the same index from each,
     * with index 0 for a missing or unrecognised value.
     */
    private static final int[] batteryTierTable = { 28, 50, 66 };
    private static volatile int batteryTier = batteryTierTable[0];
    private static final int[] batteryMidTable = { 50, 66, 100 };
    private static volatile int batteryMid = batteryMidTable[0];
    private static final int[] batteryLowTable = { -100, 200, 500 };
    private static volatile int batteryLow = batteryLowTable[0];
    private static volatile int powerSaveLevel = 1;
    private static volatile int minTouchSlop = 1;

    private static volatile boolean hasCamera = false;
    private static volatile boolean hasSensors = false;
    private static volatile boolean showTrash = false;

    // Runtime flags
    private static volatile boolean suppressed = false;
    /**
     * These flags, together with suppressed above, are never written to preferences and are lost
     * when the process ends; clearTransientFlags resets all five at once.
     */
    private static volatile boolean paused = false;
    /**
     * Read by reloadSettings, which then uses the larger grid spans and one lower sample quality,
     * and by isFishEyeActive. markLayoutOverride alone does not recompute the grid until the next
     * reload.
     */
    private static volatile boolean layoutOverride = false;
    /**
     * Makes isUse32bit report true whatever the stored preference says.
     */
    private static volatile boolean multiOverride = false;
    private static volatile boolean forceShare = false;

    /**
     * Must run before anything that reads prefs. MODE_MULTI_PROCESS makes the platform re-read the
     * file when it has changed on disk, so values committed by another process of the app are
     * picked up; reloadSettings then refreshes every derived field.
     */
    public static synchronized void attachPreferences(Activity activity) {
        prefs = activity.getSharedPreferences("app", Activity.MODE_MULTI_PROCESS);
        reloadSettings(activity);
    }

    /**
     * Needs prefs already set by attachPreferences; otherwise it updates the device fields and
     * then throws at the first preference read. The resource arrays must hold at least four
     * stepping values, five share values, eight page sort values, two album sort values and one
     * startup value, because fixed indexes are read. Each choice compares the stored string to
     * array entries with equals, so changing those strings sends existing saved values to the
     * fallback branches.
     */
    public static synchronized void reloadSettings(Activity activity) {
        Resources root = activity.getResources();
        String[] steppingRaw = root.getStringArray(Preferences.pref_values_stepping);
        String[] shareSteppingRaw = root.getStringArray(Preferences.pref_values_share_stepping);
        String[] pageSortRaw = root.getStringArray(Preferences.pref_values_page_sort);
        String[] albumSortRaw = root.getStringArray(Preferences.pref_values_album_sort);
        String[] startupRaw = root.getStringArray(Preferences.pref_values_startup);

        PackageManager manager = activity.getPackageManager();
        try {
            PackageInfo info = manager.getPackageInfo(activity.getPackageName(), 0);
            if (info != null) {
                if (info.versionName != null) {
                    // For versionName "2.1" the label becomes "2.1.af" when pageViewLevel is 0 and
                    // "2.1.ap" when it is above 0, so pageViewLevel must be set before this reload
                    // for the suffix to match.
                    versionLabel = new StringBuffer(info.versionName).append(".").append("a").append(pageViewLevel > 0 ? "p" : "f").toString();
                } else {
                    versionLabel = "";
                }
                versionCode = info.versionCode;
            }
        } catch (Exception ex) {
            // A failed lookup is logged and leaves the previous label and code in place.
            AppLog.logError("PhotoSettings", ex, null);
        }
        try {
            // Each resolved path is passed through PhotoUtil.lowerCaseHash and the result stored
            // in the public sharedPhotoCount and sharedPhotoLimit fields. A null path leaves the
            // previous value, and a failure is logged without stopping the rest of the reload.
            String primarySharedPath = StorageUtils.resolvePrimaryPath("FishBowlPhoto/FishBowl_Shared_Photos");
            if (primarySharedPath != null) {
                sharedPhotoCount = PhotoUtil.lowerCaseHash(primarySharedPath);
            }
            String secondarySharedPath = StorageUtils.resolveSecondaryPath("FishBowlPhoto/FishBowl_Shared_Photos");
            if (secondarySharedPath != null) {
                sharedPhotoLimit = PhotoUtil.lowerCaseHash(secondarySharedPath);
            }
        } catch (Exception ex) {
            AppLog.logError("PhotoSettings", ex, null);
        }

        appId = root.getString(Strings.app_id);
        // Assigned outright on every reload, so it can turn false again, unlike hasSensors below.
        hasCamera = manager.hasSystemFeature("android.hardware.camera");

        SensorManager sensorManager = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        if (sensorManager != null) {
            int sensorType = Build.VERSION.SDK_INT >= 8
                    ? 1 // Sensor.TYPE_ACCELEROMETER
                    : 3; // Sensor.TYPE_ORIENTATION
            List<Sensor> sensors = sensorManager.getSensorList(sensorType);
            if (sensors != null && sensors.size() > 0) {
                // Only ever set to true here, never back to false, so once a matching sensor is
                // found it stays true for the process.
                hasSensors = true;
            }
        }

        // Reapplied on every reload so the grid and power level follow any pageViewLevel or
        // overrideMode assigned since the last call.
        applyPowerMode();

        DisplayMetrics metrics = root.getDisplayMetrics();
        displayDensity = metrics.density;
        screenLayout = root.getConfiguration().screenLayout;

        // The density-dependent sizes are recomputed from fixed base values on each reload, so the
        // field initialisers only matter before the first reload.
        smallThumbSize = PhotoUtil.scaleInt(20, displayDensity);
        thumbnailSize = PhotoUtil.scaleInt(150, displayDensity);
        thumbnailSizeAlt = PhotoUtil.scaleInt(150, displayDensity);

        // Divides rather than multiplies, so denser screens get a smaller value, and the cast
        // truncates toward zero. Density 1.0 gives 9.5 and then 9, density 2.0 gives 4.5 and then
        // 4, and density 3.0 gives 2.83 and then 2.
        tapSensitivity = (int) (10 / displayDensity - 0.5f);
        minTouchSlop = ViewConfiguration.get(activity).getScaledTouchSlop();
        // Sixty percent of the platform's scaled maximum fling velocity; a maximum of 8000 pixels
        // per second gives 4800.
        flingVelocity = (int) (ViewConfiguration.get(activity).getScaledMaximumFlingVelocity() * 0.6f);

        touchSlopScaled = PhotoUtil.scaleInt(5, displayDensity);
        panelWidth = PhotoUtil.scaleInt(3, displayDensity);
        titleHeight = PhotoUtil.scaleInt(140, displayDensity);
        marginDp = PhotoUtil.scaleInt(50, displayDensity);
        // The test is strictly above 1.5, so a density of exactly 1.5 keeps 1 while 2.0 gives 2.
        // Nothing resets it to 1 if a later reload sees a lower density.
        if (displayDensity > 1.5f) {
            densityScale = 2;
        }
        iconSize = PhotoUtil.scaleInt(13, displayDensity);
        iconSizeSmall = PhotoUtil.scaleInt(11, displayDensity);

        // Each boolean preference falls back to the field's current value, so a missing key keeps
        // the initialiser on the first load and the last loaded value afterwards. zoomWithEdge and
        // scrollX instead fall back to resource defaults.
        imageNoFrames = prefs.getBoolean(root.getString(Strings.pref_key_sImageNoFrames), imageNoFrames);
        followOrientation = prefs.getBoolean(root.getString(Strings.pref_key_sImageFollowOrientationChange), followOrientation);
        zoomWithEdge = prefs.getBoolean(root.getString(Strings.pref_key_sImageZoomWithEdge),
                root.getBoolean(Defaults.default_sImageZoomWithEdge));
        rotateWithCorner = prefs.getBoolean(root.getString(Strings.pref_key_sImageRotateWithCorner), rotateWithCorner);
        rotateMulti = prefs.getBoolean(root.getString(Strings.pref_key_sImageRotateMulti), rotateMulti);
        zoomButtonsOn = prefs.getBoolean(root.getString(Strings.pref_key_sImageZoomButtonsOn), zoomButtonsOn);
        centerOnGrid = prefs.getBoolean(root.getString(Strings.pref_key_sImageCenterOnGrid), centerOnGrid);
        use32bit = prefs.getBoolean(root.getString(Strings.pref_key_sImage32bit), use32bit);
        showDataOverlay = prefs.getBoolean(root.getString(Strings.pref_key_sImageShowDataOverlay), showDataOverlay);
        dropShadow = prefs.getBoolean(root.getString(Strings.pref_key_sImageDropShadow), dropShadow);
        dimBackground = prefs.getBoolean(root.getString(Strings.pref_key_sImageDimBackground), dimBackground);

        // A missing preference defaults to stepping entry 1 and so to dimAmountTable[1]. Entries 2
        // and 3 pick their own slots, and any other string, entry 0 included, picks slot 0.
        String pageProcessingValue = prefs.getString(root.getString(Strings.pref_key_sPageDimAmount), steppingRaw[1]);
        if (steppingRaw[1].equals(pageProcessingValue)) {
            dimAlpha = dimAmountTable[1];
        } else if (steppingRaw[2].equals(pageProcessingValue)) {
            dimAlpha = dimAmountTable[2];
        } else if (steppingRaw[3].equals(pageProcessingValue)) {
            dimAlpha = dimAmountTable[3];
        } else {
            dimAlpha = dimAmountTable[0];
        }

        // Missing or unknown values keep index 1; only entries 0 and 2 move it. For example,
        // stored entry 2 gives stepSmall 600, stepLarge 2000, scroll steps 400 and 60, and fling
        // steps 600 and 50.
        pageProcessingValue = prefs.getString(root.getString(Strings.pref_key_sImageTouchSensitivity), steppingRaw[1]);
        int touchIndex = 1;
        if (steppingRaw[0].equals(pageProcessingValue)) {
            touchIndex = 0;
        } else if (steppingRaw[2].equals(pageProcessingValue)) {
            touchIndex = 2;
        }
        stepSmall = stepSmallTable[touchIndex];
        stepLarge = stepLargeTable[touchIndex];
        scrollStepA = scrollTableA[touchIndex];
        scrollStepB = scrollTableB[touchIndex];
        flingStepA = flingTableA[touchIndex];
        flingStepB = flingTableB[touchIndex];

        // The default is entry 1, which has no branch of its own, so it ends in the final
        // DATE_DESC case along with any unrecognised string.
        String pageSortValue = prefs.getString(root.getString(Strings.pref_key_sPageSortOrder), pageSortRaw[1]);
        if (pageSortRaw[7].equals(pageSortValue)) {
            pageSortOrder = PageSort.TITLE_DESC;
        } else if (pageSortRaw[6].equals(pageSortValue)) {
            pageSortOrder = PageSort.TITLE_ASC;
        } else if (pageSortRaw[5].equals(pageSortValue)) {
            pageSortOrder = PageSort.FILENAME_DESC;
        } else if (pageSortRaw[4].equals(pageSortValue)) {
            pageSortOrder = PageSort.FILENAME_ASC;
        } else if (pageSortRaw[3].equals(pageSortValue)) {
            pageSortOrder = PageSort.DATE_ADD_DESC;
        } else if (pageSortRaw[2].equals(pageSortValue)) {
            pageSortOrder = PageSort.DATE_ADD_ASC;
        } else if (pageSortRaw[0].equals(pageSortValue)) {
            pageSortOrder = PageSort.DATE_ASC;
        } else {
            pageSortOrder = PageSort.DATE_DESC;
        }

        pageInfoPanelOn = prefs.getBoolean(root.getString(Strings.pref_key_sPageInfoPanelOn), pageInfoPanelOn);
        cameraButtonOn = prefs.getBoolean(root.getString(Strings.pref_key_sPageCameraButtonOn), cameraButtonOn);
        scrollX = prefs.getBoolean(root.getString(Strings.pref_key_sPageEnableScrollX),
                root.getBoolean(Defaults.default_sPageEnableScrollX));
        searchSwipePreview = prefs.getBoolean(root.getString(Strings.pref_key_sAlbumPreviewTriggerBySwipe), searchSwipePreview);
        searchKeyPreview = prefs.getBoolean(root.getString(Strings.pref_key_sAlbumPreviewTriggerBySearchKey), searchKeyPreview);

        // Only entry 1 selects descending; the default entry 0 and any other string select
        // ascending.
        String albumSortValue = prefs.getString(root.getString(Strings.pref_key_sAlbumSortOrder), albumSortRaw[0]);
        if (albumSortRaw[1].equals(albumSortValue)) {
            albumSort = AlbumIdCache.Sort.SORT_BY_NAME_DESC;
        } else {
            albumSort = AlbumIdCache.Sort.SORT_BY_NAME_ASC;
        }
        albumRandomized = prefs.getBoolean(root.getString(Strings.pref_key_sAlbumRandomized), albumRandomized);

        // Starts at 2 so that a missing preference (default entry 2) and an unrecognised string
        // both give index 2.
        int qualityMaxIndex = 2;
        pageProcessingValue = prefs.getString(root.getString(Strings.pref_key_sImageQualityMax), steppingRaw[2]);
        if (steppingRaw[0].equals(pageProcessingValue)) {
            qualityMaxIndex = 0;
        } else if (steppingRaw[1].equals(pageProcessingValue)) {
            qualityMaxIndex = 1;
        } else if (steppingRaw[3].equals(pageProcessingValue)) {
            qualityMaxIndex = 3;
        }

        pageProcessingValue = prefs.getString(root.getString(Strings.pref_key_sWallpaperQuality), steppingRaw[1]);
        if (steppingRaw[0].equals(pageProcessingValue)) {
            wallpaperSize = wallpaperQualityTable[0];
        } else if (steppingRaw[2].equals(pageProcessingValue)) {
            wallpaperSize = wallpaperQualityTable[2];
        } else {
            wallpaperSize = wallpaperQualityTable[1];
        }

        // Unlike the other choices, this one uses the share stepping array, whose five entries
        // line up with shareSizeTable.
        pageProcessingValue = prefs.getString(root.getString(Strings.pref_key_sShareImageQuality), shareSteppingRaw[4]);
        if (shareSteppingRaw[0].equals(pageProcessingValue)) {
            shareSize = shareSizeTable[0];
        } else if (shareSteppingRaw[1].equals(pageProcessingValue)) {
            shareSize = shareSizeTable[1];
        } else if (shareSteppingRaw[2].equals(pageProcessingValue)) {
            shareSize = shareSizeTable[2];
        } else if (shareSteppingRaw[3].equals(pageProcessingValue)) {
            shareSize = shareSizeTable[3];
        } else {
            shareSize = shareSizeTable[4];
        }

        pageProcessingValue = prefs.getString(root.getString(Strings.pref_key_sEditImageQuality), steppingRaw[2]);
        if (steppingRaw[0].equals(pageProcessingValue)) {
            editSize = editQualityTable[0];
        } else if (steppingRaw[1].equals(pageProcessingValue)) {
            editSize = editQualityTable[1];
        } else {
            editSize = editQualityTable[2];
        }

        // maxImageSize is fixed on the next line from the index as stored, before the fish-eye
        // reduction below changes it.
        fishEyeView = prefs.getBoolean(root.getString(Strings.pref_key_sFishEyeView), fishEyeView);
        maxImageSize = maxSampleTable[qualityMaxIndex];
        // layoutOverride is checked here, so markLayoutOverride must come before a reload to
        // affect the grid. With either flag on, the spans double to 4 by 6 and spacing becomes 8
        // on an extra-large screen or 6 otherwise. qualityMaxIndex also drops one step (3 to 2, 1
        // to 0, 0 stays 0), which affects only the sample rates.
        if (layoutOverride || fishEyeView) {
            gridSpanX = 4;
            gridSpanY = 6;
            boolean largeRes = (screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE;
            gridSpacingAlt = largeRes ? 8 : 6;
            if (qualityMaxIndex > 0) {
                --qualityMaxIndex;
            }
        } else {
            gridSpanX = 2;
            gridSpanY = 3;
            gridSpacingAlt = 5;
        }
        // Both rates use the possibly reduced index; with stored quality 3 and fish eye on, the
        // index is 2, giving a thumbnail rate of 1 and an edit rate of 1.
        editSampleRate = editSampleTable[qualityMaxIndex];
        thumbnailSampleRate = sampleRateTable[qualityMaxIndex];

        // Default entry 0. Entries 1 and 2 choose their matching slots in all three battery
        // tables, and anything else chooses slot 0; for example, entry 2 gives 66, 100 and 500.
        pageProcessingValue = prefs.getString(root.getString(Strings.pref_key_sBatterySaver), steppingRaw[0]);
        if (steppingRaw[1].equals(pageProcessingValue)) {
            batteryTier = batteryTierTable[1];
            batteryMid = batteryMidTable[1];
            batteryLow = batteryLowTable[1];
        } else if (steppingRaw[2].equals(pageProcessingValue)) {
            batteryTier = batteryTierTable[2];
            batteryMid = batteryMidTable[2];
            batteryLow = batteryLowTable[2];
        } else {
            batteryTier = batteryTierTable[0];
            batteryMid = batteryMidTable[0];
            batteryLow = batteryLowTable[0];
        }

        internalStorage = prefs.getBoolean(root.getString(Strings.pref_key_sInternalStorage), internalStorage);
        showVideo = prefs.getBoolean(root.getString(Strings.pref_key_sShowVideo), showVideo);
        hideFishBowl = prefs.getBoolean(root.getString(Strings.pref_key_sHideFishBowlPref), hideFishBowl);
        showTrash = prefs.getBoolean(root.getString(Strings.pref_key_sShowTrash), showTrash);
        forceUseSd = prefs.getBoolean(root.getString(Strings.pref_key_sForceUseSD), forceUseSd);
        forceUseSdDir = prefs.getString(root.getString(Strings.pref_key_sForceUseSDDir), forceUseSdDir);

        // Entry 0, which is also the default, maps to startupModeTable[0], and any other string to
        // entry 1. setStartupMode writes these same two strings, so the field and the stored value
        // stay consistent.
        pageProcessingValue = prefs.getString(root.getString(Strings.pref_key_sDefaultPhotoViewMode), startupRaw[0]);
        if (startupRaw[0].equals(pageProcessingValue)) {
            startupMode = startupModeTable[0];
        } else {
            startupMode = startupModeTable[1];
        }

        // Stored as a string of seconds, so "5" gives 5000 milliseconds. A missing key, a
        // non-numeric string or a value of 0 or less keeps the previous delay, and parse errors
        // are ignored.
        String slideDelayText = prefs.getString(root.getString(Strings.pref_key_sSlideshowDelay), null);
        if (slideDelayText != null) {
            try {
                int value = Integer.parseInt(slideDelayText);
                if (value > 0) {
                    slideshowDelay = value * 1000;
                }
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Three outcomes: overrideMode 1, or pageViewLevel 0 or below, gives level 1 with a 4 by 1
     * grid; pageViewLevel 1 gives level 4 with 6 by 2; 2 or more gives level 6 with 10 by 4. It is
     * synchronized on the class like the other writers, so concurrent writers do not interleave
     * the three assignments.
     */
    private static synchronized void applyPowerMode() {
        if (overrideMode != 1 && pageViewLevel > 0) {
            if (pageViewLevel == 1) {
                powerSaveLevel = 4;
                gridColumns = 6;
                gridRows = 2;
            } else if (pageViewLevel >= 2) {
                powerSaveLevel = 6;
                gridColumns = 10;
                gridRows = 4;
            }
        } else {
            powerSaveLevel = 1;
            gridColumns = 4;
            gridRows = 1;
        }
    }

    /**
     * Takes effect immediately, unlike a direct write to overrideMode.
     */
    public static synchronized void enterSaveMode() {
        overrideMode = 1;
        applyPowerMode();
    }

    /**
     * Does nothing unless overrideMode is exactly 1, so any other value assigned directly is left
     * in place.
     */
    public static synchronized void exitSaveMode() {
        if (overrideMode == 1) {
            overrideMode = 0;
            applyPowerMode();
        }
    }

    /**
     * Only resets the flags; grid spans and sample rates derived from layoutOverride stay as they
     * are until the next reloadSettings.
     */
    public static synchronized void clearTransientFlags() {
        suppressed = false;
        paused = false;
        layoutOverride = false;
        multiOverride = false;
        forceShare = false;
    }

    /**
     * Returns false when the key is absent and also when reading fails, for instance because prefs
     * is still null.
     */
    public static boolean isEulaAccepted() {
        try {
            return prefs.getBoolean("eula.accepted.2", false);
        } catch (Exception ex) {
        }
        return false;
    }

    /**
     * Failures, including a null prefs, are swallowed inside putBooleanPref, so the caller cannot
     * tell whether the flag was saved.
     */
    public static void setEulaAccepted(boolean value) {
        try {
            putBooleanPref("eula.accepted.2", value);
        } catch (Exception ex) {
        }
    }

    /**
     * Returns 0 both when nothing was stored and when reading fails.
     */
    public static long getLastBackupTime() {
        try {
            return prefs.getLong("bak_amd", 0);
        } catch (Exception ex) {
        }
        return 0;
    }

    public static void setLastBackupTime(long value) {
        try {
            putLongPref("bak_amd", value);
        } catch (Exception ex) {
        }
    }

    public static boolean isWelcomeShown() {
        try {
            return prefs.getBoolean("welcome.shown", false);
        } catch (Exception ex) {
        }
        return false;
    }

    public static void setWelcomeShown(boolean value) {
        try {
            putBooleanPref("welcome.shown", value);
        } catch (Exception ex) {
        }
    }

    /**
     * Returns true when the key is absent, so it reports true until false is saved; a read failure
     * returns false instead.
     */
    public static boolean shouldShowFlDialog() {
        try {
            return prefs.getBoolean("fl.dialog", true);
        } catch (Exception ex) {
        }
        return false;
    }

    public static void setFlDialogEnabled(boolean value) {
        try {
            putBooleanPref("fl.dialog", value);
        } catch (Exception ex) {
        }
    }

    /**
     * Returns -1 when no version was stored but 0 if reading throws, so callers see different
     * values in those two cases.
     */
    public static int getLastVersion() {
        try {
            return prefs.getInt("last.version", -1);
        } catch (Exception ex) {
        }
        return 0;
    }

    public static void setLastVersion(int value) {
        try {
            putIntPref("last.version", value);
        } catch (Exception ex) {
        }
    }

    /**
     * The put helpers share the class lock with the other synchronized writers. commit writes to
     * storage before returning, and any exception is dropped, so a failed write leaves no trace.
     */
    private static synchronized void putLongPref(String key, long value) {
        try {
            Editor editor = prefs.edit();
            editor.putLong(key, value);
            editor.commit();
        } catch (Exception ex) {
        }
    }

    /**
     * Public, unlike the other put helpers, so outside callers can store any boolean key;
     * getBooleanPref reads it back with false as the default.
     */
    public static synchronized void putBooleanPref(String key, boolean value) {
        try {
            Editor editor = prefs.edit();
            editor.putBoolean(key, value);
            editor.commit();
        } catch (Exception ex) {
        }
    }

    private static synchronized void putIntPref(String key, int value) {
        try {
            Editor editor = prefs.edit();
            editor.putInt(key, value);
            editor.commit();
        } catch (Exception ex) {
        }
    }

    private static synchronized void putStringPref(String key, String value) {
        try {
            Editor editor = prefs.edit();
            editor.putString(key, value);
            editor.commit();
        } catch (Exception ex) {
        }
    }

    /**
     * Has no try block, so it throws NullPointerException if prefs is unset; it returns false for
     * a missing key.
     */
    public static boolean getBooleanPref(String key) {
        return prefs.getBoolean(key, false);
    }

    /**
     * Integer.MIN_VALUE marks a value that was never stored; like getBooleanPref, it has no try
     * block.
     */
    public static int getDamValue() {
        return prefs.getInt("dam", Integer.MIN_VALUE);
    }

    /**
     * type is a position in pref_values_share_stepping (0 to 4); an out-of-range position throws
     * and is swallowed, so nothing is written. Only the stored string changes: shareSize keeps its
     * value until the next reloadSettings.
     */
    public static void setShareQuality(Activity activity, int type) {
        try {
            Resources root = activity.getResources();
            String[] shareSteppingRaw = root.getStringArray(Preferences.pref_values_share_stepping);
            putStringPref(root.getString(Strings.pref_key_sShareImageQuality), shareSteppingRaw[type]);
        } catch (Exception ex) {
        }
    }

    /**
     * Changes the live field and the stored preference together, so the setting holds both now and
     * after the next reload.
     */
    public static synchronized void disableOrientationFollow(Context context) {
        try {
            followOrientation = false;
            putBooleanPref(context.getResources().getString(Strings.pref_key_sImageFollowOrientationChange), false);
        } catch (Exception ex) {
        }
    }

    public static void setDamValue(int value) {
        try {
            putIntPref("dam", value);
        } catch (Exception ex) {
        }
    }

    /**
     * Mode 1 selects startupModeTable[0] and stores startupRaw[0]. Any other mode selects entry 1
     * and stores startupRaw[1], which reloadSettings maps back to the same table entry.
     */
    public static synchronized void setStartupMode(Context context, int mode) {
        try {
            if (mode == 1) {
                startupMode = startupModeTable[0];
            } else {
                startupMode = startupModeTable[1];
            }
            Resources root = context.getResources();
            String[] startupRaw = root.getStringArray(Preferences.pref_values_startup);
            if (mode == 1) {
                putStringPref(root.getString(Strings.pref_key_sDefaultPhotoViewMode), startupRaw[0]);
            } else {
                putStringPref(root.getString(Strings.pref_key_sDefaultPhotoViewMode), startupRaw[1]);
            }
        } catch (Exception ex) {
        }
    }

    /**
     * The key is "favo_" plus the id, for example "favo_7" for album 7. Returns 0 when absent and
     * throws if prefs is unset.
     */
    public static int getFavorite(int albumId) {
        return prefs.getInt("favo_" + albumId, 0);
    }

    public static void setFavorite(int albumId, int value) {
        try {
            putIntPref("favo_" + albumId, value);
        } catch (Exception ex) {
        }
    }

    /**
     * For album 7, a provider-backed item gets "alp7" holding the item id; otherwise "aluri7"
     * holds the uri. In both cases "alp_p7" holds the source type. A key of the other kind from an
     * earlier call is not removed, since getAlbumPref reads only the one matching the stored type.
     * A source type of 0 is saved but reads back as absent.
     */
    public static synchronized void setAlbumPref(int albumId, MediaItem itemRef) {
        try {
            Editor editor = prefs.edit();
            if (MediaStoreUris.isProviderType(itemRef.sourceType)) {
                editor.putInt("alp" + albumId, itemRef.itemId);
            } else {
                editor.putString("aluri" + albumId, itemRef.uri);
            }
            editor.putInt("alp_p" + albumId, itemRef.sourceType);
            editor.commit();
        } catch (Exception ex) {
        }
    }

    /**
     * The stored source type decides the shape: 0 means nothing was saved and returns null, a
     * provider type rebuilds the item from its id, and anything else rebuilds it from its uri.
     * Fields that were not stored are filled with zeros, and any failure also returns null.
     */
    public static MediaItem getAlbumPref(int albumId) {
        try {
            int sourceType = prefs.getInt("alp_p" + albumId, 0);
            if (sourceType == 0) {
                return null;
            }
            if (MediaStoreUris.isProviderType(sourceType)) {
                int itemId = prefs.getInt("alp" + albumId, 0);
                return new MediaItem(itemId, 0, sourceType, 0L, (short) 0);
            }
            String uri = prefs.getString("aluri" + albumId, null);
            return new MediaItem(uri, sourceType, (short) 0);
        } catch (Exception ex) {
        }
        return null;
    }

    /**
     * Removes all three keys whichever kind was stored. Returns true even when none existed, and
     * false only if editing throws.
     */
    public static synchronized boolean clearAlbumPref(int albumId) {
        try {
            Editor editor = prefs.edit();
            editor.remove("alp_p" + albumId);
            editor.remove("aluri" + albumId);
            editor.remove("alp" + albumId);
            editor.commit();
            return true;
        } catch (Exception ex) {
        }
        return false;
    }

    public static boolean isAlbumHidden(int albumId) {
        try {
            return prefs.getBoolean("hide_album" + albumId, false);
        } catch (Exception ex) {
        }
        return false;
    }

    /**
     * Writes "hide_album" plus the id (for example "hide_album12") only when it is not already
     * set, and returns true either way. loadHiddenAlbumIds later recovers ids by parsing that
     * suffix.
     */
    public static synchronized boolean hideAlbum(int albumId) {
        try {
            if (!isAlbumHidden(albumId)) {
                Editor editor = prefs.edit();
                editor.putBoolean("hide_album" + albumId, true);
                editor.commit();
            }
            return true;
        } catch (Exception ex) {
            AppLog.logError("PhotoSettings", ex, null);
        }
        return false;
    }

    /**
     * Returns true even if the album was not hidden.
     */
    public static synchronized boolean unhideAlbum(int albumId) {
        try {
            Editor editor = prefs.edit();
            editor.remove("hide_album" + albumId);
            editor.commit();
            return true;
        } catch (Exception ex) {
            AppLog.logError("PhotoSettings", ex, null);
        }
        return false;
    }

    public static boolean isSuppressed() {
        return suppressed;
    }

    /**
     * While set, loadHiddenAlbumIds without force returns an empty set, so the hidden-album
     * getters report none and clearHiddenAlbums removes nothing.
     */
    public static synchronized void suppress() {
        suppressed = true;
    }

    public static synchronized void unsuppress() {
        suppressed = false;
    }

    public static boolean isPaused() {
        return paused;
    }

    public static synchronized void pause() {
        paused = true;
    }

    public static synchronized void resume() {
        paused = false;
    }

    /**
     * Uses the screenLayout captured at the last reload, not the current configuration.
     */
    public static boolean isSmallScreen() {
        return (screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_SMALL;
    }

    public static boolean isShowTrash() {
        return showTrash;
    }

    public static boolean isForceUseSd() {
        return forceUseSd;
    }

    public static String getForceUseSdDir() {
        return forceUseSdDir;
    }

    /**
     * Joins the ids with commas: {3, 12} gives "3,12" or "12,3", since HashSet order is
     * unspecified, and an empty set gives "". A null result from loadHiddenAlbumIds fails inside
     * the loop and is logged, which also gives "".
     */
    public static String getHiddenAlbumIdsString() {
        StringBuffer ids = new StringBuffer();
        try {
            boolean first = true;
            for (Integer index : loadHiddenAlbumIds(false)) {
                if (!first) {
                    ids.append(",");
                }
                ids.append(index);
                first = false;
            }
        } catch (Exception ex) {
            AppLog.logError("PhotoSettings", ex, null);
            return "";
        }
        return ids.toString();
    }

    /**
     * Returns null rather than an empty array when no album is hidden or loading fails; element
     * order follows HashSet iteration.
     */
    public static int[] getHiddenAlbumIds() {
        int[] ids = null;
        try {
            HashSet<Integer> indexes = loadHiddenAlbumIds(false);
            if (indexes.size() <= 0) {
                return null;
            }
            ids = new int[indexes.size()];
            int count = 0;
            for (Integer index : indexes) {
                ids[count] = index;
                ++count;
            }
            return ids;
        } catch (Exception ex) {
            AppLog.logError("PhotoSettings", ex, null);
        }
        return ids;
    }

    /**
     * With force false and suppressed set, it returns an empty set without reading prefs.
     * Otherwise it scans every stored key, and each key starting with "hide_album" contributes the
     * number after that prefix. A suffix that is not an integer throws, so the method logs and
     * returns null rather than a partial set.
     */
    public synchronized static HashSet<Integer> loadHiddenAlbumIds(boolean force) {
        Editor editor = null;
        HashSet<Integer> ids = new HashSet<Integer>();
        if (!suppressed || force) {
            try {
                Map<String, ?> map = prefs.getAll();
                Iterator<String> entries = map.keySet().iterator();
                while (entries.hasNext()) {
                    String key = entries.next();
                    if (key.startsWith("hide_album")) {
                        // a bare "hide_album" key carries no id and is dropped
                        if (key.length() == 10) {
                            if (editor == null) {
                                editor = prefs.edit();
                            }
                            editor.remove(key);
                        } else {
                            // substring(10) drops the 10-character prefix, so "hide_album12"
                            // yields 12, and a negative suffix such as "-3" also parses.
                            ids.add(Integer.valueOf(key.substring(10)));
                        }
                    }
                }
            } catch (Exception ex) {
                AppLog.logError("PhotoSettings", ex, null);
                return null;
            } finally {
                if (editor != null) {
                    editor.commit();
                }
            }
        }
        return ids;
    }

    /**
     * Collects ids through the non-forced load, so while suppressed it removes nothing yet returns
     * true; a null load throws inside the try and returns false.
     */
    public static synchronized boolean clearHiddenAlbums() {
        try {
            HashSet<Integer> ids = loadHiddenAlbumIds(false);
            if (ids.size() > 0) {
                Editor editor = prefs.edit();
                for (Integer index : ids) {
                    editor.remove("hide_album" + index);
                }
                editor.commit();
            }
        } catch (Exception ex) {
            AppLog.logError("PhotoSettings", ex, null);
            return false;
        }
        return true;
    }

    public static boolean isImageNoFrames() {
        return imageNoFrames;
    }

    public static boolean isZoomWithEdge() {
        return zoomWithEdge;
    }

    public static boolean isRotateWithCorner() {
        return rotateWithCorner;
    }

    public static boolean isRotateMulti() {
        return rotateMulti;
    }

    public static int getMaxImageSize() {
        return maxImageSize;
    }

    /**
     * The reverse of getShareSizeAt: 960000 gives 1, 0 gives 4, and a value not in the table gives
     * -1.
     */
    public static int indexOfShareSize(int value) {
        for (int i = 0; i < shareSizeTable.length; ++i) {
            if (shareSizeTable[i] == value) {
                return i;
            }
        }
        return -1;
    }

    public static int getSlideshowDelay() {
        return slideshowDelay;
    }

    public static int getSlideshowFrames() {
        return slideshowFrames;
    }

    public static int getMinImageSize() {
        return minImageSize;
    }

    public static int getMaxCacheBytes() {
        return maxCacheBytes;
    }

    public static boolean isZoomButtonsOn() {
        return zoomButtonsOn;
    }

    public static boolean isCenterOnGrid() {
        return centerOnGrid;
    }

    public static boolean isTouchEnabled() {
        return touchEnabled;
    }

    /**
     * True if either the saved preference or the in-memory multiOverride flag is set.
     */
    public static boolean isUse32bit() {
        return use32bit || multiOverride;
    }

    public static boolean isInternalStorage() {
        return internalStorage;
    }

    public static boolean isShowVideo() {
        return showVideo;
    }

    public static boolean isHideFishBowl() {
        return hideFishBowl;
    }

    public static int getEditSampleRate() {
        return editSampleRate;
    }

    public static int getThumbnailSampleRate() {
        return thumbnailSampleRate;
    }

    public static int getJpegQuality() {
        return jpegQuality;
    }

    public static int getBorderWidth() {
        return borderWidth;
    }

    public static int getBatteryTier() {
        return batteryTier;
    }

    public static int getBatteryMid() {
        return batteryMid;
    }

    public static int getBatteryLow() {
        return batteryLow;
    }

    public static int getGridColumns() {
        return gridColumns;
    }

    public static int getGridRows() {
        return gridRows;
    }

    public static boolean isFollowOrientation() {
        return followOrientation;
    }

    public static int getStepSmall() {
        return stepSmall;
    }

    public static int getStepLarge() {
        return stepLarge;
    }

    public static int getScrollStepA() {
        return scrollStepA;
    }

    public static int getScrollStepB() {
        return scrollStepB;
    }

    public static int getFlingStepA() {
        return flingStepA;
    }

    public static int getFlingStepB() {
        return flingStepB;
    }

    public static int getMaxBitmapWidth() {
        return maxBitmapWidth;
    }

    public static int getMaxBitmapHeight() {
        return maxBitmapHeight;
    }

    public static boolean isDimBackground() {
        return dimBackground;
    }

    public static boolean isDropShadow() {
        return dropShadow;
    }

    public static boolean isShowDataOverlay() {
        return showDataOverlay;
    }

    public static int getFrameColor() {
        return frameColor;
    }

    public static int getBorderColor() {
        return borderColor;
    }

    public static int getBackgroundColor() {
        return backgroundColor;
    }

    public static int getHighlightColor() {
        return highlightColor;
    }

    public static int getDimAlpha() {
        return dimAlpha;
    }

    public static int getBlackColor() {
        return 0xff000000;
    }

    public static int getDensityScale() {
        return densityScale;
    }

    public static PageSort getPageSortOrder() {
        return pageSortOrder;
    }

    public static int getPowerSaveLevel() {
        return powerSaveLevel;
    }

    public static int getNavDelay() {
        return navDelay;
    }

    public static int getFlipDelay() {
        return flipDelay;
    }

    public static int getLoadingDelay() {
        return loadingDelay;
    }

    public static int getSearchDelay() {
        return searchDelay;
    }

    public static int getTimeoutDelay() {
        return timeoutDelay;
    }

    public static String getAppId() {
        return appId;
    }

    public static String getVersionLabel() {
        return versionLabel;
    }

    public static int getVersionCode() {
        return versionCode;
    }

    public static int getSdkVersion() {
        return Build.VERSION.SDK_INT;
    }

    public static boolean isHoneycombOrLater() {
        return Build.VERSION.SDK_INT >= 11;
    }

    /**
     * Compares the device model string against fixed values; false when Build.MODEL is null.
     */
    public static boolean isBnrvModel() {
        return Build.MODEL != null && (Build.MODEL.equals("BNRV200")
                || Build.MODEL.startsWith("BNTV250"));
    }

    public static boolean isBntvLarge() {
        return Build.MODEL != null && (Build.MODEL.equals("BNTV400")
                || Build.MODEL.equals("BNTV600"));
    }

    /**
     * Fixed at false.
     */
    public static boolean isLegacyDevice() {
        return false;
    }

    public static boolean isBntv250() {
        return Build.MODEL != null && Build.MODEL.startsWith("BNTV250");
    }

    public static boolean hasCamera() {
        return hasCamera;
    }

    public static boolean hasSensors() {
        return hasSensors;
    }

    public static boolean isPageInfoPanelOn() {
        return pageInfoPanelOn;
    }

    public static boolean isCameraButtonOn() {
        return cameraButtonOn;
    }

    public static boolean isScrollXEnabled() {
        return scrollX;
    }

    /**
     * 2 or 4 here, and 3 or 6 for the Y span, chosen by the last reloadSettings from the fish-eye
     * preference and layoutOverride.
     */
    public static int getMaxSpanX() {
        return gridSpanX;
    }

    public static int getMaxSpanY() {
        return gridSpanY;
    }

    /**
     * Sets the flag only: isFishEyeActive sees it at once, but grid spans and sample rates change
     * only after the next reloadSettings.
     */
    public static synchronized void markLayoutOverride() {
        layoutOverride = true;
    }

    public static synchronized void markMultiOverride() {
        multiOverride = true;
    }

    public static synchronized void setForceShare(boolean value) {
        forceShare = value;
    }

    public static int getPreviewCount() {
        return previewCount;
    }

    public static int getPreviewSize() {
        return previewSize;
    }

    public static AlbumIdCache.Sort getAlbumSort() {
        return albumSort;
    }

    public static boolean isSearchSwipePreview() {
        return searchSwipePreview;
    }

    public static boolean isSearchKeyPreview() {
        return searchKeyPreview;
    }

    /**
     * True when albumRandomized was loaded as true or when the in-memory forceShare flag is set.
     */
    public static boolean isShareAllowed() {
        return albumRandomized || forceShare;
    }

    /**
     * Unlike the grid spans, this reflects layoutOverride immediately, without a reload.
     */
    public static boolean isFishEyeActive() {
        return fishEyeView || layoutOverride;
    }

    public static int getWallpaperSize() {
        return wallpaperSize;
    }

    public static int getShareSize() {
        return shareSize;
    }

    /**
     * index must be 0 to 4; anything else throws ArrayIndexOutOfBoundsException.
     */
    public static int getShareSizeAt(int index) {
        return shareSizeTable[index];
    }

    public static int getEditSize() {
        return editSize;
    }

    public static boolean isLowMemoryMode() {
        return lowMemoryMode;
    }

    /**
     * Held in memory only; no preference stores it.
     */
    public static synchronized void setLowMemoryMode(boolean value) {
        lowMemoryMode = value;
    }

    public static int getIconSize() {
        return iconSize;
    }

    public static int getIconSizeSmall() {
        return iconSizeSmall;
    }

    public static int getGridSpacing() {
        return gridSpacing;
    }

    public static int getGridSpacingAlt() {
        return gridSpacingAlt;
    }

    public static int getTitleHeight() {
        return titleHeight;
    }

    public static int getMarginDp() {
        return marginDp;
    }

    public static int getFlingVelocity() {
        return flingVelocity;
    }

    public static int getTouchSlopScaled() {
        return touchSlopScaled;
    }

    public static int getMenuIconSize() {
        return menuIconSize;
    }

    public static int getMenuIconSizeAlt() {
        return menuIconSizeAlt;
    }

    public static int getPanelWidth() {
        return panelWidth;
    }

    public static int getPanelHeight() {
        return panelHeight;
    }

    public static int getAccentColor() {
        return accentColor;
    }

    public static int getTintColorB() {
        return tintColorB;
    }

    public static int getTintColorC() {
        return tintColorC;
    }

    public static int getTextColor() {
        return textColor;
    }

    public static int getTextColorAlt() {
        return textColorAlt;
    }

    public static int getDisplayMode() {
        return displayMode;
    }

    /**
     * Returns smallThumbSize, the density-scaled base of 20 computed in reloadSettings.
     */
    public static int getSidePadding() {
        return smallThumbSize;
    }

    public static int getThumbnailSize() {
        return thumbnailSize;
    }

    public static int getThumbnailSizeAlt() {
        return thumbnailSizeAlt;
    }

    public static int getTapSensitivity() {
        return tapSensitivity;
    }

    /**
     * Always 1 or 0, taken from startupModeTable.
     */
    public static int getStartupModeValue() {
        return startupMode;
    }

    // Getters the viewer engine reads (PhotoRenderer, PhotoView, SlideshowController).

    /**
     * Extra milliseconds a swirl slideshow image drifts beyond the slideshow interval.
     */
    private static volatile int swirlDuration = 1000;

    public static int getShadowColor() {
        return shadowColor;
    }

    public static int getSwirlDuration() {
        return swirlDuration;
    }

    /**
     * True when no pages are previewed, which also turns off the cached page composites.
     */
    public static boolean isPreviewCountOff() {
        // Reads previewCount, which this class sets only in its initialiser to 12.
        return previewCount <= 0;
    }

    // Getters the gallery overlay reads (GalleryOverlay).

    /**
     * Slots in the gallery overlay's favourites strip; the debug reset clears slots 0 to 2.
     */
    public static int getFavoriteCount() {
        return 3;
    }

    public static int getTintColorA() {
        // Like tintColorB and tintColorC, a fixed field with no preference behind it.
        return tintColorA;
    }

    // Getters the main screen reads (ViewPhotoList); no preference sets them.

    /**
     * Whether the action bar hides again after it was shown (messages 38 and 39).
     */
    public static boolean isAutoHideActionBar() {
        return true;
    }

    /**
     * Milliseconds the action bar stays before it hides: the same time as the navigation controls.
     */
    public static int getActionBarDelay() {
        return navDelay;
    }

    /**
     * Whether the menu key opens the action bar's overflow menu instead of the options menu.
     */
    public static boolean isCustomMenuEnabled() {
        // Fixed at false; no field or preference backs it.
        return false;
    }

    /**
     * Milliseconds between two frames of the fish bowl animation (25 frames a second).
     */
    public static int getFrameInterval() {
        return 40;
    }
}
