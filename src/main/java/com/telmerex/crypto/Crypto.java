package com.telmerex.crypto;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Base64;
import java.util.HexFormat;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Decrypts {@code ENC(<Base64>)} configuration values: the Base64 holds a 16-byte IV followed by
 * the AES/CBC/PKCS5Padding ciphertext of the UTF-8 plaintext. The AES key is read, in hex, from the
 * system property {@value #KEY_PROPERTY} at each call.
 */
public final class Crypto {

	private static final String KEY_PROPERTY = "telmerex.crypto.key";
	private static final String PREFIX = "ENC(";
	private static final String SUFFIX = ")";
	private static final int IV_LENGTH = 16;

	private Crypto() {
		//Static helpers only
	}

	/**
	 * Decrypts the value if it is of the form {@code ENC(...)}; any other value, null included, is
	 * returned unchanged.
	 *
	 * @param value configuration value
	 * @return the plaintext, or the value itself when it is not encrypted
	 * @throws GeneralSecurityException if no key is set, the key or the body is malformed, or the
	 * key is wrong
	 */
	public static String decryptIfNecessary(String value) throws GeneralSecurityException {
		// A value such as "ENC(abc" without the closing parenthesis is returned unchanged, not
		// treated as an error.
		if (value == null || !value.startsWith(PREFIX) || !value.endsWith(SUFFIX)) {
			return value;
		}
		// The key is read at every call, so setting or changing the property takes effect at the
		// next read.
		String hexKey = System.getProperty(KEY_PROPERTY);
		if (hexKey == null) {
			throw new GeneralSecurityException("No decryption key set in system property " + KEY_PROPERTY);
		}
		SecretKeySpec key;
		byte[] body;
		try {
			// 64 hex digits give a 32-byte AES-256 key. Odd length or non-hex text throws
			// IllegalArgumentException here, and a byte length other than 16, 24 or 32 fails in
			// cipher.init.
			key = new SecretKeySpec(HexFormat.of().parseHex(hexKey.trim()), "AES");
			body = Base64.getDecoder().decode(value.substring(PREFIX.length(), value.length() - SUFFIX.length()));
		} catch (IllegalArgumentException e) {
			throw new GeneralSecurityException("Malformed key or encrypted value", e);
		}
		// Without this check IvParameterSpec would throw an unchecked exception. "ENC()" and
		// "ENC(AAAA)" (3 bytes) both stop here.
		if (body.length < IV_LENGTH) {
			throw new GeneralSecurityException("Encrypted value is shorter than its IV");
		}
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(body, 0, IV_LENGTH));
		// A wrong key normally fails the padding check here with BadPaddingException.
		byte[] plain = cipher.doFinal(body, IV_LENGTH, body.length - IV_LENGTH);
		return new String(plain, StandardCharsets.UTF_8);
	}
}
