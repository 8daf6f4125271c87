package com.privono.lib.fileviewer;

import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.privono.lib.ResourceIds;
import com.privono.lib.album.Album;
import com.privono.lib.album.AlbumState;
import com.privono.lib.util.AlbumIdCache;
import com.privono.lib.util.AppLog;
import com.privono.lib.util.FileTypeMap;
import com.privono.lib.util.PhotoMediaScanner;
import com.privono.lib.util.PhotoUtil;
import com.privono.lib.util.StorageUtils;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Collections;

/**
 * The Media Finder. It browses the folders of the storage with a breadcrumb bar, looks for photos
 * and videos in the ticked entries (or the open folder) behind a progress dialog that Back
 * cancels, registers what it finds with the media scanner, and hides or unhides folders with a
 * .nomedia file. ViewPhotoList starts it for request 10 and reads the result as an Album:
 * "album_id" (always set; Integer.MIN_VALUE for no particular album), "album_dir", "mustRefresh"
 * and, for a file to open, the data Uri. The extras it is started with hold the caller's albums
 * as AlbumIdCache.saveToBundle writes them, and "currentDirectory", the folder to open.
 */
public class ViewDirectories extends ListActivity {

    private static final int MENU_OPEN = 1, MENU_ADD = 2, MENU_HIDE = 3, MENU_HELP = 4;
    private static final String NO_MEDIA = ".nomedia";

    /** The search in progress, cancelled and cleared by ViewDirectories$2. */
    MediaScanner activeScan = null;
    /** Runs activeScan off the main thread. */
    AsyncTask<ScanState, Integer, ArrayList<String>> scanTask = null;
    /** The breadcrumb bar, scrolled to its last crumb by ViewDirectories$9. */
    HorizontalScrollView pathScroller;

    private LinearLayout breadCrumbs;
    private TextView helpText;
    private ProgressDialog progressDialog;
    private AlbumIdCache albumCache = new AlbumIdCache();
    private File currentDir;
    private ArrayList<FileEntry> entries = new ArrayList<FileEntry>();
    private FileListAdapter adapter;
    private Bitmap fileIcon, folderIcon, badgeTwo, badgeThree, badgeFour;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            setContentView(ResourceIds.Layouts.directory_listing);
            helpText = (TextView) findViewById(ResourceIds.Ids.helpText);
            pathScroller = (HorizontalScrollView) findViewById(ResourceIds.Ids.bread_crumbs_track);
            breadCrumbs = (LinearLayout) findViewById(ResourceIds.Ids.bread_crumbs);

            fileIcon = loadIcon(ResourceIds.Drawables.ic_file);
            folderIcon = loadIcon(ResourceIds.Drawables.ic_folder);
            // Badges 2, 3 and 4: a folder that cannot be read, one already in the Gallery, a hidden one.
            badgeTwo = loadIcon(ResourceIds.Drawables.ic_locked);
            badgeThree = loadIcon(ResourceIds.Drawables.ic_photo);
            badgeFour = loadIcon(ResourceIds.Drawables.ic_hidden);

