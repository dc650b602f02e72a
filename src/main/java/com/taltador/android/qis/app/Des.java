package com.taltador.android.qis.app;

import com.taltador.utils.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * DES/CBC/PKCS5Padding shared with the server. The key is the first 8 bytes of the key text in
 * UTF-8, and the IV is those same 8 bytes. Texts are UTF-8; cipher bytes travel as standard Base64
 * without line breaks. A key shorter than 8 bytes throws.
 */
public class Des {

	private static final String TRANSFORMATION = "DES/CBC/PKCS5Padding";
	private static final String CHARSET = "UTF-8";

	public static String encryptDES(String plain, String key) throws Exception {
		Cipher cipher = cipher(Cipher.ENCRYPT_MODE, key);
		return Base64.encodeBytes(cipher.doFinal(plain.getBytes(CHARSET)));
	}

	public static String decryptDES(String base64Cipher, String key) throws Exception {
		Cipher cipher = cipher(Cipher.DECRYPT_MODE, key);
		return new String(cipher.doFinal(Base64.decode(base64Cipher)), CHARSET);
	}

	private static Cipher cipher(int mode, String key) throws Exception {
		DESKeySpec keySpec = new DESKeySpec(key.getBytes(CHARSET));
		SecretKey secretKey = SecretKeyFactory.getInstance("DES").generateSecret(keySpec);
		IvParameterSpec iv = new IvParameterSpec(keySpec.getKey());
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(mode, secretKey, iv);
		return cipher;
	}

	private Des() {
	}
}
