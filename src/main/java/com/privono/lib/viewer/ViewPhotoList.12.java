package com.privono.lib.viewer;
import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.privono.lib.album.Album;
import com.privono.lib.album.GalleryConfig;
import com.privono.lib.album.LockInfo;
import com.privono.lib.album.MediaItem;
import com.privono.lib.album.SelectionState;
import com.privono.lib.ResourceIds;
import com.privono.lib.util.AlbumConversionException;
import com.privono.lib.util.AlbumMetaData;
import com.privono.lib.util.AppLog;
import com.privono.lib.util.FileTypeMap;
import com.privono.lib.util.LicensePolicy;
import com.privono.lib.util.MediaStoreUris;
import com.privono.lib.util.PhotoMediaScanner;
import com.privono.lib.util.PhotoSettings;
import com.privono.lib.util.PhotoUtil;
import com.privono.lib.util.StorageUtils;
import com.privono.lib.widget.SmoothSeekBar;

import java.io.File;
import java.io.FilenameFilter;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;

public class ViewPhotoList extends Activity {

  private static final int ALBUM_CHANGED = 16;
  private static final int SCAN_COMPLETE = 42;
  private static final int SCAN_STARTED = 43;
  private static final int SCAN_FAILED = 44;

  private static final String TAG = "ViewPhotoList";

  /**
   * Static, so ids are shared by every instance of this activity.
   */
  private static final AtomicInteger requestCounter = new AtomicInteger();

  private volatile Context context;

  volatile Handler handler;
  private volatile Button actionButton2;
  private volatile TextView infoText;

  private volatile MessageCallback handlerCallback;
  private volatile com.privono.lib.quickaction.ProgressDialog2 loader;

  volatile PhotoView photoView;

  volatile MediaAdapter photoAdapter;

  private volatile View overlayView;
  private volatile SmoothSeekBar seekBar;
  private volatile AtomicBoolean busy2 = new AtomicBoolean(false);

  private volatile String albumName = null;
  private volatile MediaItem[] albumItems = null;
  private volatile SlideshowController slideshow = null;

  private volatile PhotoMediaScanner actionHelper = null;

  private final AtomicBoolean cancelFlag = new AtomicBoolean(false);
  private final AtomicBoolean mediaNotified = new AtomicBoolean(false);
  private final AtomicBoolean loading = new AtomicBoolean(false);
  private final AtomicBoolean finishFlag = new AtomicBoolean(false);

  private volatile com.b.a.a.e cacheHelper = null;
  /**
   * Static, so gallery loads are serialized across all instances.
   */
  private static final ReentrantLock sharedLock = new ReentrantLock();
  static Constructor reflectConstructor = null;

  private final class ScanAlbumsTask extends AsyncTask<SelectionState, Void, SelectionState> {

    private String[] cachePaths = PhotoUtil.cacheDirectoryPaths();

    private ScanAlbumsTask() {}

    @Override
    protected final SelectionState doInBackground(SelectionState... parameters) {
      return scanFolders(parameters);
    }

