package de.velsarex.dima.minidb.io.manager.solution;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import de.velsarex.dima.minidb.catalogue.ColumnSchema;
import de.velsarex.dima.minidb.catalogue.TableSchema;
import de.velsarex.dima.minidb.core.BigIntField;
import de.velsarex.dima.minidb.core.DataField;
import de.velsarex.dima.minidb.core.DataTuple;
import de.velsarex.dima.minidb.core.DataType;
import de.velsarex.dima.minidb.core.IntField;
import de.velsarex.dima.minidb.io.index.BTreeIndexPageType;
import de.velsarex.dima.minidb.io.manager.BufferPoolException;
import de.velsarex.dima.minidb.io.manager.BufferPoolManager;
import de.velsarex.dima.minidb.io.tables.TablePage;
import de.velsarex.dima.minidb.io.tables.TableResourceManager;
import de.velsarex.dima.minidb.io.tables.TupleIterator;

/**
 * The scenario for any buffer pool: a table larger than the cache is written page by page,
 * read back through the pool, changed, and found again by a second pool after the first one closed.
 */
public final class BufferPoolScenario {

	/**
	 * Pages are numbered 1 to PAGES; the first page created is number 1.
	 */
	public static final int PAGES = 12;

	private BufferPoolScenario() {
	}

	public static TableSchema schema() {
		TableSchema schema = new TableSchema();
		schema.addColumn(ColumnSchema.createColumnSchema("id", DataType.INT));
		schema.addColumn(ColumnSchema.createColumnSchema("value", DataType.BIGINT));
		return schema;
	}

	private static DataTuple row(int id) {
		// The value is the id times 1000, so ids can check each tuple's second field.
		return new DataTuple(new DataField[] { new IntField(id), new BigIntField(id * 1000L) });
	}

	/** The ids of the page's tuples. */
	public static List<Integer> ids(TablePage page) throws Exception {
		List<Integer> ids = new ArrayList<>();
		TupleIterator it = page.getIterator(2, 3L);
		while (it.hasNext()) {
			DataTuple t = it.next();
			// Every tuple must carry its id times 1000, e.g. id 2005 with 2005000.
			assertEquals(new BigIntField(((IntField) t.getField(0)).getValue() * 1000L), t.getField(1));
			ids.add(((IntField) t.getField(0)).getValue());
		}
		return ids;
	}

	/**
	 * Runs the scenario; prefetchRun is the number of pages prefetched at once.
	 */
	public static void run(File folder, Supplier<BufferPoolManager> pools, int prefetchRun) throws Exception {
		File file = new File(folder, "t.tbl");
		TableResourceManager table = TableResourceManager.createTable(file, schema());
		BufferPoolManager pool = pools.get();
		pool.startIOThreads();
		pool.registerResource(1, table);

		// fill more pages than the cache holds; page p gets the ids p*1000 upward
		int[] counts = new int[PAGES + 1];
		for (int p = 1; p <= PAGES; p++) {
			TablePage page = (TablePage) pool.createNewPageAndPin(1);
			assertEquals(p, page.getPageNumber());
			// Fills until insertTuple returns false, i.e. the page is full; ids stay apart only
			// while a page holds fewer than 1000 tuples.
			while (page.insertTuple(row(p * 1000 + counts[p]))) {
				counts[p]++;
			}
			pool.unpinPage(1, p);
		}
		// read all back, walking with unpin-and-pin
		TablePage page = (TablePage) pool.getPageAndPin(1, 1);
		for (int p = 1; p <= PAGES; p++) {
			assertEquals(p, page.getPageNumber());
			assertEquals(expected(p, counts[p]), ids(page));
			// Releases page p and pins p + 1 in one call; the last page stays pinned and is
			// released below.
			page = p < PAGES ? (TablePage) pool.unpinAndGetPageAndPin(1, p, p + 1) : page;
		}
		pool.unpinPage(1, PAGES);
		// prefetch a run of evicted pages, then read them at once
		pool.prefetchPages(1, 1, prefetchRun);
		for (int p = 1; p <= prefetchRun; p++) {
			page = (TablePage) pool.getPageAndPin(1, p);
			assertEquals(expected(p, counts[p]), ids(page));
			pool.unpinPage(1, p);
		}
		// a modified page that is evicted and read back
		page = (TablePage) pool.getPageAndPin(1, 2);
		// Reading pages 3 to PAGES afterwards evicts page 2, so this change must be written back.
		page.deleteTuple(0);
		pool.unpinPage(1, 2);
		for (int p = 3; p <= PAGES; p++) {
			pool.getPageAndPin(1, p);
			pool.unpinPage(1, p);
		}
		page = (TablePage) pool.getPageAndPin(1, 2);
		// Tuple 0 is gone: the ids from the second onward remain.
		assertEquals(expected(2, counts[2]).subList(1, counts[2]), ids(page));
		// a change that is still in the cache at close
		page.deleteTuple(1);
		pool.unpinPage(1, 2);
		// Closing must write the change still held in the cache.
		pool.closeBufferPool();
		table.closeResource();

		// a new pool on the reopened file finds every tuple
		TableResourceManager reopened = TableResourceManager.openTable(file);
		// The file must know all PAGES pages after the first pool closed.
		assertEquals(PAGES, reopened.getLastDataPageNumber());
		BufferPoolManager second = pools.get();
		second.startIOThreads();
		// A different resource id: the pages come from the file, not from the id they had before.
		second.registerResource(7, reopened);
		for (int p = 1; p <= PAGES; p++) {
			page = (TablePage) second.getPageAndPin(7, p);
			assertNotNull(page);
			List<Integer> want = expected(p, counts[p]);
			// Page 2 has lost its first two tuples; the other pages are unchanged.
			assertEquals(p == 2 ? want.subList(2, want.size()) : want, ids(page));
			second.unpinPage(7, p);
		}
		second.closeBufferPool();
		reopened.closeResource();
	}

	/**
	 * A table page of an index page type is refused more often than the pool has I/O buffers; a
	 * new page is made all the same.
	 */
	public static void refusedPagesGiveTheirBuffersBack(File folder, BufferPoolManager pool, int buffers) throws Exception {
		pool.startIOThreads();
		pool.registerResource(1, TableResourceManager.createTable(new File(folder, "t.tbl"), schema()));
		for (int i = 0; i <= buffers; i++) {
			// Runs buffers + 1 times, one more than the pool has, so a buffer kept by a refusal
			// would leave none for the page below.
			assertThrows(BufferPoolException.class, () -> pool.createNewPageAndPin(1, BTreeIndexPageType.LEAF_PAGE));
		}
		// No refused attempt takes a page number: the first page is still number 1.
		assertEquals(1, pool.createNewPageAndPin(1).getPageNumber());
		pool.unpinPage(1, 1);
		pool.closeBufferPool();
	}

	private static List<Integer> expected(int page, int count) {
		List<Integer> ids = new ArrayList<>();
		for (int i = 0; i < count; i++) {
			// E.g. page 3 with 4 tuples gives 3000, 3001, 3002, 3003.
			ids.add(page * 1000 + i);
		}
		return ids;
	}
}
