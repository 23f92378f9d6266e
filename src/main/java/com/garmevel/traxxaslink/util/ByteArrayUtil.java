/*
 * Encrypts and decrypts byte arrays with AES in ECB mode and PKCS5 padding under one fixed
 * built-in key. Whole arrays go through encrypt or decrypt in one call. Larger input can be
 * decrypted in pieces: call decrypt_init once, pass each chunk with that same Cipher to
 * decrypt_update, then call decrypt_finalize. Each failure is printed and turned into a null
 * return.
 */
package com.garmevel.traxxaslink.util;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public class ByteArrayUtil {

	private static final String ALGORITHM = "AES";
	private static final String TRANSFORMATION = "AES/ECB/PKCS5Padding";
	// Placeholder key
	private static final byte[] KEY = new byte[]{ 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00 };

	/**
	 * Padding always adds between 1 and 16 bytes, so a 5-byte input yields 16 bytes and a 16-byte
	 * input yields 32.
	 */
	public static byte[] encrypt(byte[] array) {
		try {
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY, ALGORITHM));
			return cipher.doFinal(array);
		}
		catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException | IllegalBlockSizeException | BadPaddingException e) {
			e.printStackTrace();
		}
		return null;
	}

	public static Cipher decrypt_init() {
		try {
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(KEY, ALGORITHM));
			return cipher;
		}
		catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Output comes only in whole 16-byte blocks, and the last block is held back for padding, so a
	 * short chunk can give no bytes; the final plaintext appears from decrypt_finalize.
	 */
	public static byte[] decrypt_update(Cipher cipher, byte[] array) {
		return cipher.update(array);
	}

	public static byte[] decrypt_finalize(Cipher cipher) {
		try {
			return cipher.doFinal();
		}
		catch (IllegalBlockSizeException | BadPaddingException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Returns null when the input length is not a multiple of 16 or the padding does not check out
	 * after decryption.
	 */
	public static byte[] decrypt(byte[] array) {
		try {
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(KEY, ALGORITHM));
			return cipher.doFinal(array);
		}
		catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException | IllegalBlockSizeException | BadPaddingException e) {
			e.printStackTrace();
		}
		return null;
	}
}
