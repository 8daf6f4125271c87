/*
 * Marks the last image shown in the photo view and switches the view into multi-select. It looks
 * the image up with a key built from its provider type, page index and uri. On a match it turns
 * multi-select on and sends message 0 after 50 ms. Otherwise, or on an exception, it sends message
 * 6 with the mark-image error text.
 */
package com.privono.lib.viewer;

import com.privono.lib.ResourceIds.Strings;
import com.privono.lib.util.AppLog;
import com.privono.lib.util.MediaStoreUris;
import com.privono.lib.util.PhotoUtil;

final class ViewPhotoList$10 implements Runnable 
	{ 
	final ViewPhotoList this$0;

	ViewPhotoList$10(ViewPhotoList viewphotolist) 
		{ this$0 = viewphotolist; }

	@Override
	public final void run()
		{
		try {
			PhotoRenderer pr = this$0.photoView.getLastImage();
			int bucketId = pr.getPageIndex();
			String sdPath = pr.getUri();
			int providerType = pr.getSourceType();
			
			if (bucketId > 0 || sdPath != null)
				{
				ViewState vs = new ViewState();
				// ViewState is used as a lookup key here: type holds the provider type, id the
				// page index, and photoRef the uri.
				vs.type = MediaStoreUris.toProviderType(providerType);
				vs.id = bucketId;
				vs.photoRef = sdPath;
				
				if (this$0.photoView.containsItem(vs))
					{
					this$0.photoView.setMultiSelect(true);
					this$0.photoView.setMultiSelectStarted(true);
					
					// Returning here skips the error message at the end, which every other path
					// reaches.
					PhotoUtil.sendDelayedMessage(this$0.handler, 50, 0);
					return;
					}
				}
			}
		catch (Exception e1)
			{ AppLog.logError("ViewPhotoList", e1, null); }

		PhotoUtil.sendStringMessage(this$0.handler, 6, 
				this$0.getString(Strings.mark_image_error));
		}
	}
