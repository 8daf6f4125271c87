/*
 * Canonicalises equal objects: intern returns the first instance stored for an equal key, held
 * only weakly. When none is held or it was collected, the given key is stored and returned.
 */
package com.privono.lib.util;

import java.lang.ref.WeakReference;
import java.util.WeakHashMap;

final class WeakInterner {
    private WeakHashMap refs = new WeakHashMap() {
        @Override
        public final Object get(Object key) {
            Object ref = super.get(key);
            Object value = (ref == null) ? null : ((WeakReference) ref).get();
            if (value == null) {
                put(key, new WeakReference(key));
            } else {
                key = value;
            }
            return key;
        }
    };

    public final synchronized Object intern(Object key) {
        return refs.get(key);
    }
}
