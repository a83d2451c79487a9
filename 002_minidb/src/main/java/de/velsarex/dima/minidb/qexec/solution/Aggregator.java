package de.velsarex.dima.minidb.qexec.solution;

import de.velsarex.dima.minidb.core.DataField;

/**
 * An aggregation function, used group by group: initialize, aggregate each field, finalize.
 */
public interface Aggregator {

	/**
	 * Resets the state; called before the first field of each group.
	 */
	void initializeAggregate();

	void aggregateField(DataField field);

	DataField finalizeAggregate();
}
