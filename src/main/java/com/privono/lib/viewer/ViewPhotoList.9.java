package com.privono.lib.viewer;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Parcelable;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.privono.lib.ResourceIds;
import com.privono.lib.album.Album;
import com.privono.lib.album.AlbumState;
import com.privono.lib.album.ImageData;
import com.privono.lib.album.ItemRange;
import com.privono.lib.album.MediaItem;
import com.privono.lib.edit.BitmapRotator;
import com.privono.lib.locker.FileNameUtil;
import com.privono.lib.quickaction.ProgressDialog2;
import com.privono.lib.util.AppLog;
import com.privono.lib.util.MediaStoreUris;
import com.privono.lib.util.OneShotMenu;
import com.privono.lib.util.PhotoMediaScanner;
import com.privono.lib.util.PhotoSettings;
import com.privono.lib.util.PhotoUtil;
import com.privono.lib.util.StorageUtils;
import com.privono.lib.widget.SmoothSeekBar;

import java.io.File;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

public class ViewPhotoList extends Activity {

	static Constructor reflectConstructor = null;


	private volatile EditText commentField;
	private volatile TextView infoText;
	private volatile TextView captionView;
	private volatile TextView captionText;
	private volatile TextView statusText;
	private volatile LinearLayout bottomBar;
	private volatile Animation fadeOutAnimation;
	private volatile Animation fadeInAnimation;
	private volatile ProgressDialog2 loader;
	private volatile LinearLayout pageBarLayout;
	private volatile Button confirmButton;
	private volatile Button actionButton2;
	private volatile ProgressDialog progressDialog;
	private volatile ProgressDialog progressDialog2;
	private volatile Context context;
	volatile Handler handler;
	private volatile SensorManager sensorManager;
	private volatile PhotoSensor photoSensor;
	private volatile BroadcastReceiver receiver;
	volatile PhotoView photoView;
	volatile MediaAdapter photoAdapter;
	private volatile SmoothSeekBar seekBar;
	private volatile TextView counterText;
	private volatile ImageButton cameraButton;
	private volatile ImageButton nextButton;

	private final AtomicBoolean running = new AtomicBoolean(true);
	private volatile AtomicBoolean busy2 = new AtomicBoolean(false);
	private volatile String albumName = null;
	private volatile boolean actionMenuShown = false;
	private volatile boolean multiSelectMode = false;
	private volatile boolean busy = false;
	private volatile int pendingAction = 0;
	private volatile AlbumState currentAlbum = null;
	private volatile MediaItem albumItems[] = null;
	private volatile SlideshowController slideshow = null;
	private volatile ArrayList<Intent> initialIntents = null;
	private volatile ArrayList<Intent> currentIntents = null;
	private volatile Intent pendingIntent = null;
	private volatile PhotoMediaScanner actionHelper = null;
	private volatile OneShotMenu optionsMenuHelper = new OneShotMenu();
	private volatile int albumMenuId = 0;


	static void hidePageBar(ViewPhotoList list) {
		try {
			if(list.isPageBarShown()) {
				list.pageBarLayout.startAnimation(list.fadeOutAnimation);
				list.pageBarLayout.setVisibility(View.INVISIBLE);
			}
			list.handler.removeMessages(11);
		} catch (Exception e) {
			AppLog.logError("ViewPhotoList", e, null);
		}
	}


