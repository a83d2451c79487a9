package de.velsarex.dima.minidb.qexec.solution;

import de.velsarex.dima.minidb.core.ArithmeticType;
import de.velsarex.dima.minidb.core.DataField;
import de.velsarex.dima.minidb.core.DataType;

/**
 * The <code>avg</code> aggregation function. This aggregation adds up all value of the aggregation and
 * divides the result by the number of aggregated values.
 * 
 */
public class AvgAggregator implements Aggregator {

	private DataType dataType;
	private ArithmeticType<DataField> arithmeticType;
	private ArithmeticType<DataField> sum;
	private int count;

	/**
	 * Creates a new aggregation function with aggregate that is compatible
	 * to the given type. The value of the aggregation will also have
	 * this type.
	 * 
	 * @param dataType The type if the aggregation 
	 */
	@SuppressWarnings("unchecked")
	public AvgAggregator(DataType dataType) {
        this.dataType = dataType;
        // The type's NULL value is used only to reach its arithmetic operations; createZero()
        // later yields a fresh accumulator of the same type.
        this.arithmeticType = (ArithmeticType<DataField>)DataType.asArithmeticType(dataType.getNullValue());
    }
	
	
	/* (non-Javadoc)
	 * @see de.velsarex.dima.minidb.qexec.solution.Aggregator#initializeAggregate()
	 */
	@Override
	public void initializeAggregate()
	{
		this.sum = this.arithmeticType.createZero();
		this.count = 0;
	}


	/* (non-Javadoc)
	 * @see de.velsarex.dima.minidb.qexec.solution.Aggregator#aggregateField(de.velsarex.dima.minidb.core.DataField)
	 */
	@Override
	public void aggregateField(DataField field)
	{
		// NULL fields are neither counted nor summed. For 2, NULL, 4, 6 the count is 3 and the sum
		// 12, giving 4.
		if (!field.isNULL()) {
			this.count++;
			this.sum.add(field);
		}
	}


	/* (non-Javadoc)
	 * @see de.velsarex.dima.minidb.qexec.solution.Aggregator#finalizeAggregate()
	 */
	@Override
	public DataField finalizeAggregate()
	{
		// A group with only NULLs, or no values at all, yields the type's NULL value instead of
		// dividing by zero.
		if (this.count == 0) {
			return this.dataType.getNullValue();
		} else {
			// Divides the accumulator in place and returns it, so the result is the same object as
			// the running sum.
			this.sum.divideBy(this.count);
			return (DataField)sum;
		}
	}
}
