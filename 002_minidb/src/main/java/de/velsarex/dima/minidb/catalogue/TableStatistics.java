package de.velsarex.dima.minidb.catalogue;

/**
 * The number of rows and pages of a table and the statistics of its columns.
 */
public class TableStatistics {

	private final long cardinality;

	private final int numberOfPages;

	private final ColumnStatistics[] columnStatistics;

	public TableStatistics(long cardinality, int numberOfPages, ColumnStatistics[] columnStatistics) {
		this.cardinality = cardinality;
		this.numberOfPages = numberOfPages;
		// The array is kept by reference, and its length may be below the number of columns.
		this.columnStatistics = columnStatistics;
	}

	public long getCardinality() {
		return this.cardinality;
	}

	public int getNumberOfPages() {
		return this.numberOfPages;
	}

	/** The statistics of the column, or null if there are none. */
	public ColumnStatistics getColumnStatistics(int column) {
		// A position past the array gives null rather than an exception. A negative position still
		// throws.
		return column < this.columnStatistics.length ? this.columnStatistics[column] : null;
	}
}
