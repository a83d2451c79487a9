package de.velsarex.dima.minidb.qexec.predicate;

import de.velsarex.dima.minidb.core.DataTuple;
import de.velsarex.dima.minidb.parser.Predicate.Operator;
import de.velsarex.dima.minidb.qexec.QueryExecutionException;

/**
 * A predicate between two tuples: a field of the incoming tuple compared with a field of the
 * correlated tuple.
 */
public class JoinPredicate {

	private final int incomingColumn;

	private final Operator operator;

	private final int correlatedColumn;

	public JoinPredicate(int incomingColumn, Operator operator, int correlatedColumn) {
		this.incomingColumn = incomingColumn;
		this.operator = operator;
		this.correlatedColumn = correlatedColumn;
	}

	public boolean evaluate(DataTuple incoming, DataTuple correlated) throws QueryExecutionException {
		// The incoming field is the operator's left operand and the correlated field its right
		// one, so swapping the two tuples reverses order comparisons.
		return this.operator.evaluate(incoming.getField(this.incomingColumn), correlated.getField(this.correlatedColumn));
	}
}
