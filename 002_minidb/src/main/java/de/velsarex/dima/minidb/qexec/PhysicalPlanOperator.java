package de.velsarex.dima.minidb.qexec;

import de.velsarex.dima.minidb.core.DataTuple;

/**
 * An operator of a query plan, pulled tuple by tuple: open, next until null, close.
 */
public interface PhysicalPlanOperator {

	/** Opens the operator; the correlated tuple is the current outer row, or null. */
	void open(DataTuple correlatedTuple) throws QueryExecutionException;

	/** The next tuple, or null at the end. */
	DataTuple next() throws QueryExecutionException;

	/**
	 * Ends the pull begun by open; the operator's tuples are read between the two calls.
	 */
	void close() throws QueryExecutionException;
}
