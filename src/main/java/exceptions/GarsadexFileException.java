/*
 * Groups file failures under GarsadexException. Utils.signFile throws it directly for I/O errors,
 * batchSign catches it to record per-file failures, and the read and write exceptions extend it.
 */
package exceptions;

public class GarsadexFileException extends GarsadexException {
	public GarsadexFileException() {
		super();
	}

	public GarsadexFileException(String message) {
		super(message);
	}

	public GarsadexFileException(Throwable cause) {
		super(cause);
	}

	public GarsadexFileException(String message, Throwable cause) {
		super(message, cause);
	}

	public GarsadexFileException(
		String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace
	) {
		super(message, cause, enableSuppression, writableStackTrace);
	}
}
