// Part of the backend replacement that stands in for the chain's server: one endpoint.
package backend;

/**
 * Answers one request: return a JSONObject (sent as the JSON envelope) or a Reply; throw Failure
 * for a failure envelope.
 */
public interface Handler {
	Object handle(Call call) throws Exception;
}
