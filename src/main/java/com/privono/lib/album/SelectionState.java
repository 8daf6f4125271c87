/*
 * Records a user's selection: a select-all flag, a list of files appended one at a time, and a
 * names list that stays null until setNames. Nothing is synchronized, and the getters return the
 * lists themselves rather than copies.
 */
package com.privono.lib.album;

import java.io.File;
import java.util.ArrayList;

public final class SelectionState {

    private boolean selectAll = false;
    private ArrayList<File> files = new ArrayList<File>();
    private ArrayList<String> names;

    public final void setSelectAll(boolean selectAll) {
        this.selectAll = selectAll;
    }

    public final boolean isSelectAll() {
        return this.selectAll;
    }

    public final void addFile(File f) {
        this.files.add(f);
    }

    public final ArrayList<File> getFiles() {
        return this.files;
    }

    public final ArrayList<String> getNames() {
        return this.names;
    }

    public final void setNames(ArrayList<String> names) {
        this.names = names;
    }

}
