package com.privono.lib.viewer;

import android.app.Activity;
import android.app.ProgressDialog;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.privono.lib.R;
import com.privono.lib.album.Album;
import com.privono.lib.album.AlbumAction;
import com.privono.lib.album.AlbumState;
import com.privono.lib.album.IntentBundle;
import com.privono.lib.album.MediaItem;
import com.privono.lib.album.MetadataCallback;
import com.privono.lib.render.GalleryItem;
import com.privono.lib.edit.CropImage;
import com.privono.lib.util.AppLog;
import com.privono.lib.util.CacheStores;
import com.privono.lib.util.MediaStoreUris;
import com.privono.lib.util.PhotoSettings;
import com.privono.lib.util.PhotoUtil;
import com.privono.lib.util.StorageUtils;
import com.privono.lib.util.UriUtil;
import com.privono.photo.metadata.AppStatsManager;

import java.io.File;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicBoolean;

public class ViewPhotoList extends Activity
{
	private final static String TAG = "ViewPhotoList";
	private final static int REQ_PHOTOCAPTURE = 2;
	private final static String TRASH_FOLDER = "FishBowlPhoto/.trash";
	
	final static int STATE_SHOW_METADATA = 27;
	
	static Constructor reflectConstructor = null;
	
	private volatile ImageButton actionButton;
	private volatile EditText commentField;
	private volatile TextView infoText;
	private volatile TextView captionText;
	private volatile TextView captionView;
	private volatile TextView statusText;
	private volatile LinearLayout bottomBar;
	volatile ImageView imageView;
	private volatile LinearLayout pageBarLayout;
	private volatile Button confirmButton;
	private volatile ProgressDialog progressDialog;
	private volatile Context context;
	volatile Handler handler;
	volatile PhotoView photoView;
	volatile MediaAdapter photoAdapter;
	private volatile ImageButton nextButton;
	private final AtomicBoolean running = new AtomicBoolean(true);
	private volatile AtomicBoolean busy = new AtomicBoolean(false);
	private volatile boolean multiSelectMode = false;
	private volatile int pendingAction = 0;
	private volatile AlbumState currentAlbum = null;
	private volatile MediaItem[] albumItems = null;
	private volatile int currentPosition = -1;
	private volatile SlideshowController slideshow = null;
	private volatile Intent pendingIntent = null;
	private volatile AsyncTask currentTask = null;
	private volatile com.b.a.a.i cacheStore = null;
	
	
	/**
	 * The cache store is created on the first call and reused by later calls.
	 */
	static com.b.a.a.i getCacheStore(ViewPhotoList list)
	{
		if (list.cacheStore == null)
			list.cacheStore = CacheStores.create(list.context);
		
		return list.cacheStore;
	}
	
	
	/**
	 * The viewer is updated before any menu opens. With custom menus, the panel is the fallback
	 * when the overflow menu can't be opened.
	 */
	static void showMenu(ViewPhotoList list)
	{
		list.notifyViewerUpdate();
		
		if (PhotoSettings.isCustomMenuEnabled())
		{
			if (!ActionBarHelper.openOverflowMenu((Activity) list.context))
				list.showMenuPanel();
		} else
			list.openOptionsMenu();
	}
	
	
	static void showNextSlide(ViewPhotoList list)
	{
		if (list.slideshow != null)
			list.slideshow.next();
		else
			list.showTextResource(R.string.err_slideshow_op, true);
	}
	
	
	static void skipSlide(ViewPhotoList list)
	{
		if (list.slideshow != null)
			list.slideshow.skip(1);
		else
			list.showTextResource(R.string.err_slideshow_op, true);
	}
	
	
	/**
	 * The screen keep-on flag is cleared even when there is no slideshow.
	 */
	private void pauseSlideshow()
	{
		setKeepScreenOn(false);
		if (slideshow != null)
		{
			slideshow.pause();
			notifyViewerUpdate();
		} else
			showTextResource(R.string.err_slideshow_op, true);
	}
	
