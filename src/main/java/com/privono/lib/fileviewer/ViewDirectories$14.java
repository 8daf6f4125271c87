package com.privono.lib.fileviewer;

import android.content.DialogInterface;
import android.view.KeyEvent;

/**
 * Dialog key listener that consumes only the first press of key code 84 and lets every other key
 * through.
 */
final class ViewDirectories$14 implements DialogInterface.OnKeyListener {

    final ViewDirectories outer;

    ViewDirectories$14(ViewDirectories directories) {
        outer = directories;
    }

    @Override
    public final boolean onKey(DialogInterface dialog, int keycode, KeyEvent event) {
        return keycode == 84 && event.getRepeatCount() == 0;
    }
}
