package de.velsarex.dima.minidb.qexec.solution;

import de.velsarex.dima.minidb.core.DataField;
import de.velsarex.dima.minidb.core.DataType;

/**
 * The <code>max</code> aggregation function: the greatest non-NULL value of
 * the group, or the type's NULL value if there is none.
 */
public class MaxAggregator implements Aggregator {

	private DataType dataType;
	private DataField current;

	public MaxAggregator(DataType dataType) {
		this.dataType = dataType;
	}

	@Override
	public void initializeAggregate()
	{
		// null here means no non-NULL field has been seen yet in this group.
		this.current = null;
	}

	@Override
	public void aggregateField(DataField field)
	{
		// NULL fields are skipped; a tie keeps the field seen first.
		if (!field.isNULL() && (this.current == null || field.compareTo(this.current) > 0)) {
			this.current = field;
		}
	}

	@Override
	public DataField finalizeAggregate()
	{
		return this.current == null ? this.dataType.getNullValue() : this.current;
	}
}
