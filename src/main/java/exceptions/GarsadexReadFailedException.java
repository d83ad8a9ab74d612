package exceptions;

/**
 * Marks an IOException while reading a signed file or a key ring. Because it is a
 * GarsadexFileException, any handler of that type also catches it, as batchSign does.
 */
public class GarsadexReadFailedException extends GarsadexFileException {
	private static final long serialVersionUID = 6881831439637724229L;

	public GarsadexReadFailedException() {
		super();
	}

	public GarsadexReadFailedException(String message) {
		super(message);
	}

	public GarsadexReadFailedException(Throwable cause) {
		super(cause);
	}

	public GarsadexReadFailedException(String message, Throwable cause) {
		super(message, cause);
	}

	public GarsadexReadFailedException(
		String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace
	) {
		super(message, cause, enableSuppression, writableStackTrace);
	}
}
