package com.privono.lib.viewer;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

import com.privono.lib.ResourceIds;
import com.privono.lib.album.AlbumState;
import com.privono.lib.album.Album;
import com.privono.lib.album.BucketItem;
import com.privono.lib.album.CopyJob;
import com.privono.lib.album.ExportPlan;
import com.privono.lib.album.FileItemMap;
import com.privono.lib.album.FolderItem;
import com.privono.lib.album.IntentBundle;
import com.privono.lib.album.ItemRange;
import com.privono.lib.album.MediaItem;
import com.privono.lib.album.MoveBundle;
import com.privono.lib.album.SelectionState;
import com.privono.lib.render.GalleryItem;
import com.privono.lib.util.AppLog;
import com.privono.lib.util.Counters;
import com.privono.lib.util.MediaStoreUris;
import com.privono.lib.util.PhotoSettings;
import com.privono.lib.util.PhotoThumbnailUtil;
import com.privono.lib.util.PhotoUtil;
import com.privono.lib.util.StorageVolumeInfo;
import com.privono.lib.util.StorageVolumeList;
import com.privono.lib.util.StorageUtils;
import com.privono.lib.widget.SmoothSeekBar;
import com.privono.photo.metadata.AppStatsManager;

import java.io.File;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class ViewPhotoList extends Activity {
	private volatile Context context;

	static Constructor reflectConstructor = null;

	volatile Handler handler;
	volatile MediaAdapter photoAdapter;
	volatile PhotoView photoView;

	private volatile View overlayView;
	private volatile SmoothSeekBar seekBar;

	private volatile String savedAlbumKey = null;
	private volatile String albumName = null;

	private volatile boolean busy = false;
	private volatile boolean multiSelectMode = false;

	private volatile int pendingAction = 0;
	private volatile AlbumState currentAlbum = null;
	private volatile MediaItem[] albumItems = null;
	private volatile MoveBundle currentInfo = null;
	private volatile FileItemMap pendingFileMap = null;
	private volatile AsyncTask currentTask = null;
	private volatile AtomicBoolean busy2 = new AtomicBoolean(false);
	private volatile ProgressDialog progressDialog2;

	private final AtomicBoolean running = new AtomicBoolean(true);
	private final AtomicBoolean mediaNotified = new AtomicBoolean(false);

	private volatile ProgressDialog progressDialog;
	private volatile Button actionButton2;

	/**
	 * Compares each volume's state with the last one recorded and reacts to the first change only.
	 * Removable volumes keep their state in albumName and external ones in savedAlbumKey; volumes
	 * that are neither are skipped. Any exception is logged and the call returns quietly.
	 */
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
					// The passed state overrides the reported state only for the volume whose file
					// equals mountPoint. With either argument null, every volume uses its own
					// reported state.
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
						// On first sight of a volume its state is only recorded, with no message
						// and no refresh.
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
			if (refresh) {
				// Cleared here so mediaNotified reads false for the reload that follows.
				mediaNotified.set(false);
				Bundle bundle = new Bundle();
				bundle.putBoolean("showDialog", true);
				PhotoUtil.sendBundleMessage(handler, 47, bundle, 0);
				resumeLoader();
				pauseLoader();
				resetAlbumView();
				loadItemFresh((Album) null);
				showNavigation();
			}
		} catch (Exception e) {
			AppLog.logError("ViewPhotoList", e, null);
		}
	}

	/**
	 * Failures to change the window flags are ignored.
	 */
	private void setKeepScreenOn(boolean keepOn) {
		try {
			if (keepOn)
				getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			else
				getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		} catch (Exception e) { }
	}

	private void createProgressDialog() {
		progressDialog = new ProgressDialog(this);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		// The progress bar cannot be cancelled by the user. The new dialog replaces the field
		// reference.
		progressDialog.setCancelable(false);
		// Disable search button
		progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			public final boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				// Only the first press of the search key is consumed; repeats and other keys pass
				// through.
				if (keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0)
					return true;
				return false;
			}
		});
	}

	/**
	 * Dismisses the dialog only if it is showing, but always clears the field. Errors are ignored.
	 */
	static void dismissProgressDialog(ViewPhotoList activity) {
		try {
			if (activity.progressDialog != null) {
				if (activity.progressDialog.isShowing())
					activity.progressDialog.dismiss();
				activity.progressDialog = null;
			}
		} catch (Exception e) { }
	}

	/**
	 * cancel() also runs any cancel listener before dismissing.
	 */
	private void cancelProgressDialog() {
		try {
			if (progressDialog != null) {
				if(progressDialog.isShowing())
					progressDialog.cancel();
				progressDialog = null;
			}
		} catch (Exception e) { }
	}

	static void showProgressDialog(ViewPhotoList activity, int max, String message) {
		// Nothing happens without a dialog or with max of 0 or less. The progress is reset after
		// the dialog is shown.
		if (activity.progressDialog != null && max > 0) {
			activity.progressDialog.setMax(max);
			activity.progressDialog.setMessage(message);
			activity.progressDialog.show();
			activity.progressDialog.setProgress(0);
		}
	}

	public final void updateProgress(int progress) {
		if (progressDialog != null)
			progressDialog.setProgress(progress);
	}

	private static boolean isViewIntent(Intent intent) {
		return Intent.ACTION_VIEW.equals(intent.getAction()) || "com.cooliris.media.action.REVIEW".equals(intent.getAction());
	}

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

	/**
	 * Only one task is tracked, so a running one is cancelled first. The progress maximum is the
	 * number of items to share. A null or empty albumItems only shows a message.
	 */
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

	/**
	 * Both lists lose their head element (remove(0)), so repeated calls walk through them one
	 * entry at a time. Returns true only when the chooser was started, with request code 1.
	 */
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
						// Titles over 20 characters keep their first 19 plus "...": a 25-character
						// title becomes 22 characters. A title of exactly 20 is kept whole.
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
					// The alternative intent is offered only when some activity resolves it.
					// Otherwise it is dropped, though it has already been removed from the list.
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
				// One is taken off the reported count before it is shown, so a count of 5 shows as
				// 4 files. Counts of 1 or less report an empty trash.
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

	public final void startDestinationSelection() {
		busy = true;
		photoView.setRenderVisible(true);
		// In single mode no prompt is shown. The prompt names save when pendingAction is 1 and
		// move otherwise.
		if (!photoView.isSingleMode()) {
			setSelectionMode(0, false);
			showControls();
			if (pendingAction == 1)
				showPrompt(getString(ResourceIds.Strings.as_select_destination, getString(ResourceIds.Strings.as_panel_title_save)));
			else
				showPrompt(getString(ResourceIds.Strings.as_select_destination, getString(ResourceIds.Strings.as_panel_title_move)));
		}
	}

	public final void cancelDestinationSelection() {
		if (pendingAction == 1)
			postText(getString(ResourceIds.Strings.as_mode_canceled, getString(ResourceIds.Strings.as_panel_title_save)), true);
		else
			postText(getString(ResourceIds.Strings.as_mode_canceled, getString(ResourceIds.Strings.as_panel_title_move)), true);
		// The mode ends before the pending state is cleared, so busy and render visibility reset
		// even if nothing was pending.
		endSelectionMode();
		resetPendingState();
	}

	private void endSelectionMode() {
		busy = false;
		photoView.setRenderVisible(false);
	}

	private void resetPendingState() {
		// Nulling albumItems leaves share, save and move nothing to act on until items are fetched
		// again.
		pendingAction = 0;
		currentAlbum = null;
		currentInfo = null;
		albumItems = null;
		pendingFileMap = null;
	}

	private void refreshCurrentAlbum() {
		// Delete cached images for this set
		PhotoThumbnailUtil.deleteCachedPagesById(photoView.getAlbum().getAlbumId());
		resumeLoader();
		pauseLoader();
		loadItemFresh((Album) null);
	}

	/**
	 * The destination is the parent folder of the selected item's trimmed path, and it must be
	 * writable. pendingAction 1 saves copies there; any other value moves the items. The folder
	 * name comes from a FolderItem or BucketItem, otherwise it is null.
	 */
	static void useSelectedDestination(ViewPhotoList activity) {
		try {
			if (activity.currentAlbum != null) {
				MediaItem item = activity.photoAdapter.getItem(activity.currentAlbum.albumIndex
						, activity.currentAlbum.itemIndex, activity.currentAlbum.itemKey);
				String folderName = item instanceof FolderItem ? ((FolderItem) item).folderName
						: item instanceof BucketItem ? ((BucketItem) item).folderName : null;
				if (item != null && item.path != null && item.path.trim().length() > 0) {
					File file = new File(item.path.trim());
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

	/**
	 * The path is the app folder plus "/" plus dirName. The app folder is on the external volume,
	 * or in internal storage only when settings allow it. Reserved paths are refused. The move
	 * receives the trimmed user name, while the path uses dirName.
	 */
	static void useNewFolderDestination(ViewPhotoList activity, String folderName) {
		try {
			String dirName = StorageUtils.toFolderName(folderName);
			if (dirName != null && dirName.length() > 0) {
				StringBuffer pathBuffer = new StringBuffer();
				// Prefer the external volume, fall back to internal storage if allowed
				StorageVolumeInfo volume = StorageUtils.getExternalVolume();
				if (volume != null) {
					pathBuffer.append(volume.getAppDir("FishBowlPhoto"));
				} else {
					if (!PhotoSettings.allowInternalStorage()) {
						activity.showTextResource(ResourceIds.Strings.move_no_external, false);
						return;
					}
					pathBuffer.append(StorageUtils.getInternalAppDir("FishBowlPhoto"));
				}
				pathBuffer.append("/").append(dirName);
				if (!PhotoUtil.isReservedPath(pathBuffer.toString(), PhotoUtil.getReservedPaths())) {
					File destDir = new File(pathBuffer.toString());
					if (StorageUtils.ensureDir(destDir) && destDir.canWrite()) {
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

	private void saveFramesTo(File destDir) {
		try {
			if (albumItems != null && albumItems.length > 0) {
				ExportPlan params = new ExportPlan();
				params.setDestDir(destDir);
				for (MediaItem item : albumItems) {
					params.addItem(item);
				}
				try {
					// Runs only after the plan has taken every item, because it nulls albumItems.
					// A null or empty albumItems falls through to save_error.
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

	public final void lockMarkedFrames(boolean openNow) {
		lockFramesInAlbum(null, openNow);
	}

	public final void lockFramesInAlbum(Album albumInfo, boolean openNow) {
		runAlbumOperation(albumInfo, getString(ResourceIds.Strings.locker_name), null, 2, openNow);
	}

	private void moveFramesToFolder(String destDirPath, String destPhotoFolderName) {
		try {
			// With marked items, only those items move. With none, the whole album goes through
			// operation 1 to destDirPath. sourceAlbums stays null when no album is open.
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
				destDirPhotoMap.addItems(albumItems, destDir);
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

	private void runAlbumOperation(Album clickedAlbum, String destPhotoFolderName
			, String destDirPath, int operationId, boolean openNow) {
		try {
			int albumId = -1;
			ArrayList<AlbumState> albums = new ArrayList<AlbumState>();
			// In single mode, albums are collected only in multiSelectMode, from render rects that
			// carry data. Otherwise the list stays empty and no_marked_albums is shown. Outside
			// single mode the open album is used, and clickedAlbum replaces it when given.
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

	static void processAlbums(ViewPhotoList activity, ArrayList albums, String destPhotoFolderName) {
		// Operation 3 has no destination directory and never opens the result.
		activity.startAlbumJob(albums, destPhotoFolderName, null, 3, false);
	}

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

	private void startMoveOperation(MoveBundle moveInfo) {
		try {
			// Pending state is cleared before the task starts; the task works from moveInfo, which
			// holds its own references. Destination type 2 counts as a locker operation, and every
			// other type counts as a move.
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

	private void scanNewFiles(ArrayList<String> filePaths, boolean isNew) {
		try {
			SelectionState state = new SelectionState();
			for (String path : filePaths)
				state.addFile(new File(path));
			// isNew sets select-all. An empty path list starts no task and shows no dialog.
			state.setSelectAll(isNew);
			if (state.getFiles().size() > 0) {
				if (currentTask != null && !currentTask.isCancelled())
					currentTask.cancel(true);
				createProgressDialog();
				progressDialog.setMax(state.getFiles().size());
				progressDialog.setMessage(getString(ResourceIds.Strings.scan_new_progress_start));
				progressDialog.show();
				progressDialog.setProgress(0);
				currentTask = new ScanNewFilesTask().execute(state);
			}
		} catch (Exception e) {
			AppLog.logError("ViewPhotoList", e, null);
			String message = getString(ResourceIds.Strings.scan_new_error);
			postText(message, true);
		}
	}

	public final void startEditTask(int action) {
		try {
			// Get selected photos
			MediaItem[] items = null;
			// With no last image, all items are used; otherwise only the open items. An empty
			// result shows no_marked_frames.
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
				currentTask = new EditTask().execute(task);
				AppStatsManager.recordRotate();
			} else {
				showTextResource(ResourceIds.Strings.no_marked_frames, true);
			}
		} catch (Exception e) {
			AppLog.logError("ViewPhotoList", e, null);
			showTextResource(ResourceIds.Strings.edit_none, true);
		}
	}

	/**
	 * The share size is skipped only when every item is a video. A null albumItems leaves
	 * openVideoSettings false, and an empty array leaves it true. Otherwise a size of 0 opens the
	 * size dialog, while any other size shares at once. Always returns false.
	 */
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

	private void startShareMarked(boolean useForumActivity) {
		try {
			// albumItems is refetched on every call, replacing any earlier selection.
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

	private void startMarkedAction() {
		try {
			albumItems = photoView.getAllItems();
			if (albumItems != null && albumItems.length > 0) {
				// pendingAction 0 means a later destination choice leads to a move, not a save.
				pendingAction = 0;
				buildDialog(7, null, null);
			} else {
				showTextResource(ResourceIds.Strings.no_marked_frames, true);
			}
		} catch (Exception e) {
			AppLog.logError("ViewPhotoList", e, null);
		}
	}
}
