// Part of the backend replacement that stands in for the chain's server: a refused request.
package backend;

/** Thrown by a handler: the caller gets a failure envelope (respCode "1") with this message. */
public class Failure extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public Failure(String respDesc) {
		super(respDesc);
	}
}
