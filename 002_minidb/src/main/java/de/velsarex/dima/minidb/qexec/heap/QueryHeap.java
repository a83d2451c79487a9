package de.velsarex.dima.minidb.qexec.heap;

import de.velsarex.dima.minidb.core.DataType;
import de.velsarex.dima.minidb.io.cache.PageSize;

/**
 * The memory that sorting and other blocking operators fill with tuples, in pages.
 */
public final class QueryHeap {

	/**
	 * Not instantiated: the class only holds static helpers.
	 */
	private QueryHeap() {
	}

	/** The bytes a tuple of the given column types takes. */
	public static int getTupleBytes(DataType[] types) {
		// An empty column type array gives 0 bytes.
		int bytes = 0;
		for (DataType type : types) {
			bytes += type.getNumberOfBytes();
		}
		return bytes;
	}

	/** The size of the heap's pages. */
	public static PageSize getPageSize() {
		return PageSize.getDefaultPageSize();
	}
}
