/*
 * Saves an edited album name and tag through AlbumMetaData for the album at the stored index. The
 * target folder is the parent of an item created from the album's lock fields. After a successful
 * save the in-memory album state is updated, then a success or error message goes to the handler
 * as message 6.
 */
package com.privono.lib.viewer;

import com.privono.lib.ResourceIds.Strings;
import com.privono.lib.album.AlbumState;
import com.privono.lib.album.MediaItem;
import com.privono.lib.album.Record;
import com.privono.lib.util.AlbumMetaData;
import com.privono.lib.util.AppLog;
import com.privono.lib.util.PhotoUtil;
import com.privono.photo.metadata.AppStatsManager;

import java.io.File;

final class ViewPhotoList$81 implements Runnable 
	{ 
	final ViewPhotoList this$0;
	private final int albumIndex;
	private final Record rec;

	ViewPhotoList$81(ViewPhotoList viewphotolist, int albumIndex, Record rec) 
		{ 
		this$0 = viewphotolist; 
		this.albumIndex = albumIndex;
		this.rec = rec;
		}
 
	@Override
	public final void run()
		{
		try {
			boolean result = false;
			AlbumState albumState = this$0.photoAdapter.getAlbumAt(albumIndex);
			// The item is used only for the folder of its file path.
			MediaItem di = this$0.photoAdapter.createItem(
					albumState.lockToken, albumState.lockLevel, albumState.lockMode);

			// Save the changed metadata.
			File fi = new File(di.filePath);
			if (AlbumMetaData.saveAlbumEntry(albumIndex, rec.title, rec.path, fi.getParentFile()))
				{
				// In-memory fields change only after the stored entry is written, so a failed save
				// leaves the old name and tag in place.
				albumState.name = rec.title;
				albumState.tag = rec.path;
				result = true;
				}
			
			if (result)
				{
				PhotoUtil.sendStringMessage(this$0.handler, 6, 
						this$0.getString(Strings.metadata_panel_save_success));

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
