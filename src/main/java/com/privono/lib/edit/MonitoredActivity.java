package com.privono.lib.edit;

import android.app.Activity;

import java.util.ArrayList;

/**
 * An Activity that tells its registered listeners when it starts, stops and is destroyed, so
 * work it started (such as EditUtils.runWithProgress) can follow its life cycle.
 */
public class MonitoredActivity extends Activity {

    private final ArrayList<LifeCycleListener> mListeners = new ArrayList<LifeCycleListener>();

    /**
     * Receives the activity's life-cycle events; each method does nothing unless overridden.
     */
    public static class LifeCycleListener {
        public void onActivityDestroyed() {
        }

        public void onActivityStarted() {
        }

        public void onActivityStopped() {
        }
    }

    public final void addLifeCycleListener(LifeCycleListener listener) {
        if (!mListeners.contains(listener)) mListeners.add(listener);
    }

    public final void removeLifeCycleListener(LifeCycleListener listener) {
        mListeners.remove(listener);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A copy, since a listener removes itself while it is told
        for (LifeCycleListener listener : new ArrayList<LifeCycleListener>(mListeners)) {
            listener.onActivityDestroyed();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        for (LifeCycleListener listener : new ArrayList<LifeCycleListener>(mListeners)) {
            listener.onActivityStarted();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        for (LifeCycleListener listener : new ArrayList<LifeCycleListener>(mListeners)) {
            listener.onActivityStopped();
        }
    }
}