	private void hideSelectionOverlay() {
		try {
			// Multi-select is torn down only while the action menu is marked shown; message 11 is
			// removed in every case.
			if(actionMenuShown) {
				actionMenuShown = false;
				photoView.setMultiSelect(false);
				photoView.setMultiSelectStarted(false);
				photoView.updatePages();
				// A destination choice still running is cancelled together with the overlay.
				if(busy)
					cancelDestinationSelection();
				if(pageBarLayout != null)
					pageBarLayout.setVisibility(View.INVISIBLE);
				notifyViewerUpdate();
			}
			handler.removeMessages(11);
		} catch (Exception e) {
			AppLog.logError("ViewPhotoList", e, null);
		}
	}

	
	private void showDeferredHint() {
		PhotoUtil.sendDelayedMessage(handler, 38, 0);
	}
	
	
	private void showFadeHint() {
		PhotoUtil.sendIntMessage(handler, 38, "fade", 1);
	}
	
	
	private void showCounterText(String message) {
		try {
			// Text is set only when a message is given on first show; if already shown it is
			// replaced, even by null.
			if(! isCounterShown()) {
				if(message != null)
					counterText.setText(message);
				if(PhotoSettings.isPageInfoPanelOn()) {
					counterText.startAnimation(fadeInAnimation);
					counterText.setVisibility(View.VISIBLE);
				}
				if(PhotoSettings.isCameraButtonOn() && PhotoSettings.hasCamera()) {
					if(!PhotoSettings.isHoneycombOrLater()) { 
						cameraButton.startAnimation(fadeInAnimation);
						cameraButton.setVisibility(View.VISIBLE);
					}
				}
			}
			else
				counterText.setText(message);
			
			// Restart the auto-hide timer while the counter is shown
			if(isCounterShown() && handler != null) {
				// Removing the pending message first keeps a single auto-hide timer, restarted on
				// every call.
				handler.removeMessages(5);
				PhotoUtil.sendIntMessageDelayed(
						handler, 5, "", 0, PhotoSettings.getNavDelay());
			}
		} catch (Exception e) {
			AppLog.logError("ViewPhotoList", e, null);
		}
	}


	static void showImageInfo(ViewPhotoList list, ImageData info) {
		try {
			// Overlay views are looked up lazily, because this can run before they have been
			// fetched.
			if(list.bottomBar == null)
				list.bottomBar = (LinearLayout)list.findViewById(ResourceIds.Ids.overlay);
			if(list.infoText == null)
				list.infoText = (TextView)list.findViewById(ResourceIds.Ids.overlay_title);
			if(list.captionView == null)
				list.captionView = (TextView)list.findViewById(ResourceIds.Ids.overlay_desc);
			if(list.captionText == null)
				list.captionText = (TextView)list.findViewById(ResourceIds.Ids.overlay_date);
			if(list.statusText == null)
				list.statusText = (TextView)list.findViewById(ResourceIds.Ids.overlay_size);
			// A null info hides the bar at once rather than showing stale text.
			if(info == null)
				list.hideOverlay(0, false);
			else {
				if(PhotoSettings.isInfoOverlayOn()) {
					list.infoText.setText(info.title);
					StringBuffer buffer = new StringBuffer();
					// A taken date is shown only when positive and not later than the current
					// time.
					if(info.dateTaken > 0L && info.dateTaken < System.currentTimeMillis() + 1L) {
						buffer.append("Taken: ");
						buffer.append(PhotoUtil.formatDate(info.dateTaken));
					}
					list.captionText.setText(buffer.toString());
					String size = PhotoUtil.formatSize(info.fileSize);
					if(size != null)
						list.statusText.setText(size);
					else
						list.statusText.setText("");
					if(info.description != null && info.description.length() > 0) {
						list.captionView.setText(info.description);
						list.captionView.setVisibility(View.VISIBLE);
					}
					else {
						list.captionView.setText("");
						list.captionView.setVisibility(View.GONE);
					}
					list.bottomBar.setVisibility(View.VISIBLE);
				}
				// Any visible bar, even one left from a previous image, gets a delayed hide.
				if(list.bottomBar.getVisibility() == View.VISIBLE)
					list.hideOverlay(PhotoSettings.getNavDelay(), true);
			}
		} catch (Exception e) {
			AppLog.logError("ViewPhotoList", e, null);
		}
	}


	static void hideImageInfo(ViewPhotoList list) {
		list.hideOverlay(0, false);
	}
	
	
	private void hideOverlay(int delay, boolean animate) {
		try {
			// Cancels any earlier delayed hide so at most one stays queued.
			if(handler != null)
				handler.removeMessages(29);
			if(bottomBar == null)
				bottomBar = (LinearLayout)findViewById(ResourceIds.Ids.overlay);
			if(bottomBar.getVisibility() == View.VISIBLE) {
				// A positive delay queues message 29 instead of hiding now.
				if(delay > 0)
					PhotoUtil.sendIntMessageDelayed(handler, 29, "", 0, delay);
				else {
					// An animated hide uses INVISIBLE, keeping the bar's layout space; an
					// immediate hide uses GONE.
					if(animate) {
						bottomBar.startAnimation(fadeOutAnimation);
						bottomBar.setVisibility(View.INVISIBLE);
					}
					else
						bottomBar.setVisibility(View.GONE);
				}
			}
		} catch (Exception e) {
			AppLog.logError("ViewPhotoList", e, null);
		}
	}


