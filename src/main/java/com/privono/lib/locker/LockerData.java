package com.privono.lib.locker;

import com.privono.digest.Digests;
import com.privono.lib.util.AlbumConversionException;
import com.privono.lib.util.AppLog;
import com.privono.lib.util.StorageUtils;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Holds the password and recovery answer hashes of the locker, and reads
 * and serialises them.
 */
public final class LockerData {
	
	private static final int MD5_LENGTH = 16;
	private static final int SHA256_LENGTH = 32;
	
	private static final int FILE_SIZE_BUFFER  = 512;
	
	private int version;
	private int flags;
	private byte[] passwordHash;
	private int salt;
	private long timestamp;
	private byte[] answerHash;
	
	// A transient variable for keeping track of whether the locker is locked
	private boolean locked = false;
	
	public LockerData(File file) throws ChecksumException, IOException {
		ByteBuffer buffer = StorageUtils.readFileBytes(file);
		byte[] dataBytes = new byte[FILE_SIZE_BUFFER];
		byte[] checksumBytes = new byte[MD5_LENGTH];
		buffer.get(dataBytes);
		buffer.get(checksumBytes);
		
		ByteBuffer dataBuffer = ByteBuffer.wrap(dataBytes);
		byte[] calculateChecksum = Digests.md5(dataBytes);
		if (!Arrays.equals(checksumBytes, calculateChecksum)) {
			throw new ChecksumException("Checksum does not match, file: " + file);
		}
		
		version = dataBuffer.getInt();
		flags = dataBuffer.getInt();
		passwordHash = new byte[SHA256_LENGTH];
		dataBuffer.get(passwordHash);
		salt = dataBuffer.getInt();
		timestamp = dataBuffer.getLong();
		answerHash = new byte[SHA256_LENGTH];
		dataBuffer.get(answerHash);
	}
	
	/**
	 * Initialises a locker data using the provided password and salt. Calling this
	 * contructor will create an empty answer entry.
	 * @param password
	 * @param salt
	 * @throws AlbumConversionException
	 */
	public LockerData(String password, int salt) throws AlbumConversionException {
		boolean validState = (password != null) && !(password != null & password.trim().length() <= 0); 
		if (!validState) {
			throw new AlbumConversionException("Password must not be null or empty.");
		}
		
		this.version = 1;
		this.flags = 1;
		this.passwordHash = hashWithSalt(password.trim(), salt);
		this.salt = salt;
		this.timestamp = 0L;
		this.answerHash = new byte[SHA256_LENGTH];
	}
	
	/**
	 * Combine the string with the salt, and then hash the salted string using
	 * the SHA-256 algorithm.
	 * @param value
	 * @param salt
	 * @return
	 */
	private static byte[] hashWithSalt(String value, int salt) {
		String input = value + salt;
		byte[] result = Digests.sha256(input);
		return result;
	}
	
	/**
	 * Return true if the string matches the stored password.
	 * @param input
	 * @return
	 */
	public synchronized boolean checkPassword(final String input) {
		boolean matched = false;
		
		try {
			if (input != null) {
				byte[] hash = hashWithSalt(input.trim(), salt);
				matched = Arrays.equals(passwordHash, hash);
			}
		} catch (Exception ex) {
			AppLog.logError("LockerData", ex, null);
		}
		
		return matched;
	}
	
	/**
	 * Return true if the string matches the stored recovery answer, normalised as setAnswer
	 * stores it (spaces removed, lower case).
	 */
	public synchronized boolean checkAnswer(final String input) {
		return input != null && Arrays.equals(answerHash,
				hashWithSalt(input.replaceAll(" ", "").toLowerCase(), salt));
	}
	
	/**
	 * Converting the password, salt and answer into a single byte array, then
	 * calculate the MD5 digest of the buffer.
	 * @return the serialised data followed by its checksum
	 */
	public synchronized byte[] serialize() {
		byte[] result;
		
		ByteBuffer dataBuffer = ByteBuffer.allocate(FILE_SIZE_BUFFER);
		dataBuffer.putInt(version);
		dataBuffer.putInt(flags);
		dataBuffer.put(passwordHash);
		dataBuffer.putInt(salt);
		dataBuffer.putLong(timestamp);
		dataBuffer.put(answerHash);
		
		// Appending with the checksum and return as the result
		byte[] dataBytes = dataBuffer.array();
		byte[] checksum = Digests.md5(dataBytes);
		result = new byte[dataBytes.length + checksum.length];
		System.arraycopy(dataBytes, 0, result, 0, dataBytes.length);
		System.arraycopy(checksum, 0, result, dataBytes.length, checksum.length);
		
		return result;
	}
	
	public synchronized void setAnswer(String value) throws AlbumConversionException {
		boolean validState = (value != null) && !(value != null & value.trim().length() <= 0);
		if (!validState) {
			throw new AlbumConversionException("Answer must not be null or empty.");
		}
		
		// Remove all spaces and lower the case of the answer before hashing it
		String answer = value != null ? value.replaceAll(" ", "").toLowerCase() : value;
		this.answerHash = hashWithSalt(answer, salt);
	}

	public synchronized void setPassword(String value) throws AlbumConversionException {
		boolean validState = (value != null) && !(value != null & value.trim().length() <= 0);
		if (!validState) {
			throw new AlbumConversionException("Password must not be null or empty.");
		}
		
		this.passwordHash = hashWithSalt(value.trim(), salt);
	}

	public synchronized int getSalt() {
		return salt;
	}
	
	public synchronized boolean isLocked() {
		return locked;
	}
	
	/**
	 * Set the locked flag.
	 */
	public synchronized void lock() {
		locked = true;
	}

}
