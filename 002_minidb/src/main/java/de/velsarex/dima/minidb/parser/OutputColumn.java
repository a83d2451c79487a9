package de.velsarex.dima.minidb.parser;

/**
 * An output column of a query.
 */
public class OutputColumn {

	/**
	 * The aggregation functions of an output column.
	 */
	public enum AggregationType {
		/**
		 * GroupByExample gives COUNT an INT result and the others BIGINT.
		 */
		COUNT, SUM, AVG, MIN, MAX
	}
}
