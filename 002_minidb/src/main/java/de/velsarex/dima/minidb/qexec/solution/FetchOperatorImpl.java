package de.velsarex.dima.minidb.qexec.solution;

import de.velsarex.dima.minidb.core.DataTuple;
import de.velsarex.dima.minidb.core.RID;
import de.velsarex.dima.minidb.io.cache.PageExpiredException;
import de.velsarex.dima.minidb.io.manager.BufferPoolException;
import de.velsarex.dima.minidb.io.manager.BufferPoolManager;
import de.velsarex.dima.minidb.io.tables.PageTupleAccessException;
import de.velsarex.dima.minidb.io.tables.TablePage;
import de.velsarex.dima.minidb.qexec.FetchOperator;
import de.velsarex.dima.minidb.qexec.PhysicalPlanOperator;
import de.velsarex.dima.minidb.qexec.QueryExecutionException;

import java.io.IOException;
import java.util.HashMap;
import java.util.TreeSet;

/**
 * The Fetch operator retrieves tuples from a table, given the RIDs of those tuples. It requires that the child
 * returns tuples whose first field is a RID. For each RID the page is pinned, the requested columns are read
 * from the tuple and returned in the requested order. RIDs for which the page returns no tuple are skipped.
 * 
 */
public class FetchOperatorImpl extends AbstractPhysicalPlanOperator implements FetchOperator {

	private int[] columnIndexes;
	private int fileId;
	private BufferPoolManager bufferPoolManager;
	private PhysicalPlanOperator child;

	private long columnMask;
	private HashMap<Integer, Integer> positionMap;

	/**
	 * Creates a new fetch operator to retrieve the tuples with the given
	 * columns from the given file from the buffer pool. The RIDs are 
	 * received from the given child operator.
	 * 
	 * @param child
	 * @param bufferPoolManager
	 * @param fileId
	 * @param columnIndexes
	 */
	public FetchOperatorImpl(PhysicalPlanOperator child, BufferPoolManager bufferPoolManager, int fileId,
			int[] columnIndexes) {
		this.child = child;
		this.bufferPoolManager = bufferPoolManager;
		this.fileId = fileId;
		this.columnIndexes = columnIndexes;

		long cmask = 0;

		for (int i = 0; i < this.columnIndexes.length; i++) {
			// Sets one bit per requested column, and duplicates set the same bit. For columns {3,
			// 1, 3} the mask is binary 1010, which is 10. Java takes a long shift count modulo 64,
			// so indexes must lie in 0 to 63.
			cmask |= 0x1L << this.columnIndexes[i];
		}

		this.columnMask = cmask;

		// Holds the distinct requested columns in ascending order, so {3, 1, 3} gives {1, 3}.
		final TreeSet<Integer> orderedColumns = new TreeSet<Integer>();
		for (int i = 0; i < this.columnIndexes.length; i++) {
			if (!orderedColumns.contains(this.columnIndexes[i])) {
				orderedColumns.add(this.columnIndexes[i]);
			}
		}

		// maps each requested column to its position in the tuple read from the page
		this.positionMap = new HashMap<Integer, Integer>();
		int k = 0;

		// k is a column's rank among the distinct requested columns. This assumes the page returns
		// the masked columns in ascending column order. For {3, 1, 3} the map is 1 to 0 and 3 to
		// 1.
		for (final int column : orderedColumns) {
			for (int i = 0; i < this.columnIndexes.length; i++) {
				if (this.columnIndexes[i] == column) {
					this.positionMap.put(this.columnIndexes[i], k);
				}
			}
			k++;
		}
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
		// Loops only to skip RIDs without a tuple. It returns at the first fetched tuple, and
		// returns null once the child is exhausted.
		while ((t = this.child.next()) != null) {
			// The child must provide the RID as field 0.
			final RID rid = (RID) t.getField(0);

			TablePage tp = null;

			try {
				tp = (TablePage) this.bufferPoolManager.getPageAndPin(this.fileId, rid.getPageIndex());

				final DataTuple pageTuple = tp.getDataTuple(rid.getTupleIndex(), this.columnMask, this.columnIndexes.length);

				// The page has no tuple for this RID, so the pin is released and the next RID is
				// tried instead of ending the output.
				if (pageTuple == null) {
					this.bufferPoolManager.unpinPage(this.fileId, tp.getPageNumber());
					tp = null;
					continue;
				}

				// Create a tuple containing just the required columns
				final DataTuple result = new DataTuple(this.columnIndexes.length);
				for (int i = 0; i < this.columnIndexes.length; i++) {
					final int fieldIndex = this.columnIndexes[i];
					// The output keeps the requested order including duplicates. For {3, 1, 3} it
					// reads page fields 1, 0, 1.
					result.assignDataField(pageTuple.getField(this.positionMap.get(fieldIndex)), i);
				}

				this.bufferPoolManager.unpinPage(this.fileId, tp.getPageNumber());
				// Cleared so the finally block does not unpin the page again.
				tp = null;
				return result;
			} catch (final BufferPoolException bpex) {
				throw new QueryExecutionException("A page could not be loaded from the buffer pool manager.",
						bpex);
			} catch (final IOException ioex) {
				throw new QueryExecutionException("A page could not be loaded from the buffer pool manager.", ioex);
			} catch (final PageExpiredException pcex) {
				throw new QueryExecutionException("A tuple could not be extracted from the table page.", pcex);
			} catch (final PageTupleAccessException ptaex) {
				throw new QueryExecutionException("A tuple could not be extracted from the table page.", ptaex);
			} finally {
				if (tp != null) {
					this.bufferPoolManager.unpinPage(this.fileId, tp.getPageNumber());
				}
			}
		}

		return null;
	}

	/*
	 * (non-Javadoc)
	 * @see de.velsarex.dima.minidb.qexec.solution.AbstractPhysicalPlanOperator#close()
	 */
	@Override
	public void close() throws QueryExecutionException
	{
		super.close();

		this.child.close();
	}
}
