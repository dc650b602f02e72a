// Part of the backend replacement that stands in for the chain's server: the app's config.properties.
package backend;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

/**
 * The same config.properties the app reads: class-path resource /config.properties, else
 * src/main/res/raw/config.properties under the working directory.
 */
public final class Config {

	private final Properties props = new Properties();
	private final URL baseUrl;

	Config() {
		try (InputStream in = open()) {
			props.load(new InputStreamReader(in, StandardCharsets.UTF_8));
			baseUrl = new URL(get("CLIENT_DEFAULT_URL"));
		} catch (IOException e) {
			throw new IllegalStateException("Cannot read config.properties", e);
		}
	}

	private static InputStream open() throws IOException {
		InputStream in = Config.class.getResourceAsStream("/config.properties");
		if (in != null) {
			return in;
		}
		return new FileInputStream(new File("src/main/res/raw/config.properties"));
	}

	/** A property, "" when absent. */
	public String get(String key) {
		return props.getProperty(key, "").trim();
	}

	/** CLIENT_DEFAULT_URL, e.g. http://127.0.0.1:18765/qis */
	public String baseUrl() {
		return get("CLIENT_DEFAULT_URL");
	}

	/** The path prefix the app's URIs are appended to, e.g. /qis ("" for none). */
	public String prefix() {
		String p = baseUrl.getPath();
		return p.endsWith("/") ? p.substring(0, p.length() - 1) : p;
	}

	public int port() {
		return baseUrl.getPort() < 0 ? baseUrl.getDefaultPort() : baseUrl.getPort();
	}

	public String serviceKey() {
		return get("SERVICE_KEY");
	}
}
