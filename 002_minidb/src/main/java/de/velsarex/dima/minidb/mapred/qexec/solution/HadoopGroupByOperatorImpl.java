/*
 * Runs a grouped aggregation as one MapReduce job over the tuples of a source operator. The mapper
 * copies the grouping columns of each tuple into a key tuple, so the shuffle brings together all
 * tuples with equal grouping values. The reducer runs one aggregator per aggregated column over
 * each group and writes one result tuple per group. Settings travel from the constructor to both
 * tasks as strings in the job configuration, so the static setters must run before the job starts.
 * Each task's setup reads them back before any map or reduce call.
 */
package de.velsarex.dima.minidb.mapred.qexec.solution;

import de.velsarex.dima.minidb.DBInstance;
import de.velsarex.dima.minidb.catalogue.ColumnSchema;
import de.velsarex.dima.minidb.catalogue.TableSchema;
import de.velsarex.dima.minidb.core.DataTuple;
import de.velsarex.dima.minidb.core.DataType;
import de.velsarex.dima.minidb.mapred.SerializationUtils;
import de.velsarex.dima.minidb.mapred.qexec.BulkProcessingOperator;
import de.velsarex.dima.minidb.mapred.qexec.HadoopOperator;
import de.velsarex.dima.minidb.parser.OutputColumn;
import de.velsarex.dima.minidb.qexec.solution.Aggregator;
import de.velsarex.dima.minidb.qexec.solution.AvgAggregator;
import de.velsarex.dima.minidb.qexec.solution.CountAggregator;
import de.velsarex.dima.minidb.qexec.solution.MaxAggregator;
import de.velsarex.dima.minidb.qexec.solution.MinAggregator;
import de.velsarex.dima.minidb.qexec.solution.SumAggregator;

import java.io.IOException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.io.NullWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.Reducer;

public class HadoopGroupByOperatorImpl extends HadoopOperator<DataTuple, DataTuple> {

	/**
	 * The source operator and the four arrays below are used only by createResultSchema, which
	 * builds the output schema from the input schema.
	 */
	private BulkProcessingOperator operator;
	private int[] groupColumns;
	private DataType[] dataTypes;
	private int[] outputPositions;
	private int[] outputTypeIndexes;

	public static class GroupByMapper extends Mapper<Text, DataTuple, DataTuple, DataTuple> {
		/**
		 * Keys carry the class's simple name as a prefix, which keeps the mapper's entries apart
		 * from the reducer's in the one job configuration.
		 */
		private static final String CONFIGURATION_NAME_PREFIX = GroupByMapper.class.getSimpleName();
		//configuration names for which values will be read/written from/to the hadoop configuration
		private static final String GROUPCOLUMNS = CONFIGURATION_NAME_PREFIX + ".groupColumns";
		//class members containing the configuration values after they are read or will be written after they are set
		private int[] groupColumns;
		//other members
		private DataTuple groupKey;

		/**
		 * Must be called on the job configuration before the job is submitted, because setup
		 * throws a RuntimeException when this entry is absent.
		 */
		public static void setGroupColumns(Configuration conf, int[] value) throws IOException {
			conf.set(GROUPCOLUMNS, SerializationUtils.writeIntArrayToString(value));
		}

		@Override
		public void setup(Context context) throws IOException {
			String groupColsStr = context.getConfiguration().get(GROUPCOLUMNS);
			if (groupColsStr == null) throw new RuntimeException("Group Columns not set");
			groupColumns = SerializationUtils.readIntArrayFromString(groupColsStr);
			// The key tuple is created once per task, with one field per grouping column, and is
			// refilled for each record.
			groupKey = new DataTuple(groupColumns.length);
		}

		@Override
		public void map(Text key, DataTuple value, Context context) throws IOException, InterruptedException {
			for (int i = 0; i < groupColumns.length; i++) {
				// Field i of the key takes input column groupColumns[i]; for groupColumns {2, 0},
				// the key of a tuple (a, b, c) is (c, a).
				groupKey.assignDataField(value.getField(groupColumns[i]), i);
			}
			context.write(groupKey, value);
		}
	}

