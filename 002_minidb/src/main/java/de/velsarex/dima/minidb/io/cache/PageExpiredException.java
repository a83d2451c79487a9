package de.velsarex.dima.minidb.io.cache;

/**
 * Thrown when a page is used after its buffer has been handed back to the buffer pool.
 */
public class PageExpiredException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * Checked, so every method that can reach an expired page must declare it.
	 */
	public PageExpiredException(String message) {
		super(message);
	}
}
