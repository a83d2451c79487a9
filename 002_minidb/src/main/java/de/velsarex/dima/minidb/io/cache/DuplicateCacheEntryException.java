package de.velsarex.dima.minidb.io.cache;

/**
 * Thrown when a page is added to a cache that already holds it.
 */
public class DuplicateCacheEntryException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * The duplicate is judged by resource id together with page number.
	 */
	public DuplicateCacheEntryException(String message) {
		super(message);
	}
}
