/*
 * The checked root exception of the exceptions package. Every Garsadex exception extends it,
 * directly or through GarsadexFileException, so one catch covers them all. Each constructor passes
 * its arguments to the matching Exception constructor.
 */
package exceptions;

public class GarsadexException extends Exception {
	private static final long serialVersionUID = 2142903462688623582L;

	public GarsadexException() {
		super();
	}

	public GarsadexException(String message) {
		super(message);
	}

	public GarsadexException(Throwable cause) {
		super(cause);
	}

	public GarsadexException(String message, Throwable cause) {
		super(message, cause);
	}

	public GarsadexException(
		String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace
	) {
		super(message, cause, enableSuppression, writableStackTrace);
	}
}
