/*
 * Converts between strings and byte arrays in a named character set, passing a null input straight
 * through as a null result in both directions. An unsupported charset name is turned by
 * charsetError into an unchecked IllegalStateException, so callers never have to catch the checked
 * exception.
 */
package com.privono.codec;

import java.io.UnsupportedEncodingException;

public final class Charsets {

    public static byte[] encode(String s, String charsetName) {
        byte[] bytes = null;

        try {
            bytes = (s == null) ? null : s.getBytes(charsetName);
        } catch (UnsupportedEncodingException e) {
            throw charsetError(charsetName, e);
        }

        return bytes;
    }

    private static IllegalStateException charsetError(String charsetName, UnsupportedEncodingException e) {
        // The message joins the charset name with the caught exception's toString, so the original
        // exception type stays visible in the text.
        return new IllegalStateException(charsetName + ": " + e);
    }

    public static String decode(byte[] b, String charsetName) {
        String str = null;

        try {
            str = (b == null) ? null : new String(b, charsetName);
        } catch (UnsupportedEncodingException e) {
            throw charsetError(charsetName, e);
        }

        return str;
    }

}
