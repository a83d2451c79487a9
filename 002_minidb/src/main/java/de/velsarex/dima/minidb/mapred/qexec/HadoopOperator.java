package de.velsarex.dima.minidb.mapred.qexec;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.io.NullWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.Reducer;

import de.velsarex.dima.minidb.DBInstance;
import de.velsarex.dima.minidb.core.DataTuple;
import de.velsarex.dima.minidb.io.manager.BufferPoolException;
import de.velsarex.dima.minidb.mapred.TableInputFormat;
import de.velsarex.dima.minidb.mapred.TableOutputFormat;
import de.velsarex.dima.minidb.mapred.solution.TableInputFormatImpl;

/**
 * An operator that runs as a Hadoop job in the local job runner: it reads the result table of
 * its source operator and writes its own result into a new table of the same instance.
 *
 * @param <K> The key class of the map output.
 * @param <V> The value class of the map output.
 */
public abstract class HadoopOperator<K, V> extends BulkProcessingOperator {

	/**
	 * The counter is shared by all operators in the JVM, so result tables get distinct names, such
	 * as HadoopGroupByOperatorImpl_1.
	 */
	private static final AtomicInteger RESULT_TABLES = new AtomicInteger();

	private final DBInstance instance;

	private final BulkProcessingOperator source;

	private final String resultTableName;

	protected Job job;

	/** The configuration of the job itself. */
	protected Configuration job_conf;

	public HadoopOperator(DBInstance instance, BulkProcessingOperator source) throws IOException {
		this.instance = instance;
		this.source = source;
		this.resultTableName = getClass().getSimpleName() + "_" + RESULT_TABLES.incrementAndGet();
		this.job = Job.getInstance(new Configuration());
		this.job_conf = this.job.getConfiguration();
		// A short poll interval lets waitForCompletion return soon after the local job ends. A
		// small sort buffer keeps the memory of the in-JVM tasks low.
		this.job_conf.setInt("mapreduce.client.completion.pollinterval", 50);
		this.job_conf.setInt("mapreduce.task.io.sort.mb", 10);
		this.job.setInputFormatClass(TableInputFormatImpl.class);
		this.job.setOutputFormatClass(TableOutputFormat.class);
		this.job.setOutputValueClass(DataTuple.class);
		// The source's result table name is fixed here, at construction, not at run time.
		TableInputFormat.addInputTable(this.job_conf, source.getResultTableName());
		TableOutputFormat.setOutputTable(this.job_conf, this.resultTableName);
	}

	protected void configureMapReduceJob(Class<? extends Mapper<Text, DataTuple, K, V>> mapper,
			Class<? extends Reducer<K, V, ?, DataTuple>> reducer, Class<K> keyClass, Class<V> valueClass) {
		this.job.setMapperClass(mapper);
		this.job.setReducerClass(reducer);
		this.job.setMapOutputKeyClass(keyClass);
		this.job.setMapOutputValueClass(valueClass);
		// TableOutputFormat drops the keys, so none are declared.
		this.job.setOutputKeyClass(NullWritable.class);
		// A single reduce task means one writer fills the result table.
		this.job.setNumReduceTasks(1);
	}

	protected void configureMapOnlyJob(Class<? extends Mapper<Text, DataTuple, K, V>> mapper) {
		this.job.setMapperClass(mapper);
		this.job.setOutputKeyClass(Text.class);
		this.job.setNumReduceTasks(0);
	}

	@Override
	public String getResultTableName() {
		return this.resultTableName;
	}

	/** Runs the source, creates the result table and runs the job. */
	@Override
	public boolean run() throws IOException {
		// The source runs first because its result table is this job's input.
		if (!this.source.run()) {
			return false;
		}
		try {
			// The result table must exist before the job starts, or checkOutputSpecs fails.
			this.instance.createTable(this.resultTableName, getResultSchema());
			// The instance is registered just before the job, so the input and output formats of
			// this job find it.
			TableInputFormat.registerDBInstance(this.instance);
			return this.job.waitForCompletion(false);
		} catch (BufferPoolException | ClassNotFoundException e) {
			throw new IOException(e);
		} catch (InterruptedException e) {
			// The interrupt flag is restored for callers up the stack.
			Thread.currentThread().interrupt();
			throw new IOException(e);
		}
	}
}
