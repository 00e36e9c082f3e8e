package telnolor.util.stringprep;

/**
 * Thrown when a string is not a valid JID or JID part.
 */
public class TelnolorStringprepException extends Exception {

	private static final long serialVersionUID = 1L;

	public TelnolorStringprepException(String message) {
		super(message);
	}
}