	public static class GroupByReducer extends Reducer<DataTuple, DataTuple, NullWritable, DataTuple> {
		private static final String CONFIGURATION_NAME_PREFIX = GroupByReducer.class.getSimpleName();
		//configuration names for which values will be read/written from/to the hadoop configuration
		private static final String GROUPCOLUMNS_OUTPUTPOSITIONS = CONFIGURATION_NAME_PREFIX + ".groupColumnsOutputPositions";
		private static final String AGGCOLUMNS_OUTPUTPOSITIONS = CONFIGURATION_NAME_PREFIX + ".aggColumnsOutputPositions";
		private static final String AGGCOLUMNS = CONFIGURATION_NAME_PREFIX + ".aggColumns";
		private static final String AGGREGATIONFUNCTIONS = CONFIGURATION_NAME_PREFIX + ".aggregationFunctions";
		private static final String AGGREGATIONTYPES = CONFIGURATION_NAME_PREFIX + ".aggregationTypes";
		//class members containing the configuration values after they are read or will be written after they are set
		private int[] aggColumns;
		private Aggregator[] aggregators;
		private int[] groupOutputPositions;
		private int[] aggOutputPositions;

		/**
		 * Stores the five reducer arrays as strings. Setup later rebuilds the aggregators from
		 * aggregationFunctions and dataTypesIn by index, and the two position arrays decide, per
		 * output slot, whether it is filled from the group key or from an aggregator.
		 */
		public static void configureReducer(Configuration conf, 
				int[] aggColumns, 
				OutputColumn.AggregationType[] aggregationFunctions,
				DataType[] dataTypesIn,
				int[] groupColumnsOutputPositions,
				int[] aggColumnsOutputPositions
				) throws IOException {
			conf.set(GROUPCOLUMNS_OUTPUTPOSITIONS, SerializationUtils.writeIntArrayToString(groupColumnsOutputPositions));
			conf.set(AGGCOLUMNS_OUTPUTPOSITIONS, SerializationUtils.writeIntArrayToString(aggColumnsOutputPositions));
			conf.set(AGGCOLUMNS, SerializationUtils.writeIntArrayToString(aggColumns));
			conf.set(AGGREGATIONFUNCTIONS, SerializationUtils.writeAggregationTypeArrayToString(aggregationFunctions));
			conf.set(AGGREGATIONTYPES, SerializationUtils.writeDataTypeArrayToString(dataTypesIn));
		}

		@Override
		public void setup(Context context) throws IOException {
			// read values from the configuration related to the Aggregations
			String aggColsStr = context.getConfiguration().get(AGGCOLUMNS);
			// Only this one entry is checked for absence; the other entries are read without a
			// null check.
			if (aggColsStr == null) throw new RuntimeException("GroupByReducer not configured.");
			aggColumns = SerializationUtils.readIntArrayFromString(aggColsStr);
			String aggFunctions = context.getConfiguration().get(AGGREGATIONFUNCTIONS);
			OutputColumn.AggregationType[] aggregationFunctions = SerializationUtils.readAggregationTypeArrayFromString(aggFunctions);
			String dataTypesStr = context.getConfiguration().get(AGGREGATIONTYPES);
			DataType[] dataTypes = SerializationUtils.readDataTypeArrayFromString(dataTypesStr);
			// One aggregator is built per entry of dataTypesIn, using the function at the same
			// index.
			aggregators = new Aggregator[dataTypes.length];
			for (int i = 0; i < aggregators.length; i++) {
				// The function at index i picks the aggregator class. Every function but COUNT
				// gets the data type at the same index, and any other function value stops the
				// task.
				switch (aggregationFunctions[i]) {
				case COUNT:
					aggregators[i] = new CountAggregator();
					break;
				case SUM:
					aggregators[i] = new SumAggregator(dataTypes[i]);
					break;
				case AVG:
					aggregators[i] = new AvgAggregator(dataTypes[i]);
					break;
				case MIN:
					aggregators[i] = new MinAggregator(dataTypes[i]);
					break;
				case MAX:
					aggregators[i] = new MaxAggregator(dataTypes[i]);
					break;
				default:
					throw new RuntimeException("Invalid aggregation function");
				}
			}
			String groupOutputPosStr = context.getConfiguration().get(GROUPCOLUMNS_OUTPUTPOSITIONS);
			groupOutputPositions = SerializationUtils.readIntArrayFromString(groupOutputPosStr);
			String aggOutputPosStr = context.getConfiguration().get(AGGCOLUMNS_OUTPUTPOSITIONS);
			aggOutputPositions = SerializationUtils.readIntArrayFromString(aggOutputPosStr);
		}

