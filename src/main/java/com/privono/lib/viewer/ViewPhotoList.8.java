package com.privono.lib.viewer;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewStub;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.privono.lib.ResourceIds;
import com.privono.lib.album.AlbumState;
import com.privono.lib.album.Album;
import com.privono.lib.album.MoveBundle;
import com.privono.lib.album.FileItemMap;
import com.privono.lib.album.MediaItem;
import com.privono.lib.locker.Locker;
import com.privono.lib.util.PhotoSettings;
import com.privono.lib.util.PhotoUtil;
import com.privono.lib.util.StorageUtils;
import com.privono.lib.util.FeatureFlags;
import com.privono.lib.util.AppLog;
import com.privono.lib.util.AlbumConversionException;
import com.privono.lib.util.MediaStoreUris;
import com.privono.lib.widget.SmoothSeekBar;
import com.privono.lib.widget.VerticalSeekBar;
import com.privono.photo.metadata.AppStatsManager;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class ViewPhotoList extends Activity
{
    static Constructor cachedConstructor = null;

    // --- Photo display and album rendering views ---
    volatile PhotoView photoView;
    volatile MediaAdapter photoAdapter;
    private volatile SmoothSeekBar seekBar;
    private volatile View overlayView;
    private volatile VerticalSeekBar vertSeekBar;
    private volatile TextView statusText;
    private volatile ImageButton actionButton;
    private volatile ImageButton menuButton;
    private volatile ImageButton nextButton;
    private volatile Button confirmButton;
    private volatile Button actionButton2;
    private volatile EditText commentField;
    private volatile TextView counterText;
    private volatile ImageButton cameraButton;
    private volatile LinearLayout overlayLayout;
    private volatile LinearLayout pageBarLayout;
    private volatile Context context;
    private volatile Animation fadeOutAnimation;
    private volatile Animation fadeInAnimation;
    volatile Handler handler;

    // --- UI state and mode flags ---
    private volatile AtomicBoolean busy2 = new AtomicBoolean(false);
    private volatile boolean actionMenuShown = false;
    private volatile boolean multiSelectMode = false;
    private volatile boolean busy = false;
    private volatile int pendingAction = 0;

    private volatile AlbumState currentAlbum = null;
    private volatile MediaItem[] albumItems = null;
    private volatile MoveBundle currentInfo = null;
    private volatile FileItemMap fileItems = null;
    private volatile int currentPosition = -1;
    private volatile SlideshowController slideshow = null;

    private volatile ArrayList<Intent> initialIntents = null;
    private volatile ArrayList<Intent> currentIntents = null;
    private volatile Intent pendingIntent = null;

    /**
     * This is atomic because it is incremented on the background thread started in verifyPassword.
     */
    private final AtomicInteger failedAttempts = new AtomicInteger(0);

    private volatile int albumMenuId = 0;
    private volatile int imageMenuId = 0;

    private void verifyPassword(final String password)
    {
    	// While paused, nothing is started and the message is shown right away on the calling
    	// thread.
    	if(PhotoSettings.isPaused())
		{
			showTextResource(ResourceIds.Strings.unlock_all_already, true);
		}
		else
		{
            // The checks below run on a new thread, so each outcome is reported through the post
            // helpers or a handler message rather than by touching views here.
            PhotoUtil.runOnNewThread(new Runnable()
			{
				@Override
				public final void run()
				{
					try
		            {
						if(!StorageUtils.isPrimaryMounted())
			    			postTextResource(ViewPhotoList.this, ResourceIds.Strings.unlock_no_external, false);
						else
						{
							 // A null password is replaced by this fixed value, so
							 // Locker.unlockLocker is always called with a non-null string.
							 String pwd = (password == null ? "DEFAULT_LOCKER_PASSWORD" : password);

							 // The limit is checked before any unlock is tried. Once three
							 // failures are counted, even a correct password gets the exceeded
							 // message.
							 if(failedAttempts.get() >= 3)
					        	 postTextResource(ViewPhotoList.this, ResourceIds.Strings.locker_exceeded_attempts, false);
							 else if(Locker.unlockLocker(pwd))
							 {
				                 PhotoUtil.sendDelayedMessage(handler, 40, 0);
							 }
							 else if(FeatureFlags.isPremiumSecondary())
							 {
				                 // Only a typed, non-null password counts toward the limit. A
				                 // failed attempt with the null default instead asks the handler
				                 // for dialog type 24 through message 27.
				                 if(password != null)
				                 {
				                	 failedAttempts.incrementAndGet();

				                	 postTextResource(ViewPhotoList.this, ResourceIds.Strings.locker_invalid_pwd, true);
				                 }
				                 else
				                 {
				            		 Bundle bundle = new Bundle();
				            		 bundle.putInt("dialog_type", 24);
			             			 PhotoUtil.sendBundleMessage(handler, 27, bundle, 0);
				                 }
				             }
							 else
			    				 postTextResource(ViewPhotoList.this, ResourceIds.Strings.locker_pay_version_only, false);
						}
		            }
					catch (AlbumConversionException exception)
					{
		            	// This catch must stay before the generic Exception catch, or conversion
		            	// failures would lose their numeric error code in the message.
		            	int errorCode = Locker.getErrorCode(exception);

		                postMessage(ViewPhotoList.this,
		                		ViewPhotoList.this.getString(ResourceIds.Strings.locker_cannot_create_destination,
		                		Integer.valueOf(errorCode)));
					}
		            catch (Exception e)
					{
		                AppLog.logError("ViewPhotoList", e, null);

		                postTextResource(ViewPhotoList.this, ResourceIds.Strings.unlock_all_album_error, false);
					}
				}
			});
		}
    }

    static void completeTempUnlock(ViewPhotoList list)
    {
    	try
    	{
    		// Settings are unlocked first so the menu reset and the view refresh below pick up the
    		// unlocked state.
    		PhotoSettings.unlockAllTemporarily();
    		list.resetActionMenu();
    		list.refreshViews();

    		// In single mode the view is pointed at a new Album(0) and the first album is shown.
    		// Otherwise the current album is shown again.
    		if(list.photoView.isSingleMode())
    		{
    			list.photoView.setAlbum(new Album(0));
    			list.showAlbumAt(0);
    		}
    		else
    			list.showAlbum(list.photoView.getAlbum());

    		list.showTextResource(ResourceIds.Strings.unlock_all_temp_done, false);
    	}
    	catch (Exception e)
    	{
    		AppLog.logError("ViewPhotoList", e, null);

    		list.showTextResource(ResourceIds.Strings.unlock_all_album_error, false);
    	}
    }

    static void setAlbumMarked(ViewPhotoList list, int pos, boolean marked)
    {
    	try
    	{
    		AlbumState album = list.photoAdapter.getAlbumAt(pos);

    		// An out-of-range position yields null and is ignored.
    		if(album != null)
    			album.marked = marked;
    	}
    	catch (Exception e)
    	{
    		AppLog.logError("ViewPhotoList", e, null);
    	}
    }

    private void setDefaultAlbum(int pos)
    {
    	try
        {
            // Hidden albums are rejected before locked ones, and neither becomes the default. Only
            // an accepted album changes the stored value and resets the startup mode to 0.
            if(PhotoSettings.isAlbumHidden(pos))
				showTextResource(ResourceIds.Strings.set_hidden_default_album, false);
			else if(MediaStoreUris.isFileThumbnailType(photoAdapter.getAlbumAt(pos).lockMode))
				showTextResource(ResourceIds.Strings.set_locked_default_album, false);
			else
			{
				Context ctx = context;

				PhotoSettings.setDamValue(pos);

                PhotoSettings.setStartupMode(context, 0);

				showTextResource(ResourceIds.Strings.set_default_album, true);
			}
        }
		catch (Exception e)
        {
            AppLog.logError("ViewPhotoList", e, null);

            showTextResource(ResourceIds.Strings.err_set_default_album, true);
        }
    }

    private boolean isInputVisible()
	{
		return (commentField.getVisibility() == View.VISIBLE);
	}

    private boolean showInput()
    {
    	try
    	{
    		// This returns true only when the field actually went from hidden to visible. A second
    		// call does nothing and returns false.
    		if(!isInputVisible())
        	{
        		commentField.setText("");
            	
        		commentField.startAnimation(fadeInAnimation);
        		commentField.setVisibility(View.VISIBLE);
        		commentField.requestLayout();
            	
            	// Open keyboard dialog
        		InputMethodManager mgr = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        		// The keyboard is requested after the field is made visible, so it has a shown
        		// view to attach to.
        		mgr.showSoftInput(commentField, InputMethodManager.SHOW_IMPLICIT);
        		
        		return true;
        	}
    	}
        catch (Exception e)
        {
        	AppLog.logError("ViewPhotoList", e, null);
        }

		return false;
    }
    
    private boolean hideInput()
    {
    	try
    	{
    		if(isInputVisible())
    		{
        		commentField.startAnimation(fadeOutAnimation);
        		
        		// INVISIBLE keeps the field's layout space, so the surrounding views do not shift.
        		commentField.setVisibility(View.INVISIBLE);

        		// Close keyboard dialog
        		InputMethodManager mgr = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        		
        		// The keyboard is closed only when it is currently bound to this field.
        		if(mgr != null && mgr.isActive(commentField))
	        		mgr.hideSoftInputFromWindow(commentField.getWindowToken(), 0);

    			commentField.setText("");
        		
        		return true;
    		}
    	}
        catch (Exception e)
        {
        	AppLog.logError("ViewPhotoList", e, null);
        }

		return false;
    }

    private void toggleInput()
    {
    	try
    	{
    		if(!isInputVisible())
				showInput();
			else
				hideInput();
    	}
        catch (Exception e)
        {
            AppLog.logError("ViewPhotoList", e, null);
        }
    }
    
    /**
     * This returns false when the adapter or view is missing or the album is not found, and true
     * once text was shown. For example, name "Trip" and 12 in flags gives "Trip (12 pics)", plus
     * ". tag" on Honeycomb or later when the tag is non-empty.
     */
    private boolean updateSubtitle(final Album page)
    {
    	try
    	{
    		final StringBuffer capBuff = new StringBuffer();
	
    		if(photoAdapter != null && photoView != null)
    		{
    			AlbumState origAlbum = photoAdapter.getAlbumAt(page.getAlbumId());
				
    			if(origAlbum != null)
    			{
		    		if(busy)
		    		{
		    			// pendingAction 1 uses the save title; any other value uses the move
		    			// title.
		    			if(pendingAction == 1)
		            		capBuff.append(getString(ResourceIds.Strings.as_select_destination, getString(ResourceIds.Strings.as_panel_title_save)));
		            	else
		            		capBuff.append(getString(ResourceIds.Strings.as_select_destination, getString(ResourceIds.Strings.as_panel_title_move)));
		    		}
		    		else
		    		{
		    			capBuff.append(origAlbum.name);
		    			capBuff.append(" (").append(origAlbum.flags).append(" pics)");
		    			
		    			if(PhotoSettings.isHoneycombOrLater())
		    			{
		    				if(origAlbum.tag != null && origAlbum.tag.length() > 0)
		    					capBuff.append(". ").append(origAlbum.tag);
		    			}
		    		}

		            showText(capBuff.toString());

		            return true;
    			}
    		}
    	}
        catch (Exception e)
        {
            AppLog.logError("ViewPhotoList", e, null);
        }

    	return false;
    }

    /**
     * Swipe capability doubles as the "controls shown" state: showControls enables it and
     * hideControls disables it.
     */
    static boolean isControlsShown(ViewPhotoList list)
    {
    	return list.photoView.canSwipe();
    }
    
    final void showControls()
    {
    	try
    	{
    		// This returns early if controls are already shown or there is no adapter yet.
    		if(photoView.canSwipe() || photoAdapter == null)
            	return;
    		
    		Album page = photoView.getAlbum();
    		
			if(!busy)
			{
				resetActionMenu();
				
				updateSubtitle(page);
			}
			else
				hideOverlayButtons();

            int pagePos = photoAdapter.getAlbumOffset(page.getAlbumId());

            photoView.enterViewMode();

			// A negative offset means the album is not in the adapter, so the position is left
			// unchanged.
			if(pagePos >= 0)
				photoView.setPosition(pagePos);
			
			// On older versions the buttons are lifted above the rendered area by setting their
			// bottom margin to getRenderY. On Honeycomb or later they stay hidden.
			if(PhotoSettings.isHoneycombOrLater())
			{
				nextButton.setVisibility(View.INVISIBLE);
				menuButton.setVisibility(View.INVISIBLE);
			}
			else
			{
				RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) menuButton.getLayoutParams();
				lp.setMargins(lp.leftMargin, lp.topMargin, lp.rightMargin, photoView.getRenderY());
				menuButton.setLayoutParams(lp);
				lp = (RelativeLayout.LayoutParams) nextButton.getLayoutParams();
				lp.setMargins(lp.leftMargin, lp.topMargin, lp.rightMargin, photoView.getRenderY());
				nextButton.setLayoutParams(lp);

				if(PhotoSettings.isCameraButtonOn() && PhotoSettings.hasCamera())
				{
					nextButton.startAnimation(fadeInAnimation);
					nextButton.setVisibility(View.VISIBLE);
				}

				menuButton.startAnimation(fadeInAnimation);
				menuButton.setVisibility(View.VISIBLE);
			}
			
    		int pageCount = photoAdapter.getAlbumCount();
    		int renderVal = photoView.getRenderSize();
    		
    		if(photoView.isRenderBusy())
    		{
    			RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) seekBar.getLayoutParams();
    			lp.setMargins(lp.leftMargin, lp.topMargin, lp.rightMargin, photoView.getRenderY());

    			if(PhotoSettings.isHoneycombOrLater())
    				lp.addRule(RelativeLayout.LEFT_OF, -1);

    			seekBar.setLayoutParams(lp);
                // Progress indexes albums from zero. For example, 5 albums give a max of 4.
                seekBar.setMax(pageCount-1);
    			seekBar.setRawOffset(renderVal - 2);
    			
    			if(pagePos >= 0)
    			{
                	photoView.setPosition(pagePos);
                	
    				seekBar.setProgress(pagePos);
    			}

    			seekBar.startAnimation(fadeInAnimation);
    			seekBar.setVisibility(View.VISIBLE);
    		}

			AppStatsManager.recordGalleryShown();
    	}
        catch (Exception e)
        {
            AppLog.logError("ViewPhotoList", e, null);
        }
    }

    static void updateSeekBarProgress(ViewPhotoList list, int pos)
    {
    	try
    	{
    		// Updates are ignored while the bar is hidden or for negative positions.
    		if(list.seekBar.getVisibility() == View.VISIBLE && pos >= 0)
    			list.seekBar.setProgress(pos);
    	}
    	catch (Exception e)
    	{
    		AppLog.logError("ViewPhotoList", e, null);
    	}
    }
    
    final void hideControls()
    {
    	try
    	{
    		// A pending destination selection is cancelled first so the busy state does not
    		// outlive the controls.
    		if(busy)
    		{
    			cancelDestinationSelection();
    		}
    		
    		if(photoView.canSwipe())
    		{
    			photoView.exitViewMode();
    			
    			seekBar.setVisibility(View.INVISIBLE);
    			nextButton.setVisibility(View.INVISIBLE);
    			menuButton.setVisibility(View.INVISIBLE);
    		}
    	}
        catch (Exception e)
        {
            AppLog.logError("ViewPhotoList", e, null);
        }
    }
    
    private void toggleControls()
    {
     	try
    	{
    		 if(!photoView.canSwipe())
 				showControls();
 			else
 				hideControls();
 		}
     	catch (Exception e)
 		{
 			AppLog.logError("ViewPhotoList", e, null);
 		}
    }

    static boolean isPhotoViewSingleMode(ViewPhotoList list)
    {
    	return list.photoView.isSingleMode();
    }
    
    private void showNavigation()
    {
    	try
    	{
    		// The vertical seek bar is hidden immediately, without animation, before the
    		// navigation layout changes.
    		scheduleHideSeekBar(0, false);
    		
    		if(!photoView.isSingleMode()) 
    		{
    			int pos = photoAdapter.getAlbumOffset(photoView.getAlbum().getAlbumId());
    			
    			photoView.setViewModeAlt();
    			notifyViewerUpdate();
    			
    			refreshPageBar();
    		
    			// The view is moved only when the current album is not already on screen, which
    			// avoids a jump.
    			if(pos >= 0 && !photoView.isIndexVisible(pos))
    				photoView.setPosition(pos);
    		}
    		
     		// A failure while placing buttons is logged on its own and does not undo the view-mode
     		// change above.
     		try
			{
     			if(PhotoSettings.isHoneycombOrLater())
     			{
     				actionButton.setVisibility(View.INVISIBLE);
					menuButton.setVisibility(View.INVISIBLE);
    				nextButton.setVisibility(View.INVISIBLE);
     			}
     			else
     			{
     				RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) actionButton.getLayoutParams();
     	    		lp.setMargins(photoView.getRenderX(), lp.topMargin, lp.rightMargin, photoView.getRenderWidth());
     				actionButton.setLayoutParams(lp);
     				
     				actionButton.startAnimation(fadeInAnimation);
     				actionButton.setVisibility(View.VISIBLE);

     				lp = (RelativeLayout.LayoutParams) nextButton.getLayoutParams();
     				lp.setMargins(lp.leftMargin, lp.topMargin, lp.rightMargin, photoView.getRenderWidth());
     				nextButton.setLayoutParams(lp);
     				
     				if(PhotoSettings.isCameraButtonOn() && PhotoSettings.hasCamera())
     				{
     					nextButton.startAnimation(fadeInAnimation);
         				nextButton.setVisibility(View.VISIBLE);
     				}

     				lp = (RelativeLayout.LayoutParams) menuButton.getLayoutParams();
     	    		lp.setMargins(lp.leftMargin, lp.topMargin, lp.rightMargin, photoView.getRenderWidth());
    				menuButton.setLayoutParams(lp);

    				menuButton.startAnimation(fadeInAnimation);
    				menuButton.setVisibility(View.VISIBLE);
     			}
			}
			catch (Exception e)
	        {
	            AppLog.logError("ViewPhotoList", e, null);
			}
    	}
        catch (Exception e)
        {
            AppLog.logError("ViewPhotoList", e, null);
        }
    }

    static void showVerticalSeekBar(ViewPhotoList list, int top, int progress, int max, int offset)
    {
    	try
    	{
    		// The bar is configured only when it is currently INVISIBLE. A negative top keeps the
    		// existing margins. The bar and the overlay always share the same top margin.
    		if(list.vertSeekBar.getVisibility() == View.INVISIBLE)
    		{
    			if(top >= 0)
    			{
    				RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) list.vertSeekBar.getLayoutParams();
    				lp.setMargins(lp.leftMargin, top, lp.rightMargin, lp.bottomMargin);
    				list.vertSeekBar.setLayoutParams(lp);
    				RelativeLayout.LayoutParams overlayLp = (RelativeLayout.LayoutParams) list.overlayView.getLayoutParams();
    				overlayLp.setMargins(overlayLp.leftMargin, top, overlayLp.rightMargin, overlayLp.bottomMargin);
    				list.overlayView.setLayoutParams(overlayLp);
    			}

    			list.vertSeekBar.setMax(max);
    			list.vertSeekBar.setThumbOffset(offset);
    			list.vertSeekBar.setProgress(progress);
    			list.vertSeekBar.startAnimation(list.fadeInAnimation);
    			list.overlayView.startAnimation(list.fadeInAnimation);
    			list.overlayView.setVisibility(View.VISIBLE);
    			list.vertSeekBar.setVisibility(View.VISIBLE);
    		}

    		// Every call, whether it newly shows the bar or not, pushes the auto-hide back by the
    		// configured delay.
    		if(list.vertSeekBar.getVisibility() == View.VISIBLE)
    			list.scheduleHideSeekBar(PhotoSettings.getSeekBarHideDelay(), true);
    	}
    	catch (Exception e)
    	{
    		AppLog.logError("ViewPhotoList", e, null);
    	}
    }

    static void updateVerticalSeekBar(ViewPhotoList list, int progress)
    {
    	try
    	{
    		if(list.vertSeekBar.getVisibility() == View.VISIBLE)
    		{
    			// A negative progress keeps the thumb where it is but still extends the hide
    			// timer.
    			if(progress >= 0)
    				list.vertSeekBar.setProgress(progress);

    			list.scheduleHideSeekBar(PhotoSettings.getSeekBarHideDelay(), true);
    		}
    	}
    	catch (Exception e)
    	{
    		AppLog.logError("ViewPhotoList", e, null);
    	}
    }

    static void hideVerticalSeekBar(ViewPhotoList list)
    {
    	list.scheduleHideSeekBar(0, false);
    }
    
    private void scheduleHideSeekBar(int delay, boolean allowAnim)
    {
    	try
    	{
    		// Any pending message 19 is dropped first, so only the latest schedule counts. This
    		// happens even when the bar is not visible.
    		if(handler != null)
    			handler.removeMessages(19);
    		
    		if(vertSeekBar.getVisibility() == View.VISIBLE)
    		{
    			// A positive delay posts message 19 for later. Zero or less hides the bar now,
    			// with a fade only when allowAnim is set.
    			if(delay > 0)
					PhotoUtil.sendIntMessageDelayed(handler, 19, "", 0, delay);
				else
				{
		    		if(allowAnim)
		    		{
		    			vertSeekBar.startAnimation(fadeOutAnimation);
		    			overlayView.startAnimation(fadeOutAnimation);
		    		}
			    		
	    			overlayView.setVisibility(View.INVISIBLE);
	    			vertSeekBar.setVisibility(View.INVISIBLE);
	    		}
    		}
    	}
        catch (Exception e)
        {
            AppLog.logError("ViewPhotoList", e, null);
        }
    }
    
    private void hideNavigation()
    {
    	try
    	{
    		// Buttons are hidden only in single mode; otherwise this does nothing.
    		if(photoView.isSingleMode())
    		{
    			actionButton.setVisibility(View.INVISIBLE);
				nextButton.setVisibility(View.INVISIBLE);
				menuButton.setVisibility(View.INVISIBLE);
    		}
    	}
    	catch (Exception e)
    	{
    		AppLog.logError("ViewPhotoList", e, null);
    	}
    }
    
    private void startMultiSelect()
    {
    	// Calling this again while already in multi-select does nothing.
    	if(!multiSelectMode)
		{
    		multiSelectMode = true;

    		photoView.setShowCaption(true);
    		
    		actionButton.setSelected(true);
    		
    		notifyViewerUpdate();
    		
    		showTextResource(ResourceIds.Strings.multiselect_on, true);
		}
    }

    static void exitMultiSelectWithText(ViewPhotoList list)
    {
    	list.exitMultiSelect(true);
    }

    static void exitMultiSelectQuietly(ViewPhotoList list)
    {
    	list.exitMultiSelect(false);
    }
    
    private void exitMultiSelect(boolean showText)
    {
		// This does nothing when the view is missing or multi-select is already off.
		if(photoView != null && multiSelectMode)
		{
			multiSelectMode = false;

			actionButton.setSelected(false);

			photoView.setShowCaption(false);
			photoView.clearRenderCache();
			
			notifyViewerUpdate();

    		if(showText)
    			showTextResource(ResourceIds.Strings.multiselect_off, true);
		}
    }
    
    private void resetPhotoView()
    {
    	try
    	{
    		scheduleHideSeekBar(0, false);
    		
    		photoView.setBusy(true);
    		photoView.setViewModeNormal();
    		
    		notifyViewerUpdate();
    	}
        catch (Exception e)
        {
            AppLog.logError("ViewPhotoList", e, null);
        }
    }

    static void showOverlayButtons(ViewPhotoList list)
    {
    	try
    	{
    		if(PhotoSettings.isOverlayButtonsEnabled())
    		{
    			// The buttons are made visible only when the confirm button is INVISIBLE. A GONE
    			// button is left as is.
    			if(list.confirmButton.getVisibility() == View.INVISIBLE)
    			{
    				if(list.overlayLayout == null)
    					list.overlayLayout = (LinearLayout) list.findViewById(ResourceIds.Ids.overlay);

    				list.overlayLayout.setVisibility(View.VISIBLE);
    				list.overlayLayout.setVisibility(View.GONE);
    				list.confirmButton.setVisibility(View.VISIBLE);
    				list.actionButton2.setVisibility(View.VISIBLE);
    			}

    			// Each call re-posts message 3 after the navigation delay, so repeated calls keep
    			// the buttons up longer.
    			if(list.confirmButton.getVisibility() == View.VISIBLE && list.handler != null)
    			{
    				list.handler.removeMessages(3);
    				PhotoUtil.sendIntMessageDelayed(list.handler, 3, "", 0, PhotoSettings.getNavDelay());
    			}
    		}
    	}
    	catch (Exception e)
    	{
    		AppLog.logError("ViewPhotoList", e, null);
    	}
    }
    
    private void hideOverlayButtons()
    {
    	try
    	{
    		if(confirmButton.getVisibility() == View.VISIBLE)
    		{
    			confirmButton.startAnimation(fadeOutAnimation);
        		confirmButton.setVisibility(View.INVISIBLE);
	
        		actionButton2.startAnimation(fadeOutAnimation);
        		actionButton2.setVisibility(View.INVISIBLE);
    		}

    		// Message 3 is removed even when the buttons were already hidden.
    		handler.removeMessages(3);
    	}
        catch (Exception e)
        {
            AppLog.logError("ViewPhotoList", e, null);
        }
    }
    
    private boolean isPageBarVisible()
	{
		return (pageBarLayout != null && pageBarLayout.getVisibility() == View.VISIBLE);
	}
	
	private boolean isInfoVisible()
	{
		return (counterText.getVisibility() == View.VISIBLE || cameraButton.getVisibility() == View.VISIBLE);
	}
	
    private void showActionMenu()
    {
    	try
    	{
    		// Both calls run while actionMenuShown is still false. showPageBar shows its
    		// instructions only in that state, so setting the flag first would suppress them.
    		if(!actionMenuShown)
    		{
    			resetActionMenu();

    			showPageBar();

    			actionMenuShown = true;
        		
        		photoView.closeAll();
        		
        		notifyViewerUpdate();
    		}
    	}
    	catch (Exception e)
    	{
    		AppLog.logError("ViewPhotoList", e, null);
    	}
    }
    
    private void showPageBar()
    {
    	try
    	{
    		// Special albums get only the instruction text and never show the page bar.
    		if(photoView.getAlbum().isSpecialId())
    		{
    			if(!actionMenuShown)
    				showText(getString(ResourceIds.Strings.page_action_menu_instructions));
    		}
    		else
    		{
	    		if(!isPageBarVisible())
	    		{
	    			// A ViewStub can be inflated only once, so the layout is kept and the
	    			// listeners are attached just on the first inflate.
	    			if(pageBarLayout == null)
	    			{
	        			pageBarLayout = (LinearLayout) ((ViewStub) findViewById(ResourceIds.Ids.page_bar_stub)).inflate();
	        			
				        Button shareButton = (Button) findViewById(ResourceIds.Ids.button_share);
				        shareButton.setOnClickListener(new View.OnClickListener()
			    		{
				            @Override
				            public final void onClick(View v)
				            {
				                // Each page-bar button dismisses the bar before starting its
				                // action.
				                ViewPhotoList.dismissPageBar(ViewPhotoList.this);
				                ViewPhotoList.this.startShareMarked(false);
				            }
				        });
				        
				        Button shareButton2 = (Button) findViewById(ResourceIds.Ids.button_rotate);
				        shareButton2.setOnClickListener(new View.OnClickListener()
			    		{
				            @Override
				            public final void onClick(View v)
				            {
				                ViewPhotoList.dismissPageBar(ViewPhotoList.this);
				                ViewPhotoList.this.checkMarkedFrames();
				            }
				        });
				        
				        Button moveButton = (Button) findViewById(ResourceIds.Ids.button_move);
				        moveButton.setOnClickListener(new View.OnClickListener()
	    		        {
	    		            @Override
	    		            public final void onClick(View v)
	    		            {
	    		            	ViewPhotoList.dismissPageBar(ViewPhotoList.this);
	    		            	ViewPhotoList.this.startMarkedAction();
	    		            }
	    		        });
				        
				        Button deleteButton = (Button) findViewById(ResourceIds.Ids.button_delete);
				        deleteButton.setOnClickListener(new View.OnClickListener()
	    		        {
	    		            @Override
	    		            public final void onClick(View v)
	    		            {
	    		            	ViewPhotoList.dismissPageBar(ViewPhotoList.this);
	    		            	ViewPhotoList.this.confirmDeleteFrames();
	    		            }
	    		        });
	    			}

	    			pageBarLayout.startAnimation(fadeInAnimation);
	    			pageBarLayout.setVisibility(View.VISIBLE);
		    	
	        		// Instructions only while the action menu isn't shown yet
	        		if(!actionMenuShown)
	        			showText(getString(ResourceIds.Strings.page_action_menu_instructions));
	    		}
	
	    		// While the bar is visible, message 11 is re-posted after the navigation delay,
	    		// replacing any earlier one.
	    		if(isPageBarVisible() && handler != null)
	    		{
	    			handler.removeMessages(11);

	    			PhotoUtil.sendIntMessageDelayed(handler, 11, "", 0, PhotoSettings.getNavDelay());
	    		}
    		}
    	}
    	catch (Exception e)
    	{
    		AppLog.logError("ViewPhotoList", e, null);
    	}
    }
    
}
