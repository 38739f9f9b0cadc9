/*
 * encode and decode share cipher, which rebuilds the key from the key string on every call, so
 * both sides need only the same string.
 */
package com.elneto.mibaby.bureau.utils;

import android.util.Base64;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Reversible encryption of short texts with a key string: AES-GCM under the SHA-256 of the key,
 * a random 12-byte nonce in front, Base64 text out. decode gives null when the key is wrong or
 * the text was not made by encode.
 */
public class CryptoUtils {

	private static final Charset UTF8 = Charset.forName("UTF-8");
	private static final int NONCE = 12;

	private static Cipher cipher(int mode, String key, byte[] nonce) throws Exception {
		// SHA-256 always gives 32 bytes, so any key string becomes an AES-256 key; the tag is 128
		// bits.
		byte[] k = MessageDigest.getInstance("SHA-256").digest(key.getBytes(UTF8));
		Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
		c.init(mode, new SecretKeySpec(k, "AES"), new GCMParameterSpec(128, nonce));
		return c;
	}

	public static String encode(String key, String text) {
		try {
			byte[] nonce = new byte[NONCE];
			// A fresh nonce per call means the same text encodes differently each time; decode
			// reads it back from the first 12 bytes.
			new SecureRandom().nextBytes(nonce);
			byte[] sealed = cipher(Cipher.ENCRYPT_MODE, key, nonce).doFinal(text.getBytes(UTF8));
			// The layout is nonce, then ciphertext, then the 16-byte tag that doFinal appends: a
			// 5-byte text gives 12 + 5 + 16 = 33 bytes, 44 Base64 characters.
			byte[] out = new byte[NONCE + sealed.length];
			System.arraycopy(nonce, 0, out, 0, NONCE);
			System.arraycopy(sealed, 0, out, NONCE, sealed.length);
			return Base64.encodeToString(out, Base64.NO_WRAP);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	public static String decode(String key, String text) {
		try {
			byte[] in = Base64.decode(text, Base64.NO_WRAP);
			if (in.length <= NONCE)
				return null;
			byte[] nonce = new byte[NONCE];
			System.arraycopy(in, 0, nonce, 0, NONCE);
			// A wrong key or altered text fails the tag check here, and the catch turns that into
			// null.
			byte[] plain = cipher(Cipher.DECRYPT_MODE, key, nonce).doFinal(in, NONCE, in.length - NONCE);
			return new String(plain, UTF8);
		} catch (Exception e) {
			return null;
		}
	}
}
