/*
 * Opens the metadata editor for the last image shown. It creates the image item, finds the file
 * name, and loads any saved metadata record by name, size and provider type. It then sends the
 * handler message 27 with a bundle of arguments. Every failure, including an unsupported type or
 * an empty reference, is logged and reported as message 6 with the edit-metadata error.
 */
package com.privono.lib.viewer;

import android.os.Bundle;

import com.privono.lib.ResourceIds.Strings;
import com.privono.lib.album.ImageData;
import com.privono.lib.album.Record;
import com.privono.lib.util.AlbumConversionException;
import com.privono.lib.util.AlbumMetaData;
import com.privono.lib.util.AppLog;
import com.privono.lib.util.MediaStoreUris;
import com.privono.lib.util.PhotoUtil;
import com.privono.lib.util.UriUtil;

import java.io.File;

final class ViewPhotoList$77 implements Runnable 
	{ 
	final ViewPhotoList this$0;

	ViewPhotoList$77(ViewPhotoList viewphotolist) 
		{ this$0 = viewphotolist; }

	@Override
	public final void run()
		{	
		try {
			PhotoRenderer pr = this$0.photoView.getLastImage();
			int bucketId = pr.getPageIndex();
			String sdPath = pr.getUri();
			int providerType = pr.getSourceType();

			// Needs an image provider type plus either a positive page index or a uri. Anything
			// else is thrown so it shares the error path below.
			if (MediaStoreUris.isImageType(providerType) && 
					(bucketId > 0 || sdPath != null))
				{
				// A null result from createItem throws on the next line and is reported through the
				// catch below.
				ImageData di = (ImageData)this$0.photoAdapter.createItem(sdPath, bucketId, providerType);

				File fi = null;
				// File-type items carry their location in the uri, which is turned into a path;
				// others use filePath. Only the name is kept.
				if (MediaStoreUris.isFileType(providerType))
					fi = new File(UriUtil.fileUriToPath(di.uri, true));
				else
					fi = new File(di.filePath);
				String name = fi.getName();
				long size = di.size;

				// Load any auxiliary details, if available.
				Record rec = AlbumMetaData.loadMetaRecord(name, size, providerType);

				// Send in a bundle of arguments.
				Bundle b = new Bundle();
				b.putInt("dialog_type", 16);
				b.putInt("panel_type", 1);
				b.putString("filename", name);
				b.putLong("filesize", size);
				b.putInt("image_id", di.itemId);
				b.putString("uri", di.uri);
				b.putInt("provider_type", di.sourceType);
				// A saved record takes precedence; its path field supplies the description.
				b.putString("title", rec == null ? di.title : rec.title);
				b.putString("desc", rec == null ? di.description : rec.path);
				PhotoUtil.sendBundleMessage(this$0.handler, 27, b, 0);
				}
			else
				throw new AlbumConversionException("Invalid image id or provider type.");
			}
		catch (Exception e1)
			{ 
			AppLog.logError("ViewPhotoList", e1, null);
			PhotoUtil.sendStringMessage(this$0.handler, 6, 
					this$0.getString(Strings.err_edit_metadata));
			}
		}
	}
