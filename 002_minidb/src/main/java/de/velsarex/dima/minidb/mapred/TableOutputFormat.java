/*
 * Sends a Hadoop job's output tuples straight into buffer-pool pages of a catalogue table. The
 * table is named in the job configuration and looked up in the instance registered with
 * TableInputFormat. Each record writer keeps one pinned page and fills it until an insert fails,
 * then unpins it and pins a new one; close unpins the last page. Keys are ignored, and the
 * committer does nothing because the writes land in the table as they happen.
 */
package de.velsarex.dima.minidb.mapred;

import java.io.IOException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.io.Writable;
import org.apache.hadoop.mapreduce.JobContext;
import org.apache.hadoop.mapreduce.OutputCommitter;
import org.apache.hadoop.mapreduce.OutputFormat;
import org.apache.hadoop.mapreduce.RecordWriter;
import org.apache.hadoop.mapreduce.TaskAttemptContext;

import de.velsarex.dima.minidb.DBInstance;
import de.velsarex.dima.minidb.catalogue.TableDescriptor;
import de.velsarex.dima.minidb.core.DataTuple;
import de.velsarex.dima.minidb.io.cache.PageExpiredException;
import de.velsarex.dima.minidb.io.manager.BufferPoolException;
import de.velsarex.dima.minidb.io.manager.BufferPoolManager;
import de.velsarex.dima.minidb.io.tables.TablePage;

/**
 * Writes a job's result tuples into new pages of a table of the database instance that
 * TableInputFormat holds; the keys are dropped.
 */
public class TableOutputFormat extends OutputFormat<Writable, DataTuple> {

	private static final String OUTPUT_TABLE = "dbms.output_table_name";

	public static void setOutputTable(Configuration conf, String tableName) {
		conf.set(OUTPUT_TABLE, tableName);
	}

	private static TableDescriptor getOutputTable(JobContext context) throws IOException {
		DBInstance instance = TableInputFormat.getDBInstance();
		// A missing instance and an unknown table name both end in the same IOException.
		TableDescriptor table = instance == null ? null : instance.getCatalogue().getTable(context.getConfiguration().get(OUTPUT_TABLE));
		if (table == null) {
			throw new IOException("No output table: " + context.getConfiguration().get(OUTPUT_TABLE));
		}
		return table;
	}

	@Override
	public RecordWriter<Writable, DataTuple> getRecordWriter(TaskAttemptContext context) throws IOException {
		final TableDescriptor table = getOutputTable(context);
		final BufferPoolManager bufferPool = TableInputFormat.getDBInstance().getBufferPool();
		return new RecordWriter<Writable, DataTuple>() {

			private TablePage page;

			@Override
			public void write(Writable key, DataTuple value) throws IOException {
				try {
					// On the first write, or when the current page is full, close unpins the full
					// page and a new pinned page is created for the tuple.
					if (this.page == null || !this.page.insertTuple(value)) {
						close(null);
						this.page = (TablePage) bufferPool.createNewPageAndPin(table.getResourceId());
						this.page.insertTuple(value);
					}
				} catch (BufferPoolException | PageExpiredException e) {
					// Buffer pool and page errors are wrapped because RecordWriter.write may throw
					// only IOException and InterruptedException.
					throw new IOException(e);
				}
			}

			@Override
			public void close(TaskAttemptContext context) {
				if (this.page != null) {
					bufferPool.unpinPage(table.getResourceId(), this.page.getPageNumber());
					// Cleared so that a second close, or the close inside write, does not unpin
					// the same page again.
					this.page = null;
				}
			}
		};
	}

	@Override
	public void checkOutputSpecs(JobContext context) throws IOException {
		// Checked before the job starts, so a missing output table fails the job early.
		getOutputTable(context);
	}

	@Override
	public OutputCommitter getOutputCommitter(TaskAttemptContext context) {
		// The tuples go straight into the table, so there is nothing to commit.
		return new OutputCommitter() {
			@Override
			public void setupJob(JobContext jobContext) {
			}

			@Override
			public void setupTask(TaskAttemptContext taskContext) {
			}

			@Override
			public boolean needsTaskCommit(TaskAttemptContext taskContext) {
				// The tuples are already in the table, so the task commit step is skipped.
				return false;
			}

			@Override
			public void commitTask(TaskAttemptContext taskContext) {
			}

			@Override
			public void abortTask(TaskAttemptContext taskContext) {
			}
		};
	}
}
