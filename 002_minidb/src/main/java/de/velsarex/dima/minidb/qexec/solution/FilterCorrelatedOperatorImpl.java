package de.velsarex.dima.minidb.qexec.solution;

import de.velsarex.dima.minidb.core.DataTuple;
import de.velsarex.dima.minidb.qexec.FilterCorrelatedOperator;
import de.velsarex.dima.minidb.qexec.PhysicalPlanOperator;
import de.velsarex.dima.minidb.qexec.QueryExecutionException;
import de.velsarex.dima.minidb.qexec.predicate.JoinPredicate;

/**
 * A FilterCorrelated operator reads tuples from a child operator's output and passes them
 * on only if they pass the predicates. The predicates here may query
 * fields from the incoming tuples as well as from the correlated tuple, which is
 * passed when the operator is opened. In that sense, the correlated predicates
 * are evaluated on row level, similar to nested loops join operators.
 * 
 */
public class FilterCorrelatedOperatorImpl extends FilterOperatorImpl implements FilterCorrelatedOperator {

	private JoinPredicate correlatedPredicate;

	private DataTuple correlatedTuple;

	/**
	 * Creates a new FilterCorrelated operator which reads tuples from the given child operator and
	 * applies the predicate on them, where the predicate may also query fields from the correlated tuple.
	 * 
	 * @param child The child operator 
	 * @param correlatedPredicate The predicate to be evaluated
	 */
	public FilterCorrelatedOperatorImpl(PhysicalPlanOperator child, JoinPredicate correlatedPredicate) {
		// The local predicate stays null. evaluateTuple is overridden and uses only the correlated
		// predicate.
		super(child, null);
		this.correlatedPredicate = correlatedPredicate;
	}

	/* (non-Javadoc)
	 * @see de.velsarex.dima.minidb.qexec.solution.FilterOperatorImpl#open(de.velsarex.dima.minidb.core.DataTuple)
	 */
	@Override
	public void open(DataTuple correlatedTuple) throws QueryExecutionException
	{
		// The child is opened with the correlated tuple too, as a correlated lookup below needs it.
		super.open(correlatedTuple);

		this.correlatedTuple = correlatedTuple;
	}

	/*
	 * (non-Javadoc)
	 * @see de.velsarex.dima.minidb.qexec.solution.FilterOperatorImpl#close()
	 */
	@Override
	public void close() throws QueryExecutionException
	{
		super.close();

		// Drops the reference so a closed operator no longer holds the outer row.
		this.correlatedTuple = null;
	}

	/*
	 * (non-Javadoc)
	 * @see de.velsarex.dima.minidb.qexec.solution.FilterOperatorImpl#evaluateTuple(
	 * de.velsarex.dima.minidb.core.DataTuple)
	 */
	@Override
	protected boolean evaluateTuple(DataTuple tuple) throws QueryExecutionException
	{
		// A null predicate lets every tuple pass. Otherwise the incoming tuple is the first
		// argument and the correlated tuple the second.
		if (this.correlatedPredicate != null && !this.correlatedPredicate.evaluate(tuple, this.correlatedTuple)) {
			return false;
		}

		return true;
	}

	/*
	 * Returns the predicate that is evaluated against the incoming and the correlated tuple.
	 */
	public JoinPredicate getCorrelatedPredicate()
	{
		return this.correlatedPredicate;
	}
}