	/**
	 * Unlike pause, stop also resets the playback state and refreshes the controls.
	 */
	private void stopSlideshow()
	{
		setKeepScreenOn(false);
		if (slideshow != null)
		{
			slideshow.stop();
			notifyViewerUpdate();
			setPlaybackState(0, false);
			refreshControls();
		} else
			showTextResource(R.string.err_slideshow_op, true);
	}
	
	/**
	 * The screen is kept on only after the slideshow has actually resumed.
	 */
	private void resumeSlideshow()
	{
		if (slideshow != null)
		{
			slideshow.resume();
			setKeepScreenOn(true);
			notifyViewerUpdate();
		} else
			showTextResource(R.string.err_slideshow_op, true);
	}
	
	
	/**
	 * A missing camera app, or any other failure to start it, ends up in the catch and shows the
	 * not-found message.
	 */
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
	
	
	/**
	 * Sends ACTION_MEDIA_MOUNTED for the preferred storage root to start a media scan, then closes
	 * the viewer. Always returns false, even when the scan was started.
	 */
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
			Uri uri = Uri.parse(uriString);
			// Cropping applies only when the caller's extras hold the string "true" under "crop".
			// A boolean extra or any other value returns the item directly.
			boolean crop = list.pendingIntent != null && list.pendingIntent.getExtras() != null
					&& "true".equals(list.pendingIntent.getExtras().getString("crop"));
			
