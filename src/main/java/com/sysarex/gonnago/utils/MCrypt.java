package com.sysarex.gonnago.utils;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts the Facebook id sent as "crypted_id" next to the plain "user_id" to login and
 * register, so the server can tell the request came from the app. AES/CBC/PKCS5Padding with the
 * key and IV below; the server decrypts with the same and compares.
 */
public class MCrypt {

	private static final String KEY = "GonnaGoKey2013!!";
	private static final String IV = "GonnaGoIv2013!!!";

	/**
	 * @return the cipher text of the UTF-8 bytes of text, as lower-case hex.
	 */
	public String encrypt(String text) throws Exception {
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY.getBytes("US-ASCII"), "AES"),
				new IvParameterSpec(IV.getBytes("US-ASCII")));
		byte[] encrypted = cipher.doFinal(text.getBytes("UTF-8"));

		StringBuilder hex = new StringBuilder(encrypted.length * 2);
		for (byte b : encrypted) {
			hex.append(Character.forDigit((b >> 4) & 0xf, 16));
			hex.append(Character.forDigit(b & 0xf, 16));
		}
		return hex.toString();
	}
}
