package de.velsarex.dima.minidb.io.manager;

/**
 * Thrown when the buffer pool cannot serve a request.
 */
public class BufferPoolException extends Exception {

	private static final long serialVersionUID = 1L;

	public BufferPoolException(String message) {
		super(message);
	}

	/**
	 * Keeps the underlying failure, such as an IOException, as the cause.
	 */
	public BufferPoolException(String message, Throwable cause) {
		super(message, cause);
	}
}
