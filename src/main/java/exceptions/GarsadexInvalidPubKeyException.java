package exceptions;

/**
 * Signals that a public key ring could not be parsed. Utils.retrievePubKeyFromPubring wraps the
 * PGPException from building the ring collection in it, while I/O errors there become
 * GarsadexReadFailedException.
 */
public class GarsadexInvalidPubKeyException extends GarsadexException {
	private static final long serialVersionUID = 3686682064066776494L;

	public GarsadexInvalidPubKeyException() {
		super();
	}

	public GarsadexInvalidPubKeyException(String message) {
		super(message);
	}

	public GarsadexInvalidPubKeyException(Throwable cause) {
		super(cause);
	}

	public GarsadexInvalidPubKeyException(String message, Throwable cause) {
		super(message, cause);
	}

	public GarsadexInvalidPubKeyException(
		String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace
	) {
		super(message, cause, enableSuppression, writableStackTrace);
	}
}
