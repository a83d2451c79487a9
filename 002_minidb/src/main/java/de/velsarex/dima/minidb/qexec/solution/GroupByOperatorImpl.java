package de.velsarex.dima.minidb.qexec.solution;

import de.velsarex.dima.minidb.core.DataField;
import de.velsarex.dima.minidb.core.DataTuple;
import de.velsarex.dima.minidb.core.DataType;
import de.velsarex.dima.minidb.parser.OutputColumn;
import de.velsarex.dima.minidb.qexec.GroupByOperator;
import de.velsarex.dima.minidb.qexec.PhysicalPlanOperator;
import de.velsarex.dima.minidb.qexec.QueryExecutionException;

/**
 * The operator that performs grouping and aggregation. Its efficient execution requires that its input
 * arrives already sorted on the grouping columns. It only produces a new group, if anything changes in the set
 * of grouping columns. In the case the operator is required to perform aggregation without any grouping,
 * i.e. where the set of grouping columns is empty, the operator only returns the final full
 * aggregation after all input tuples have been seen. 
 * 
 * <b>
 * Be aware that the output of the group by operator may have columns that are simply non-aggregated fields of
 * the grouping keys!
 * </b>
 * 
 */
public class GroupByOperatorImpl extends AbstractPhysicalPlanOperator implements GroupByOperator {

	/**
	 * The child producing the tuples to be grouped / aggregated
	 */
	private PhysicalPlanOperator child;

	/**
	 * The columns from the input that are used as grouping keys.
	 */
	private int[] groupByColumns;

	/**
	 * The columns from the input that are used as the input for the aggregates
	 */
	private int[] aggregateColumns;

	/**
	 * The positions of the groupby columns in the output.
	 */
	private int[] outputGroupPositions;

	/**
	 * The positions of the aggregates in the output.
	 */
	private int[] outputAggregatePositions;

	/**
	 * These are the current group keys.
	 */
	private DataField[] groupKeys;

	/**
	 * The current aggregates.
	 */
	private Aggregator[] aggregators;

	/**
	 * True, once the input is exhausted and the last group has been handled.
	 */
	private boolean finished;

	/**
	 * Creates a new aggregating operator which groups by the given columns and aggregates
	 * according to the given aggregation functions the specified columns within groups. The positions where
	 * the group by columns and aggregates are to be projected into the output tuple are specified with the
	 * given arrays.
	 * 
	 * @param groupBy The columns in the input tuples to group by. 
	 * @param aggregateFunctions The functions to apply on the columns in the aggregateColumns array. All
	 *                           parameters <code>aggregateFunctions</code>, <code>dataTypes</code>,
	 *                           <code>aggregateCloumns</code> and <code>outputAggregatePositions</code> must
	 *                           be of same length.
	 * @param aggregateColumns The columns in the input tuples to aggregate
	 * @param dataTypes The DataTypes for each aggregate column, i.e. the ouput type.
	 * @param outputGroupPositions The target positions in the output tuples for the group by columns
	 *                             (Element <tt>i</tt> in this array specifies the position of column
	 *                             <tt>groupBy[i]</tt> in the output tuple.
	 * @param outputAggregatePositions The target positions in the output tuples for the aggregates
	 *                             (Element <tt>i</tt> in this array specifies the position of column
	 *                             <tt>aggregateColumns[i]</tt> in the output tuple.                           
	 */
	public GroupByOperatorImpl(PhysicalPlanOperator child, int[] groupBy, int[] aggregateColumns,
			OutputColumn.AggregationType[] aggregateFunctions, DataType[] dataTypes, int[] outputGroupPositions,
			int[] outputAggregatePositions) {
		if (aggregateColumns.length != aggregateFunctions.length) {
			throw new IllegalArgumentException("Aggregate column array and function array must be of same length.");
		}

		// Both arrays describe the same output tuple slot by slot, so their common length is the
		// output width.
		if (outputGroupPositions.length != outputAggregatePositions.length) {
			throw new IllegalArgumentException("Output position arrays must all be of same length.");
		}

		this.child = child;
		this.groupByColumns = groupBy;
		this.aggregateColumns = aggregateColumns;

		this.outputGroupPositions = outputGroupPositions;
		this.outputAggregatePositions = outputAggregatePositions;

		this.groupKeys = new DataField[groupBy.length];
		this.aggregators = new Aggregator[aggregateFunctions.length];

		// dataTypes needs an entry for every function. COUNT ignores its entry and always yields
		// an IntField.
		for (int i = 0; i < this.aggregators.length; i++) {
			switch (aggregateFunctions[i]) {
				case COUNT:
					this.aggregators[i] = new CountAggregator();
					break;
				case SUM:
					this.aggregators[i] = new SumAggregator(dataTypes[i]);
					break;
				case AVG:
					this.aggregators[i] = new AvgAggregator(dataTypes[i]);
					break;
				case MIN:
					this.aggregators[i] = new MinAggregator(dataTypes[i]);
					break;
				case MAX:
					this.aggregators[i] = new MaxAggregator(dataTypes[i]);
					break;
				default:
					throw new IllegalArgumentException("The aggregation function " + aggregateFunctions[i].name() + " is in" +
							"allocable.");
			}
		}
	}

