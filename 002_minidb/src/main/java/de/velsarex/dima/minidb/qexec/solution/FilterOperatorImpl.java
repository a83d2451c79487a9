package de.velsarex.dima.minidb.qexec.solution;

import de.velsarex.dima.minidb.core.DataTuple;
import de.velsarex.dima.minidb.qexec.FilterOperator;
import de.velsarex.dima.minidb.qexec.PhysicalPlanOperator;
import de.velsarex.dima.minidb.qexec.QueryExecutionException;
import de.velsarex.dima.minidb.qexec.predicate.LocalPredicate;

/**
 * A Filter operator reads tuples from a child operator's output and passes them
 * on only if they pass the predicates. The predicates here may only query
 * fields from the incoming tuples.
 *    
 */
public class FilterOperatorImpl extends AbstractPhysicalPlanOperator implements FilterOperator {

	private LocalPredicate predicate;
	/**
	 * Protected so that subclasses such as FilterCorrelatedOperatorImpl can reach the child.
	 */
	protected PhysicalPlanOperator child;

	/**
	 * Creates a new filter with the given predicate. The filter uses the given operator
	 * as its child.
	 * 
	 * @param child The child operator.
	 * @param predicate The predicate.
	 */
	public FilterOperatorImpl(PhysicalPlanOperator child, LocalPredicate predicate) {
		this.child = child;
		this.predicate = predicate;
	}

	/* (non-Javadoc)
	 * @see de.velsarex.dima.minidb.qexec.solution.AbstractPhysicalPlanOperator#open(
	 * de.velsarex.dima.minidb.core.DataTuple)
	 */
	@Override
	public void open(DataTuple correlatedTuple) throws QueryExecutionException
	{
		super.open(correlatedTuple);

		this.child.open(correlatedTuple);
	}

	/* (non-Javadoc)
	 * @see de.velsarex.dima.minidb.qexec.solution.AbstractPhysicalPlanOperator#next()
	 */
	@Override
	public DataTuple next() throws QueryExecutionException
	{
		super.next();

		DataTuple t;
		// Pulls from the child until one tuple passes, so a single call may consume many input
		// tuples. It returns null only once the child is exhausted.
		while ((t = this.child.next()) != null) {
			if (evaluateTuple(t)) {
				return t;
			}
		}

		return null;
	}

	/* (non-Javadoc)
	 * @see de.velsarex.dima.minidb.qexec.solution.AbstractPhysicalPlanOperator#close()
	 */
	@Override
	public void close() throws QueryExecutionException
	{
		super.close();

		this.child.close();
	}

	/*
	 * Returns the predicate evaluated on the incoming tuples.
	 */
	public LocalPredicate getPredicate()
	{
		return this.predicate;
	}

	/*
	 * Evaluates the predicates for a tuple. Because this method is separated, subclassing operators can
	 * easily change the evaluation behavior without rewriting the entire operator class.
	 */
	protected boolean evaluateTuple(DataTuple t) throws QueryExecutionException
	{
		// Without a predicate every tuple passes.
		if (this.predicate != null && !this.predicate.evaluate(t)) {
			return false;
		}
		return true;
	}
}