            Bundle extras = getIntent().getExtras();
            String start = null;
            if (extras != null) {
                extras.setClassLoader(getClassLoader());
                start = extras.getString("currentDirectory");
                try {
                    albumCache = new AlbumIdCache(extras);
                } catch (Exception e) {
                    // Extras that are not the caller's album list leave the cache empty.
                    AppLog.logError("ViewDirectories", e, null);
                }
            }
            File dir = start != null ? new File(start) : Environment.getExternalStorageDirectory();
            browseTo(dir, parentName(dir));
        } catch (Exception e) {
            AppLog.logError("ViewDirectories", e, null);
        }
    }

    @Override
    protected void onDestroy() {
        if (scanTask != null) {
            scanTask.cancel(true);
        }
        dismissProgress();
        super.onDestroy();
    }

    /**
     * Lists dir, folders first, rebuilds the breadcrumbs up to it and says in the help line whether
     * it is empty or unreadable. The title shows dir under parentName, the name of its parent.
     */
    final void browseTo(File dir, String parentName) {
        File[] files = dir == null ? null : dir.listFiles();
        int message = dir == null ? ResourceIds.Strings.dir_null
                : files == null ? ResourceIds.Strings.dir_invalid
                : files.length == 0 ? ResourceIds.Strings.dir_empty : ResourceIds.Strings.dir_header;
        entries = new ArrayList<FileEntry>();
        if (files != null) {
            for (File file : files) {
                // Names starting with a dot, the .nomedia marker among them, are not shown.
                if (file.getName().startsWith(".")) {
                    continue;
                }
                if (file.isDirectory()) {
                    AlbumState album = albumCache.getByBucketId(bucketIdOf(file));
                    int badge = !file.canRead() ? 2 : isHidden(file) ? 4 : album != null ? 3 : 0;
                    entries.add(new FileEntry(file.getName(), 0, badge, 0, file.lastModified(), album));
                } else {
                    entries.add(new FileEntry(file.getName(), 1, 0, file.length(), file.lastModified(), null));
                }
            }
        }
        Collections.sort(entries);
        currentDir = dir;
        adapter = new FileListAdapter(this, getListView(), entries);
        setListAdapter(adapter);
        helpText.setText(message);
        if (dir != null) {
            setTitle(parentName == null ? dir.getPath() : parentName + File.separator + dir.getName());
            showBreadCrumbs(dir);
        }
    }

    /**
     * ViewDirectories$8 calls this when a breadcrumb is tapped: it opens that crumb's folder.
     */
    static void access$1700(ViewDirectories directories, File dir, String parentName) {
        directories.browseTo(dir, parentName);
    }

    private void showBreadCrumbs(File dir) {
        breadCrumbs.removeAllViews();
        ArrayList<File> path = new ArrayList<File>();
        for (File f = dir; f != null; f = f.getParentFile()) {
            path.add(0, f);
        }
        ViewDirectories$8 listener = new ViewDirectories$8(this);
        for (File f : path) {
            TextView crumb = (TextView) getLayoutInflater().inflate(ResourceIds.Layouts.directory_breadcrumb, breadCrumbs, false);
            crumb.setText(f.getParentFile() == null ? File.separator : f.getName());
            crumb.setTag(f);
            crumb.setOnClickListener(listener);
            breadCrumbs.addView(crumb);
        }
        pathScroller.post(new ViewDirectories$9(this));
    }

    /**
     * A folder opens; a photo or video goes back to the viewer, which opens it in its folder.
     */
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        FileEntry entry = entries.get(position);
        File file = new File(currentDir, entry.getName());
        if (entry.isDirectory()) {
            browseTo(file, currentDir.getName());
        } else if (FileTypeMap.isMediaFile(entry.getName())) {
            returnFolder(currentDir, Uri.fromFile(file));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(0, MENU_OPEN, 0, ResourceIds.Strings.menu_dir_item1);
        menu.add(0, MENU_ADD, 0, ResourceIds.Strings.menu_dir_item2);
        menu.add(0, MENU_HIDE, 0, ResourceIds.Strings.menu_dir_item3);
        menu.add(0, MENU_HELP, 0, ResourceIds.Strings.menu_dir_item4);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        try {
            switch (item.getItemId()) {
                case MENU_OPEN:
                    returnFolder(currentDir, null);
                    return true;
                case MENU_ADD:
                    startScan();
                    return true;
                case MENU_HIDE:
                    toggleHidden();
                    return true;
                case MENU_HELP:
                    startActivity(new Intent(this, ShowMediaFinderHelp.class));
                    return true;
            }
        } catch (Exception e) {
            AppLog.logError("ViewDirectories", e, null);
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Returns dir to the viewer as its album (the viewer's own album when it has one for dir, so
     * that it loads the way the gallery does), with file, when given, as the data Uri to open.
     */
    private void returnFolder(File dir, Uri file) {
        Intent data = new Intent();
        Album known = albumCache.getByBucketId(bucketIdOf(dir));
        data.putExtras((known != null ? known : new Album(dir.getAbsolutePath(), bucketIdOf(dir))).toBundle());
        data.putExtra("mustRefresh", true);
        data.setData(file);
        setResult(RESULT_OK, data);
        finish();
    }

    /**
     * After a search or a hide, Back returns no particular album and asks the viewer to reload.
     */
    private void markChanged() {
        Intent data = new Intent();
        data.putExtras(new Album(Integer.MIN_VALUE).toBundle());
        data.putExtra("mustRefresh", true);
        setResult(RESULT_OK, data);
    }

    /**
     * Hides each ticked folder, or the open one when none is ticked, by adding its .nomedia file,
     * or unhides it by deleting the file, then lists the open folder again.
     */
    private void toggleHidden() {
        for (File dir : targetsOf(currentDir, adapter.getSelectedPositions())) {
            if (!dir.isDirectory()) {
                continue;
            }
            if (isHidden(dir)) {
                StorageUtils.deleteIfExists(new File(dir, NO_MEDIA));
            } else {
                StorageUtils.prepareNoMediaDir(dir.getAbsolutePath());
            }
        }
        markChanged();
        browseTo(currentDir, parentName(currentDir));
    }

    /**
     * Searches the ticked entries, or the open folder. Hidden folders are searched only when the
     * search starts inside a hidden folder.
     */
    private void startScan() {
        ScanState state = new ScanState(currentDir, albumCache, isHidden(currentDir));
        state.setSelectedIds(adapter.getSelectedPositions());
        activeScan = new MediaScanner(state);
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(ResourceIds.Strings.scan_progress_start));
        progressDialog.setCancelable(true);
        progressDialog.setOnCancelListener(new ViewDirectories$2(this));
        progressDialog.setOnKeyListener(new ViewDirectories$14(this));
        progressDialog.show();
        scanTask = new ScanTask(activeScan).execute(state);
    }

    /** The entries of root at the given list positions, or root itself when there are none. */
    private File[] targetsOf(File root, Integer[] positions) {
        if (positions == null || positions.length == 0) {
            return new File[] {root};
        }
        File[] files = new File[positions.length];
        for (int i = 0; i < positions.length; i++) {
            files[i] = new File(root, entries.get(positions[i]).getName());
        }
        return files;
    }

    private void dismissProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /** Shows msg in a toast, short when shortDelay is set. */
    final void showMessage(String msg, boolean shortDelay) {
        Toast.makeText(this, msg, shortDelay ? Toast.LENGTH_SHORT : Toast.LENGTH_LONG).show();
    }

    private static boolean isHidden(File dir) {
        return StorageUtils.fileExists(new File(dir, NO_MEDIA));
    }

    private static String parentName(File dir) {
        File parent = dir.getParentFile();
        return parent != null ? parent.getName() : null;
    }

    /** The album id the gallery gives a folder, as PhotoListBase does. */
    private static int bucketIdOf(File dir) {
        return StorageUtils.isTrashPath(dir.getAbsolutePath()) ? -2147483647 : PhotoUtil.pathHash(dir);
    }

    /** The icon, or null (no icon shown) when it cannot be decoded. */
    private Bitmap loadIcon(int id) {
        try {
            return BitmapFactory.decodeResource(getResources(), id);
        } catch (Exception e) {
            AppLog.logError("ViewDirectories", e, null);
            return null;
        }
    }

    final Bitmap getFileIcon() {
        return fileIcon;
    }

    final Bitmap getFolderIcon() {
        return folderIcon;
    }

    final Bitmap getBadgeTwoOverlay() {
        return badgeTwo;
    }

    final Bitmap getBadgeThreeOverlay() {
        return badgeThree;
    }

    final Bitmap getBadgeFourOverlay() {
        return badgeFour;
    }

    /**
     * Runs a MediaScanner over the targets of its ScanState, then hands the files found to the
     * system media scanner.
     */
    final class ScanTask extends AsyncTask<ScanState, Integer, ArrayList<String>> {

        private final MediaScanner scanner;

        ScanTask(MediaScanner scanner) {
            this.scanner = scanner;
        }

        @Override
        protected ArrayList<String> doInBackground(ScanState... states) {
            return scanner.scan(targetsOf(states[0].getRoot(), states[0].getSelectedIds()));
        }

        @Override
        protected void onPostExecute(ArrayList<String> files) {
            dismissProgress();
            activeScan = null;
            try {
                if (files.isEmpty()) {
                    showMessage(getString(ResourceIds.Strings.scan_no_files), false);
                    return;
                }
                new PhotoMediaScanner(ViewDirectories.this, files, null, 0, 0, 0);
                showMessage(getString(ResourceIds.Strings.scan_progress_add, files.size()), false);
                markChanged();
            } catch (Exception e) {
                AppLog.logError("ViewDirectories", e, null);
                showMessage(getString(ResourceIds.Strings.scan_error), false);
            }
        }
    }

    /**
     * Walks files and folder trees for photos and videos until cancelled. A folder with a .nomedia
     * file is skipped unless its ScanState includes hidden folders.
     */
    static final class MediaScanner {

        private final ScanState state;
        private final FilenameFilter filter = new ViewDirectories$MediaScanner$1(this);
        private final ArrayList<String> found = new ArrayList<String>();
        private volatile boolean cancelled = false;

        MediaScanner(ScanState state) {
            this.state = state;
        }

        void cancel() {
            cancelled = true;
        }

        /** The number of media files found so far. */
        int getFileCount() {
            return state.getProgress();
        }

        ArrayList<String> scan(File[] targets) {
            for (File target : targets) {
                walk(target);
            }
            return found;
        }

        private void walk(File file) {
            if (cancelled) {
                return;
            }
            if (!file.isDirectory()) {
                if (FileTypeMap.isMediaFile(file.getName())) {
                    add(file);
                }
                return;
            }
            String[] names = file.list(filter);
            File[] children = file.listFiles();
            if (names == null || children == null) {
                return;
            }
            for (String name : names) {
                if (name.equalsIgnoreCase(NO_MEDIA) && !state.isIncludeHidden()) {
                    return;
                }
            }
            for (String name : names) {
                if (FileTypeMap.isMediaFile(name)) {
                    add(new File(file, name));
                }
            }
            for (File child : children) {
                if (child.isDirectory() && !child.getName().startsWith(".")) {
                    walk(child);
                }
            }
        }

        private void add(File file) {
            found.add(file.getAbsolutePath());
            state.setProgress(found.size());
        }
    }
}
