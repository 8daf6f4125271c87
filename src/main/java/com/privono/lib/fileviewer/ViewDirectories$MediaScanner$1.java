package com.privono.lib.fileviewer;

import com.privono.lib.util.FileTypeMap;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Filename filter that accepts media file names and, ignoring case, ".nomedia". The directory
 * argument is not used.
 */
final class ViewDirectories$MediaScanner$1 implements FilenameFilter {

    final ViewDirectories.MediaScanner outer;

    ViewDirectories$MediaScanner$1(ViewDirectories.MediaScanner scanner) {
        outer = scanner;
    }

    @Override
    public final boolean accept(File dir, String name) {
        return FileTypeMap.isMediaFile(name) || name.equalsIgnoreCase(".nomedia");
    }
}
