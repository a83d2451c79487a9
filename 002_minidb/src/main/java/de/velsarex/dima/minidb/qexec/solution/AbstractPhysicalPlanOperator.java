package de.velsarex.dima.minidb.qexec.solution;

import de.velsarex.dima.minidb.core.DataTuple;
import de.velsarex.dima.minidb.qexec.PhysicalPlanOperator;
import de.velsarex.dima.minidb.qexec.QueryExecutionException;

/**
 * A <tt>PhysicalPlanOperator</tt> provides its output through a demand driven iterator model. The
 * <tt>open()</tt> method of the root operator of a plan will cause this operator to open its child operators
 * and aquire and setup any resources it needs. Tuples are retrieved by calling the <tt>next()</tt> method
 * of the root operator, which, in turn may recursively call <tt>next()</tt> of its child operators. When the
 * root operator found no more tuples for the result or encountered an error condition, it can clean up by
 * calling the <tt>close()</tt> method, which will cause that methode to recursively close its children.
 * 
 */
public abstract class AbstractPhysicalPlanOperator implements PhysicalPlanOperator {

	/**
	 * Tracks the open/close state so that next() can reject calls made outside an open() and
	 * close() cycle.
	 */
	private boolean opened = false;

	/*
	 * (non-Javadoc)
	 * @see de.velsarex.dima.minidb.qexec.PhysicalPlanOperator#open(de.velsarex.dima.minidb.core.DataTuple)
	 */
	@Override
	public void open(DataTuple correlatedTuple)
	throws QueryExecutionException {
		// Subclasses call this before opening their children, so the flag is already set if a
		// child's open() throws.
		this.opened = true;
	}

	/*
	 * (non-Javadoc)
	 * @see de.velsarex.dima.minidb.qexec.PhysicalPlanOperator#next()
	 */
	@Override
	public DataTuple next()
	throws QueryExecutionException {
		// Subclasses call super.next() only for this guard and ignore its null result. After
		// close() this throws again until the operator is reopened.
		if (!this.opened) {
			throw new QueryExecutionException("Call on operator to next() before open() was called.");
		}

		return null;
	}

	/*
	 * (non-Javadoc)
	 * @see de.velsarex.dima.minidb.qexec.PhysicalPlanOperator#close()
	 */
	@Override
	public void close()
	throws QueryExecutionException {
		this.opened = false;
	}

}
