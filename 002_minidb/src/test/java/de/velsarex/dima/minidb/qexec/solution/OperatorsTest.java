/*
 * Tests the physical query operators over a real table and a B-tree index on disk, through a
 * started buffer pool. Setup writes ROWS rows page by page and indexes each id with its RID. Each
 * test then drains an operator tree with rows, which opens it with an optional correlated tuple,
 * collects each result as text and closes it. One test wraps the pool in a counting proxy to check
 * that scans pin and unpin every page equally often, even when a page read fails.
 */
package de.velsarex.dima.minidb.qexec.solution;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import de.velsarex.dima.minidb.Config;
import de.velsarex.dima.minidb.catalogue.ColumnSchema;
import de.velsarex.dima.minidb.catalogue.IndexSchema;
import de.velsarex.dima.minidb.catalogue.TableSchema;
import de.velsarex.dima.minidb.core.BigIntField;
import de.velsarex.dima.minidb.core.DataField;
import de.velsarex.dima.minidb.core.DataTuple;
import de.velsarex.dima.minidb.core.DataType;
import de.velsarex.dima.minidb.core.IntField;
import de.velsarex.dima.minidb.core.RID;
import de.velsarex.dima.minidb.io.cache.CacheableData;
import de.velsarex.dima.minidb.io.cache.PageSize;
import de.velsarex.dima.minidb.io.index.IndexResourceManager;
import de.velsarex.dima.minidb.io.index.solution.BTreeIndexImpl;
import de.velsarex.dima.minidb.io.manager.BufferPoolManager;
import de.velsarex.dima.minidb.io.manager.solution.stephan.BufferPoolManagerImpl;
import de.velsarex.dima.minidb.io.tables.TablePage;
import de.velsarex.dima.minidb.io.tables.TableResourceManager;
import de.velsarex.dima.minidb.parser.OutputColumn.AggregationType;
import de.velsarex.dima.minidb.parser.Predicate.Operator;
import de.velsarex.dima.minidb.qexec.LowLevelPredicate;
import de.velsarex.dima.minidb.qexec.PhysicalPlanOperator;
import de.velsarex.dima.minidb.qexec.QueryExecutionException;
import de.velsarex.dima.minidb.qexec.predicate.JoinPredicate;
import de.velsarex.dima.minidb.qexec.predicate.LocalPredicate;

/**
 * The operators over a table of ROWS rows (id, id / 100, id * 10) on several pages and an index
 * from id to RID, through stephan's buffer pool.
 */
@Timeout(60)
class OperatorsTest {

	private static final int ROWS = 1000;

	private BufferPoolManagerImpl pool;

	private TableResourceManager table;

	private BTreeIndexImpl index;

	@BeforeEach
	void fill(@TempDir File folder) throws Exception {
		TableSchema schema = new TableSchema();
		schema.addColumn(ColumnSchema.createColumnSchema("id", DataType.INT));
		schema.addColumn(ColumnSchema.createColumnSchema("grp", DataType.INT));
		schema.addColumn(ColumnSchema.createColumnSchema("val", DataType.BIGINT));
		this.pool = new BufferPoolManagerImpl(new Config(8, 4), Logger.getLogger("qexec"));
		// The I/O threads are started before any resource is registered or read.
		this.pool.startIOThreads();
		this.table = TableResourceManager.createTable(new File(folder, "t.tbl"), schema);
		this.pool.registerResource(1, this.table);
		IndexSchema indexSchema = new IndexSchema(DataType.INT, PageSize.SIZE_4096);
		// The index is resource 2 and the table is resource 1; operators and fetches are given
		// these numbers.
		this.pool.registerResource(2, IndexResourceManager.createIndex(new File(folder, "t.idx"), indexSchema));
		this.index = new BTreeIndexImpl(indexSchema, this.pool, 2);
		TablePage page = null;
		// Only the current page stays pinned. When insertTuple refuses a row, the full page is
		// unpinned and a new pinned page takes the row.
		for (int id = 0; id < ROWS; id++) {
			DataTuple row = new DataTuple(new DataField[] { new IntField(id), new IntField(id / 100), new BigIntField(id * 10L) });
			if (page == null || !page.insertTuple(row)) {
				if (page != null) {
					this.pool.unpinPage(1, page.getPageNumber());
				}
				page = (TablePage) this.pool.createNewPageAndPin(1);
				page.insertTuple(row);
			}
			// The row just inserted is the last record on its page, so its slot is
			// getNumRecordsOnPage() - 1.
			this.index.insertEntry(new IntField(id), new RID(page.getPageNumber(), page.getNumRecordsOnPage() - 1));
		}
		// The last page is still pinned after the loop and is released here; with ROWS above 0,
		// page is never null at this point.
		this.pool.unpinPage(1, page.getPageNumber());
	}

