package de.velsarex.dima.minidb.io.index;

/**
 * Thrown when the structure of a B-tree index is found to be inconsistent.
 */
public class IndexFormatCorruptException extends java.io.IOException {

	private static final long serialVersionUID = 1L;

	/**
	 * Extends IOException, so handlers of IOException also catch it.
	 */
	public IndexFormatCorruptException(String message) {
		super(message);
	}
}
