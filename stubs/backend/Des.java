// Part of the backend replacement that stands in for the chain's server: DES as the app's qis.app.Des does it.
package backend;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * DES/CBC/PKCS5Padding; key and IV are the first 8 bytes of the key text (UTF-8); the cipher
 * text travels as standard Base64 without line breaks.
 */
public final class Des {

	private Des() {
	}

	public static String encrypt(String plain, String key) {
		try {
			byte[] out = cipher(Cipher.ENCRYPT_MODE, key).doFinal(plain.getBytes(StandardCharsets.UTF_8));
			return Base64.getEncoder().encodeToString(out);
		} catch (Exception e) {
			throw new IllegalStateException("DES encryption failed", e);
		}
	}

	/** Returns null when the text is not a cipher text of this key. */
	public static String decrypt(String base64, String key) {
		try {
			byte[] in = Base64.getDecoder().decode(base64);
			return new String(cipher(Cipher.DECRYPT_MODE, key).doFinal(in), StandardCharsets.UTF_8);
		} catch (Exception e) {
			return null;
		}
	}

	/** What the app decodes with ServerConfig.getCode: Base64(UTF-8(DES(value))). */
	public static String encode(String value, String key) {
		if (value == null || value.isEmpty()) {
			return "";
		}
		return Base64.getEncoder().encodeToString(encrypt(value, key).getBytes(StandardCharsets.UTF_8));
	}

	private static Cipher cipher(int mode, String key) throws Exception {
		byte[] k = Arrays.copyOf(key.getBytes(StandardCharsets.UTF_8), 8);
		Cipher c = Cipher.getInstance("DES/CBC/PKCS5Padding");
		c.init(mode, new SecretKeySpec(k, "DES"), new IvParameterSpec(k));
		return c;
	}
}
