/*
 * Hashes a string with MD5 into lowercase hex.
 */
package com.cydavio.twelfy.app;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class CryptUtils {

	public static String md5(String string) {
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			// getBytes uses the platform default charset.
			digest.update(string.getBytes());
			byte messageDigest[] = digest.digest();

			// Create Hex String
			StringBuilder digestFinal = new StringBuilder();
			for (byte temp : messageDigest) {
				// Masking gives 0 to 255. A byte of 0x0A gives "a", which is padded to "0a", so
				// the result has 32 characters.
				String h = Integer.toHexString(0xFF & temp);
				while (h.length() < 2) {
					h = "0" + h;
				}
				digestFinal.append(h);
			}
			return digestFinal.toString();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			return "";
		}
	}

}
