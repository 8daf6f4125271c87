/*
 * Saves edited metadata for one image and reports the outcome through handler message 6. File-type
 * sources are saved straight to the metadata store. Other sources first update the title in the
 * adapter, and the record is saved only if that update changed at least one row. On success the
 * last image is reloaded on a new thread and the save is counted in the stats.
 */
package com.privono.lib.viewer;

import com.privono.lib.ResourceIds.Strings;
import com.privono.lib.album.Record;
import com.privono.lib.util.AlbumMetaData;
import com.privono.lib.util.AppLog;
import com.privono.lib.util.MediaStoreUris;
import com.privono.lib.util.PhotoUtil;
import com.privono.photo.metadata.AppStatsManager;

final class ViewPhotoList$80 implements Runnable 
	{ 
	final ViewPhotoList this$0;
	private final int sourceType;
	private final String name;
	private final long size;
	private final Record rec;
	private final int position;

	ViewPhotoList$80(ViewPhotoList viewphotolist, 
			int providerType, String name, long size, Record rec, int position) 
		{ 
		this$0 = viewphotolist; 
		this.sourceType = providerType;
		this.name = name;
		this.size = size;
		this.rec = rec;
		this.position = position;
		}
 
	@Override
	public final void run()
		{	
		try {
			boolean result = false;
			if (MediaStoreUris.isFileType(sourceType))
				 result = AlbumMetaData.saveMetaRecord(name, size, sourceType, rec.title, rec.path);
			else
				{
				// A zero count leaves result false, so nothing is saved and the error message is
				// sent.
				if (this$0.photoAdapter.updateTitle(position, sourceType, rec.title) > 0)
					result = AlbumMetaData.saveMetaRecord(name, size, sourceType, rec.title, rec.path); 
				}

			if (result)
				{
				PhotoUtil.sendStringMessage(this$0.handler, 6, 
						this$0.getString(Strings.metadata_panel_save_success));

				// Update the view with the changed bitmap metadata.
				PhotoUtil.runOnNewThread(new Runnable()
					{
					@Override
					public final void run()
						{
						// The reload runs off this thread, so the success message does not wait
						// for it.
						if (this$0.photoView != null)
							this$0.photoView.reloadLast();
						}
					});

				AppStatsManager.recordSaveMetadata();
				}
			else
				PhotoUtil.sendStringMessage(this$0.handler, 6, 
						this$0.getString(Strings.err_save_metadata));
			}
		catch (Exception e1)
			{ AppLog.logError("ViewPhotoList", e1, null); }
		}
	}
