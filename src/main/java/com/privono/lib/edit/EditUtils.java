package com.privono.lib.edit;

import android.app.ProgressDialog;
import android.os.Handler;

import java.io.Closeable;

public final class EditUtils {

    /**
     * A null argument does nothing. Any Throwable from close(), Errors included, is discarded.
     */
    public static void closeQuietly(Closeable closeable) {
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (Throwable t) {
            // ignore
        }
    }


    /**
     * Shows an indeterminate, non-cancelable dialog on the calling thread, then runs job on a new
     * thread. Cleanup runs on handler's thread, which must be the thread that owns the dialog.
     */
    public static void runWithProgress(MonitoredActivity mActivity, String message, Runnable job, Handler handler) {
        // show a progress dialog
        ProgressDialog dialog = ProgressDialog.show(mActivity, null, message, true, false);
        // do the hard work in a background thread
        new Thread(new ProgressTask(mActivity, job, dialog, handler)).start();
    }

    /**
     * This task runs a Runnable in a background thread and
     * free a dialog upon completion.
     */
    private static final class ProgressTask extends MonitoredActivity.LifeCycleListener implements Runnable {

        private final MonitoredActivity mActivity;
        private final ProgressDialog mDialog;
        private final Runnable mJob;
        private final Handler mHandler;
        /**
         * Runs either from the handler after the job ends or directly when the activity is
         * destroyed. The dialog is dismissed only if it still has a window.
         */
        private final Runnable mCleanupRunner = new Runnable() {
            @Override
            public final void run() {
                // unregister from the activity and dismiss the dialog if it is still shown
                mActivity.removeLifeCycleListener(ProgressTask.this);
                if (mDialog.getWindow() != null) mDialog.dismiss();
            }
        };

        public ProgressTask(MonitoredActivity activity, Runnable job, ProgressDialog dialog, Handler handler) {
            mActivity = activity;
            mDialog = dialog;
            mJob = job;
            // Registers before the thread starts, so stop and start events during the job already
            // hide and show the dialog.
            mActivity.addLifeCycleListener(this);      // hide and show the dialog along with the activity
            mHandler = handler;
        }

        @Override
        public final void run() {
            try {
                mJob.run();
            } finally {
                // Posted in finally, so the dialog also goes away when the job throws.
                mHandler.post(mCleanupRunner); // clean up on the handler's thread
            }
        }

        /**
         * Called to inform the listener that the activity has been destroyed.
         */
        @Override
        public final void onActivityDestroyed() {
            // Runs cleanup at once and drops any posted copy, so it does not run a second time
            // after destruction.
            mCleanupRunner.run();
            mHandler.removeCallbacks(mCleanupRunner);
        }

        /**
         * Called to inform the listener that the activity has been stopped; hides the dialog.
         */
        @Override
        public final void onActivityStopped() {
            mDialog.hide();
        }

        /**
         * Called to inform the listener that the activity has been started; shows the dialog again.
         */
        @Override
        public final void onActivityStarted() {
            mDialog.show();
        }
    }

}
