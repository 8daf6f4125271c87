package com.privono.lib.util;

import android.net.Uri;

public final class UriUtil {
	
	public static String uriToString(Uri uri){
		if(uri != null){
			return uri.toString();
		}
		else return null;
	}
	
	public static int getBucketId(String path) {
		int result = 0;
		try{
			//content://media/external/images/media/2626?bucketId=0
			if(path.startsWith("content") && path.contains("images/media")){
				// Parses everything after ?bucketId= (10 characters); a null path or a non-numeric
				// value is caught, logged and gives 0.
				int bucketSeperator = path.lastIndexOf("?bucketId=");
				if(bucketSeperator > 0){
					result = Integer.parseInt(path.substring(bucketSeperator + 10));
				}
			}
		}
		catch(Exception e){
			AppLog.logError("URIUtil", e, null);
		}
		return result;
	}
	
	public static String toFileUri(String path){
		StringBuffer buff = new StringBuffer("file://");
		buff.append(Uri.encode(path, "/:"));
		return buff.toString();
	}
	
	public static String buildFileUri(String dir, String filename){
		StringBuffer buff = new StringBuffer("file://");
		buff.append(dir).append("/").append(filename);
		return Uri.encode(buff.toString(), "/:");
	}
	
	public static String fileUriToPath(String uri, boolean isEncoded){
		if(uri != null && uri.toLowerCase().startsWith("file://")){
			//7 is the length of "file://"
			if(isEncoded){
				return Uri.decode(uri.substring(7));
			}
			else{
				return uri.substring(7);
			}
		}
		else return null;
	}
	
	public static String fileUriToName(String uri){
		if(uri != null && uri.toLowerCase().startsWith("file://")){
			// Takes the text after the last slash and decodes it.
			int indexName = uri.lastIndexOf("/") + 1;
			return Uri.decode(uri.substring(indexName));
		}
		else return null;
	}
	
}
