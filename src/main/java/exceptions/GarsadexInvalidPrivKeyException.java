package exceptions;

/**
 * Signals that a private key could not be extracted from a secret key. Utils wraps the
 * PGPException from extractPrivateKey in it, for example when the password does not unlock the
 * key.
 */
public class GarsadexInvalidPrivKeyException extends GarsadexException {
	private static final long serialVersionUID = 5468805549038384987L;

	public GarsadexInvalidPrivKeyException() {
		super();
	}

	public GarsadexInvalidPrivKeyException(String message) {
		super(message);
	}

	public GarsadexInvalidPrivKeyException(Throwable cause) {
		super(cause);
	}

	public GarsadexInvalidPrivKeyException(String message, Throwable cause) {
		super(message, cause);
	}

	public GarsadexInvalidPrivKeyException(
		String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace
	) {
		super(message, cause, enableSuppression, writableStackTrace);
	}
}
