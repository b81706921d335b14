package com.garlalia.medical.patient.utils;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES/CBC/PKCS5Padding of UTF-8 text. A key of any length is cut or zero-padded to 16 bytes,
 * which also serve as the IV. The cipher text travels as Base64 with the given flags.
 */
public class BackAES {

	private static Cipher cipher(int mode, String key) throws Exception {
		byte[] k = Arrays.copyOf(key.getBytes(StandardCharsets.UTF_8), 16);
		Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
		c.init(mode, new SecretKeySpec(k, "AES"), new IvParameterSpec(k));
		return c;
	}

	public static byte[] encrypt(String text, String key, int base64Flags) throws Exception {
		byte[] sealed = cipher(Cipher.ENCRYPT_MODE, key).doFinal(text.getBytes(StandardCharsets.UTF_8));
		return Base64.encode(sealed, base64Flags);
	}

	public static String decrypt(String base64, String key, int base64Flags) throws Exception {
		byte[] sealed = Base64.decode(base64, base64Flags);
		return new String(cipher(Cipher.DECRYPT_MODE, key).doFinal(sealed), StandardCharsets.UTF_8);
	}
}
