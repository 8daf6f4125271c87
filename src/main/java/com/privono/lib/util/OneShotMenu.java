package com.privono.lib.util;

import android.view.Menu;

/**
 * Holds a menu that is handed out only once.
 */
public final class OneShotMenu {
    
    private Menu menu = null;
    
    private int callCount = 0;
    
    /**
     * The first menu stored is kept and later ones are ignored. On SDK 13 or lower nothing is
     * stored, so takeMenu returns null.
     */
    public synchronized void setMenu(Menu menu) {
        if (this.menu != null) {
            return;
        }
        if (PhotoSettings.getSdkVersion() > 13) {
            this.menu = menu;
        }
    }
    
    public synchronized Menu takeMenu() {
        // The count rises on every call, so only the first call can return the menu, even if it is
        // still null then.
        if (callCount++ > 0) {
            // give only once
            return null;
        }
        return menu;
    }
}
