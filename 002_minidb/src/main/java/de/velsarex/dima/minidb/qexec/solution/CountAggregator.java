package de.velsarex.dima.minidb.qexec.solution;

import de.velsarex.dima.minidb.core.DataField;
import de.velsarex.dima.minidb.core.IntField;

/**
 * The <code>count</code> aggregation function. This returns the number of values that
 * were aggregated.
 * 
 */
public class CountAggregator implements Aggregator {

	private int count;

	/* (non-Javadoc)
	 * @see de.velsarex.dima.minidb.qexec.solution.Aggregator#initializeAggregate()
	 */
	@Override
	public void initializeAggregate()
	{
		this.count=0;
	}


	/* (non-Javadoc)
	 * @see de.velsarex.dima.minidb.qexec.solution.Aggregator#aggregateField(de.velsarex.dima.minidb.core.DataField)
	 */
	@Override
	public void aggregateField(DataField field)
	{
		// NULL fields are counted too, unlike AvgAggregator. The values 5, NULL, 7 give 3.
		this.count++;
	}


	/* (non-Javadoc)
	 * @see de.velsarex.dima.minidb.qexec.solution.Aggregator#finalizeAggregate()
	 */
	@Override
	public IntField finalizeAggregate()
	{
		return new IntField(count);
	}
}
