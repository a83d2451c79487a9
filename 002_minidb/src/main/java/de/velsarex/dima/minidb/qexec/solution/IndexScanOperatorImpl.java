package de.velsarex.dima.minidb.qexec.solution;

import de.velsarex.dima.minidb.core.DataField;
import de.velsarex.dima.minidb.core.DataTuple;
import de.velsarex.dima.minidb.io.cache.PageFormatException;
import de.velsarex.dima.minidb.io.index.BTreeIndex;
import de.velsarex.dima.minidb.io.index.IndexFormatCorruptException;
import de.velsarex.dima.minidb.io.index.IndexResultIterator;
import de.velsarex.dima.minidb.qexec.IndexScanOperator;
import de.velsarex.dima.minidb.qexec.QueryExecutionException;

import java.io.IOException;

/**
 * This index scan does not materialize the entire list of keys returned from the required index lookup,
 * but instead tries to avoid materialization by using the logic of an iterator inside the operator. It creates
 * an iterator on the required index and returns each key, one at a time to the parent.
 * 
 */
public class IndexScanOperatorImpl extends AbstractPhysicalPlanOperator implements IndexScanOperator {
	/**
	 * The index to use for the scan
	 */
	private BTreeIndex index;

	/**
	 * The iterator on the B+Tree which retrieves the keys
	 */
	private IndexResultIterator<DataField> iterator;

	/**
	 * The upper bound to look up
	 */
	private DataField upperBound;

	/**
	 * The lower bound to look up
	 */
	private DataField lowerBound;

	/**
	 * A flag indicating whether the bounds are included
	 */
	private boolean lowerIncluded, upperIncluded;

	/** 
	 * Creates a new index scan operator for range queries. The range
	 * may be open or closed at the ends.
	 * 
	 * @param index The index to use
	 * @param lowerBound The lower bound of the searched range
	 * @param upperBound The upper bound of the searched range
	 * @param lowerIncluded Indicates whether the lower bound is included
	 * @param upperIncluded Indicates whether the upper bound is included
	 */
	public IndexScanOperatorImpl(BTreeIndex index, DataField lowerBound, boolean lowerIncluded,
			DataField upperBound, boolean upperIncluded) {
		// The parameter order differs from IndexLookupOperatorImpl: here each bound is directly
		// followed by its inclusion flag.
		this.index = index;

		this.lowerBound = lowerBound;
		this.upperBound = upperBound;
		this.lowerIncluded = lowerIncluded;
		this.upperIncluded = upperIncluded;
	}

	/*
	 * (non-Javadoc)
	 * @see de.velsarex.dima.minidb.qexec.PhysicalPlanOperator#open(de.velsarex.dima.minidb.core.DataTuple)
	 */
	@Override
	public void open(DataTuple correlatedTuple) throws QueryExecutionException {
		super.open(correlatedTuple);

		// Each open() creates a new iterator, so reopening rescans the range from its start.
		try {
			// sets the iterator up.
			this.iterator = this.index.lookupKeys(this.lowerBound, this.upperBound, this.lowerIncluded, this.upperIncluded);
		}
		catch (IndexFormatCorruptException ifcx) {
			throw new QueryExecutionException("Creating the iterator for the index failed.", ifcx);
		}
		catch (PageFormatException pfx) {
			throw new QueryExecutionException("Creating the iterator for the index failed.", pfx);
		} catch (IOException ioex) {
			throw new QueryExecutionException("Creating the iterator for the index failed.", ioex);
		}
	}

	/*
	 * (non-Javadoc)
	 * @see de.velsarex.dima.minidb.qexec.PhysicalPlanOperator#next()
	 */
	@Override
	public DataTuple next() throws QueryExecutionException {
		super.next();

		try {
			if (this.iterator.hasNext()) {
				final DataField key = this.iterator.next();
				// The output is the key itself, not a RID, as the single field at position 0. Keys
				// come in the order the iterator yields them.
				final DataTuple t = new DataTuple(1);
				t.assignDataField(key, 0);

				return t;
			}

			// Once the iterator is exhausted, every further call also returns null.
			return null;
		} catch (IndexFormatCorruptException ifcx) {
			throw new QueryExecutionException("Index could not be accessed because the logical index structure is damaged.",
					ifcx);
		} catch (PageFormatException pfx) {
			throw new QueryExecutionException("Index could not be accessed because the physical index structure is " +
					"damaged.", pfx);
		} catch (IOException ioex) {
			throw new QueryExecutionException("Index could not be accessed because the physical index structure is " +
					"damaged.", ioex);
		}
	}

	/*
	 * (non-Javadoc)
	 * @see de.velsarex.dima.minidb.qexec.PhysicalPlanOperator#close()
	 */
	@Override
	public void close() throws QueryExecutionException {
		super.close();

		// A call to next() after close() fails in the open check before the null iterator is
		// touched.
		this.iterator = null;
	}

}
