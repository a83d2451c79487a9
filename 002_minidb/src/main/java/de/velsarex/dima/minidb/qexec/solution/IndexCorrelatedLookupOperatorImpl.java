package de.velsarex.dima.minidb.qexec.solution;

import de.velsarex.dima.minidb.core.DataTuple;
import de.velsarex.dima.minidb.io.index.BTreeIndex;
import de.velsarex.dima.minidb.qexec.IndexCorrelatedLookupOperator;
import de.velsarex.dima.minidb.qexec.QueryExecutionException;

/**
 * Performs a lookup on an index much like the {@link IndexLookupOperatorImpl} operator. However, the predicate queries
 * a field from the correlated tuple, which is supplied by the operator(s) above.
 * 
 */
public class IndexCorrelatedLookupOperatorImpl extends IndexLookupOperatorImpl implements IndexCorrelatedLookupOperator {

	/**
	 * The index of the column in the correlated tuple from which the lookup key is taken
	 */
	protected int correlatedColumnIndex;

	/**
	 * Creates a new <code>CorrolatedIndexLookup</code> operator.
	 * 
	 * @param index The index to scan
	 * @param correlatedColumnIndex The index of the column, which is referenced in the correlated
	 *                              predicate and is indexed
	 */
	public IndexCorrelatedLookupOperatorImpl(BTreeIndex index, int correlatedColumnIndex) {
		// upper == lower is just a placeholder. It will be replaced by the correlated value.
		super(index, null);
		// The bounds stay null until open(). The inherited inclusive flags make every lookup an
		// equality match on one value.
		this.correlatedColumnIndex = correlatedColumnIndex;
	}



	/* (non-Javadoc)
	 * @see
	 * de.velsarex.dima.minidb.qexec.solution.IndexLookupOperatorImpl#open(
	 * de.velsarex.dima.minidb.core.DataTuple)
	 */
	@Override
	public void open(DataTuple correlatedTuple) throws QueryExecutionException
	{
		// Infer bounds from the correlated tuple
		this.lowerBound = correlatedTuple.getField(this.correlatedColumnIndex);
		// Both bounds must be set before super.open(), which builds the index iterator from them.
		// The correlated tuple must therefore be non-null.
		this.upperBound = correlatedTuple.getField(this.correlatedColumnIndex);

		super.open(correlatedTuple);
	}

	/**
	 * {@inheritDoc}
	 * <p>
	 * Closes the operator and resets the bounds.
	 */
	@Override
	public void close() throws QueryExecutionException
	{
		super.close();

		// Clean up
		this.lowerBound = null;
		// Cleared so that every open() takes its key from the new correlated tuple.
		this.upperBound = null;
	}

}
