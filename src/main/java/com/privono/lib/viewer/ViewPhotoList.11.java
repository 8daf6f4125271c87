package com.privono.lib.viewer;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.privono.lib.ResourceIds;
import com.privono.lib.album.Album;
import com.privono.lib.album.AlbumState;
import com.privono.lib.album.FileItemMap;
import com.privono.lib.album.ImageData;
import com.privono.lib.album.MediaItem;
import com.privono.lib.album.MoveBundle;
import com.privono.lib.album.VideoEntry;
import com.privono.lib.locker.LockerFileNames;
import com.privono.lib.quickaction.ProgressDialog2;
import com.privono.lib.util.AlbumMetaData;
import com.privono.lib.util.AppLog;
import com.privono.lib.util.MediaStoreUris;
import com.privono.lib.util.PhotoSettings;
import com.privono.lib.util.PhotoThumbnailUtil;
import com.privono.lib.util.PhotoUtil;
import com.privono.lib.util.StorageUtils;
import com.privono.lib.util.UriUtil;
import com.privono.lib.widget.SmoothSeekBar;

import java.io.File;
import java.io.FileNotFoundException;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.concurrent.atomic.AtomicBoolean;

public class ViewPhotoList extends Activity {

	static Constructor reflectConstructor = null;

	private final AtomicBoolean running = new AtomicBoolean(true);

	private volatile AtomicBoolean busy2 = new AtomicBoolean(false);

	private volatile ImageButton actionButton;

	volatile PhotoView photoView;

	volatile MediaAdapter photoAdapter;
	private volatile SmoothSeekBar seekBar;
	private volatile TextView statusText;

	private volatile View overlayView;
	private volatile ProgressDialog2 loader;

	private volatile BroadcastReceiver receiver;

	private volatile ImageButton nextButton;

	private volatile String albumName = null;

	private volatile boolean actionMenuShown = false;

	private volatile int pendingAction = 0;

	private volatile MoveBundle currentInfo = null;

	private volatile Context context;

	private final class MoveTask extends AsyncTask<MoveBundle, Integer, MoveBundle> {

		@Override
		protected final MoveBundle doInBackground(MoveBundle... params) {
			return moveFiles(params);
		}

