package com.privono.lib.viewer;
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
import android.os.Message;
import android.view.ContextMenu;
import android.view.MenuInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.privono.lib.R;
import com.privono.lib.album.Album;
import com.privono.lib.album.AlbumState;
import com.privono.lib.album.GalleryConfig;
import com.privono.lib.album.ImageData;
import com.privono.lib.album.MediaItem;
import com.privono.lib.album.MoveBundle;
import com.privono.lib.album.ViewState;
import com.privono.lib.album.VideoEntry;
import com.privono.lib.fish.FishBowlView;
import com.privono.lib.quickaction.ProgressDialog2;
import com.privono.lib.util.AlbumMetaData;
import com.privono.lib.util.AppLog;
import com.privono.lib.util.FeatureFlags;
import com.privono.lib.util.MediaStoreUris;
import com.privono.lib.util.PhotoMediaScanner;
import com.privono.lib.util.PhotoSettings;
import com.privono.lib.util.PhotoUtil;
import com.privono.photo.metadata.AppStatsManager;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class ViewPhotoList extends Activity {
	static Constructor reflectConstructor = null;

	private volatile ImageButton actionButton; private volatile TextView infoText; volatile ImageView imageView; private volatile ProgressDialog2 loader;
	private volatile Button actionButton2; private volatile ProgressDialog progressDialog; private volatile ProgressDialog progressDialog2; private volatile Context context;volatile Handler handler;
	private volatile SensorManager sensorManager; private volatile PhotoSensor photoSensor; private volatile Sensor orientationSensor;
	private volatile BroadcastReceiver receiver; private volatile IntentFilter mediaFilter; volatile PhotoView photoView; private volatile FishBowlView fishBowlView; volatile MediaAdapter photoAdapter;
	private volatile View overlayView; private volatile TextView counterText; private volatile ImageButton menuButton; private volatile AtomicBoolean loadingFlag = new AtomicBoolean(false);
	private final AtomicBoolean running = new AtomicBoolean(true); private volatile AtomicBoolean busy2 = new AtomicBoolean(false); private volatile String savedAlbumKey = null;
	private volatile String albumName = null; private volatile boolean actionMenuShown=false;	private volatile int pendingAction=0;private volatile AlbumState currentAlbum=null;
	private volatile MediaItem[] albumItems=null;private volatile MoveBundle currentInfo=null;private volatile int currentPosition=-1;private volatile SlideshowController slideshow=null;
	private volatile ArrayList<Intent> initialIntents=null;private volatile ArrayList<Intent> currentIntents=null;
	private final AtomicInteger failedAttempts = new AtomicInteger(0);private volatile AsyncTask currentTask=null;
	private volatile Dialog activeDialog = null; private volatile PhotoMediaScanner actionHelper = null;private final AtomicBoolean mediaNotified = new AtomicBoolean(false);
	private final AtomicBoolean loading = new AtomicBoolean(false);private volatile com.b.a.a.e cacheHelper = null;

	private void checkMarkedFrames() {

		try {
			// Dialog 8 opens only when there are marked items; otherwise the user is told there
			// are none.
			if (photoView.getAllItems().length > 0) {
				buildDialog(8, null, null);
			}else {
				showTextResource(R.string.no_marked_frames,true);
			}
		}catch (Exception e) {
			AppLog.logError("ViewPhotoList",e,null);
		}

	}

	/**
	 * The image is made visible before the animation starts and hidden when it ends, so the spin
	 * plays once and leaves nothing on screen.
	 */
	static void startSpinAnimation(final ViewPhotoList list) {
		try {
			Animation animation = AnimationUtils.loadAnimation(list.context, R.anim.spin_expand_fade);
			animation.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation anim) {
				}

				@Override
				public void onAnimationRepeat(Animation anim) {
				}

				@Override
				public void onAnimationEnd(Animation anim) {
					list.imageView.setVisibility(View.GONE);
				}
			});
			list.imageView.setVisibility(View.VISIBLE);
			list.imageView.startAnimation(animation);
		}catch (Exception e) {
			AppLog.logError("ViewPhotoList",e,null);
		}
	}
	
	private void loadImageInfo() {
		// Runs off the UI thread, so results reach the screen only through handler messages.
		PhotoUtil.runOnNewThread(new Runnable() {
			@Override
			public final void run() {
				try {
					PhotoRenderer entry=photoView.getLastImage();
					int pos = entry.getPageIndex();
					String dataUri=entry.getUri();
					int curType = entry.getSourceType();
					// Position 0 with no URI means nothing is shown, and the user gets the "none"
					// message instead.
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
							// Message 27 carries the dialog type and body text for the handler to
							// show.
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
	
	private String buildImageInfo(String dataUri, int index,int mediatType,int w,int h) {
		try {
			// The item must be an ImageData. Any other type throws inside the try, is logged, and
			// yields null.
			ImageData d=(ImageData)photoAdapter.createItem(dataUri, index,mediatType);
			if (d != null) {
				AlbumMetaData.applyMetaRecord(d);
				AlbumState match = photoAdapter.findAlbum(d.mediaType);
				if (match != null && match.name != null) d.album = match.name;
				// Non-positive viewport sizes are stored as 0.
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
	
	private String buildItemInfo(String dataUri, int index,int mediatType) {
		try {
			// The item must be a VideoEntry, otherwise the cast fails and null is returned.
			VideoEntry d=(VideoEntry)photoAdapter.createItem(dataUri, index,mediatType);
			if (d != null) {
				AlbumMetaData.applyMetaRecord(d);
				AlbumState match = photoAdapter.findAlbum(d.mediaType);
				if (match != null && match.name != null) d.album = match.name;
				return d.describe(context);
			}
		}catch (Exception e) {
			AppLog.logError("ViewPhotoList",e,null);
		}
		return null;
	}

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
	
	/**
	 * Flags map onto GalleryConfig under other names: freshStart is destroy images, keepSelection
	 * is refresh gallery, and force is measure layout. For example, loadItemAt(album, 5) gives
	 * type 0, start index 5, destroy true, refresh true, measure false.
	 */
	private void startLoad(int type, int startIndex, int startPos, Album album, boolean freshStart, boolean keepSelection, boolean force) {
		try {
			PhotoSettings.reloadSettings(this);
			// Only the newest load task is kept in currentTask. An unfinished one is cancelled
			// first so its result does not race the new load.
			if (currentTask != null && (currentTask.getStatus() != AsyncTask.Status.FINISHED && !currentTask.isCancelled())) currentTask.cancel(true);
			GalleryConfig cfg=new GalleryConfig(type,startIndex);
			if (album != null) cfg.setAlbum(album);
			cfg.setDestroyImages(freshStart);cfg.setRefreshGallery(keepSelection);cfg.setMeasureLayout(force);
			cfg.setStartAlbumIndex(startPos);currentTask = new LoadAlbumTask().execute(cfg);
		}catch (Exception e) {
			AppLog.logError("ViewPhotoList",e,null);
		}
	}

	public final void pauseLoader() {
		try {
			if (photoAdapter != null) photoAdapter.pause();
		}catch (Exception e) {
			AppLog.logError("ViewPhotoList",e,null);
		}
	}
	
	public final void resumeLoader() {
		try {
			if (photoAdapter != null) photoAdapter.resume();
		}catch (Exception e) {
			AppLog.logError("ViewPhotoList",e,null);
		}
	}
	
	private void refreshView() {
		photoView.closeAll();photoView.reclaimMemory();
	}

	static void showErrorResource(ViewPhotoList list, int resId) {
		list.showTextResource(resId, true);
	}

	private void showTextResource(int resId,boolean error) {
		postText(context.getString(resId),error);
	}

	static void showErrorText(ViewPhotoList list, String txt) {
		list.postText(txt, true);
	}

	static void showInfoText(ViewPhotoList list, String txt) {
		list.postText(txt, false);
	}
	
	/**
	 * Errors go out as message 6 and info as message 7, with the text under the "text" key. Null
	 * text, or no handler, sends nothing.
	 */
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

	/**
	 * ok selects a short toast, otherwise a long one; null messages are ignored.
	 */
	public final void showToast(String msg,boolean ok) {
		if (msg != null) {
			if (ok) {
				Toast.makeText(context,msg,Toast.LENGTH_SHORT).show();
			}else {
				Toast.makeText(context,msg,Toast.LENGTH_LONG).show();
			}
		}
	}
	
	@Override
	protected void onActivityResult(int request, int result, Intent data) {
		super.onActivityResult(request, result, data);
		try {
			switch (request) {
			case 1:
				AppStatsManager.recordShareComplete();refreshAfterResult();
				// When shareIntents returns false the view reloads from scratch.
				if (!shareIntents(initialIntents, currentIntents)) loadItemFresh(null);
				break;
			case 2:
				resumeLoader();
				pauseLoader();
				reloadAlbumView(0,false);
				photoView.markSizeChanged();
				break;
			case 3:
				// Request 3 finishes this activity only when the launched one was cancelled.
				if (result == Activity.RESULT_CANCELED) {
					setResult(RESULT_CANCELED);finish();
				}
				break;
			case 4:
				if (result == Activity.RESULT_CANCELED) {
					setResult(RESULT_CANCELED);
				}else {
					setResult(RESULT_OK, data);
				}
				finish();
				break;
			case 5:
				if (result == RESULT_OK) {
					ThumbnailPage.recycleSharedBitmap();finishPending();pauseLoader();loadDefault();
				}
				break;
			case 6:
				if (result == Activity.RESULT_CANCELED) {
					setResult(RESULT_CANCELED);
				}else {
					setResult(RESULT_OK, data);
				}
				finish();
				break;
			case 7:
				if (result == Activity.RESULT_CANCELED) {
					// Unlike requests 4 and 6, request 7 finishes only on success. A cancel keeps
					// this activity open.
					setResult(RESULT_CANCELED);
				}else {
					setResult(RESULT_OK, data);finish();
				}
				break;
			case 8:
				if (result == Activity.RESULT_CANCELED) {
					setResult(RESULT_CANCELED);
				}else {
					resumeLoader();pauseLoader();loadItemFresh(null);
				}
				break;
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
					// && binds tighter than ||, so a returned data URI alone triggers the reload.
					// So do an explicit refresh or a different album that is not the min id.
					if ((refreshView) || ( (album != null) && (!album.isMinId()) && (!album.equals(photoView.getAlbum()) ) || (data.getData() != null) )) {
						// An album the adapter does not know falls back to the album currently
						// shown.
						if ((album == null) || (photoAdapter.findAlbum(album.getAlbumId()) == null)) album = photoView.getAlbum();
						// The photo view is reset only when a URI came back, before the reload
						// starts.
						hideNavigation();if (data.getData() != null) resetPhotoView();
						// Reloads without destroying images and with refresh gallery set.
						startLoad(0,0,0,album,false,true,false);
						hideControls();hideInput();
					}
					if (data.getData() != null) {
						// The URI string is cleared before the returned data is opened.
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
		}catch (OutOfMemoryError oom) { AppStatsManager.recordGeneralError(); }catch (Exception e) { AppLog.logError("ViewPhotoList",e,null); }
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
				promptSetup();
			}else {
				int lastVersion = PhotoSettings.getLastVersion();
				// Version and welcome dialogs appear only when no other dialog is active, so they
				// never stack.
				if (activeDialog == null) {
					if ((PhotoSettings.getVersionCode() > lastVersion) && PhotoSettings.isWelcomeShown()) {
						// The dialog 20 notice is shown only to installs upgrading from a stored
						// version of 14 or lower.
						if (lastVersion <= 14) {
							buildDialog(20, null, null);
						}
						// A version code of 0 is never stored as the last version.
						if (PhotoSettings.getVersionCode() > 0) PhotoSettings.setLastVersion(PhotoSettings.getVersionCode());
					}else if ((!PhotoSettings.isWelcomeShown()) && (PhotoSettings.getDamValue() == Integer.MIN_VALUE)) {
						// The welcome dialog 10 appears only before the welcome was shown while
						// getDamValue is still Integer.MIN_VALUE. The settings are written on a
						// new thread.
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
		// running starts true and is cleared only when the window gains focus, so this registers
		// listeners only when focus is already held. Otherwise onWindowFocusChanged registers them
		// once focus arrives.
		if (running.get() != true) registerListeners();
	}
	
	private void registerListeners() {
		try {
			// loadingFlag is set once the orientation listener is registered, so repeated calls
			// from onResume and focus changes never register it twice. onPause clears it after
			// unregistering.
			if ((PhotoSettings.isFollowOrientation()) && (orientationSensor != null) && (sensorManager != null) && (loadingFlag.get() != true) ) {
				sensorManager.registerListener(photoSensor, orientationSensor,SensorManager.SENSOR_DELAY_NORMAL);loadingFlag.set(true);
			}
		}catch (Exception e) {						
		} 
		try {
			// busy2 records whether the receiver is registered. It keeps registerReceiver and
			// unregisterReceiver paired, since unregistering a receiver that is not registered
			// throws.
			if ((receiver != null) && (mediaFilter != null) && (busy2.get() != true) ) {
				registerReceiver(receiver,mediaFilter);busy2.set(true);
			}
		}catch (Exception e) {							
		} 
		photoView.resume();fishBowlView.resume();
		if (photoView.isSelectMode() == true) pauseSlideshow();checkStorageMounts(null,null);	
	}
	
	@Override
	public void onSaveInstanceState(Bundle state) {
		super.onSaveInstanceState(state);
	}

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
		if (photoView.isSelectMode() == true) playSlideshow();
		photoView.pause();fishBowlView.pause();
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		if (!hasFocus){
			// Losing focus sets running so that a following onResume skips registration until
			// focus returns.
			running.set(true);
			if (photoView.isSelectMode() == true) playSlideshow();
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
				PhotoViewState pvState = photoView.saveState();
				state.setPhotoViewState(pvState);
				failedAttempts.get();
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
	
	@Override
	public void onDestroy() {
		// Each release step has its own try so one failure does not skip the rest. super.onDestroy
		// runs last.
		try {
			if (currentTask != null) {
				if (!currentTask.isCancelled()) {
					if (currentTask.cancel(true)) {
						// Only a non-load task that was really cancelled produces the message.
						if (!(currentTask instanceof LoadAlbumTask)) showTextResource(R.string.cancel_async_task_when_orientation_changes,false); 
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
				loader.close();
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
			if (photoAdapter != null) { photoAdapter.destroy(); }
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
			// Restores system brightness on exit; failures are ignored.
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

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		try {
			// Type 2 gets the favourite menu and type 3 the image menu. Otherwise an album gets
			// the trash or album menu, and a null album gets none.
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
					boolean isTrashAlbum = selAlbum.isTrashAlbum();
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

}
