// Part of the backend replacement that stands in for the chain's server: the app's access token.
package backend;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Base64("time=..&num=..&accessToken=DES(time_num)&appId=..&version=..&brandId=..&platform=..&phoneUUID=..")
 * as AccessToken.getToken builds it (the game token has the same shape with its own key).
 */
public final class Token {

	public static final String ANONYMOUS = "init";

	private final Map<String, String> fields;

	private Token(Map<String, String> fields) {
		this.fields = fields;
	}

	/** A field of the token (appId, version, brandId, platform, phoneUUID, storeId...), "" when absent. */
	public String get(String name) {
		String v = fields.get(name);
		return v == null ? "" : v;
	}

	/** The signed-in user's id, or null for "init". */
	public String userId() {
		String appId = get("appId");
		return appId.isEmpty() || ANONYMOUS.equals(appId) ? null : appId;
	}

	/**
	 * Decodes and checks a token; null when it is missing or not signed with the key. Tolerates
	 * line breaks and a '+' that arrived as a space (token put in a URL without encoding).
	 */
	public static Token decode(String raw, String key) {
		if (raw == null) {
			return null;
		}
		String text;
		try {
			String b64 = raw.replace(' ', '+').replaceAll("\\s", "");
			text = new String(Base64.getDecoder().decode(b64), StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			return null;
		}
		Map<String, String> fields = new LinkedHashMap<String, String>();
		for (String pair : text.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				fields.put(pair.substring(0, eq), pair.substring(eq + 1));
			}
		}
		String time = fields.get("time");
		String num = fields.get("num");
		String access = fields.get("accessToken");
		if (time == null || num == null || access == null) {
			return null;
		}
		String plain = Des.decrypt(access, key);
		if (!(time + "_" + num).equals(plain)) {
			return null;
		}
		return new Token(fields);
	}
}