			if (Intent.ACTION_SET_WALLPAPER.equals(list.pendingIntent.getAction()))
			{
				if (MediaStoreUris.isImageType(MediaStoreUris.getMediaType(uriString)))
				{
					list.showWallpaperCropper(uri, true);
				} else {
					list.photoView.resetPick();
					list.showTextResource(R.string.err_return_picked_video, true);
				}
				
			} else if (crop) {
				
				if (MediaStoreUris.isImageType(MediaStoreUris.getMediaType(uriString)))
				{
					Bundle extras = list.pendingIntent.getExtras();
					
					try
					{
						AppStatsManager.recordCrop();
						Intent intent = new Intent(list, CropImage.class);
						intent.setData(uri);
						
						if (extras != null)
							intent.putExtras(extras);
						
						// The viewer is suspended before the cropper starts. The caller's extras
						// are passed on to the cropper unchanged.
						list.suspendViewer();
						list.startActivityForResult(intent, 4);
						
					} catch (Exception e) {
						AppLog.logError(TAG, e, null);
						list.showTextResource(R.string.crop_error, true);
					}
				} else {
					list.photoView.resetPick();
					list.showTextResource(R.string.err_return_picked_video, true);
				}
				
			} else {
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
	
	
	static void playVideo(ViewPhotoList list, String uriString)
	{
		try
		{
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uriString));
			list.suspendViewer();
			list.startActivityForResult(intent, 9);
			
		} catch (Exception e) {
			AppLog.logError(TAG, e, null);
			list.showTextResource(R.string.err_load_video, true);
		}
	}
	
	
	/**
	 * Runs on a new thread and does nothing until the adapter has loaded. The dialog data is
	 * posted to the handler as STATE_SHOW_METADATA, and a failure posts message 6 with the error
	 * text.
	 */
	private void showMetadataDialog(final int position)
	{
		PhotoUtil.runOnNewThread(new Runnable() {
			@Override
			public final void run()
			{
				try
				{
					if ((photoAdapter!=null)&&photoAdapter.isLoaded())
					{
						AlbumState album = photoAdapter.getAlbum(position);
						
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
	
	
	/**
	 * The callback runs on a new thread, and only once the adapter has loaded. Before that the
	 * update is dropped without notice.
	 */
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
					if ((list.photoAdapter!=null)&&list.photoAdapter.isLoaded())
					{
						callback.onMetadataChanged(list.photoAdapter.getAlbum(position),
								field, value, timestamp);
					}
				} catch (Exception e) {
					AppLog.logError(TAG, e, null);
				}
			}
		});
	}
	
	
	static void loadItemMetadata(final ViewPhotoList list, final int position,
			final MetadataCallback callback)
	{
		PhotoUtil.runOnNewThread(new Runnable() {
			@Override
			public final void run()
			{
				try
				{
					if ((list.photoAdapter!=null)&&list.photoAdapter.isLoaded())
					{
						callback.onMetadataLoaded(list.photoAdapter.getAlbum(position));
					}
				} catch (Exception e) {
					AppLog.logError(TAG, e, null);
				}
			}
		});
	}
	
	
	/**
	 * Valid slots run from 0 to getFavoriteCount() - 1.
	 */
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
	
	
	/**
	 * The current position is used as the favorite slot. Hidden, locked and trashed albums are
	 * refused, checked in that order.
	 */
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
					
				} else if (album.isLocked()) {
					list.showTextResource(R.string.add_fav_locked, false);
					
				} else if (album.isInTrash()) {
					list.showTextResource(R.string.add_fav_trash, false);
					
				} else {
					PhotoSettings.setFavorite(list.currentPosition, album.getAlbumId());
					list.photoView.refreshFavorite(list.currentPosition);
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
			
			// Falls back to the context's desired size when the WallpaperManager reports a zero or
			// negative width or height.
			if (width <= 0 || height <= 0)
			{
				width = list.context.getWallpaperDesiredMinimumWidth();
				height = list.context.getWallpaperDesiredMinimumHeight();
			}
			
			Bundle b = new Bundle();
			b.putBoolean("setWallpaper", true);
			b.putBoolean("noFaceDetection", true);
			
			// Mode 1 turns scaling off, mode 2 scales and fits to the output height, and any other
			// value just scales.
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
			
			// The output size is set only when both sides are nonzero. Otherwise the cropper gets
			// no fixed output size.
			if (width != 0 && height != 0)
			{
				b.putInt("outputX", width);
				b.putInt("outputY", height);
			}
			
			intent.putExtras(b);
			list.suspendViewer();
			
			// Request code 6 means the viewer should exit once the wallpaper is set, and 7 means
			// it stays open. Both must stay distinct from the other request codes used here.
			if (exitAfter)
				list.startActivityForResult(intent, 6);
			else
				list.startActivityForResult(intent, 7);
			
		} catch (Exception e) {
			AppLog.logError(TAG, e, null);
			list.showTextResource(R.string.err_set_wallpaper, true);
		}
	}
	
	
	/**
	 * A null album means the current one. The loader is paused before the files are listed again.
	 */
	private void resetAlbumCover(Album album)
	{
		try
		{
			if (album == null)
				album = photoView.getAlbum();
			
			if (PhotoSettings.getAlbumCover(album.getAlbumId()) == null)
			{
				showTextResource(R.string.reset_albumcover_none_exists,
						true);
				
			} else {
				PhotoSettings.clearAlbumCover(album.getAlbumId());
				showTextResource(R.string.reset_albumcover_succeed, true);
				pauseLoader();
				listAlbumFiles(album);
				
				if (photoView.canSwipe())
					refreshAlbumList();
			}
		} catch (Exception e) {
			AppLog.logError(TAG, e, null);
			showTextResource(R.string.err_reset_albumcover, true);
		}
	}
	
	
	/**
	 * Any earlier hide or unhide task is cancelled first, so only one runs at a time. The progress
	 * bar's maximum is the number of ids, for example 3 albums give a 0..3 bar.
	 */
	private void setPhotosHidden(ArrayList<Integer> imgItems, boolean hide, boolean allFrames)
	{
		try
		{
			AlbumAction action = new AlbumAction((hide? AlbumAction.HIDE
					: AlbumAction.UNHIDE), imgItems);
			
			// allFrames is passed to the action through setReady.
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
			
			currentTask = new HideItemsTask().execute(action);

			if (hide)
				AppStatsManager.recordHideAttempt();
				
		} catch (Exception e) {
			AppLog.logError(TAG, e, null);
			showTextResource(hide? R.string.hide_error
					: R.string.unhide_error, true);
		}
	}
	
	
	/**
	 * Returns null when the album has no directory or listing fails.
	 */
	private File[] listAlbumFiles(AlbumState album)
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
	
	/**
	 * Folder albums map straight to their path. Media store albums use the parent folder of one
	 * item looked up by lockLevel and lockMode. Everything else, and any failure, yields null.
	 */
	private File getAlbumDirectory(AlbumState album)
	{
		File albumDir = null;
		
		try
		{
			if (album == null)
				return null;
			
			if (album.isFolder())
			{
				return new File(album.getPath());
				
			} else if (album.isMediaStore() && MediaStoreUris.isProviderType(album.lockMode)) {
				
				MediaItem data = null;
				
				if (MediaStoreUris.isVideoType(album.lockMode))
				{
					data = IntentBundle.getVideoItem(
							album.lockLevel, album.lockMode);
				} else {
					data = IntentBundle.getImageItem(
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
	
	
	static void applyStartPosition(ViewPhotoList list, int position)
	{
		list.applyPositionSetting(position, PhotoSettings.getStartPosition(),
				PhotoSettings.isAlbumHidden(Integer.MIN_VALUE));
	}
	
	
	/**
	 * Acts only when the two positions match. A real start position that is not marked as default
	 * is reset to Integer.MIN_VALUE. Otherwise the open action is forced to 1 if it isn't already.
	 */
	private void applyPositionSetting(int currentPosition,
			int position, boolean setAsDefault)
	{
		if (currentPosition == position)
		{	
			if ((currentPosition != Integer.MIN_VALUE) && !setAsDefault)
			{
				Context ctx = context;
				PhotoSettings.setStartPosition(Integer.MIN_VALUE);
				
			} else if (PhotoSettings.getOpenAction() != 1) {
				PhotoSettings.setOpenAction(context, 1);
			}
		}
	}
	
	
	/**
	 * The list is in slot order: element i holds the album id of favorite slot i. Returns null if
	 * reading the settings fails.
	 */
	private static ArrayList<Integer> loadFavoriteIds()
	{
		try
		{
			ArrayList<Integer> idArray = new ArrayList<Integer>();
			
			int count = PhotoSettings.getFavoriteCount();
			
			for (int i=0; i<count; i++)
			{
				idArray.add(PhotoSettings.getFavoriteAlbumId(i));
			}
			return idArray;
			
		} catch (Exception e) {
			AppLog.logError(TAG, e, null);
		}
		
		return null;
	}
	
	
	/**
	 * A favorite's slot is its index in the list, so the counter must advance for every entry,
	 * matched or not. Every slot holding albumId is cleared to 0, so duplicates are all removed. A
	 * null list is reloaded from the settings.
	 */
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
					list.photoView.refreshFavorite(slot);
				}
				slot++;
			}
		} catch (Exception e) {
			AppLog.logError(TAG, e, null);
		}
	}
	
	
	/**
	 * In single mode, ids are collected only while multi-select is on, from rendered items that
	 * have data. Other modes use the given album or, when it is null, the current one. An empty
	 * selection only shows a message.
	 */
	static void hideAlbums(ViewPhotoList list, Album album, boolean allFrames)
	{
		try
		{
			ArrayList<Integer> albumIds = new ArrayList<Integer>();
			
			if (list.photoView.isSingleMode())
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
	
	
	private void unhideAlbum(Album album)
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
	
	
	/**
	 * The trash is a folder under the preferred storage path. The delete is recorded only when the
	 * move does not throw.
	 */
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
	
	
	/**
	 * The marked items are kept in albumItems, and their count goes into the dialog text. An empty
	 * or null selection only shows a message.
	 */
	private void confirmDeleteFrames()
	{
		try
		{
			albumItems = photoView.getMarkedItems();
			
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
	
	
	/**
	 * Picks the selection the same way as hideAlbums. The number of chosen albums goes into the
	 * confirmation text.
	 */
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
	
}
