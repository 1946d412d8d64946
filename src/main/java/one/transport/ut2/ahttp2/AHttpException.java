/*
 * IOException subclasses for the ways a request can fail, so callers can catch one case or all.
 * Corrupted extends Reset, so a handler for Reset also catches corrupted data.
 */
package one.transport.ut2.ahttp2;

import java.io.IOException;

public class AHttpException extends IOException {
	public AHttpException() {
	}

	public AHttpException(String message) {
		super(message);
	}

	public AHttpException(Throwable cause) {
		super(cause);
	}

	/**
	 * Thrown when the stream closes with no error code before the expected data.
	 */
	public static class UnexpectedEndOfStream extends AHttpException {
	}

	public static class Closed extends AHttpException {
	}

	public static class Timeout extends AHttpException {
	}

	public static class EmptyCluster extends AHttpException {
	}

	public static class Insecure extends AHttpException {
	}

	public static class Reset extends AHttpException {
		public Reset() {
		}

		public Reset(String message) {
			super(message);
		}

		public Reset(Throwable cause) {
			super(cause);
		}
	}

	public static class Corrupted extends Reset {
		public Corrupted(String message) {
			super(message);
		}

		public Corrupted(Throwable cause) {
			super(cause);
		}
	}
}