	/* (non-Javadoc)
	 * @see de.velsarex.dima.minidb.qexec.solution.AbstractPhysicalPlanOperator#open(
	 * de.velsarex.dima.minidb.core.DataTuple)
	 */
	@Override
	public void open(DataTuple correlatedTuple) throws QueryExecutionException
	{
		super.open(correlatedTuple);

		// Null keys mark that no group has started yet, which next() tests through groupKeys[0].
		// Reopening therefore restarts the grouping.
		for (int i = 0; i < this.groupKeys.length; i++) {
			this.groupKeys[i] = null;
		}

		// Needed when there are no grouping columns: startGroup is then never called and all
		// tuples aggregate into these.
		for (int i = 0; i < this.aggregators.length; i++) {
			this.aggregators[i].initializeAggregate();
		}
		this.finished = false;
		this.child.open(correlatedTuple);
	}

	/* (non-Javadoc)
	 * @see de.velsarex.dima.minidb.qexec.solution.AbstractPhysicalPlanOperator#next()
	 */
	@Override
	public DataTuple next() throws QueryExecutionException
	{
		super.next();

		DataTuple t;
		// A group ends at the first differing key, so unsorted input with keys A, B, A yields
		// three groups, not two.
		while ((t = this.child.next()) != null) {
			boolean groupChanged = false;
			for (int i = 0; i < this.groupByColumns.length; i++) {
				// The stored keys are null before the first group, so the first tuple always
				// counts as a change. With no grouping columns this loop never runs and all input
				// forms one group.
				if (!t.getField(this.groupByColumns[i]).equals(this.groupKeys[i])) {
					groupChanged = true;
					break;
				}
			}

			if (!groupChanged) {
				for (int i = 0; i < this.aggregateColumns.length; i++) {
					this.aggregators[i].aggregateField(t.getField(this.aggregateColumns[i]));
				}
			} else {
				// No group is open yet, so nothing is emitted and the tuple only opens the first
				// group.
				if (this.groupKeys[0] == null) {
					// that was the first group, so go on and aggregate without produced a group
					startGroup(t);
					continue;
				}
				// Built before startGroup, which resets the aggregators and overwrites the keys.
				// The tuple that triggered the change already belongs to the new group.
				final DataTuple lastGroup = createOutputTuple();
				startGroup(t);
				return lastGroup;
			}
		}

		// the end of the child in reached. return
		if (this.finished) {
			// Set once the last group has been emitted, so a further call returns null instead of
			// emitting that group again.
			return null;
		}

		this.finished = true;

		// gets here if there are no more tuples coming from the child.
		// do some sanity checks.
		if (this.groupKeys.length > 0 && this.groupKeys[0] == null) {
			// that was an empty input
			return null;
		} else {
			// With no grouping columns this is reached even for empty input and returns freshly
			// initialized aggregates, for example a COUNT of 0. With grouping columns, empty input
			// returns nothing.
			return createOutputTuple();
		}
	}

	/*
	 * (non-Javadoc)
	 * @see de.velsarex.dima.minidb.qexec.solution.AbstractPhysicalPlanOperator#close()
	 */
	@Override
	public void close() throws QueryExecutionException
	{
		super.close();

		this.child.close();
	}

	/**
	 * Starts a new group.
	 * 
	 * @param t A tuple whose grouping keys will be taken to create the new group.
	 */
	private final void startGroup(DataTuple t)
	{
		for (int i = 0; i < this.groupByColumns.length; i++) {
			// Keeps the tuple's own field objects as the new keys.
			this.groupKeys[i] = t.getField(this.groupByColumns[i]);
		}

		for (int i = 0; i < this.aggregators.length; i++) {
			this.aggregators[i].initializeAggregate();
			// The first tuple of a group is aggregated here, because the caller does not aggregate
			// it in its loop.
			this.aggregators[i].aggregateField(t.getField(this.aggregateColumns[i]));
		}
	}

	/**
	 * Creates a tuple from the current group keys and aggregrate values.
	 * 
	 * @return The output tuple.
	 */
	private final DataTuple createOutputTuple()
	{
		// Each output slot i takes one source: outputGroupPositions[i] indexes groupKeys,
		// outputAggregatePositions[i] indexes the aggregators, and -1 skips. Group positions {0,
		// -1} with aggregate positions {-1, 0} give (key 0, aggregate 0).
		final DataTuple out = new DataTuple(this.outputGroupPositions.length);

		// do group by
		for (int i = 0; i < this.outputGroupPositions.length; i++) {
			final int pos = this.outputGroupPositions[i];
			if (pos != -1) {
				out.assignDataField(this.groupKeys[pos], i);
			}
		}

		// do aggregates
		for (int i = 0; i < this.outputAggregatePositions.length; i++) {
			final int pos = this.outputAggregatePositions[i];
			if (pos != -1) {
				// Called once for each emitted group.
				out.assignDataField(this.aggregators[pos].finalizeAggregate(), i);
			}
		}
		return out;
	}
}
