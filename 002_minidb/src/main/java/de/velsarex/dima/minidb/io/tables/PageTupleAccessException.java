package de.velsarex.dima.minidb.io.tables;

/**
 * Thrown when a tuple of a page cannot be accessed.
 */
public class PageTupleAccessException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * Checked, so callers must handle an index outside the page's slots.
	 */
	public PageTupleAccessException(String message) {
		super(message);
	}
}
