package com.privono.lib.viewer;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.os.AsyncTask;
import android.widget.ImageButton;
import android.widget.TextView;
import com.privono.lib.R;
import com.privono.lib.album.Album;
import com.privono.lib.album.AlbumAction;
import com.privono.lib.album.AlbumState;
import com.privono.lib.quickaction.ProgressDialog2;
import com.privono.lib.util.AppLog;
import com.privono.lib.util.PhotoSettings;
import com.privono.lib.util.PhotoUtil;
import com.privono.lib.util.StorageUtils;

import java.io.File;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicBoolean;

public class ViewPhotoList extends Activity {
	static Constructor reflectConstructor = null;

	private final AtomicBoolean running = new AtomicBoolean(true);

	volatile MediaAdapter photoAdapter;
	volatile PhotoView photoView;

	private volatile ProgressDialog2 loader;
	private volatile ProgressDialog progressDialog2;
	private volatile ImageButton actionButton;
	private volatile TextView statusText;

	private volatile Context context;
	private volatile BroadcastReceiver receiver;
	private volatile String albumName = null;

	private volatile boolean actionMenuShown = false;
	private volatile int pendingAction = 0;

	private final class EmptyTrashTask extends AsyncTask {
		/**
		 * Read once when the task is constructed, so the same value governs both the background
		 * work and onPostExecute even if the setting changes meanwhile.
		 */
		private final boolean settingEnabled = PhotoSettings.isShowTrash();

		private EmptyTrashTask() {
		}

		private Boolean emptyTrash() {
			try {
				if(settingEnabled) {
					// Image retention is switched off before clearing; it is switched back on only
					// in onPostExecute when the task was not cancelled and the adapter exists.
					photoView.setKeepImages(false);
				}

				// A missing trash directory gets its own toast and skips the generic error toast
				// below.
				File trash = StorageUtils.getTrashDir();
				if(trash == null) {
					showToast(R.string.trash_dir_err, false);
					return false;
				}

				if(StorageUtils.clearTrash()) {
					showToast(R.string.trash_done);
					return true;
				}
			} catch(Exception e) {
				AppLog.logError("ViewPhotoList", e, null);
			}

			// Reached when clearTrash returns false or an exception was thrown.
			showToast(R.string.trash_err);
			return false;
		}
		
