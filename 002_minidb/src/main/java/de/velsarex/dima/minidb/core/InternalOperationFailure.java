package de.velsarex.dima.minidb.core;

/**
 * Signals a broken internal invariant of the database engine.
 */
public class InternalOperationFailure extends RuntimeException {

	private static final long serialVersionUID = 1L;

	/**
	 * Unchecked, so it passes through methods that declare no exception. Callers read isFatal to
	 * decide whether to carry on.
	 */
	private final boolean fatal;

	/**
	 * @param message The description of the failure.
	 * @param fatal Whether the system cannot continue after this failure.
	 * @param cause The exception that caused the failure, or null.
	 */
	public InternalOperationFailure(String message, boolean fatal, Throwable cause) {
		super(message, cause);
		this.fatal = fatal;
	}

	public boolean isFatal() {
		return this.fatal;
	}
}
