package de.velsarex.dima.minidb.mapred.qexec.solution;

import de.velsarex.dima.minidb.DBInstance;
import de.velsarex.dima.minidb.catalogue.TableSchema;
import de.velsarex.dima.minidb.core.DataTuple;
import de.velsarex.dima.minidb.mapred.SerializationUtils;
import de.velsarex.dima.minidb.mapred.qexec.BulkProcessingOperator;
import de.velsarex.dima.minidb.mapred.qexec.HadoopOperator;
import de.velsarex.dima.minidb.qexec.QueryExecutionException;
import de.velsarex.dima.minidb.qexec.predicate.LocalPredicate;

import java.io.IOException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Mapper;

/**
 * Map-only selection that forwards each tuple whose predicate holds, keeping the table-name key.
 */
public class HadoopTableScanOperatorImpl extends HadoopOperator<Text, DataTuple> {
	
	private BulkProcessingOperator operator;
	
	public static class SelectionMapper extends Mapper<Text, DataTuple, Text, DataTuple> {

		private LocalPredicate predicate;
		
		/**
		 * Must be called on the job configuration before the job runs, because setup() fails when
		 * the entry is missing.
		 */
		public static void registerPredicate(Configuration conf, LocalPredicate predicate) throws IOException {
			String strPredicate = SerializationUtils.writeLocalPredicateToString(predicate);
			conf.set("SelectionMapper.Predicate", strPredicate);
		}
		
		@Override
		public void setup(Context context) throws IOException {
			String strPredicate = context.getConfiguration().get("SelectionMapper.Predicate");
			if (strPredicate == null) throw new RuntimeException("No valid predicate specified. Please call registerPredicate().");
			this.predicate = SerializationUtils.readLocalPredicateFromString(strPredicate);
		}
		
		@Override
		public void map(Text key, DataTuple value, Context context) throws IOException,
				InterruptedException {
			try {
				// A tuple whose evaluation throws fails the task, so that the job does not report
				// an incomplete selection as done.
				if (this.predicate.evaluate(value)) {
					context.write(key, value);
				}
			} catch (QueryExecutionException e) {
				throw new IOException(e);
			}
		}
	}
	
	/**
	 * Constructor for the HadoopTableScanOperatorImpl
	 * 
	 * @param dbInstance the database instance to which the table scan operator belongs
	 * @param sourceOperator the operator from which the data is coming in
	 * @param predicate the predicate that selected tuples must fulfil
	 * @throws IOException if the predicate cannot be written to the Hadoop configuration
	 */
	public HadoopTableScanOperatorImpl(DBInstance dbInstance, BulkProcessingOperator sourceOperator, LocalPredicate predicate) throws IOException {
		super(dbInstance, sourceOperator);
		this.operator = sourceOperator;
		
		// configure the Job
		this.configureMapOnlyJob(SelectionMapper.class);
		SelectionMapper.registerPredicate(this.job.getConfiguration(), predicate);
	}

	@Override
	protected TableSchema createResultSchema() {
		// a selection keeps the source operator's result schema
		return this.operator.getResultSchema();
	}

}