	static void hideCounterText(ViewPhotoList list) {
		try {
			if(list.isCounterShown()) {
				list.counterText.startAnimation(list.fadeOutAnimation);
				list.counterText.setVisibility(View.INVISIBLE);
				if(PhotoSettings.isCameraButtonOn() && PhotoSettings.hasCamera() && !PhotoSettings.isHoneycombOrLater()) {
					list.cameraButton.startAnimation(list.fadeOutAnimation);
					list.cameraButton.setVisibility(View.INVISIBLE);
				}
			}
		} catch (Exception e) {
			AppLog.logError("ViewPhotoList", e, null);
		}
	}

	
	private void resetOverlays() {
		try {
			// Selection state is cleared before the other panels so the page bar and view refresh
			// first.
			hideSelectionOverlay();
			closeNavigation();
			hideControls();
			hideOverlay(0, false);
			closePanel();
		} catch (Exception e) {
			AppLog.logError("ViewPhotoList", e, null);
		}
	}
	
	
	private void openQuickStart() {
		Intent intent;
		
		try {
			intent = new Intent(this, ShowQuickStart.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivityForResult(intent, 3);
		} catch(Exception e) {
			AppLog.logError("ViewPhotoList", e, null);
		}
	}

	
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The menu key never sets stop, so it still reaches the default handling after the menu is
        // prepared.
        boolean stop = false;
        
        try {
        	// Auto-repeated key events are ignored so a held key acts once.
        	if(keyCode == KeyEvent.KEYCODE_MENU && event.getRepeatCount() == 0) {
        		Menu menu = optionsMenuHelper.takeMenu();
        		if(menu != null) {
        			prepareMenu(menu);
        		}
        		if(PhotoSettings.isHoneycombOrLater()) {
	    			if(!ViewerCompat.isActionBarShown(this))
	    				showFadeHint();
        		}
        	}
			if(keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0) {
				if(photoView.isSingleMode())
					startSearch();
				else if(PhotoSettings.isSearchKeyPreview())
					openPreview();
				// Search is consumed even when neither search nor preview applies.
				stop = true;
			}
        	else if(keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
        		if(! handleBackPress())
        			finish();
        		stop = true;
        	}
		} catch (Exception e) {
			AppLog.logError("ViewPhotoList", e, null);
		}

		if(!stop)
			return super.onKeyDown(keyCode, event);
		else
			return true;
    }


