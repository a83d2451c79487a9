package de.velsarex.dima.minidb.io.manager.solution.stephan;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import de.velsarex.dima.minidb.Config;
import de.velsarex.dima.minidb.catalogue.ColumnSchema;
import de.velsarex.dima.minidb.catalogue.TableSchema;
import de.velsarex.dima.minidb.core.DataField;
import de.velsarex.dima.minidb.core.DataTuple;
import de.velsarex.dima.minidb.core.DataType;
import de.velsarex.dima.minidb.core.IntField;
import de.velsarex.dima.minidb.io.manager.solution.BufferPoolScenario;
import de.velsarex.dima.minidb.io.tables.TablePage;
import de.velsarex.dima.minidb.io.tables.TableResourceManager;

// a hang fails the test, as the pool's waits go on after an interrupt
@Timeout(value = 60, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class BufferPoolManagerImplTest {

	@Test
	void tableLargerThanCacheSurvivesEvictionAndClose(@TempDir File folder) throws Exception {
		// The table in this scenario must outgrow the pool's cache, so pages are evicted while in
		// use and again on close.
		BufferPoolScenario.run(folder, () -> new BufferPoolManagerImpl(new Config(4, 3), Logger.getLogger("stephan")), 6);
	}

	@Test
	void refusedPagesGiveTheirBuffersBack(@TempDir File folder) throws Exception {
		BufferPoolScenario.refusedPagesGiveTheirBuffersBack(folder, new BufferPoolManagerImpl(new Config(4, 3), Logger.getLogger("stephan")), 3);
	}

	@Test
	void pageCreatedIntoFullyPinnedCacheStaysPinned(@TempDir File folder) throws Exception {
		TableSchema schema = new TableSchema();
		schema.addColumn(ColumnSchema.createColumnSchema("id", DataType.INT));
		BufferPoolManagerImpl pool = new BufferPoolManagerImpl(new Config(2, 3), Logger.getLogger("stephan"));
		pool.startIOThreads();
		pool.registerResource(1, TableResourceManager.createTable(new File(folder, "t.tbl"), schema));
		// Both pages stay pinned, so the third creation finds no page it could evict.
		pool.createNewPageAndPin(1);
		pool.createNewPageAndPin(1);
		// every page is pinned, so the fallback unpins all and adds the new page, which must be pinned
		TablePage c = (TablePage) pool.createNewPageAndPin(1);
		// The fallback left page 2 unpinned; pinning and unpinning it again keeps it unpinned but
		// makes it the most recent use.
		pool.getPageAndPin(1, 2);
		pool.unpinPage(1, 2);
		// page 2 is now the more recently used one; the next page must evict it, not the pinned c
		pool.createNewPageAndPin(1);
		// The pause lets the I/O threads finish the write-out of the evicted page before c is
		// used.
		Thread.sleep(300);
		// If c had been evicted, its buffer could have gone to the new page; c must still take a
		// tuple.
		assertTrue(c.insertTuple(new DataTuple(new DataField[] { new IntField(1) })));
		pool.closeBufferPool();
	}
}