		@Override
		public void reduce(DataTuple key, Iterable<DataTuple> values, Context context) throws IOException, InterruptedException {
			for (int i = 0; i < aggregators.length; i++) {
				// The same aggregator objects serve every group of the task, so each one is reset
				// here before the group's values are fed in.
				aggregators[i].initializeAggregate();
			}
			// iterate over tuples of group and aggregate
			for (DataTuple t : values) {
				for (int i = 0; i < aggColumns.length; i++) {
					// Aggregator i consumes input column aggColumns[i] of every tuple in the
					// group.
					aggregators[i].aggregateField(t.getField(aggColumns[i]));
				}
			}
			// write result tuples
			NullWritable nullKey = NullWritable.get();
			// The output has as many fields as groupOutputPositions. A slot is taken from the key
			// where groupOutputPositions is not -1, and from an aggregator where
			// aggOutputPositions is not -1. Example: {0, -1, 1} with {-1, 0, -1} gives (key field
			// 0, result of aggregator 0, key field 1).
			DataTuple output = new DataTuple(groupOutputPositions.length);
			for (int i = 0; i < groupOutputPositions.length; i++) {
				// -1 means a dummy
				int pos;
				// The value is a position inside the group key, not an input column index.
				if ((pos = groupOutputPositions[i]) != -1)
					output.assignDataField(key.getField(groupOutputPositions[i]), i);
			}

			for (int i = 0; i < aggOutputPositions.length; i++) {
				// -1 means a dummy
				int pos;
				if ((pos = aggOutputPositions[i]) != -1)
					output.assignDataField(aggregators[pos].finalizeAggregate(), i);
			}
			context.write(nullKey, output);
		}
	}

	/**
	 * outputPositions becomes the reducer's group output positions, indexing into the group key.
	 * outputTypeIndexes becomes its aggregate output positions, indexing into the aggregators.
	 */
	public HadoopGroupByOperatorImpl(DBInstance dbInstance, BulkProcessingOperator sourceOperator, int[] groupColumns, 
			int[] aggColumns, OutputColumn.AggregationType[] aggregationFunctions, DataType[] dataTypes,
			int[] outputPositions, 
			int[] outputTypeIndexes
			) throws IOException {
		super(dbInstance, sourceOperator);
		//configure the MapReduce-Job
		this.configureMapReduceJob(GroupByMapper.class, GroupByReducer.class, DataTuple.class, DataTuple.class);

		//configure the agregations
		GroupByMapper.setGroupColumns(job.getConfiguration(), groupColumns);
		// The mapper's entry is set through job.getConfiguration() and the reducer's through
		// job_conf, both after configureMapReduceJob.
		GroupByReducer.configureReducer(job_conf, aggColumns, aggregationFunctions, dataTypes, outputPositions,
				outputTypeIndexes);

		this.operator = sourceOperator;
		this.groupColumns = groupColumns;
		this.dataTypes = dataTypes;
		this.outputPositions = outputPositions;
		this.outputTypeIndexes = outputTypeIndexes;
	}

	@Override
	protected TableSchema createResultSchema() {
		TableSchema inputSchema = operator.getResultSchema();
		TableSchema outputSchema = new TableSchema();
		// A negative outputPositions entry marks an aggregate slot, which gets a new column named
		// X_ plus its slot number, typed by its aggregator's data type. Any other slot copies the
		// input column behind that group key position. Example: outputPositions {1, -1} and
		// outputTypeIndexes {-1, 0} give input column groupColumns[1], then column X_1 of type
		// dataTypes[0].
		for (int i = 0; i < outputPositions.length; i++) {
			if (outputPositions[i] < 0) {
				ColumnSchema c = ColumnSchema.createColumnSchema("X_" + i, dataTypes[outputTypeIndexes[i]]);
				outputSchema.addColumn(c);
			} else {
				ColumnSchema c = inputSchema.getColumn(groupColumns[outputPositions[i]]);
				outputSchema.addColumn(c);
			}
		}
		return outputSchema;
	}
}
