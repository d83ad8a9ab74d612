package exceptions;

/**
 * Marks an IOException while saving output: a key ring in generateRSAPair, or recovered content in
 * decompressAndVerify. batchDecompressVerify records it per file instead of stopping.
 */
public class GarsadexWriteFailedExeception extends GarsadexFileException {
	private static final long serialVersionUID = 8757876357169270119L;

	public GarsadexWriteFailedExeception() {
		super();
	}

	public GarsadexWriteFailedExeception(String message) {
		super(message);
	}

	public GarsadexWriteFailedExeception(Throwable cause) {
		super(cause);
	}

	public GarsadexWriteFailedExeception(String message, Throwable cause) {
		super(message, cause);
	}

	public GarsadexWriteFailedExeception(
		String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace
	) {
		super(message, cause, enableSuppression, writableStackTrace);
	}
}
