package de.velsarex.dima.minidb.io.cache;

/**
 * Thrown for a number of bytes that is no supported page size.
 */
public class UnsupportedPageSizeException extends Exception {

	/**
	 * Exceptions are serializable; the fixed ID keeps the serialized form stable.
	 */
	private static final long serialVersionUID = 1L;

	public UnsupportedPageSizeException(String message) {
		super(message);
	}
}
