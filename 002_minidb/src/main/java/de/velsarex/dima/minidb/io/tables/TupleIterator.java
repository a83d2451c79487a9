package de.velsarex.dima.minidb.io.tables;

import de.velsarex.dima.minidb.core.DataTuple;
import de.velsarex.dima.minidb.io.cache.PageExpiredException;

/**
 * Iterates over the tuples of a table page.
 */
public interface TupleIterator {

	/**
	 * Both methods can fail with PageExpiredException while iterating.
	 */
	boolean hasNext() throws PageTupleAccessException, PageExpiredException;

	DataTuple next() throws PageTupleAccessException, PageExpiredException;
}
