/*
 * Checks that ENC(...) values are decrypted whenever attributes or content are read, directly,
 * through ConfigurationHelper, or after variable resolution. Test values are built in the layout
 * Crypto expects: a fixed IV then AES/CBC ciphertext, Base64-encoded inside ENC(...). A missing or
 * wrong key, bad Base64 or a too-short body surfaces as ConfigurationException from getAttribute
 * but as the default from ConfigurationHelper.
 */
package com.telmerex.crypto;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.telmerex.configuration.Configuration;
import com.telmerex.configuration.ConfigurationException;
import com.telmerex.configuration.ConfigurationHelper;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HexFormat;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class CryptoTest {

	private static final String KEY_PROPERTY = "telmerex.crypto.key";
	private static final String KEY = "000102030405060708090a0b0c0d0e0f101112131415161718191a1b1c1d1e1f";
	private static final String WRONG_KEY = "1f1e1d1c1b1a191817161514131211100f0e0d0c0b0a09080706050403020100";
	private static final byte[] IV = HexFormat.of().parseHex("a0a1a2a3a4a5a6a7a8a9aaabacadaeaf");
	/**
	 * The non-ASCII letter checks that the plaintext round-trips as UTF-8.
	 */
	private static final String SECRET = "the s\u00e9cret";

	/**
	 * Reverses Crypto's decoding: IV first, then ciphertext, joined into one Base64 body; the
	 * fixed IV makes the output repeatable.
	 */
	private static String encrypt(String plain) throws Exception {
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(HexFormat.of().parseHex(KEY), "AES"), new IvParameterSpec(IV));
		byte[] cipherText = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));
		byte[] body = new byte[IV.length + cipherText.length];
		System.arraycopy(IV, 0, body, 0, IV.length);
		System.arraycopy(cipherText, 0, body, IV.length, cipherText.length);
		return "ENC(" + Base64.getEncoder().encodeToString(body) + ")";
	}

	/**
	 * Asserts both failure paths for one attribute: the direct read throws, the helper falls back.
	 */
	private static void assertNotDecrypted(Configuration config, String name) {
		assertThrows(ConfigurationException.class, () -> config.getAttribute(name));
		assertEquals("default", ConfigurationHelper.getStringValue(config, "@" + name, "default"));
	}

	@AfterEach
	void clearProperties() {
		System.clearProperty(KEY_PROPERTY);
		System.clearProperty("test.secret");
	}

	@Test
	void decryptsEncValuesInEveryRead() throws Exception {
		System.setProperty(KEY_PROPERTY, KEY);
		System.setProperty("test.secret", encrypt(SECRET));
		Configuration config = new Configuration("Db");
		config.setAttribute("password", encrypt(SECRET));
		// The property holds an ENC value, so the variable is resolved first and its result then
		// decrypted.
		config.setAttribute("variable", "${test.secret}");
		// Lacking the closing parenthesis, the value is not treated as encrypted and comes back
		// unchanged.
		config.setAttribute("plain", "ENC(plain");
		config.setContent(encrypt(SECRET));

		assertEquals(SECRET, config.getAttribute("password"));
		assertEquals(SECRET, config.getAttribute("variable"));
		assertEquals(SECRET, config.getContent());
		assertEquals(SECRET, ConfigurationHelper.getStringValue(config, "@password", "default"));
		assertEquals("ENC(plain", config.getAttribute("plain"));
	}

	@Test
	void missingOrWrongKeyAndBrokenValuesFail() throws Exception {
		Configuration config = new Configuration("Db");
		config.setAttribute("password", encrypt(SECRET));
		config.setAttribute("notBase64", "ENC(not base64!)");
		config.setAttribute("short", "ENC(AAAA)");

		// No key property is set yet at this point.
		assertNotDecrypted(config, "password");
		System.setProperty(KEY_PROPERTY, WRONG_KEY);
		assertNotDecrypted(config, "password");
		System.setProperty(KEY_PROPERTY, KEY);
		assertNotDecrypted(config, "notBase64");
		assertNotDecrypted(config, "short");
	}
}
