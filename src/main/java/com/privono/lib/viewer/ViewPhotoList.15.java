package com.privono.lib.viewer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.privono.lib.ResourceIds;
import com.privono.lib.album.Album;
import com.privono.lib.album.AlbumState;
import com.privono.lib.album.FileItemMap;
import com.privono.lib.album.ImageData;
import com.privono.lib.album.MediaItem;
import com.privono.lib.album.MoveBundle;
import com.privono.lib.fish.FishBowlView;
import com.privono.lib.quickaction.ProgressDialog2;
import com.privono.lib.util.AppLog;
import com.privono.lib.util.LicenseHelper;
import com.privono.lib.util.PhotoMediaScanner;
import com.privono.lib.util.PhotoSettings;
import com.privono.lib.util.PhotoUtil;
import com.privono.lib.widget.SmoothSeekBar;
import java.lang.reflect.Constructor;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class ViewPhotoList extends Activity{ 
	
	static Constructor reflectConstructor = null;
	
	private volatile Context context;
	
	private volatile ImageButton nextButton;
	private volatile ImageButton actionButton;
	private volatile EditText inputText;
	private volatile TextView infoText;
	private volatile SmoothSeekBar seekBar;
	
	private volatile ProgressDialog2 loader;

	private volatile FishBowlView fishBowlView;
	private final AtomicBoolean running = new AtomicBoolean(true);
	private volatile AtomicBoolean busy2 = new AtomicBoolean(false); 

	// status flags

	private volatile boolean multiSelectMode = false;
	private volatile boolean busy = false;
	private volatile int pendingAction = 0;
	private volatile AlbumState currentAlbum = null;
	private volatile MediaItem[] albumItems = null;
	private volatile MoveBundle currentInfo = null;
	private volatile FileItemMap fileItems = null;
	private volatile int currentPosition = -1;
	private volatile SlideshowController slideshow = null;
	private volatile Intent pendingIntent = null;
	private final AtomicInteger failedAttempts = new AtomicInteger(0);
	private volatile AsyncTask currentTask = null;
	private volatile PhotoMediaScanner actionHelper = null;
	private final AtomicBoolean cancelFlag = new AtomicBoolean(false);
	
	volatile PhotoView photoView;
	
	volatile MediaAdapter photoAdapter; 
	
	// main message handler of the activity
	volatile Handler handler;
	
	private volatile int savedPosition = 0;
	
	// handles the activity's messages and the licence check results
	private final class MessageCallback implements Handler.Callback, com.b.a.a.f{
		
		private MessageCallback(){}
		
		@Override
		public final void a(int s) {
			// This result also shows the licence error toast; the other two results are only
			// passed on.
			LicenseHelper.handleLicenseResult(context, licenseChecker, s, "QsDm==");
			showResourceToast(ResourceIds.Strings.err_license, false);
		}
		
		@Override
		public final void b(int s) {
			LicenseHelper.handleLicenseResult(context, licenseChecker, s, "d11=");
		}
		
		@Override
		public final boolean handleMessage(Message msg){
			try{
				// Message.getData() creates an empty Bundle when none was set, so missing keys
				// fall back to the defaults given in each case.
				Bundle b = msg.getData();
				switch (msg.what){
					case 0: 
					{
						hideOverlayButtons();
						return true;
					}
					case 1: 
					{
						showOverlayButtons();
						return true;
					}
					case 2: 
					{
						showStatusBar();
						return true;
					}
					case 3: 
					{
						hideStatusBar();
						return true;
					}
					case 4: 
					{
						showStatusText(b.getString("text"));
						return true;
					}
					case 5: 
					{	
						toggleControls();
						return true;
					}
					case 6: {
						showToast(b.getString("text"), true);
						return true;
					}
					case 7: {
						showToast(b.getString("text"), false);
						return true;
					}
					case 8: 
					{
						showAlertText(b.getString("text"));
						return true;
					}
					case 10: 
					{
						toggleFullScreen();
						return true;
					}
					case 11: {   
						showSelectionMenu();
						return true;
					}
					case 12: {
						beginSlideshow();
						return true;
					}
					case 13: {
						cancelSlideshow();
						return true;
					}
					case 14: {
						cancelPendingAction();
						return true;
					}
					case 15: 
					{
						showResourceToast(ResourceIds.Strings.err_image_not_found, false);
						return true;
					}
					case 16: 
					{
						Album payload = new Album(b);
						updateSubtitle(payload);
						return true;
					}
					case 17: 
					{
						Album payload = new Album(b);
						boolean destroyImages = b.getBoolean("destroy_images", false);

						hideSeekbar();
						showOverlayButtons();
						loadItem(payload, destroyImages);
						// Photo view and seek bar are moved to the album's adapter position only
						// while navigation is shown.
						if (isNavigationVisible()){
							int pos = photoAdapter.getPosition(payload.getId());
							photoView.setPosition(pos);
							seekBar.setProgress(pos);
						}
							
						return true;
					}
					case 18: {
						// refresh and activate the seek bar
						if (b != null){
							// Absent keys arrive as -1.
							int topMargin = b.getInt("topMargin", -1);
							int pos = b.getInt("pos", -1);
							int maxPos = b.getInt("maxPos", -1);
							int offset = b.getInt("offset", -1);
							setSeekBarPosition(topMargin, pos, maxPos, offset);
						}
						return true;
					}
					case 19: {
						// schedule the closing of the seek bar
						if (b != null){
							// Without a delay key the seek bar hides at once, with fade unless
							// told otherwise.
							int delay = b.getInt("delay", 0);
							boolean fade = b.getBoolean("fade", true);
							scheduleHideSeekBar(delay, fade);
						}else{
							hideSeekbar();
						}
						return true;
					}
					case 20: {
						// scroll to position
						if (b != null){
							int pos = b.getInt("pos", -1);
							scrollToPosition(pos);
						}
						return true;
						
					}
					case 21: {
						hideActionBar();
						return true;
					}
					case 22: 
					{	
						playSlideshow();
						return true;
					}
					case 23: 
					{	
						pauseSlideshow();
						return true;
					}
					case 24: 
					{
						stopSlideshow();
						return true;
					}
					case 25: 
					{  
						toggleInput();
						return true;
					}
					case 26: 
					{
						updateList(b.getString("text"));
						return true;
					}
					case 27: {
						if (b != null){
							int dialogType = b.getInt("dialog_type", -1);
							String message = b.getString("body_text");
							// The default of -1 means no dialog type was sent, so nothing is
							// built.
							if (dialogType >= 0){
								buildDialog(dialogType, message, b);
							}
						}
						return true;
					}
					case 28: 
					{	
						ImageData imageData = (ImageData) b.getSerializable("data");
						showActionMenu(imageData);
						return true;
					}
					case 29: 
					{	  
						if (b != null){
							int delay = b.getInt("delay", 0);
							boolean fade = b.getBoolean("fade", true);
							fadeControlsOut(delay, fade);
						}else{
							hideControls();
						}
						return true;
					}
					case 30: 
					{
						photoView.resetImage();
						return true;
					}
					case 31: 
					{
						hideNavigation();
						resetPhotoView();
						Album payload = new Album(b);

						// A fresh load happens for id 0, for an album other than the one shown, or
						// when nothing is loaded; otherwise the current album is reloaded in
						// place.
						if (payload.getId() == 0 || !payload.equals(photoView.getAlbum()) || photoView.getImageCount() <= 0){
							loadItem(payload, false);
							if (!PhotoSettings.isFirstLoadShown()){
								Bundle b1 = new Bundle();
								b1.putString("dialog_title", getString(ResourceIds.Strings.first_load_dialog_title));
								buildDialog(13, getString(ResourceIds.Strings.first_load_dialog_body), b1);
								// The flag is set after the dialog is built, so the first-load
								// dialog appears only once.
								PhotoSettings.setFirstLoadShown(true);
							}
						}else{
							photoView.reload(false);
						}
						return true;
					}
					case 32: 
					{
						showNavigation();
						reloadFromStart();
						return true;
					}
					case 33: 
					{
						if (photoView != null){
							photoView.showContextMenu();
						}
						return true;
					}
					case 34: 
					{
						exitAlbumDefault();
						return true;
					}
					case 35: 
					{
						exitAlbum();
						return true;
					}
					case 36: 
					{  
						int position = b.getInt("position", 0);
						exitAlbumAt(position);
						return true;
					}
					case 37: 
					{
						Album payload = new Album(b);

						// While busy, a tapped album is the target of the pending save or move
						// rather than an album to open. All Photos is refused as a target, and
						// currentAlbum is cleared so no target stays set.
						if (busy){
							currentAlbum = photoAdapter.getAlbumState(payload.getId());
							if (currentAlbum.isAllPhotos()){
								// pendingAction 1 means save; any other value is treated as a
								// move.
								if (pendingAction == 1){
									showPanelMessage(getString(ResourceIds.Strings.as_to_all_photos, 
										getString(ResourceIds.Strings.as_panel_title_save)));
								}else{
									showPanelMessage(getString(ResourceIds.Strings.as_to_all_photos, 
											getString(ResourceIds.Strings.as_panel_title_move)));
								}
								currentAlbum = null;
							}else{
								if (pendingAction == 1){
									saveItemToCurrent();
								}else{
									openDialog(5);					
								}
							}
						}else{
							photoView.setSelecting(false);
							openAlbum(payload);
						}
						
						return true;
					}
					case 38: 
					{
						if (photoView != null && PhotoSettings.isAutoHideActionBar()){
							// Pending hide messages are dropped first so an older timer cannot
							// hide the bar just after it is shown. A new hide is queued only when
							// fade is above 0.
							handler.removeMessages(39);
							ActionBarManager.showActionBar((Activity) context, photoView);
							fishBowlView.setVisibility(View.INVISIBLE);
							// hide the action bar again after the configured delay
							if (b != null && b.getInt("fade", 0) > 0){
								PhotoUtil.sendDelayedMessage(handler, 39, "", 0, PhotoSettings.getActionBarDelay());
							}
						}
						return true;
					}
					case 39: 
					{
						if (photoView != null && PhotoSettings.isAutoHideActionBar()){
							// Clears any other queued hides so the bar is not hidden twice.
							handler.removeMessages(39);
							ActionBarManager.hideActionBar((Activity) context, photoView);
							// The fish bowl returns only when it is not disabled in settings.
							if (!PhotoSettings.isFishBowlDisabled()){
								fishBowlView.setVisibility(View.VISIBLE);
							}
						}
						return true;
					}
					case 40: 
					{
						deleteCurrent();
						return true;
					}
					case 41: 
					{	invalidateOptionsMenu();
						return true;
					}
					case 42: 
					{
						int filesFound = b.getInt("numFiles", 0);
						String desc = getString(ResourceIds.Strings.scan_new_progress_add);
						updateProgress(filesFound, desc);
						
						return true;
					}
					case 43: 
					{
						int numScanned = b.getInt("progress", -1);
						// The default of -1 marks a missing count, which is ignored.
						if (numScanned >= 0){
							updateProgressCount(numScanned);
						}
						return true;
					}
					case 44: 
					{
						closeInfoWindow();
						int filesFound = b.getInt("numFiles", 0);
						// The completion toast appears only when at least one file was found.
						if (filesFound > 0){
							String mText = getString(ResourceIds.Strings.scan_completed, Integer.valueOf(filesFound));				
							showToast(mText, false);
						}
						// The scanner helper is finished and dropped so a later completion message
						// does not finish it again.
						if (actionHelper != null){
							actionHelper.finish();
							actionHelper = null;
						}
										
						// getAndSet clears the flag, so the album is refreshed at most once for
						// each time the flag is set.
						if (cancelFlag.getAndSet(false))
							refreshCurrentAlbum();
						return true;
					}
					case 45: 
					{	  
						int id = b.getInt("id", 0);
						long st = b.getLong("st", 0L);
						
						// Multi-delete mode starts only when selectItem reports success.
						if (photoView.selectItem(id, st)){
							multiDeleteActive();
						}
						return true;
					}
					case 46: 
					{   
						long st = b.getLong("st", 0L);
						  
						if (photoView.toggleSelection(st) && photoView != null){
							photoView.showContextMenu();
						}
						return true;
					}
					case 47: 
					{
						startScan(b.getBoolean("showDialog", false));
						return true;
					}
					case 48: 
					{
						if (b != null){
							int position = b.getInt("pos", -1);
							setPositionDelay(position);
						}
						return true;
					}
					case 49: 
					{
						if (b != null){
							int onOff = b.getInt("on", 0);
							// Only the value 1 keeps the screen on; any other value turns it off.
							setKeepScreenOn(onOff == 1);
						}
						return true;
					}
					case 50: 
					{
						releaseResources();
						return true;
					}
					default: return false;
				}
			}catch (Exception e){
				AppLog.logError("ViewPhotoList", e, null);
				return false;
			}
		}
	    
		@Override
		public final void c(int s) {
			LicenseHelper.handleLicenseResult(context, licenseChecker, s, "NcTr=");
		}
	}
}