	/**
	 * Returns false when nothing was left to close, or when closing the top image returns to an
	 * external caller; onKeyDown then finishes the activity.
	 */
	private boolean handleBackPress() {
		boolean action = true;

		// Checks run from the innermost state outward, so each back press undoes one layer.
		if(photoView.isSelectMode())
			exitSelectMode();
		else if(photoView.canSwipe())
			closeNavigation();
		else if(isPanelOpen())
			closePanel();
		else if(photoView.closeTopImage()) {
			if(pendingIntent != null && isExternalIntent(pendingIntent))
				action = false;
		} else if(actionMenuShown) {
			hideSelectionOverlay();
			showTextResource(ResourceIds.Strings.multiselect_off, true);
		}
		else if(PhotoSettings.getStartupModeValue() == 1
				&& !photoView.isSingleMode()
				&& (pendingIntent == null || ! isExternalIntent(pendingIntent))) {
			resetOverlays();
			openStartupView();
		}
		else if(photoView.isSingleMode() && multiSelectMode)
			exitMultiSelect(true);
		else
			action = false;
		return action;
	}
	    
	    
    /**
     * Only the first ItemRange passed to execute is used; the varargs array must be an ItemRange[]
     * itself, or the cast in doInBackground fails.
     */
    private final class EditTask extends AsyncTask {
        @Override
        protected final Object doInBackground(Object... params) {
            return editPhotos((ItemRange[])params);
        }
        
    	
        @Override
        protected final void onPostExecute(Object result) {
        	ArrayList<Parcelable> uriList = (ArrayList)result;
        	
        	try {
        		ViewPhotoList.onEditDone(ViewPhotoList.this);
        		// Skipped when cancelled or when the adapter has been released, which also covers
        		// a null result.
        		if(!isCancelled() && photoAdapter != null) {
	        		if(uriList.size() > 0) {
	        			if(photoAdapter != null) {
	        				refreshViews();
	        				reloadAlbum();
	        				hideSelectionOverlay();
	        				ViewPhotoList.hideImageInfo(ViewPhotoList.this);
	        				photoView.setKeepImages(true);
	        				// Images are kept while the album reloads so the current position can
	        				// be shown again.
	        				loadItemAt((Album)null, photoView.getCurrentIndex());
	        			}
	        		}
	            }
        	} catch(Exception e) {
        		AppLog.logError("ViewPhotoList", e, null);
        	}
        }

        
    	@Override
        protected final void onProgressUpdate(Object... values) {
			Integer[] progress = (Integer[])values;
			
			if(!isCancelled()) {
				try {
					updateProgress(progress[0]);
				} catch (Exception e) {
					AppLog.logError("ViewPhotoList", e, null);
				}
	        }
        }


