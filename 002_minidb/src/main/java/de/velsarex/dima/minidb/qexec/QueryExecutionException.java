/*
 * Checked exception that plan operators throw when open, next or close fails, built from a
 * message, a cause or both.
 */
package de.velsarex.dima.minidb.qexec;

/**
 * Thrown when a query plan operator fails.
 */
public class QueryExecutionException extends Exception {

	private static final long serialVersionUID = 1L;

	public QueryExecutionException(String message) {
		super(message);
	}

	public QueryExecutionException(Throwable cause) {
		super(cause);
	}

	public QueryExecutionException(String message, Throwable cause) {
		super(message, cause);
	}
}
