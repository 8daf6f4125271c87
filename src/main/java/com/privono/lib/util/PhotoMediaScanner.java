/*
 * Hands a list of file paths to Android's media scanner and reports on it through an optional
 * Handler. The constructor checks the list, posts a start message with the file count and
 * connects; onMediaScannerConnected then queues every path, and each onScanCompleted bumps the
 * scanned count and posts progress. When scanned plus failed reaches the list size, the connection
 * is dropped and a done message carries the number scanned.
 */
package com.privono.lib.util;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Handler;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public final class PhotoMediaScanner implements MediaScannerConnection.MediaScannerConnectionClient {
    private MediaScannerConnection scannerConnection;
    private final ArrayList<String> files;
    private Handler handler;
    private int startWhat = -1;
    private int progressWhat = -1;
    private int doneWhat = -1;

    private AtomicInteger scannedCount = new AtomicInteger(0);
    private AtomicInteger failedCount = new AtomicInteger(0);

    public PhotoMediaScanner(Context context, ArrayList<String> files,
                             Handler handler, int startWhat, int progressWhat, int doneWhat) throws AlbumConversionException {
        this.files = files;
        this.handler = handler;
        this.startWhat = startWhat;
        this.progressWhat = progressWhat;
        this.doneWhat = doneWhat;
        // A null or empty list throws before any message is posted or any connection is opened.
        if (this.files == null || this.files.size() <= 0)
            throw new AlbumConversionException("No files to scan.");
        if (this.handler != null)
            PhotoUtil.sendIntMessage(handler, this.startWhat, "numFiles", this.files.size());
        this.scannerConnection = new MediaScannerConnection(context, this);
        this.scannerConnection.connect();
    }

    @Override
    public final void onMediaScannerConnected() {
        for (String path : this.files) {
            try {
                this.scannerConnection.scanFile(path, null);
            } catch (Exception ex) {
                // A path whose scanFile call throws gets no completion callback, so it is counted
                // here to let the finish check in onScanCompleted still reach the list size.
                failedCount.getAndIncrement();
                AppLog.logDebug("PhotoMediaScannerClient", ex, null);
            }
        }
    }

    @Override
    public final void onScanCompleted(String path, Uri uri) {
        this.scannedCount.getAndIncrement();
        if (this.handler != null)
            PhotoUtil.sendIntMessage(handler, this.progressWhat, "progress", this.scannedCount.get());
        // Example: 5 files, one failed to queue; the fourth completion makes 4 + 1 >= 5, so the
        // scanner disconnects and the done message reports 4.
        if ((this.scannedCount.get() + this.failedCount.get()) >= this.files.size()) {
            this.disconnectScanner();
            if (this.handler != null)
                PhotoUtil.sendIntMessage(this.handler, this.doneWhat, "numFiles", this.scannedCount.get());
        }
    }

    public final int getPendingCount() {
        return this.files.size() - this.scannedCount.get() - this.failedCount.get();
    }

    public final void disconnectScanner() {
        try {
            if (this.scannerConnection != null && this.scannerConnection.isConnected())
                this.scannerConnection.disconnect();
        } catch (Exception ex) {
            AppLog.logError("PhotoMediaScannerClient", ex, null);
        }
    }
}
