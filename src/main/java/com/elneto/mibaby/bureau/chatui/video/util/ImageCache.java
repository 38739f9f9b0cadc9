/*
 * Derives a file name for disk storage from any cache key by hashing it.
 */
package com.elneto.mibaby.bureau.chatui.video.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class ImageCache {

	/**
	 * A file name for a cache key: the MD5 of the key in lower-case hex.
	 */
	public static String hashKeyForDisk(String key) {
		try {
			byte[] d = MessageDigest.getInstance("MD5").digest(key.getBytes(java.nio.charset.Charset.forName("UTF-8")));
			StringBuilder sb = new StringBuilder();
			for (byte b : d)
				sb.append(String.format("%02x", b & 0xff));
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			return String.valueOf(key.hashCode());
		}
	}
}
