package com.privono.lib.fileviewer;

/**
 * Runnable that calls fullScroll with direction 66 on the outer pathScroller.
 */
final class ViewDirectories$9 implements Runnable {

    final ViewDirectories directories;

    ViewDirectories$9(ViewDirectories x0) {
        directories = x0;
    }

    @Override
    public final void run() {
        directories.pathScroller.fullScroll(66);
    }
}
