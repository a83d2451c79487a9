package de.velsarex.dima.minidb.qexec.solution;

import de.velsarex.dima.minidb.core.DataField;
import de.velsarex.dima.minidb.core.DataTuple;
import de.velsarex.dima.minidb.core.RID;
import de.velsarex.dima.minidb.io.cache.PageFormatException;
import de.velsarex.dima.minidb.io.index.BTreeIndex;
import de.velsarex.dima.minidb.io.index.IndexFormatCorruptException;
import de.velsarex.dima.minidb.io.index.IndexResultIterator;
import de.velsarex.dima.minidb.qexec.IndexLookupOperator;
import de.velsarex.dima.minidb.qexec.QueryExecutionException;

import java.io.IOException;

/**
 * This index lookup does not materialize the entire list of RIDs returned from the required index lookup,
 * but instead tries to avoid materialization by using the logic of an iterator inside the operator. It creates
 * an iterator on the required index and returns each RID, one at a time to the parent.
 * 
 */
public class IndexLookupOperatorImpl extends AbstractPhysicalPlanOperator implements IndexLookupOperator {
	/**
	 * The index to use for the lookup
	 */
	protected BTreeIndex index;

	/**
	 * The upper bound to look up
	 */
	protected DataField upperBound;

	/**
	 * The lower bound to look up
	 */
	protected DataField lowerBound;

	/**
	 * A flag indicating whether the bounds are included
	 */
	protected boolean lowerIncluded, upperIncluded;

	/**
	 * The iterator on the B+Tree which retrieves the RIDs
	 */
	protected IndexResultIterator<RID> iter;


	/** 
	 * Creates a new Equality index look up operator that performs on a lookup
	 * on the given index to all tuples with the value as key for the
	 * indexed field.
	 * 
	 * @param index The index to use
	 * @param key The value for which to look up.
	 */
	public IndexLookupOperatorImpl(BTreeIndex index, DataField key) {
		// An equality lookup is the closed range from key to key, with both ends included.
		this(index, key, key, true, true);
	}

	/** 
	 * Creates a new index look up operator for range queries. The range
	 * may be open or closed at the ends.
	 * 
	 * @param index The index to use
	 * @param lowerBound The lower bound of the searched range
	 * @param upperBound The upper bound of the searched range
	 * @param lowerIncluded Indicates whether the lower bound is included
	 * @param upperIncluded Indicates whether the upper bound is included
	 */
	public IndexLookupOperatorImpl(BTreeIndex index, DataField lowerBound, DataField upperBound,
			boolean lowerIncluded, boolean upperIncluded) {
		this.index = index;
		this.lowerBound = lowerBound;
		this.upperBound = upperBound;
		this.lowerIncluded = lowerIncluded;
		this.upperIncluded = upperIncluded;
	}

	/**
	 * {@inheritDoc}
	 * <p>
	 * Opens the operator by creating an iterator over the RIDs within the bounds.
	 */
	@Override
	public void open(DataTuple correlatedTuple) throws QueryExecutionException
	{
		super.open(correlatedTuple);

		// sets the iterator up.
		try {
			// Each open() creates a fresh iterator, so reopening restarts the lookup from the
			// lower bound.
			this.iter = this.index.lookupRids(this.lowerBound, this.upperBound, this.lowerIncluded, this.upperIncluded);
		}
		catch (IndexFormatCorruptException ifcx) {
			throw new QueryExecutionException("The iterator on the index could not be created.", ifcx);
		}
		catch (PageFormatException pfx) {
			throw new QueryExecutionException("The iterator on the index could not be created.", pfx);
		}
		catch (IOException ioex) {
			throw new QueryExecutionException("The iterator on the index could not be created.", ioex);
		}
	}

	/**
	 * {@inheritDoc}
	 * <p>
	 * Returns the next RID as a single-field tuple, or <code>null</code> when the iterator is exhausted.
	 */
	@Override
	public DataTuple next() throws QueryExecutionException
	{
		super.next();

		try {
			if (this.iter.hasNext()) {
				RID rid = this.iter.next();
				// The RID is the only field, at position 0, where FetchOperatorImpl and
				// DeleteOperatorImpl read it.
				return new DataTuple(new DataField[] {rid});
			}
			// Once the iterator is exhausted, every further call also returns null.
			return null;
		}
		catch (IndexFormatCorruptException ifcx) {
			throw new QueryExecutionException("A tuple could not be retrieved by the index.", ifcx);
		} catch (IOException ioex) {
			throw new QueryExecutionException("A tuple could not be retrieved by the index.", ioex);
		} catch (PageFormatException pfx) {
			throw new QueryExecutionException("A tuple could not be retrieved by the index.", pfx);
		}
	}

	/**
	 * {@inheritDoc}
	 * <p>
	 * Closes the operator and releases the iterator.
	 */
	@Override
	public void close() throws QueryExecutionException
	{
		super.close();

		// A call to next() after close() fails in the open check before the null iterator is
		// touched.
		this.iter = null;
	}
}