        private EditTask() {}
        
        
        @Override
        protected final void onCancelled() {
        	dismissProgress();
        	super.onCancelled();
        }
        
        
		/**
		 * Returns null only when cancelled or when the adapter is gone mid-loop; onPostExecute
		 * checks both before it reads the list.
		 */
		private ArrayList<Parcelable> editPhotos(ItemRange... params) {
    		int fileType, count = 0, rotationOffset, retry;
    		Uri saveUri;
    		boolean primaryAvailable, storageMounted = true;
    		boolean diskSpace = true, imageOom = false, fishBowlDir = false;
    		boolean isVideo = false, useMediaStore, preferredStorage;
    		String albumPath, fileName;
    		StringBuffer buffer;
    		File file, outputDir;
    		ImageData imageData;
    		ArrayList<Parcelable> innerUriList = new ArrayList<Parcelable>();
    		ItemRange selection;
    		MediaItem mediaItems[];
    		Bitmap bitmap, outBitmap;
    		
    		try {
    			photoView.setKeepImages(false);
   				selection = params[0];
   				if(selection == null)
   					return innerUriList;
    			mediaItems = selection.getItems();
                selection.getStart();
                rotationOffset = selection.getEnd();
    			primaryAvailable = StorageUtils.isPrimaryAvailable();
    			for(MediaItem item : mediaItems) {
    				if(isCancelled() || photoAdapter == null)
    					return null;
    				saveUri = null;
    				try {
        				fileType = item.sourceType;
    	    			useMediaStore = MediaStoreUris.isProviderType(fileType);
    	    			if(! item.exists()) {
	       					if(MediaStoreUris.isImageType(fileType)) {
	       						// Unreadable images are skipped without counting them as progress
	       						if((useMediaStore
	       								? photoAdapter.getImageOptions(item.itemId, fileType)
	       								: photoAdapter.getBounds(item.uri)) == null)
	       							continue;
	       						imageData = (ImageData) photoAdapter.createItem(item.uri, item.itemId, fileType);
	       						bitmap = null;
	       						outBitmap = null;
	       						// On out of memory, free memory and retry once; a second failure is reported
								for(retry = 0; retry < 2; retry++) {
									try {
										if(isCancelled())
											return innerUriList;
										if(photoAdapter != null) {
											if(useMediaStore)
												bitmap = photoAdapter.getThumbnailBySize(item.itemId, fileType, item.timestamp, PhotoSettings.getEditSize(), 3780000);
											else
												bitmap = photoAdapter.loadBitmap(item.uri, fileType, PhotoSettings.getEditSize(), 3780000);
											if(bitmap != null)
												outBitmap = BitmapRotator.rotate(bitmap, (imageData.rotation + rotationOffset)%360);
										}
										break;
									} catch(OutOfMemoryError e) {
										if(retry > 0)
											imageOom = true;
										else
											freeMemory();
		    				    		if(bitmap != null && ! bitmap.isRecycled()) {
		    				    			bitmap.recycle();
		    				    			bitmap = null;
		    				    		}
									}
								}
								if(outBitmap == null)
									continue;
								file = new File(imageData.filePath);
								if(MediaStoreUris.isFileThumbnailType(fileType)) {
									albumPath = file.getParent();
									fileName = FileNameUtil.insertSuffix(file.getName(), "_edited", ".jpg");
								}
								else {
									// An unwritable source folder sends the copy to the shared
									// save folder, and the summary later mentions that folder.
									if(file.getParentFile().canWrite())
										albumPath = file.getParent();
									else {
										albumPath = StorageUtils.resolvePreferredPath("FishBowlPhoto/FishBowl_Saved_Photos");
										fishBowlDir = true;
									}
									// Keeps the base name and forces a .jpg ending, since the
									// rotated bitmap is saved under a new name beside or away from
									// the source.
									buffer = new StringBuffer(StorageUtils.stripExtension(file.getName()));
									buffer.append("_edited.jpg");
									fileName = buffer.toString();
								}
		    					outputDir = new File(albumPath);
		    					preferredStorage = StorageUtils.removeFromPreferred(outputDir);
		    					// Preferred storage needs the primary volume available; any other
		    					// folder must be writable itself.
		    					if((preferredStorage && primaryAvailable) || (!preferredStorage && outputDir.canWrite()))
		    					{
		    						// 20971520 bytes is 20 × 1024 × 1024 of free space required
		    						// before saving.
		    						if(StorageUtils.hasFreeSpace(albumPath, 20971520L)) {
		    							imageData.title += " (rotated)";
		    							imageData.displayName = fileName;
		    							// Pixels are already rotated, so the saved copy carries no
		    							// further rotation.
		    							imageData.rotation = 0;
		    							saveUri = photoAdapter.saveBitmap(albumPath, fileName, outBitmap, imageData, false, useMediaStore);
		    						} else
		    							diskSpace = false;
		    					} else
		    						storageMounted = false;
	       					} else {
	            				if(MediaStoreUris.isVideoType(fileType))
	            					isVideo = true;
	       					}
    	    			}
    				} catch(Exception e) {
    					AppLog.logError("ViewPhotoList", e, null);
    					saveUri = null;
    				}
       				if(saveUri != null)
       					innerUriList.add(saveUri);
   					count++;
   					// publishProgress receives the Integer[] as its whole varargs array, which is
   					// what lets onProgressUpdate cast it back.
   					publishProgress(new Integer[] { count });
    			}
    			count = innerUriList.size();
    			buffer = new StringBuffer();
    			if(count <= 0)
    				buffer.append(getString(ResourceIds.Strings.edit_none));
    			else
    				buffer.append(getString(ResourceIds.Strings.edit_completed, count));
        		// Only one failure reason is appended, in this priority: storage, space, memory,
        		// then video.
        		if(!storageMounted)
        			buffer.append(" ").append(getString(ResourceIds.Strings.edit_storage_not_mounted));
        		else if(!diskSpace)
        			buffer.append(" ").append(getString(ResourceIds.Strings.edit_insufficent_space));
        		else if(imageOom)
        			buffer.append(" ").append(getString(ResourceIds.Strings.edit_oom));
        		else if(isVideo)
        			buffer.append(" ").append(getString(ResourceIds.Strings.edit_video));
        		// The fallback-folder note is added only when the write was actually attempted.
        		if(fishBowlDir && storageMounted)
        			buffer.append(" ").append(getString(ResourceIds.Strings.edit_save_fishbowl_dir));
    			ViewPhotoList.showMessageText(ViewPhotoList.this, buffer.toString());
			} catch (Exception e) {
				AppLog.logError("ViewPhotoList", e, null);
				ViewPhotoList.showMessageResource(ViewPhotoList.this, ResourceIds.Strings.edit_none);
			}
			return innerUriList;
    	}
    }

}
