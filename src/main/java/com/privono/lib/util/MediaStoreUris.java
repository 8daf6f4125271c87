/*
 * Translates between integer media type codes (listed in the class comment), MediaStore content
 * URIs and file URI strings. typeOfUri classifies a URI string into a code, and uriForType turns
 * codes 1 to 8 back into their MediaStore URI. The two conversion methods pair each media code
 * with its thumbnail code. The predicates group codes by kind, and the conversions use the file
 * and unknown predicates to let codes 9 to 13 pass through unchanged.
 */
package com.privono.lib.util;

import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.IOException;

/**
 * Type codes: 1 external image, 2 internal image, 3 external image thumbnail,
 * 4 internal image thumbnail, 5 external video, 6 internal video,
 * 7 external video thumbnail, 8 internal video thumbnail, 9 file image,
 * 10 file video, 11 file image thumbnail, 12 file video thumbnail, 13 unknown.
 */
public final class MediaStoreUris{
	public static final Uri externalImageUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
	public static final Uri internalImageUri = MediaStore.Images.Media.INTERNAL_CONTENT_URI;	
	public static final Uri externalImageThumbUri = MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI;
	public static final Uri internalImageThumbUri = MediaStore.Images.Thumbnails.INTERNAL_CONTENT_URI;
	public static final Uri externalVideoUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
	public static final Uri internalVideoUri = MediaStore.Video.Media.INTERNAL_CONTENT_URI;	
	public static final Uri externalVideoThumbUri = MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI;
	public static final Uri internalVideoThumbUri = MediaStore.Video.Thumbnails.INTERNAL_CONTENT_URI;

	
	/**
	 * Codes outside 1 to 8, including file and unknown types, fall through the switch and give
	 * null.
	 */
	public static final Uri uriForType(int type){
		Uri result = null;
		switch(type){
			case 1:
				result = externalImageUri;
				break;
			case 2:
				result = internalImageUri;
				break;
			case 3:
				result = externalImageThumbUri;
				break;
			case 4:
				result = internalImageThumbUri;
				break;
			case 5:
				result = externalVideoUri;
				break;
			case 6:
				result = internalVideoUri;
				break;
			case 7:
				result = externalVideoThumbUri;
				break;
			case 8:
				result = internalVideoThumbUri;
				break;
		}
		return result;
	}
	
	/**
	 * Maps thumbnail codes to their media code (3→1, 4→2, 7→5, 8→6) and returns file and unknown
	 * codes as given; media codes 1, 2, 5, 6 and any other value throw.
	 */
	public static final int toThumbnailType(int type) throws AlbumConversionException{
		if(type == 3){
			type = 1;
		}
		else if(type == 4){
			type = 2;
		}
		else if(type == 7){
			type = 5;
		}
		else if(type == 8){
			type = 6;
		}
		else if(!isFileType(type) && !isUnknownType(type)){
			throw new AlbumConversionException("Provider Type: " + type + " is not a Thumbnail Type.");
		}
		return type;
	}
	
	/**
	 * Maps media codes 1, 2, 5, 6 to thumbnail codes 3, 4, 7, 8 and lets file and unknown codes
	 * pass; thumbnail codes and values outside 1 to 13 throw.
	 */
	public static final int toProviderType(int type) throws AlbumConversionException{
		if(type == 1){
			type = 3;
		}
		else if(type == 2){
			type = 4;
		}
		else if(type == 5){
			type = 7;
		}
		else if(type == 6){
			type = 8;
		}
		else if(!isFileType(type) && !isUnknownType(type)){
			throw new AlbumConversionException("Provider Type: " + type + " is not a normal provider Type.");
		}
		return type;
	}
	
	/**
	 * Null gives 0, which is outside the code table; any non-null string gets a code from 1 to 13.
	 */
	public static final int typeOfUri(String path){
		if(path == null){
			return 0;
		}
		else{
			path = path.toLowerCase().trim();
			if(path.startsWith("content")){
				// The first prefix that matches decides, so the order of these tests sets the
				// result if one URI string begins another.
				if(path.startsWith(externalImageUri.toString())){
					return 1;
				}
				else if(path.startsWith(internalImageUri.toString())){
					return 2;
				}
				else if(path.startsWith(externalImageThumbUri.toString())){
					return 3;
				}
				else if(path.startsWith(MediaStoreUris.internalImageThumbUri.toString())){
					return 4;
				}
				else if(path.startsWith(externalVideoUri.toString())){
					return 5;
				}
				else if(path.startsWith(internalVideoUri.toString())){
					return 6;
				}
				else if(path.startsWith(externalVideoThumbUri.toString())){
					return 7;
				}
				else if(path.startsWith(internalVideoThumbUri.toString())){
					return 8;
				}
			}
			else if(path.startsWith("file")){
				// These endings are tested before the extension lookup, so such files count as
				// thumbnails (11, 12) rather than as plain images or videos.
				if(path.endsWith("fbi")){
					return 11;
				}
				if(path.endsWith("fbv")){
					return 12;
				}
				int fileTypeId = FileTypeMap.extensionToTypeId(path);
				if(FileTypeMap.isImageType(fileTypeId)){
					return 9;
				}
				if(FileTypeMap.isVideoType(fileTypeId)){
					return 10;
				}
			}
			// Reached by content URIs matching none of the eight prefixes, file paths with no
			// image or video extension, and any other scheme.
			return 13;
		}
	}
	
	public static final int imageProviderType(File f) throws IOException{
		// Short-circuit: removeFromPrimary is called only when removeFromSecondary returns false;
		// either returning true gives the external code, otherwise the internal one.
		if(StorageUtils.removeFromSecondary(f) || StorageUtils.removeFromPrimary(f)){
				return 1;
		}
		else{
			return 2;
		}
	}
	
	public static final int videoProviderType(File f) throws IOException{
		if(StorageUtils.removeFromSecondary(f) || StorageUtils.removeFromPrimary(f)){
				return 5;
		}
		else{
			return 6;
		}
	}
	
	public static final boolean isVideoType(int type){
		return (type == 5 ||
				type == 6 ||
				type == 7 || 
				type == 8 ||
				type == 12 || 
				type == 10);
	}
	
	public static final boolean isImageType(int type){
		return (type == 1 ||
			type == 2 ||
			type == 3 ||
			type == 4 ||
			type == 11 ||
			type == 9);
	}
	
	public static final boolean isInternalType(int type){
		return (type == 6 ||
				type == 2 ||
				type == 8 ||
				type == 4);
	}
	
	public static final boolean isProviderType(int type){
		return (type > 0 && type <= 8);
	}
	
	public static final boolean isFileType(int type){
		return (type >= 9 && type <= 12);
	}
	
	public static final boolean isFileImageType(int type){
		return (type == 9 || type == 10);
	}
	
	public static final boolean isFileThumbnailType(int type){
		return (type == 11 || type == 12);
	}
	
	public static final boolean isUnknownType(int type){
		return (type == 13);
	}
	
}
