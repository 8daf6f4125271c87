package com.privono.lib.fileviewer;

import android.content.DialogInterface;

import com.privono.lib.ResourceIds;
import com.privono.lib.util.AppLog;

/**
 * Dialog cancel handler that stops any active scan, reports how many files it had counted, and
 * cancels the scan task.
 */
final class ViewDirectories$2 implements DialogInterface.OnCancelListener {

    final ViewDirectories outer;

    ViewDirectories$2(ViewDirectories directories) {
        outer = directories;
    }

    @Override
    public final void onCancel(DialogInterface p_di) {
        try {
            if (outer.activeScan != null) {
                outer.activeScan.cancel();
                // The file count is read for the message before activeScan is cleared.
                // cancel(true) also interrupts the task's thread if it is running.
                outer.showMessage(outer.getString(ResourceIds.Strings.scan_cancelled, outer.activeScan.getFileCount()), false);
                outer.activeScan = null;
            }
            if (outer.scanTask != null && !outer.scanTask.isCancelled()) {
                outer.scanTask.cancel(true);
            }
        } catch (Exception e) {
            AppLog.logError("ViewDirectories", e, null);
        }
    }
}
