// Part of the backend replacement that stands in for the chain's server: a non-JSON answer.
package backend;

import java.nio.charset.StandardCharsets;

/** A handler's answer that is not a JSON envelope (image, HTML page, XML). */
public final class Reply {

	final int status;
	final String contentType;
	final byte[] body;

	public Reply(int status, String contentType, byte[] body) {
		this.status = status;
		this.contentType = contentType;
		this.body = body;
	}

	public static Reply png(byte[] png) {
		return new Reply(200, "image/png", png);
	}

	public static Reply html(String html) {
		return new Reply(200, "text/html; charset=UTF-8", html.getBytes(StandardCharsets.UTF_8));
	}

	public static Reply xml(String xml) {
		return new Reply(200, "text/xml; charset=UTF-8", xml.getBytes(StandardCharsets.UTF_8));
	}

	/** JSON text sent as it is (no envelope), for outside services with their own format. */
	public static Reply json(String json) {
		return new Reply(200, "application/json; charset=UTF-8", json.getBytes(StandardCharsets.UTF_8));
	}
}