		@Override
		protected final void onPostExecute(final MoveBundle bundle) {

			try {

				// The dialog is hidden first so it closes even if the updates below throw.
				hideProgressDialog();

				if (!this.isCancelled() && photoAdapter != null) {

					if (bundle != null) {

						int count = bundle.getSourceCount();

						int destCount = bundle.getDestCount();

						if (photoAdapter != null) {

							// The view is refreshed unless nothing moved and only duplicates were
							// found. In that case the duplicate dialog below takes over instead.
							if (count != 0 || destCount <= 0) {

								resumeLoader();

								int id = photoView.getAlbum().getAlbumId();

								AlbumState albumState = photoAdapter.albumStateAt(id);

								pauseLoader();

								photoView.setKeepImages(true);

								if (photoView.isSingleMode()) {

									photoView.showAlbum(new Album(0));

									int pos = photoView.getBottomBarHeight();

									loadAt(pos);

									optimizeBrowserView();

								}
								else {

									int idx = photoView.getCurrentIndex();

									if (albumState != null && albumState.flags <= count) {

										openDialog(ResourceIds.Strings.no_photo_jump_to_default, false);

										loadItemAt(new Album(PhotoSettings.getDamValue()), idx);
									}
									else {

										loadItemAt((Album) null, idx);
									}

									updateLayout();

									hideControls();

									hideInput();

									commitXferView();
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

						if (bundle.isLockerDone() == true) {

							buffer.append(" ");
							buffer.append(getString(ResourceIds.Strings.move_insufficent_space));
						}

						// The read-only note takes precedence, and the invalid-source note is
						// shown only without it.
						if (bundle.isNormalDone() == true) {

							buffer.append(" ");
							buffer.append(getString(ResourceIds.Strings.move_dest_read_only_error));
						}
						else if (bundle.isUnlockDone() == true) {

							buffer.append(" ");
							buffer.append(getString(ResourceIds.Strings.move_invalid_source));
						}

						showMessage(buffer.toString());

						if (bundle.isDetectDuplicate() == true && destCount > 0) {

							// Duplicate detection is turned off on the stored bundle, so a second
							// run with it exports over the same names instead of stopping at them
							// again.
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

					openDialog(ResourceIds.Strings.locker_cannot_open, false);
					// Returning null skips updateMovedPhotos and all result messages in
					// onPostExecute.
					return null;
				}

				int upd = 0;

				for (File directory : files) {

					// A break here still falls through to updateMovedPhotos, so items already
					// moved are reflected in the albums.
					if (isCancelled() == true || photoAdapter == null) {
						break;
					}

					final boolean removePrimary = StorageUtils.removeFromPreferred(directory);

					final boolean removeReadOnly = StorageUtils.removeFromSecondary(directory);

					final boolean lockMedia = LockerFileNames.isTempFile(directory.getAbsolutePath());

					final boolean lockTrash = StorageUtils.isTrashPath(directory.getAbsolutePath());

					final HashSet<MediaItem> photoSet = destMap.get(directory);

					// A trash move with no trash directory aborts all remaining directories
					// without advancing progress.
					if (lockTrash == true && StorageUtils.getTrashDir() == null) {

						openDialog(ResourceIds.Strings.trash_dir_err, false);
						break;
					}

					// the destination must be on an available volume or be writable
					boolean writable = (removePrimary == true && StorageUtils.isPrimaryAvailable() == true)
							|| (removeReadOnly == true && StorageUtils.isSecondaryAvailable() == true)
							|| (removePrimary == false && removeReadOnly == false && directory.canWrite());

					// An unwritable destination fails its whole batch at once. Progress still
					// jumps by the batch size, so the bar reaches the total item count.
					if (writable == false) {

						result.markNormalDone();

						upd = upd + photoSet.size();

						publishProgress(upd);

						continue;
					}

					if (lockMedia == true) {

						StorageUtils.prepareNoMediaDir(directory.getAbsolutePath());

						// The locker directory is verified after preparation. If it is absent, the
						// remaining directories are abandoned.
						if (StorageUtils.fileExists(directory) == false) {

							openDialog(ResourceIds.Strings.locker_cannot_create_destination, false);
							break;
						}
					}
					else if (lockTrash == false) {

						StorageUtils.ensureDirectory(directory);
					}

					for (MediaItem item : photoSet) {

						System.currentTimeMillis();

						if (isCancelled() == true || photoAdapter == null) {
							break;
						}

						try {

							moveItem: {

								boolean video = MediaStoreUris.isVideoType(item.sourceType);

								System.currentTimeMillis();

								final MediaItem item2 = photoAdapter.rebuildItem(item);

								// An item that can't be rebuilt or has a blank path counts as
								// moved only when going to trash. Otherwise it is flagged and
								// reported as an invalid source.
								if (item2 == null || item2.filePath == null || item2.filePath.trim().length() <= 0) {

									if (lockTrash == true) {

										photoAdapter.removeItem(item);

										result.recordMoved(item, directory);
									}
									else {

										result.markUnlockDone();
									}

									break moveItem;
								}

								File photoFile = new File(item2.filePath);

								String destFilename;

								// Files going into the locker get a built name unless they are
								// already thumbnail-type files. Thumbnail-type files leaving the
								// locker get the tag extracted from their name.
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

								// The file must fit with 1 MiB to spare. A 5 MiB photo needs
								// 6,291,456 bytes free. On failure the item is skipped and the
								// insufficient-space note is added to the final message.
								if (StorageUtils.hasFreeSpace(directory.toString(),
										photoFile.length() + 1024L * 1024L) == false) {

									result.markLockerDone();
									break moveItem;
								}

								// With detection on, an existing name counts the item as copied
								// and it is not exported. onPostExecute uses that count to offer
								// the duplicate dialog.
								boolean destExists = result.isDetectDuplicate()
										&& StorageUtils.existsIn(destFilename, directory.toString());

								if (destExists == true) {

									result.recordCopied(item2, directory);

									break moveItem;
								}

								System.currentTimeMillis();

								if (video == true) {

									AlbumMetaData.applyMetaRecord((VideoEntry) item2);
								}
								else {

									AlbumMetaData.applyMetaRecord((ImageData) item2);
								}

								Bitmap bmp = null;

								// The video bitmap is read before export. It is written against
								// the new path only once the export returned a file, and is then
								// recycled.
								if (lockMedia == true && video == true) {

									System.currentTimeMillis();

									bmp = loadThumbnail(item2);
								}

								File dpath = null;

								try {

									System.currentTimeMillis();

									dpath = photoAdapter.exportItem(item2, directory, destFilename,
											(!lockMedia && !lockTrash));
								}
								catch (FileNotFoundException e) {

									if (lockTrash == true) {

										photoAdapter.removeItem(item2);

										result.recordMoved(item2, directory);
									}
								}

								if (dpath != null) {

									result.recordMoved(item2, directory);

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

									if (lockTrash == true) {

										// delete metadata

										AlbumMetaData.deleteMetaRecord(photoFile.getName(), imageSize,
												item2.sourceType);
									}
									else {

										// Metadata is renamed only when the exported file name
										// differs from the one requested.
										if (destFilename.equals(dpath.getName()) == false) {

											System.currentTimeMillis();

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

						// Progress advances once per item, even when the item was skipped, found
						// as a duplicate or threw.
						upd = upd + 1;

						publishProgress(upd);
					}
				}

				// update the album

				updateMovedPhotos(result);
			}
			catch (Exception e) {

				AppLog.logError("ViewPhotoList", e, null);

				showMessage(ResourceIds.Strings.as_invalid_destination);
			}

			return result;
		}

		private void updateMovedPhotos(final MoveBundle bundle) {

			try {

				ArrayList<AlbumState> sourceList = bundle.getSourceAlbums();

				ArrayList<Integer> cameraAlbums = obtainCameraAlbums();

				HashMap<File, File> destMap = bundle.getSrcDirToDestDir();

				HashMap<Integer, File> invertMap = new HashMap<Integer, File>();

				HashMap<Integer, File> destAlbums = new HashMap<Integer, File>();

				int[] hiddenList = PhotoSettings.getHiddenAlbumIds();

				// map the album id of each source folder to its destination folder

				if (destMap != null) {

					// Source folders are keyed by PhotoUtil.pathHash and later looked up by album
					// id. This only works while an album id equals the path hash of its folder.
					for (File srcDir : destMap.keySet()) {

						File destDir = destMap.get(srcDir);

						if (destDir != null) {

							invertMap.put(PhotoUtil.pathHash(srcDir), destDir);
						}
					}
				}

				// Each album is handled in its own try, so one failure doesn't stop the others or
				// the final sync.
				for (AlbumState state : sourceList) {

					try {

						// Unhiding, favorites and cache clearing only happen when migrateAlbum
						// returns 0.
						if (photoAdapter.migrateAlbum(state, hiddenList) == 0) {

							if (PhotoSettings.isAlbumHidden(state.getAlbumId()) == true) {

								PhotoSettings.unhideAlbum(state.getAlbumId());
							}

							// update favorites

							updateFavoriteAlbum(state.getAlbumId(), cameraAlbums);

							// clear album thumbnail cache

							removeFromCache(state.getAlbumId());

							PhotoThumbnailUtil.deleteCachedPagesById(state.getAlbumId());

							File destDir = invertMap.get(state.getAlbumId());

							if (destDir != null) {

								// Trash destinations are never passed to syncAlbumFiles.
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

		private Bitmap loadThumbnail(final MediaItem source) {

			// At most two attempts are made. Only the first OutOfMemoryError triggers refreshView,
			// and a second returns null, so the video is exported without a thumbnail.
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

			// A cancelled AsyncTask never reaches onPostExecute, so the dialog must be dismissed
			// here.
			cancelProgressDialog();

			super.onCancelled();
		}
	}
}
