package com.privono.lib.util;

import android.content.Context;

/**
 * Creates the licence store object for a context.
 */
public final class CacheStores {

	/**
	 * A LicensePolicy on the record that LockStore names.
	 */
	public static com.b.a.a.i create(Context context) {
		return new LicensePolicy(context, LockStore.readKey(context));
	}
}