	@AfterEach
	void close() {
		this.pool.closeBufferPool();
	}

	/**
	 * next returns null once the operator is exhausted. close is reached only if open and every
	 * next succeed.
	 */
	private static List<String> rows(PhysicalPlanOperator op, DataTuple correlated) throws Exception {
		List<String> rows = new ArrayList<>();
		op.open(correlated);
		for (DataTuple t = op.next(); t != null; t = op.next()) {
			rows.add(t.toString());
		}
		op.close();
		return rows;
	}

	private TableScanOperatorImpl scan(LowLevelPredicate[] preds, int... columns) {
		// The column list picks and orders the output columns and may repeat a column.
		return new TableScanOperatorImpl(this.pool, this.table, preds, columns, 1, 4);
	}

	private static DataTuple tuple(int... ints) {
		DataTuple t = new DataTuple(ints.length);
		for (int i = 0; i < ints.length; i++) {
			t.assignDataField(new IntField(ints[i]), i);
		}
		return t;
	}

	@Test
	void tableScanFiltersAndOrdersColumns() throws Exception {
		// Output columns 2, 0, 2 give [val, id, val] for the rows with grp 3, which are ids 300 to
		// 399.
		List<String> rows = rows(scan(new LowLevelPredicate[] { new LowLevelPredicate(Operator.EQUAL, new IntField(3), 1) }, 2, 0, 2), null);
		assertEquals(100, rows.size());
		assertEquals("[3000, 300, 3000]", rows.get(0));
		assertEquals("[3990, 399, 3990]", rows.get(99));
		// a self-join whose outer rows lie on the last page; each inner scan reads to the end and closes
		Map<Integer, Integer> pins = new HashMap<>();
		// This is a one-slot array so the proxy lambda can read a value the loop below changes; -1
		// matches no page.
		int[] unreadable = { -1 };
		// The proxy forwards every call to the pool and keeps a balance per page. A returned
		// CacheableData adds one for its page number, and any unpin method subtracts one for its
		// page number argument. A getPageAndPin for the unreadable page throws an IOException
		// before reaching the pool.
		BufferPoolManager counting = (BufferPoolManager) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { BufferPoolManager.class }, (proxy, method, args) -> {
					if (method.getName().equals("getPageAndPin") && args[1].equals(unreadable[0])) {
						throw new IOException("page " + unreadable[0] + " cannot be read");
					}
					Object result = method.invoke(this.pool, args);
					if (method.getName().startsWith("unpin")) {
						pins.merge((Integer) args[1], -1, Integer::sum);
					}
					if (result instanceof CacheableData) {
						pins.merge(((CacheableData) result).getPageNumber(), 1, Integer::sum);
					}
					return result;
				});
		// The outer scan keeps ids 997 to 999, which lie on the last page.
		TableScanOperatorImpl outer = new TableScanOperatorImpl(counting, this.table,
				new LowLevelPredicate[] { new LowLevelPredicate(Operator.GREATER_OR_EQUAL, new IntField(997), 0) }, new int[] { 0 }, 1, 4);
		List<String> joined = new ArrayList<>();
		outer.open(null);
		for (DataTuple o = outer.next(); o != null; o = outer.next()) {
			// A fresh inner scan per outer row looks up the same id and outputs its val column;
			// rows drains and closes it each time.
			joined.addAll(rows(new TableScanOperatorImpl(counting, this.table,
					new LowLevelPredicate[] { new LowLevelPredicate(Operator.EQUAL, o.getField(0), 0) }, new int[] { 2 }, 1, 4), null));
		}
		outer.close();
		assertEquals(List.of("[9970]", "[9980]", "[9990]"), joined);
		// a scan whose first or next page cannot be read fails, and its close unpins only what it holds
		for (int page = 1; page <= 2; page++) {
			// With page 1 unreadable the scan fails on its first page; with page 2 it fails on a
			// later next.
			unreadable[0] = page;
			TableScanOperatorImpl failing = new TableScanOperatorImpl(counting, this.table, null, new int[] { 0 }, 1, 4);
			assertThrows(QueryExecutionException.class, () -> rows(failing, null));
			// close is called here because rows threw before reaching its own close.
			failing.close();
		}
		// every page is unpinned as often as it was pinned
		assertEquals(Set.of(0), Set.copyOf(pins.values()));
	}

	@Test
	void indexScanLookupFetchAndCorrelatedLookup() throws Exception {
		// A lower bound of 10 included and an upper bound of 13 excluded give keys 10 to 12.
		assertEquals(List.of("[10]", "[11]", "[12]"), rows(new IndexScanOperatorImpl(this.index, new IntField(10), true, new IntField(13), false), null));
		// 500 is excluded and 502 included, so the RIDs of 501 and 502 are fetched as column 2:
		// 5010 and 5020.
		IndexLookupOperatorImpl lookup = new IndexLookupOperatorImpl(this.index, new IntField(500), new IntField(502), false, true);
		assertEquals(List.of("[5010]", "[5020]"), rows(new FetchOperatorImpl(lookup, this.pool, 1, new int[] { 2 }), null));
		// The correlated lookup takes its key from column 1 of the tuple (0, 7), so it must match
		// a plain lookup of 7.
		assertEquals(rows(new IndexLookupOperatorImpl(this.index, new IntField(7)), null),
				rows(new IndexCorrelatedLookupOperatorImpl(this.index, 1), tuple(0, 7)));
	}

	@Test
	void filtersOnLiteralAndOnCorrelatedTuple() throws Exception {
		// The scan outputs [grp, id], and the filter keeps rows whose column 1, the id, is at
		// least 998.
		assertEquals(List.of("[9, 998]", "[9, 999]"), rows(new FilterOperatorImpl(scan(null, 1, 0),
				new LocalPredicate(1, Operator.GREATER_OR_EQUAL, new IntField(998))), null));
		// JoinPredicate(0, EQUAL, 1) compares column 0 of each row with column 1 of the correlated
		// tuple (9, 42), keeping only id 42.
		assertEquals(List.of("[42, 420]"), rows(new FilterCorrelatedOperatorImpl(scan(null, 0, 2),
				new JoinPredicate(0, Operator.EQUAL, 1)), tuple(9, 42)));
		// the inner side of an index nested-loop join: its lookup takes the key from the correlated tuple
		assertEquals(List.of("[420]"), rows(new FilterCorrelatedOperatorImpl(new FetchOperatorImpl(new IndexCorrelatedLookupOperatorImpl(this.index, 0),
				this.pool, 1, new int[] { 2 }), new JoinPredicate(0, Operator.GREATER, 1)), tuple(42, 400)));
	}

	@Test
	void groupByAggregatesSortedInputAndWholeInput() throws Exception {
		// These are all aggregation types in declaration order, one per copy of input column 1;
		// the row of group 1 below checks them in that order.
		AggregationType[] all = AggregationType.values();
		DataType[] types = { DataType.INT, DataType.BIGINT, DataType.BIGINT, DataType.BIGINT, DataType.BIGINT };
		List<String> groups = rows(new GroupByOperatorImpl(scan(null, 1, 2), new int[] { 0 }, new int[] { 1, 1, 1, 1, 1 },
				all, types, new int[] { 0, -1, -1, -1, -1, -1 }, new int[] { -1, 0, 1, 2, 3, 4 }), null);
		assertEquals(10, groups.size());
		// Group 1 holds ids 100..199 with vals 1000..1990: count 100, sum 10 · 14950 = 149500,
		// average 1495, min 1000, max 1990.
		assertEquals("[1, 100, 149500, 1495, 1000, 1990]", groups.get(1));
		// With no group columns the whole input forms one group: 1000 rows and a max val of 9990.
		assertEquals(List.of("[1000, 9990]"), rows(new GroupByOperatorImpl(scan(null, 2), new int[0], new int[] { 0, 0 },
				new AggregationType[] { AggregationType.COUNT, AggregationType.MAX }, new DataType[] { DataType.INT, DataType.BIGINT },
				new int[] { -1, -1 }, new int[] { 0, 1 }), null));
	}

	@Test
	void deleteRemovesLookedUpRowsAndFetchSkipsThem() throws Exception {
		// The lookup covers ids 0 to 4 with both bounds included, and the delete operator returns
		// one row holding the number of deleted rows.
		assertEquals(List.of("[5]"), rows(new DeleteOperatorImpl(this.pool, 1,
				new IndexLookupOperatorImpl(this.index, new IntField(0), new IntField(4), true, true)), null));
		assertEquals(ROWS - 5, rows(scan(null, 0), null).size());
		// Ids 3 and 4 were just deleted, so of the looked-up ids 3 to 5 only 5 is fetched.
		assertEquals(List.of("[5]"), rows(new FetchOperatorImpl(new IndexLookupOperatorImpl(this.index, new IntField(3),
				new IntField(5), true, true), this.pool, 1, new int[] { 0 }), null));
	}

	@Test
	void nextBeforeOpenFails() {
		// Calling next without open must throw rather than return null.
		assertThrows(QueryExecutionException.class, () -> scan(null, 0).next());
	}
}
