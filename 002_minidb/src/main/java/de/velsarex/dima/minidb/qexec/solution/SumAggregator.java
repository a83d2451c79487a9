/*
 * Sums a group's non-NULL fields. The arithmetic form of the column type is derived once from the
 * type's NULL value. Each group restarts from a fresh zero. A flag records whether any value was
 * added, so that an empty or all-NULL group yields NULL rather than zero.
 */
package de.velsarex.dima.minidb.qexec.solution;

import de.velsarex.dima.minidb.core.ArithmeticType;
import de.velsarex.dima.minidb.core.DataField;
import de.velsarex.dima.minidb.core.DataType;

/**
 * The <code>sum</code> aggregation function. NULL fields are skipped; a group without values
 * yields the type's NULL value.
 */
public class SumAggregator implements Aggregator {

	private DataType dataType;
	private ArithmeticType<DataField> arithmeticType;
	private ArithmeticType<DataField> sum;
	private boolean seenValue;

	@SuppressWarnings("unchecked")
	public SumAggregator(DataType dataType) {
		this.dataType = dataType;
		this.arithmeticType = (ArithmeticType<DataField>)DataType.asArithmeticType(dataType.getNullValue());
	}

	@Override
	public void initializeAggregate()
	{
		// A new zero for each group keeps the total of the previous group from carrying over;
		// initializeAggregate must run before the first aggregateField.
		this.sum = this.arithmeticType.createZero();
		this.seenValue = false;
	}

	@Override
	public void aggregateField(DataField field)
	{
		if (!field.isNULL()) {
			this.sum.add(field);
			this.seenValue = true;
		}
	}

	@Override
	public DataField finalizeAggregate()
	{
		return this.seenValue ? (DataField)this.sum : this.dataType.getNullValue();
	}
}
