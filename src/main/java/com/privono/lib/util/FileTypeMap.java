/*
 * Maps file extensions, matched case-insensitively, to numeric type ids and MIME types, filled
 * once by the static block. Ids 21–28 count as video and 31–36 as image, with 28 and 36 marking
 * the locker kinds. isMediaFile excludes the locker kinds, and mimeTypeOf looks through them to
 * the underlying extension.
 */
package com.privono.lib.util;

import java.util.HashMap;

/**
 * Mapping between file extension and media type.
 */
public final class FileTypeMap {

    private static HashMap<String, TypeEntry> extensionEntries = new HashMap<String, TypeEntry>();
    
    /**
     * Reverse map from MIME type to id; when several extensions share a MIME type the last one
     * registered wins, so "video/mp4" maps to 22, not 21.
     */
    private static HashMap<String, Integer> mimeTypeIds = new HashMap<String, Integer>();
    
    public static final class TypeEntry {
        public int typeId;
        public String mimeType;
        TypeEntry(int typeId, String mimeType) {
            this.typeId = typeId;
            this.mimeType = mimeType;
        }
    }
    
    static {
        // video types
        register("MP4", 21, "video/mp4");
        register("M4V", 22, "video/mp4");
        register("3GP", 23, "video/3gpp");
        register("3GPP", 23, "video/3gpp");
        register("3G2", 24, "video/3gpp2");
        register("3GPP2", 24, "video/3gpp2");
        register("AVI", 27, "video/avi");
        // image types
        register("JPG", 31, "image/jpeg");
        register("JPEG", 31, "image/jpeg");
        register("GIF", 32, "image/gif");
        register("PNG", 33, "image/png");
        register("BMP", 34, "image/x-ms-bmp");
        register("WBMP", 35, "image/vnd.wap.wbmp");
        // fishbowl locker image/video types
        register("fbi".toUpperCase(), 36, "image/fishbowl.locker");
        register("fbv".toUpperCase(), 28, "video/fishbowl.locker");
    }
    
    private static void register(String extension, int typeId, String mimeType) {
        // Keys are stored upper case because lookups upper-case the extension before matching.
        extensionEntries.put(extension, new TypeEntry(typeId, mimeType));
        mimeTypeIds.put(mimeType, typeId);
    }
    
    public static boolean isVideoType(int typeId) {
        return typeId >= 21 && typeId <= 28;
    }
    
    public static boolean isImageType(int typeId) {
        return typeId >= 31 && typeId <= 36;
    }
    
    public static boolean isVideoFile(String filePath) {
        return isVideoType(extensionToTypeId(filePath));
    }
    
    public static boolean isJpegType(int typeId) {
        return typeId == 31;
    }
    
    public static boolean isLockerType(int typeId) {
        return typeId == 36 || typeId == 28;
    }
    
    public static boolean isLockerFile(String filePath) {
        return isLockerType(extensionToTypeId(filePath));
    }
    
    public static boolean isMediaFile(String filePath) {
        int typeId = extensionToTypeId(filePath);
        return (isImageType(typeId) || isVideoType(typeId)) && !isLockerType(typeId);
    }

    public static int extensionToTypeId(String filePath) {
        // Only the text after the last dot is used, upper-cased: "photo.jpeg" gives "JPEG" and so
        // 31. A name without a dot, or with an unregistered extension, gives -1.
        int pos = filePath.lastIndexOf(".");
        if (pos < 0) {
            return -1;
        } else {
            TypeEntry entry = extensionEntries.get(filePath.substring(pos + 1).toUpperCase());
            return entry != null ? entry.typeId : -1;
        }
    }

    public static String mimeTypeOf(String filePath) {
        // Locker extensions are stripped and the next extension is tried. For "clip.mp4.fbv", FBV
        // is a locker type, so "clip.mp4" is checked and "video/mp4" is returned. An unknown or
        // missing extension returns null.
        while (true) {
            int pos = filePath.lastIndexOf(".");
            if (pos < 0) {
                return null;
            }
            TypeEntry entry = extensionEntries.get(filePath.substring(pos + 1).toUpperCase());
            if (entry == null) {
                return null;
            } else if (isLockerType(entry.typeId)) {
                // move backward to find a real extension
                filePath = filePath.substring(0, pos);
                continue;
            } else {
                return entry.mimeType;
            }
        }
    }
}