		@Override
		protected final Object doInBackground(Object... args) {
			return emptyTrash();
		}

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
							showHighlightTips();
						} else {
							loadItemFresh(new Album(PhotoSettings.getDamValue()));
							refreshLayout();
							hideControls();
							hideInput();
							showTrashTips();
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
			// Dialog cleanup runs first and any exception is ignored, so super.onCancelled is
			// always called.
			super.onCancelled();
		}
	};

	private final class HideItemsTask extends AsyncTask {
		private HideItemsTask() {
		}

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
						// Cancellation or a missing adapter ends the task with a null result.
						if(isCancelled() || photoAdapter==null) return null;
						AlbumState state = photoAdapter.getAlbumState(ID);
						albums.add(state);

						// also collect the albums stored below this one
						if(autoHideFlag && !state.isSpecial() && !state.isTrashed() && !state.isLocked()) {
							File[] subAlbumFiles = listAlbumFiles(state);
							if(subAlbumFiles != null) {
								for(File subAlbumFile : subAlbumFiles) {
									int cacheFileHash = PhotoUtil.pathHash(subAlbumFile);
									AlbumState subState = photoAdapter.getAlbumState(cacheFileHash);
									if(subState != null) {
										albums.add(subState);
									}
								}
							}
						}
					} catch(Exception e) {
						AppLog.logError("ViewPhotoList", e, null);
					}
					// Progress advances once per requested id, even when its lookup failed, so it
					// ends at ids.size() however many sub-albums were added.
					publishProgress(new Integer[] { ++currentIndex });
				}

				if(hideFlag) {
					// Favorites are loaded once and only when hiding; when unhiding they stay
					// null.
					favorites = loadFavoriteIds();
				}

				Iterator<AlbumState> albumIterator = albums.iterator();
				while(albumIterator.hasNext()) {
					AlbumState state = albumIterator.next();
					try {
						if(isCancelled() || photoAdapter==null) return null;

						int albumID = state.getId();
						if(hideFlag) {
							// Locked is tested before trashed and before already hidden; the flag
							// set here picks the single-item message in the same order.
							if(state.isLocked()) {
								action.markFinished();
							} else if(state.isTrashed()) {
								action.markStarted();
							} else if(PhotoSettings.isAlbumHidden(albumID)) {
								action.markCancelled();
							} else {
								// Favorites and the position setting are stored while the album is
								// still visible, before hideAlbum marks it hidden.
								storeFavorites(albumID, favorites);
								applyPositionSetting(albumID, defaultAlbumID, autoSelectIndex);
								PhotoSettings.hideAlbum(albumID);
								action.addPendingId(albumID);
								recycle(albumID, true);
							}
						} else {
							if(PhotoSettings.isAlbumHidden(albumID)) {
								if(PhotoSettings.isAlbumHidden(albumID)) {
									PhotoSettings.unhideAlbum(albumID);
									action.addPendingId(albumID);
								}
								recycle(albumID, false);
							} else if(state.isLocked()) {
								// Locked albums that are not hidden are collected instead of
								// counted; any such album suppresses the summary and leads to
								// showHiddenTips after execution.
								action.addAlbum(state);
							} else {
								action.markCancelled();
							}
						}
					} catch(Exception e) {
						AppLog.logError("ViewPhotoList", e, null);
					}
				}

				int doneCount = action.getCompletedCount();
				StringBuffer message = new StringBuffer();
				// The summary is built only when no locked albums were collected.
				if(action.getAlbums().size() <= 0) {
					int size = ids.size();
					// This counts the requested ids, not the expanded list with sub-albums, so one
					// selected album with children still gets a single-item message.
					if(size > 1) {
						if(doneCount <= 0) {
							message.append(getString(hideFlag ? R.string.hide_none : R.string.unhide_none));
						} else {
							message.append(getString(hideFlag ? R.string.hide_multiple_completed : R.string.unhide_multiple_completed, Integer.valueOf(doneCount)));
						}
						if(action.wasStarted() || action.wasFinished()) {
							message.append(" ");
							message.append(getString(hideFlag ? R.string.hide_has_system_album : R.string.unhide_has_system_album));
						}
					} else if(doneCount <= 0) {
						if(hideFlag) {
							if(action.wasFinished()) {
								message.append(getString(R.string.hide_single_already_locker));
							} else if(action.wasStarted()) {
								message.append(getString(R.string.hide_single_already_trash));
							} else if(action.wasCancelled()) {
								message.append(getString(R.string.hide_single_already_hidden));
							} else {
								message.append(getString(R.string.hide_none));
							}
						} else if(action.wasCancelled()) {
							message.append(getString(R.string.unhide_single_not_hidden));
						} else {
							message.append(getString(R.string.unhide_none));
						}
					} else {
						message.append(getString(hideFlag ? R.string.hide_single_done : R.string.unhide_single_done, Integer.valueOf(doneCount)));
					}
					showMessage(message.toString());
				}
			} catch(Exception e) {
				AppLog.logError("ViewPhotoList", e, null);
			}

			// An exception after the loops still returns the partly updated action.
			return action;
		}
		
		@Override
		protected final Object doInBackground(Object... args) {
			// The cast needs an AlbumAction[] as the argument array; AlbumAction objects passed
			// singly as Object varargs would fail here.
			return hideItems((AlbumAction []) args);
		}

		@Override
		protected final void onProgressUpdate(Object... values) {
			// publishProgress receives an Integer[] as its whole varargs array, so values is that
			// array and this cast holds.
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
				dismissProgress();

				showHighlightTips();

				if(!isCancelled() && photoAdapter!=null && action.getAlbums().size()>0) {
					showHiddenTips(action.getAlbums(), getString(R.string.locker_unlock_name));
				}
			} catch(Exception e) {
				AppLog.logError("ViewPhotoList", e, null);
			}
		}

		@Override
		protected final void onCancelled() {
			resetProgress();
			super.onCancelled();
		}
	}
}
