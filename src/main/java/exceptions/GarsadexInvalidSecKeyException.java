package exceptions;

/**
 * Signals that a secret key ring could not be parsed. Utils.retrieveSecretKeyFromSecring wraps the
 * PGPException from building the ring collection in it, while I/O errors there become
 * GarsadexReadFailedException.
 */
public class GarsadexInvalidSecKeyException extends GarsadexException {
	private static final long serialVersionUID = -2030186961061844936L;

	public GarsadexInvalidSecKeyException() {
		super();
	}

	public GarsadexInvalidSecKeyException(String message) {
		super(message);
	}

	public GarsadexInvalidSecKeyException(Throwable cause) {
		super(cause);
	}

	public GarsadexInvalidSecKeyException(String message, Throwable cause) {
		super(message, cause);
	}

	public GarsadexInvalidSecKeyException(
		String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace
	) {
		super(message, cause, enableSuppression, writableStackTrace);
	}
}
