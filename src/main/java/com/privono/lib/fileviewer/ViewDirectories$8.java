package com.privono.lib.fileviewer;

import android.view.View;

import java.io.File;

/**
 * Click listener that reads a File from the clicked view's tag.
 */
final class ViewDirectories$8 implements View.OnClickListener {

    final ViewDirectories directories;

    ViewDirectories$8(ViewDirectories x0) {
        directories = x0;
    }

    @Override
    public final void onClick(View v) {
        try {
            File file = (File) v.getTag();
            File parent = file.getParentFile();
            String name = parent != null ? parent.getName() : null;
            // Passes the file and its parent folder's name, or null when there is no parent. Any
            // error, such as a missing or non-File tag, is ignored.
            ViewDirectories.access$1700(directories, file, name);
        } catch (Exception e) {
            // Ignore
        }
    }
}
