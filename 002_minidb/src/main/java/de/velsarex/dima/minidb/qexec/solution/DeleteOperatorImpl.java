package de.velsarex.dima.minidb.qexec.solution;

import de.velsarex.dima.minidb.core.BigIntField;
import de.velsarex.dima.minidb.core.DataField;
import de.velsarex.dima.minidb.core.DataTuple;
import de.velsarex.dima.minidb.core.RID;
import de.velsarex.dima.minidb.io.cache.PageExpiredException;
import de.velsarex.dima.minidb.io.manager.BufferPoolException;
import de.velsarex.dima.minidb.io.manager.BufferPoolManager;
import de.velsarex.dima.minidb.io.tables.PageTupleAccessException;
import de.velsarex.dima.minidb.io.tables.TablePage;
import de.velsarex.dima.minidb.qexec.DeleteOperator;
import de.velsarex.dima.minidb.qexec.PhysicalPlanOperator;
import de.velsarex.dima.minidb.qexec.QueryExecutionException;

import java.io.IOException;

/**
 * The delete operator deletes tuples from tables according to some child operator (e.g. a scan
 * on the table with a filter, or the outer input of a nested loops join). It returns a single
 * tuple holding the number of deleted tuples.
 * 
 */
public class DeleteOperatorImpl extends AbstractPhysicalPlanOperator implements DeleteOperator {

	private BufferPoolManager bufferPoolManager;
	private int fileId;
	private PhysicalPlanOperator child;

	private boolean done;

	/**
	 * Creates a new delete operator for deleting tuples from the table with
	 * the file id <i>fileId</i>. The RIDs to delete are produced by the
	 * given operator.
	 * 
	 * @param bufferPoolManager
	 * @param fileId
	 * @param child
	 */
	public DeleteOperatorImpl(BufferPoolManager bufferPoolManager, int fileId,
			PhysicalPlanOperator child) {
		this.bufferPoolManager = bufferPoolManager;
		this.fileId = fileId;
		this.child = child;
		this.done = false;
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

		this.done = false;
	}

	/* (non-Javadoc)
	 * @see de.velsarex.dima.minidb.qexec.solution.AbstractPhysicalPlanOperator#next()
	 */
	@Override
	public DataTuple next() throws QueryExecutionException
	{
		super.next();

		// The first call consumes the whole child, and every later call returns null until open()
		// resets the flag.
		if (this.done) {
			return null;
		}

		long deleted = 0;
		TablePage tp = null;

		try {
			DataTuple t;
			while ((t = this.child.next()) != null) {
				// The child must deliver the RID of the tuple to delete as field 0, as
				// IndexLookupOperatorImpl does.
				final RID rid = (RID) t.getField(0);

				// Each page is pinned only for a single deletion and released at once, so at most
				// one page is pinned at a time.
				tp = (TablePage) this.bufferPoolManager.getPageAndPin(this.fileId, rid.getPageIndex());
				tp.deleteTuple(rid.getTupleIndex());
				this.bufferPoolManager.unpinPage(this.fileId, tp.getPageNumber());
				// Cleared after unpinning so the finally block does not unpin the same page a
				// second time.
				tp = null;
				deleted++;
			}

			this.done = true;
			// Always one tuple holding the count as a BigIntField, which is 0 when the child
			// produced nothing.
			return new DataTuple(new DataField[] {new BigIntField(deleted)});
		} catch (BufferPoolException bpex) {
			throw new QueryExecutionException("A page could not be retrieved by the buffer pool manager.", bpex);
		} catch (IOException ioex) {
			throw new QueryExecutionException("A page could not be read correctly.", ioex);
		} catch (PageExpiredException peex) {
			throw new QueryExecutionException("A tuple could not be deleted from the page.", peex);
		} catch (PageTupleAccessException ptaex) {
			throw new QueryExecutionException("A tuple could not be deleted from the page.", ptaex);
		} finally {
			// A page is only still set here when an exception left it pinned, so the pin is
			// released before the exception propagates.
			if (tp != null) {
				this.bufferPoolManager.unpinPage(this.fileId, tp.getPageNumber());
			}
		}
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
