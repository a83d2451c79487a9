package de.velsarex.dima.minidb.semantics;

/**
 * A sub-query used as a relation. The relations of its output columns are its sources.
 */
public class AnalyzedSelectQuery extends Relation {

	private final Column[] outputColumns;

	private final boolean grouping;

	/**
	 * The array is kept, not copied; each output column's relation is one of the sub-query's
	 * sources.
	 */
	public AnalyzedSelectQuery(Column[] outputColumns, boolean grouping) {
		this.outputColumns = outputColumns;
		this.grouping = grouping;
	}

	public Column[] getOutputColumns() {
		return this.outputColumns;
	}

	public boolean isGrouping() {
		return this.grouping;
	}
}
