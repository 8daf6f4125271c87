/*
 * Makes the last image shown the cover of the current album. It stores the image's identity in the
 * album state and the album preference, then pauses the loader and lists the album again. It then
 * rebuilds the controls on the UI thread if they are visible. A missing image, or any exception,
 * shows an error text instead.
 */
package com.privono.lib.viewer;

import com.privono.lib.ResourceIds.Strings;
import com.privono.lib.album.AlbumState;
import com.privono.lib.album.ImageData;
import com.privono.lib.album.MediaItem;
import com.privono.lib.util.AppLog;
import com.privono.lib.util.MediaStoreUris;
import com.privono.lib.util.PhotoSettings;

final class ViewPhotoList$82 implements Runnable 
	{ 
	final ViewPhotoList this$0;

	ViewPhotoList$82(ViewPhotoList viewphotolist) 
		{ this$0 = viewphotolist; }

	@Override
	public final void run()
		{	
		try {
			PhotoRenderer pr = this$0.photoView.getLastImage();
			int currentAlbum = this$0.photoView.getAlbum().getAlbumId();

			if (pr != null)
				{
				AlbumState me = this$0.photoAdapter.getAlbumAt(currentAlbum);
				MediaItem di = (ImageData)this$0.photoAdapter.createItem(
						pr.getUri(), pr.getPageIndex(), pr.getSourceType());

				// Provider-backed images are recorded by item id and timestamp; others by uri key.
				// Both keep the source type and orientation.
				if (MediaStoreUris.isProviderType(pr.getSourceType()))
					me.setLockState(di.itemId, di.sourceType, di.timestamp, di.orientation);
				else
					me.setLockKey(di.uri, di.sourceType, di.orientation);

				PhotoSettings.setAlbumPref(currentAlbum, di);
				this$0.showTextResource(Strings.set_albumcover_succeed, false);

				// Repaint the current directory.
				this$0.pauseLoader();
				// The loader is paused before the files are listed again.
				this$0.listAlbumFiles(me);

				// Update the controls with the new lock details.
				// Views are touched on the UI thread only.
				this$0.runOnUiThread(new Runnable() {
					// Hiding and then showing the controls rebuilds them with the new cover;
					// hidden controls stay hidden.
					public void run() {
				if (ViewPhotoList.isControlsShown(this$0))
					{
					this$0.hideControls();
					this$0.showControls(); 
					}
					}
				});
				}
			else
				this$0.showTextResource(Strings.err_set_albumcover_from_options, false);
			}
		catch (Exception e1)
			{ 
			AppLog.logError("ViewPhotoList", e1, null);
			this$0.showTextResource(Strings.err_set_albumcover, false);
			}
		}
	}
