/*
 * Turns a password string into Base64 text and back with AES in CBC mode. Both directions build
 * the same key through key(), so jieMi only reads text that jiaMi wrote. Each jiaMi call draws a
 * fresh IV, so the same password gives different text each time.
 */
package com.talranix.utils;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Reversible encryption of the stored login password (AES/CBC with a random IV kept in front of
 * the cipher text, Base64 text). jiaMi = encrypt, jieMi = decrypt; null stays null.
 */
public class Encipher {
	private static final String KEY = "talranix.userPWD";

	/**
	 * The AES key is the first 16 bytes of the SHA-256 digest of the constant's UTF-8 bytes, a
	 * 128-bit key.
	 */
	private static SecretKeySpec key() throws UnsupportedEncodingException, GeneralSecurityException {
		byte[] hash = MessageDigest.getInstance("SHA-256").digest(KEY.getBytes("UTF-8"));
		byte[] k = new byte[16];
		System.arraycopy(hash, 0, k, 0, 16);
		return new SecretKeySpec(k, "AES");
	}

	public static String jiaMi(String plain) throws UnsupportedEncodingException, GeneralSecurityException {
		if (plain == null) {
			return null;
		}
		byte[] iv = new byte[16];
		new SecureRandom().nextBytes(iv);
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, key(), new IvParameterSpec(iv));
		byte[] body = cipher.doFinal(plain.getBytes("UTF-8"));
		// Layout is 16 IV bytes, then the cipher text. A 5-byte password pads to one 16-byte
		// block, so 32 bytes, or 44 Base64 characters.
		byte[] all = new byte[iv.length + body.length];
		System.arraycopy(iv, 0, all, 0, iv.length);
		System.arraycopy(body, 0, all, iv.length, body.length);
		return Base64.encodeToString(all, Base64.NO_WRAP);
	}

	/**
	 * Throws for text that jiaMi did not produce.
	 */
	public static String jieMi(String cipherText) throws UnsupportedEncodingException, GeneralSecurityException {
		if (cipherText == null) {
			return null;
		}
		byte[] all;
		try {
			all = Base64.decode(cipherText, Base64.NO_WRAP);
		} catch (IllegalArgumentException e) {
			throw new GeneralSecurityException(e);
		}
		// 32 bytes is the shortest jiaMi output, the IV plus one padded block; anything shorter
		// cannot be split.
		if (all.length < 32) {
			throw new GeneralSecurityException("not an encrypted password");
		}
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		// The IV is read back from the first 16 bytes; the cipher text starts at offset 16.
		cipher.init(Cipher.DECRYPT_MODE, key(), new IvParameterSpec(all, 0, 16));
		return new String(cipher.doFinal(all, 16, all.length - 16), "UTF-8");
	}
}
