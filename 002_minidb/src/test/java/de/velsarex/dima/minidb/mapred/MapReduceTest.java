/*
 * Runs the database's Hadoop input format and bulk operators in-process against one filled table.
 * Each test gets a fresh database instance in a temporary folder, started before the test and shut
 * down after it. The input format test reads the table directly. The operator tests run a job
 * whose result table is then read back through the same reader. The reader helper collects every
 * row as its string form, so expected rows such as "[300, 3, 3000]" are compared as text.
 */
package de.velsarex.dima.minidb.mapred;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.mapreduce.InputSplit;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.RecordReader;
import org.apache.hadoop.mapreduce.TaskAttemptID;
import org.apache.hadoop.mapreduce.task.TaskAttemptContextImpl;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import de.velsarex.dima.minidb.Config;
import de.velsarex.dima.minidb.DBInstance;
import de.velsarex.dima.minidb.catalogue.TableDescriptor;
import de.velsarex.dima.minidb.core.DataTuple;
import de.velsarex.dima.minidb.core.DataType;
import de.velsarex.dima.minidb.core.IntField;
import de.velsarex.dima.minidb.io.tables.TablePage;
import de.velsarex.dima.minidb.mapred.qexec.BulkProcessingOperator;
import de.velsarex.dima.minidb.mapred.qexec.TableSourceOperator;
import de.velsarex.dima.minidb.mapred.qexec.solution.HadoopGroupByOperatorImpl;
import de.velsarex.dima.minidb.mapred.qexec.solution.HadoopTableScanOperatorImpl;
import de.velsarex.dima.minidb.mapred.solution.TableInputFormatImpl;
import de.velsarex.dima.minidb.parser.OutputColumn.AggregationType;
import de.velsarex.dima.minidb.parser.Predicate.Operator;
import de.velsarex.dima.minidb.qexec.predicate.LocalPredicate;

/**
 * Jobs in the local job runner over a table of ROWS rows (id, id / 100, id * 10) in a database
 * instance.
 */
@Timeout(120)
class MapReduceTest {

	private static final int ROWS = 1000;

	private DBInstance db;

	private TableDescriptor table;

	@BeforeEach
	void fill(@TempDir File folder) throws Exception {
		this.db = new DBInstance(folder, new Config());
		this.db.startInstance();
		// The table "t" is addressed as resource 1 when the tests pin its pages in the buffer
		// pool.
		this.table = GroupByExample.createTable(this.db, "t", ROWS);
	}

	@AfterEach
	void close() {
		this.db.shutdownInstance();
	}

	/** The rows of a table, read split by split through TableInputFormatImpl. */
	private List<String> read(String tableName, int pagesPerSplit, List<InputSplit> splits) throws Exception {
		Job job = Job.getInstance();
		// The job configuration names the table and the pages per split. The format is built with
		// no arguments, so the database instance is handed over through a static registration.
		TableInputFormat.addInputTable(job.getConfiguration(), tableName);
		job.getConfiguration().setInt("dbms.pages_per_input_split", pagesPerSplit);
		TableInputFormat.registerDBInstance(this.db);
		TableInputFormatImpl format = new TableInputFormatImpl();
		// The splits go into the caller's list, so a test can count them as well as the rows.
		splits.addAll(format.getSplits(job));
		List<String> rows = new ArrayList<>();
		for (InputSplit split : splits) {
			// Each split gets its own task context and reader, and the reader must be initialized
			// before the first nextKeyValue.
			TaskAttemptContextImpl context = new TaskAttemptContextImpl(job.getConfiguration(), new TaskAttemptID());
			RecordReader<?, DataTuple> reader = format.createRecordReader(split, context);
			reader.initialize(split, context);
			while (reader.nextKeyValue()) {
				rows.add(reader.getCurrentValue().toString());
			}
			// Once a reader is exhausted, its progress must be exactly 1.
			assertEquals(1.0f, reader.getProgress());
			reader.close();
		}
		return rows;
	}

	@Test
	void inputFormatSplitsTheTableAndReadsEveryTuple() throws Exception {
		int pages = this.table.getResourceManager().getLastDataPageNumber();
		// every tuple of the second page deleted
		TablePage second = (TablePage) this.db.getBufferPool().getPageAndPin(1, 2);
		// The count is read before any deletion, because deletion goes by slot index 0..n-1 and
		// the expected row total below subtracts this count.
		int deleted = second.getNumRecordsOnPage();
		for (int i = 0; i < deleted; i++) {
			second.deleteTuple(i);
		}
		// Unpinning balances the pin taken above once the deletions are done.
		this.db.getBufferPool().unpinPage(1, 2);

		List<InputSplit> splits = new ArrayList<>();
		List<String> rows = read("t", 2, splits);
		// With 2 pages per split the expected count rounds up, so 5 pages would give 3 splits.
		assertEquals((pages + 1) / 2, splits.size());
		assertEquals(ROWS - deleted, rows.size());
		// Rows come back in table order across all splits, from id 0 to id 999.
		assertEquals("[0, 0, 0]", rows.get(0));
		assertEquals("[999, 9, 9990]", rows.get(rows.size() - 1));
		// a table without rows has no data page, so no split
		this.db.createTable("empty", this.table.getSchema());
		splits.clear();
		assertEquals(List.of(), read("empty", 2, splits));
		assertEquals(List.of(), splits);
	}

	@Test
	void tableScanJobSelectsRows() throws Exception {
		// The predicate keeps rows whose column 1, id / 100, equals 3, which is ids 300 to 399.
		BulkProcessingOperator scan = new HadoopTableScanOperatorImpl(this.db, new TableSourceOperator(this.db, "t"),
				new LocalPredicate(1, Operator.EQUAL, new IntField(3)));
		assertTrue(scan.run());
		// The job's result table is read like any other table, here with 5 pages per split.
		List<String> rows = read(scan.getResultTableName(), 5, new ArrayList<>());
		assertEquals(100, rows.size());
		assertEquals("[300, 3, 3000]", rows.get(0));
		assertEquals("[399, 3, 3990]", rows.get(99));
	}

	@Test
	void groupByJobAggregatesEachGroup() throws Exception {
		AggregationType[] functions = { AggregationType.COUNT, AggregationType.SUM, AggregationType.AVG,
				AggregationType.MIN, AggregationType.MAX };
		DataType[] types = { DataType.INT, DataType.BIGINT, DataType.BIGINT, DataType.BIGINT, DataType.BIGINT };
		// The job groups on column 1 and aggregates column 2 five times. The last two arrays put
		// the group column in output column 0 and aggregates 0 to 4 in output columns 1 to 5.
		BulkProcessingOperator groupBy = new HadoopGroupByOperatorImpl(this.db, new TableSourceOperator(this.db, "t"),
				new int[] { 1 }, new int[] { 2, 2, 2, 2, 2 }, functions, types, new int[] { 0, -1, -1, -1, -1, -1 },
				new int[] { -1, 0, 1, 2, 3, 4 });
		assertTrue(groupBy.run());
		List<String> rows = read(groupBy.getResultTableName(), 5, new ArrayList<>());
		assertEquals(10, rows.size());
		// Group 0 holds ids 0..99 with values 0..990 in steps of 10: count 100, sum 10 · 4950 =
		// 49500, average 495, min 0, max 990.
		assertEquals("[0, 100, 49500, 495, 0, 990]", rows.get(0));
		assertEquals("[9, 100, 949500, 9495, 9000, 9990]", rows.get(9));
	}
}
