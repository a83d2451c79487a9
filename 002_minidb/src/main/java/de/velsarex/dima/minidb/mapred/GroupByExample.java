/*
 * Builds a 1000-row table in a database instance and runs the same grouping twice, then prints
 * both results. The first run uses an iterator plan of a table scan feeding a group-by operator.
 * The second uses a Hadoop job, whose result table is then scanned. createTable fills pages
 * through the buffer pool, scan projects every column of a named table, and print drives an
 * operator through open, next and close. The instance is started before the table is created and
 * is shut down at the end.
 */
package de.velsarex.dima.minidb.mapred;

import java.io.File;

import de.velsarex.dima.minidb.Config;
import de.velsarex.dima.minidb.DBInstance;
import de.velsarex.dima.minidb.catalogue.ColumnSchema;
import de.velsarex.dima.minidb.catalogue.TableDescriptor;
import de.velsarex.dima.minidb.catalogue.TableSchema;
import de.velsarex.dima.minidb.core.BigIntField;
import de.velsarex.dima.minidb.core.DataField;
import de.velsarex.dima.minidb.core.DataTuple;
import de.velsarex.dima.minidb.core.DataType;
import de.velsarex.dima.minidb.core.IntField;
import de.velsarex.dima.minidb.io.manager.BufferPoolManager;
import de.velsarex.dima.minidb.io.tables.TablePage;
import de.velsarex.dima.minidb.mapred.qexec.BulkProcessingOperator;
import de.velsarex.dima.minidb.mapred.qexec.TableSourceOperator;
import de.velsarex.dima.minidb.mapred.qexec.solution.HadoopGroupByOperatorImpl;
import de.velsarex.dima.minidb.parser.OutputColumn.AggregationType;
import de.velsarex.dima.minidb.qexec.PhysicalPlanOperator;
import de.velsarex.dima.minidb.qexec.solution.GroupByOperatorImpl;
import de.velsarex.dima.minidb.qexec.solution.TableScanOperatorImpl;

/**
 * Example: a database instance in the folder given as argument, a table of 1000 rows (id, id / 100,
 * id * 10), grouped on the second column with COUNT, SUM, AVG, MIN and MAX of the third, once by a
 * query plan (table scan, group by) and once by a Hadoop job. Both results are printed.
 */
public class GroupByExample {

	/**
	 * One entry per aggregate; TYPES gives the result type at the same position, which is INT for
	 * COUNT and BIGINT for the other four.
	 */
	private static final AggregationType[] FUNCTIONS = { AggregationType.COUNT, AggregationType.SUM,
			AggregationType.AVG, AggregationType.MIN, AggregationType.MAX };

	private static final DataType[] TYPES = { DataType.INT, DataType.BIGINT, DataType.BIGINT, DataType.BIGINT,
			DataType.BIGINT };

	public static void main(String[] args) throws Exception {
		DBInstance db = new DBInstance(new File(args[0]), new Config());
		db.startInstance();
		createTable(db, "t", 1000);

		System.out.println("Query plan:");
		// Groups on column 1 (grp) and feeds column 2 (val) to each of the five functions. The
		// first six-entry array sets only position 0, to group column 0, and the second sets
		// positions 1 to 5 to aggregates 0 to 4. With ids 0 to 999, grp runs from 0 to 9 with 100
		// rows each. Group 0 gives COUNT 100, SUM 49500, AVG 495, MIN 0 and MAX 990.
		print(new GroupByOperatorImpl(scan(db, "t"), new int[] { 1 }, new int[] { 2, 2, 2, 2, 2 }, FUNCTIONS, TYPES,
				new int[] { 0, -1, -1, -1, -1, -1 }, new int[] { -1, 0, 1, 2, 3, 4 }));

		// The job reads table t through TableSourceOperator and writes into a new table named by
		// the operator, with the same grouping arrays as the plan above.
		BulkProcessingOperator groupBy = new HadoopGroupByOperatorImpl(db, new TableSourceOperator(db, "t"),
				new int[] { 1 }, new int[] { 2, 2, 2, 2, 2 }, FUNCTIONS, TYPES, new int[] { 0, -1, -1, -1, -1, -1 },
				new int[] { -1, 0, 1, 2, 3, 4 });
		// run returns false when the job fails, and the result table is printed either way.
		System.out.println("Hadoop job, " + (groupBy.run() ? "done:" : "failed:"));
		print(scan(db, groupBy.getResultTableName()));
		db.shutdownInstance();
	}

	/** Creates a table of the given rows (id, id / 100, id * 10). */
	public static TableDescriptor createTable(DBInstance db, String name, int rows) throws Exception {
		TableSchema schema = new TableSchema();
		schema.addColumn(ColumnSchema.createColumnSchema("id", DataType.INT));
		schema.addColumn(ColumnSchema.createColumnSchema("grp", DataType.INT));
		schema.addColumn(ColumnSchema.createColumnSchema("val", DataType.BIGINT));
		TableDescriptor table = db.createTable(name, schema);
		BufferPoolManager pool = db.getBufferPool();
		TablePage page = null;
		for (int id = 0; id < rows; id++) {
			// id * 10L is computed as a long to fit the BIGINT column; for example, id 250 gives
			// the row (250, 2, 2500).
			DataTuple row = new DataTuple(new DataField[] { new IntField(id), new IntField(id / 100), new BigIntField(id * 10L) });
			// insertTuple returning false means the page is full. That page is unpinned and a
			// fresh pinned page takes the row.
			if (page == null || !page.insertTuple(row)) {
				if (page != null) {
					pool.unpinPage(table.getResourceId(), page.getPageNumber());
				}
				page = (TablePage) pool.createNewPageAndPin(table.getResourceId());
				page.insertTuple(row);
			}
		}
		// Unpins the last page, which the loop leaves pinned.
		pool.unpinPage(table.getResourceId(), page.getPageNumber());
		return table;
	}

	private static PhysicalPlanOperator scan(DBInstance db, String name) {
		TableDescriptor table = db.getCatalogue().getTable(name);
		int[] columns = new int[table.getSchema().getNumberOfColumns()];
		for (int i = 0; i < columns.length; i++) {
			columns[i] = i;
		}
		// No predicate and every column index in order, so tuples come out whole.
		return new TableScanOperatorImpl(db.getBufferPool(), table.getResourceManager(), null, columns,
				table.getResourceId(), 4);
	}

	private static void print(PhysicalPlanOperator plan) throws Exception {
		// Rows are pulled until next returns null, and then the operator is closed.
		plan.open(null);
		for (DataTuple t = plan.next(); t != null; t = plan.next()) {
			System.out.println(t);
		}
		plan.close();
	}
}
