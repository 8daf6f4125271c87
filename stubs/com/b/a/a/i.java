package com.b.a.a;

/**
 * Stand-in for the licence-checking library's policy type, under the obfuscated name the app
 * uses. The licence server can't be had, so nothing here decides access: the app's own
 * LicensePolicy is one, handed to the checker {@link e}.
 */
public interface i {
}
