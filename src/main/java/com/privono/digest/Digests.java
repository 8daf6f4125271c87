/*
 * Computes MD5, SHA-1 and SHA-256 hashes through java.security.MessageDigest, taking a new digest
 * instance on every call so no digest state is shared between calls. sha256 hashes the string's
 * UTF-8 bytes from Charsets.encode.
 */
package com.privono.digest;

import com.privono.codec.Charsets;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class Digests {

	private static MessageDigest getDigest(String algorithm) {
	    try {
	        return MessageDigest.getInstance(algorithm);
	    } catch (NoSuchAlgorithmException e) {
	        // Only the message survives; the NoSuchAlgorithmException itself is not kept as the
	        // cause.
	        throw new RuntimeException(e.getMessage());
	    }
	}

	public static byte[] md5(byte[] bytes) {
		return getDigest("MD5").digest(bytes);
	}

    public static byte[] sha1(byte[] bytes){
        // "SHA" is the standard JCA algorithm name for SHA-1.
        return getDigest("SHA").digest(bytes);
    }

	public static byte[] sha256(String value) {
		byte[] bytes = Charsets.encode(value, "UTF-8");
		return getDigest("SHA-256").digest(bytes);
	}

}
