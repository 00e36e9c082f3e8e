package telnolor.stats.collector;

/**
 * Thrown when a signature envelope is not supported or does not verify.
 */
public class SignatureException extends Exception {

	private static final long serialVersionUID = 1L;

	public SignatureException(String message) {
		super(message);
	}

	public SignatureException(String message, Throwable cause) {
		super(message, cause);
	}
}