    @Override
    protected final void onPostExecute(SelectionState result) {
      try {
        // A cancelled task never gets here, because AsyncTask calls onCancelled instead, which
        // closes the dialog.
        if (!isCancelled()) {
          if ((result != null) && (result.getNames() != null)) {
            ArrayList<String> toAdd = result.getNames();
            if (toAdd.size() > 0) {
              // The scanner reports back through handler with the SCAN_* codes. The select-all
              // flag is kept in cancelFlag for that later step.
              actionHelper = new PhotoMediaScanner(
                  context, toAdd, handler,
                  SCAN_COMPLETE, SCAN_STARTED, SCAN_FAILED);
              cancelFlag.set(result.isSelectAll());
            } else {
              cancelProgressDialog();
              // With nothing new to scan, a select-all request still refreshes the album now.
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

    private void queryFolders(Context context, FolderIndex index,
                              int mediaType, String pathHashes) {
      Cursor c = null;
      try {
        long start = System.currentTimeMillis();
        Uri uri = MediaStoreUris.uriForType(mediaType);
        try {
          String column = MediaStoreUris.isVideoType(mediaType) ?
              MediaStore.Video.Media.DATA : MediaStore.Images.Media.DATA;
          String query = "bucket_id" +
                " in (" + pathHashes + ")";
          String sort = "bucket_id" + " DESC";
          c = context.getContentResolver().query(uri,
              new String[]{ "bucket_id", column }, query, null, sort);
          // MIN_VALUE makes the first row always start a new bucket. Grouping only works because
          // the query sorts by bucket_id, so each folder's rows arrive together.
          int lastHash = Integer.MIN_VALUE;
          if ((c != null) && c.moveToFirst()) {
            HashSet<String> names = new HashSet<String>();
            String lastFolder = null;
            int lastIndex = 0;
            do {
              try {
                if (isCancelled()) {
                  // Returning here still closes the cursor in the finally block.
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
                      // addFiles may keep this exact set as the folder's entry, so a new set is
                      // allocated here rather than clearing the old one.
                      index.addFiles(lastFolder, names);
                      // reset names
                      names = new HashSet<String>();
                    }
                  }
                  // adjust to new bucket
                  lastIndex = nextFile.lastIndexOf("/");
                  lastFolder = nextFile.substring(0, lastIndex).toLowerCase();
                }
                if (nextFile != null) {
                  names.add(nextFile.substring(lastIndex + 1).toLowerCase());
                }
              } catch (Exception e) {
                AppLog.logError("PhotoMediaScannerAsyncTask", e, null);
              }
            } while ((c != null) && !c.isClosed() && c.moveToNext());
            // The last bucket is never followed by a change of hash, so it is flushed after the
            // loop.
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

    private SelectionState scanFolders(SelectionState... states) {
      try {
        SelectionState selection = states[0];
        if (selection == null) {
          // A null result makes onPostExecute show the scan error.
          return null;
        }
        FolderIndex index = new FolderIndex();
        ArrayList<File> selFolders = selection.getFiles();
        HashSet<File> dbFolders = new HashSet<File>();
        StringBuffer paths = new StringBuffer();
        for (File next : selFolders) {
          if (next.isDirectory()) {
            // Canonical files remove duplicates, so a folder reached through two different paths
            // is listed from disk once.
            File canonical = next.getCanonicalFile();
            if (!dbFolders.contains(canonical)) {
              dbFolders.add(canonical);
            }
            // Builds a comma-separated list for the SQL "in (...)" clause.
            if (paths.length() > 0) {
              paths.append(",");
            }
            paths.append(PhotoUtil.pathHash(next));
          }
        }
        // With no directories selected, no query runs and every result list stays empty.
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
            // Folders under the cache directories are never reported.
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
                // A folder with no MediaStore rows has no known set, so every media file in it
                // counts as new. With a known set, the lookup ignores case.
                boolean saveEntry = (known == null);
                if (!saveEntry && (known != null)) {
                  // if not in known list, it's new
                  saveEntry = !known.contains(nextFileName.toLowerCase());
                }
                if (saveEntry) {
                  // The saved path keeps the folder's and file's original case.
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

    final private class FolderIndex {

      HashMap<String, HashSet<String>> folders = new HashMap<String, HashSet<String>>();

      public FolderIndex() {
        super();
      }

      public final void addFiles(String folder, HashSet<String> names) {
        // The same folder can come back from each of the four media-type queries. Later results
        // are merged into the first set.
        if (folders.containsKey(folder)) {
          folders.get(folder).addAll(names);
        } else {
          folders.put(folder, names);
        }
      }
    }
  }

  private final class LoadGalleryTask extends AsyncTask<GalleryConfig, Void, Void> {

    private volatile int requestId = -1;

    public LoadGalleryTask() {
      // Each task takes the next id, which makes every task built before it stale.
      requestId = requestCounter.incrementAndGet();
    }

    @Override
    protected final Void doInBackground(GalleryConfig... parameters) {
      return applyConfig(parameters);
    }

    private Void applyConfig(GalleryConfig... parameters) {
      GalleryConfig config = parameters[0];
      try {
        sharedLock.lock();
        // Only the most recently constructed LoadGalleryTask applies its config. Every new task
        // bumps the shared counter, so any older task that reaches this point afterwards does
        // nothing. sharedLock stops two tasks from touching photoView and photoAdapter at the same
        // time.
        if ((requestId == requestCounter.get()) && !isCancelled()) {
          final int mode = config.getMode();
          // With no album in the config, the album already open in photoView is reopened.
          final Album albumRef = (config.getAlbum() == null)?
              photoView.getAlbum() : config.getAlbum();
          int index = config.getStartThumbIndex();
          int groupIndex = config.getStartAlbumIndex();
          int[] photoIds = PhotoSettings.getHiddenAlbumIds();
          photoAdapter.setPhotoIds(photoIds);
          if (config.isMeasureLayout()) {
            photoView.restartRender();
          }
          // Mode 1 only changes zoom and opens no album. Only mode 0 posts ALBUM_CHANGED below.
          if (mode == 1) {
            photoView.setZoom(groupIndex);
          } else {
            if (photoView.openAlbum(albumRef, index, config.isDestroyImages())) {
              // Zoom is reset only when the render height is not known yet or a refresh was asked
              // for.
              if ((photoView.getRenderHeight() <= 0) || config.isRefreshGallery()) {
                photoView.setZoom(groupIndex);
              }
            } else {
              if (config.isDestroyImages()) {
                // Navigation is hidden while zooming and shown again afterwards.
                hideNavigation();
                photoView.setZoom(groupIndex);
                showNavigation();
              }
            }
          }
          if (isCancelled()) {
            return null;
          }
          // This runnable may run after sharedLock is released, so nothing below is covered by the
          // lock.
          PhotoUtil.runOnNewThread(new Runnable() {

            @Override
            public void run() {
              try {
                MediaAdapter adapter = photoAdapter;
                PhotoSettings.getHiddenAlbumIdsString();
                adapter.refresh();
                if (mode == 0) {
                  Bundle b = albumRef.toBundle();
                  PhotoUtil.sendBundleMessage(handler, ALBUM_CHANGED, b, 0);
                }
              } catch (Exception e) {
                AppLog.logError(TAG, e, null);
              }
              try {
                // Runs once per activity instance.
                if (!mediaNotified.getAndSet(true)) {
                  AlbumMetaData.rotateAlbumBackup();
                  if (photoAdapter.needsReset()) {
                    photoView.resetZoom();
                  }
                }
              } catch (Exception e) {
                AppLog.logError(TAG, e, null);
              }
              try {
                if (loading.get() && (PhotoSettings.pageViewLevel > 0)) {
                  PhotoSettings.isLegacyDevice();
                  if (!finishFlag.getAndSet(true)) {
                    LockInfo data = LicensePolicy.load(
                        context, getLicenseKey(ViewPhotoList.this));
                    if (data.lockedUntil <= 0L) {
                      LicensePolicy.save(
                          context, getLicenseKey(ViewPhotoList.this), data);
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
                      // This is caught just below. The check is not retried in this instance,
                      // because finishFlag is already set.
                      throw new AlbumConversionException("L2 timestamp not yet initialized!");
                    }
                  }
                }
              } catch (Exception e) {
              }
              try {
                if (PhotoSettings.pageViewLevel > 0) {
                  PhotoSettings.isLegacyDevice();
                  // Created at most once per activity instance.
                  if (!loading.getAndSet(true)) {
                    cacheHelper = new com.b.a.a.e(
                        context, new LicensePolicy(
                        context, getLicenseKey(ViewPhotoList.this)),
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


}
