package com.privono.lib.viewer;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.view.View;

import com.privono.lib.ResourceIds;
import com.privono.lib.album.AlbumState;
import com.privono.lib.album.CopyJob;
import com.privono.lib.album.ExportPlan;
import com.privono.lib.album.FileItemMap;
import com.privono.lib.album.MediaItem;
import com.privono.lib.album.MoveBundle;
import com.privono.lib.feature.FeatureManager;
import com.privono.lib.locker.LockerFileNames;
import com.privono.lib.util.AppLog;
import com.privono.lib.util.MediaStoreUris;
import com.privono.lib.util.PhotoMediaScanner;
import com.privono.lib.util.PhotoSettings;
import com.privono.lib.util.PhotoUtil;
import com.privono.lib.util.StorageUtils;
import com.privono.lib.util.StorageVolumeInfo;
import com.privono.lib.util.UriUtil;
import com.privono.lib.widget.SmoothSeekBar;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Activity that lists photos. Its tasks copy photos out of albums and prepare moving album
 * contents into and out of the locker.
 */
public class ViewPhotoList extends Activity
  {
  // - Objects
  
  // unique class name for logging
  private static final String TAG = "ViewPhotoList";
  
  static Constructor cachedConstructor = null;
  
  private volatile FeatureManager featureManager;
  
  private volatile ProgressDialog progressDialog2;
  
  private volatile Context context;
  
  volatile Handler handler;
  
  private volatile BroadcastReceiver receiver;
  
  volatile PhotoAdapter photoAdapter;
  
  private volatile SmoothSeekBar seekBar;
  
  private volatile View contentView;
  
  // - Instance Attributes

  private final AtomicBoolean  activeFlag = new AtomicBoolean(true);

  private volatile AtomicBoolean  busyFlag = new AtomicBoolean(false);

  // - Instance Variables
  
  private volatile String currentName = null;

  private volatile boolean toggleState = false;
  
  private volatile int pendingAction = 0;
  
  // media scanner helper
  private volatile PhotoMediaScanner mediaScanner = null;
  
  // set once a media scan of the saved photos has been started
  private final AtomicBoolean  scanStarted = new AtomicBoolean(false);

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
          // A null plan in args[0] yields a null result, which onPostExecute reports as a save
          // error.
          t = null;
          try
            { t = args[0];
              if (t == null)
                return t;
            
              ArrayList<MediaItem> all = t.getItems();
              ContentResolver cr = context.getContentResolver();

              // Each item has its own try block, so one failing item is logged and skipped while
              // the rest are still processed. Items of any other source type are ignored.
              for (MediaItem i : all)
                { try
                    { if (isCancelled())
                        return null;
                
                      InputStream is;
                      File fi;
                  
                      // check source type
                      int albumtype = i.sourceType;
                      // Provider items are neither copied nor recorded.
                      if (MediaStoreUris.isProviderType(albumtype))
                        { continue;
                        }
                    
                      // file images are added by their path
                      else if (MediaStoreUris.isFileImageType(albumtype))
                        { String src = UriUtil.fileUriToPath(i.uri, true);
                          // File images are recorded by their existing path and not copied.
                          t.addPath(src);
                          continue;
                        }
                      // other content is copied into the destination folder
                      else if (MediaStoreUris.isUnknownType(albumtype))
                        { // get destination folder
                          File aFile = t.getDestDir();
                      
                          // check for valid path
                          boolean isLockPath = LockerFileNames.isTempFile(aFile.getAbsolutePath());
                          boolean isAvailable = StorageUtils.isTrashPath(aFile.getAbsolutePath());
                          // Returning here keeps the paths gathered so far, so earlier items still
                          // reach onPostExecute; later items are not processed.
                          if (isAvailable)
                            { // refuse to save into the trash
                              showResourceWithFlag(ViewPhotoList.this, ResourceIds.Strings.save_trash, false);
                              return t;
                            }

                          Uri fileUri = Uri.parse(i.uri);
                          if (isLockPath)
                            {
                              showResourceWithFlag(ViewPhotoList.this, ResourceIds.Strings.save_invalid_dest, false);
                              return t;
                            }

                          // minimum required space (1 MB)
                          final long PHOTO_FILE_SIZE = 1048576L;
                    
                          // check for sufficient space
                          if (StorageUtils.hasFreeSpace(aFile.toString(), PHOTO_FILE_SIZE))
                            { // get input stream
                              System.currentTimeMillis();
                              is = cr.openInputStream(fileUri);
                              // The finally closes the stream even when writing throws.
                              try
                                { String fileName = "Photo.jpg";
                                  // Every copied item is written under the same file name. Only
                                  // the file returned by the write is recorded, and a null return
                                  // records nothing.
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
                              showResourceToast(ViewPhotoList.this, ResourceIds.Strings.save_insufficent_space);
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
          
          // After an unexpected error the plan is still returned, so paths collected before it are
          // processed normally.
          return t;
        }
      
      /** Finishes the operation on the UI thread. */
      @Override
      protected final void onPostExecute(ExportPlan result)
        { try
            {
              // A cancelled task leaves the UI unchanged and shows no error.
              if (isCancelled())
                return;
  
              if (result != null)
                { // get paths
                  // Plain paths take precedence: locked paths are checked, and the saved toast
                  // shown, only when no path needs a media scan.
                  ArrayList<String> pList = result.getPlainPaths();
                  if (pList.size() > 0)
                    { // start media scanner, reporting to the handler with message codes 42, 43 and 44
                      mediaScanner = new PhotoMediaScanner(context, pList, handler, 42, 43, 44);
                      scanStarted.set(true);
                    }
                  else
                    { // get locked paths
                      ArrayList<String> lkPath = result.getLockedPaths();
                      if (lkPath.size() > 0)
                        { // mark as saved
                          showResourceToast(ViewPhotoList.this, ResourceIds.Strings.save_ok);
  
                          // UI
                          refreshCurrentAlbum();
                        }
                    }
                  
                  // reset UI
                  resetScanUi();
                  // These resets run for every non-null result, even when nothing was saved. The
                  // return below keeps the error toast only for a null result or an exception.
                  hideControls();
                  hideInput();
                  onListRefreshed(ViewPhotoList.this);
                  return;
                }
            }
          catch (Exception ex)
            { AppLog.logError(TAG, ex, null);
            }
        
          // show error
          showResourceToast(ViewPhotoList.this, ResourceIds.Strings.save_error);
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
              // Priority 2 selects locking, 3 unlocking, and any other value a plain move;
              // onPostExecute derives the same split.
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
                      
                      // Each skip reason raises its own flag on the job instead of stopping the
                      // run. onPostExecute reads these flags to choose the notice, so changing
                      // which flag a case raises changes the message the user sees.
                      if (a2.isMissing())
                        { task.markStarted();
                          continue;
                        }
                      
                      if (a2.isInvalid())
                        { task.markScanned();
                          continue;
                        }
                        
                      // get album type
                      boolean isLockAlbum = a2.isLockerAlbum();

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
                          // The map is keyed by folder, so a folder reached both directly and as a
                          // subfolder is loaded once, with the album stored last.
                          faMap.put(srcDir, a2);
                        
                          // check for include folder
                          if (inSubFolder && !isLockAlbum)
                            { // get subfolders
                              // Subfolders are added only for non-locker albums. Each is matched
                              // to a known album through its path hash and silently dropped when
                              // the adapter has none.
                              File[] fList = listAlbumFiles(a2);
                            
                              if (fList != null)
                                { for (File f : fList)
                                    { int albumId = PhotoUtil.pathHash(f);
                                      a = photoAdapter.getAlbumForId(albumId);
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
                      iMap.addItems(items, f);
                      
                      // update output map
                      File oFile;
                      
                      // Every loaded album is already in the input map at this point, even if no
                      // destination is found below. Only the output map's count decides whether a
                      // move starts.
                      if (isLockFolder)
                        { int decryptmode = a.lockMode;
                          
                          // For this lock mode the items go straight to the given destination, and
                          // without one the album is left out of the output map. No folder mapping
                          // is recorded in either case.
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
                                  // Without a destination, each album is locked into its own
                                  // folder named after the source. For example, a folder "Camera"
                                  // goes to the storage path of "FishBowlPhoto/.ztmp" plus
                                  // "/Camera". When locking, only this case records a mapping.
                                  aPath = StorageUtils.getStoragePath("FishBowlPhoto/.ztmp");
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
                              dMap.addItems(items, oFile);
                            }
                        }
                      else if (isUnlockFolder)
                        { // get writable volume
                          StorageVolumeInfo vInfo;
                          vInfo = StorageUtils.getWritableStorage();
                          // With no writable volume the album is dropped from the output without
                          // any flag, so no notice mentions it.
                          if (vInfo != null)
                            { // set save location
                              String oPath;
                              StringBuffer sb = new StringBuffer();

                              // For example, a folder "Camera" is restored to
                              // "FishBowlPhoto/Camera", resolved against the writable volume.
                              sb.append("FishBowlPhoto/").append(f.getName());
                              oPath = sb.toString();
                              
                              // set full path
                              oPath = vInfo.pathFor(oPath);
                              
                              // add to save albums
                              oFile = new File(oPath);
                              saveAlbums.put(f, oFile);

                              // add to output
                              dMap.addItems(items, oFile);
                            }                          
                        }
                      else
                        { // add to output map
                          dMap.addItems(items, finat);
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
          
              showResourceToast(ViewPhotoList.this, ResourceIds.Strings.scan_album_error);
          
              // A null result makes onPostExecute return right after closing the progress dialog,
              // so no move starts.
              return null;
            }
        }
      
      /** Reports skipped albums and starts the move. */
      @Override
      protected final void onPostExecute(CopyJob result)
        { try
            { // dismiss progress
              // The dialog is closed before the cancel and null checks, so it does not stay up
              // after the task completes.
              progressDialog2.dismiss();
              onProgressFinished(ViewPhotoList.this);
              
              if (isCancelled() || result == null)
                return;
              
              // get output map
              FileItemMap dMap = result.getOutput();
  
              // get operation
              boolean isLockFolder = result.getPriority() == 2;
              boolean isUnlockFolder = result.getPriority() == 3;

              // get info string
              StringBuffer dlgBuffer = new StringBuffer();

              // When locking, the text depends on whether any album was missing or invalid.
              // Without such albums, an already-locked album outranks a folderless one. With them,
              // the system-locked text outranks the system-folder text, which is used even when
              // nothing else was flagged.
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
                  // Paused outranks failed here, and missing or invalid albums add no text when
                  // unlocking.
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
                  // The notice comes before the move only when an album was missing, invalid,
                  // already locked or had no folder. An unlocking run whose only skips are
                  // non-locker albums raises just the paused flag, so it goes straight to the move
                  // with no notice.
                  if (result.isStarted() || result.isScanned() ||
                      result.isFinished() || result.isFailed())
                    {
                      dlgBuffer.append(" ").append(getString(ResourceIds.Strings.move_proceed_albums, dMap.fileCount()));
                      showTextMessage(ViewPhotoList.this, dlgBuffer.toString());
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
                      showTextMessage(ViewPhotoList.this, dlgBuffer.toString());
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
              // The progress-finished callback runs whenever the dialog exists, even if it was
              // already closed. Any exception here is ignored, so super.onCancelled() is always
              // reached.
              if (progressDialog2 != null)
                { if (progressDialog2.isShowing())
                    progressDialog2.cancel();
                    
                  // dismiss
                  onProgressFinished(ViewPhotoList.this);
                }
            }
          catch (Exception ignore)
            {}
            
          super.onCancelled();
        }
    }
  }
