/*
 * Accepts a file name when it starts with the base prefix built from sort order, caption height,
 * orientation and padding, but not with the full prefix. The full prefix appends "3_", zoom mode,
 * screen width and height, the two size values and the tablet flag. For sortOrder 1, caption 20,
 * portrait and padding 4, the base prefix is "p-1_20_p_4_".
 */
package com.privono.lib.util;

import java.io.File;
import java.io.FilenameFilter;

final class CacheNameFilter implements FilenameFilter {

    private final String prefix;
    private final String prefix2;

    public CacheNameFilter(int sortOrder, int popupCaptionHeight,
            boolean portrait, int paddingAllHoriz, int zoomMode, int screenWidth, int screenHeight,
            int x_size_horiz, int y_size_horiz, boolean isTablet) {
        StringBuffer sb = new StringBuffer();
        sb.append("p-").append(sortOrder).append("_");
        sb.append(popupCaptionHeight).append("_");
        sb.append(portrait ? "p" : "l").append("_");
        sb.append(paddingAllHoriz).append("_");
        prefix = sb.toString();
        StringBuffer sb2 = new StringBuffer();
        sb2.append(sb.toString());
        sb2.append("3_");
        sb2.append(zoomMode).append("_");
        sb2.append(screenWidth).append("_");
        sb2.append(screenHeight).append("_");
        sb2.append(x_size_horiz).append("_");
        sb2.append(y_size_horiz).append("_");
        prefix2 = sb2.append(isTablet ? "1" : "0").toString();
    }

    @Override
    public final boolean accept(File directory, String filename) {
        return filename.startsWith(prefix) && !filename.startsWith(prefix2);
    }
}
