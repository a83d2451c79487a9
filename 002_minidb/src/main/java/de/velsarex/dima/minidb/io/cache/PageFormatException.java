package de.velsarex.dima.minidb.io.cache;

/**
 * Thrown when a page's bytes or requested type do not match the page format.
 */
public class PageFormatException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * Checked, so callers must handle pages whose bytes do not match the format.
	 */
	public PageFormatException(String message) {
		super(message);
	}
}
