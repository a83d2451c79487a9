/*
 * Tests another buffer pool implementation: the shared scenario, plus requests that fail and must
 * still give their buffers back. These failures are reads past the end of the file, page types a
 * table refuses, and new pages refused because every cached page is pinned. In each case a later
 * request has to succeed afterwards. Two more tests check that the same pool object can be closed,
 * restarted and read from again, and that a call before startIOThreads is refused.
 */
package de.velsarex.dima.minidb.io.manager.solution.robert;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.io.IOException;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import de.velsarex.dima.minidb.Config;
import de.velsarex.dima.minidb.io.manager.BufferPoolException;
import de.velsarex.dima.minidb.io.manager.solution.BufferPoolScenario;
import de.velsarex.dima.minidb.io.tables.TableResourceManager;

// a hang fails the test, as the pool's threads do not stop on an interrupt
@Timeout(value = 60, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class BufferPoolManagerImplTest {

	private static BufferPoolManagerImpl pool() {
		return new BufferPoolManagerImpl(new Config(4, 6), Logger.getLogger("robert"));
	}

	/** A started pool with an empty table registered as resource 1. */
	private static BufferPoolManagerImpl startedWithTable(File folder) throws Exception {
		BufferPoolManagerImpl pool = pool();
		pool.startIOThreads();
		// Resource 1 is a freshly created table with no data pages.
		pool.registerResource(1, TableResourceManager.createTable(new File(folder, "t.tbl"), BufferPoolScenario.schema()));
		return pool;
	}

	@Test
	void tableLargerThanCacheSurvivesEvictionAndClose(@TempDir File folder) throws Exception {
		// Passes 5 as the number of pages prefetched at once.
		BufferPoolScenario.run(folder, BufferPoolManagerImplTest::pool, 5);
	}

	@Test
	void failedReadsGiveTheirBuffersBack(@TempDir File folder) throws Exception {
		BufferPoolManagerImpl pool = startedWithTable(folder);
		// one page more than the cache holds, so page 1 is read again at the end
		for (int p = 1; p <= 7; p++) {
			// Each new page is unpinned at once, so none of the seven stays pinned.
			pool.unpinPage(1, pool.createNewPageAndPin(1).getPageNumber());
		}
		// more reads past the end of the file than the pool has buffers
		for (int i = 0; i < 4; i++) {
			// Page 20 lies beyond the seven pages written, so every read fails with IOException.
			assertThrows(IOException.class, () -> pool.getPageAndPin(1, 20));
		}
		// The prefetch also asks for pages beyond the file. The read of page 1 after it succeeds
		// only if the failed reads and this prefetch left a buffer free.
		pool.prefetchPages(1, 20, 22);
		assertEquals(1, pool.getPageAndPin(1, 1).getPageNumber());
		pool.unpinPage(1, 1);
		pool.closeBufferPool();
	}

	@Test
	void refusedPagesGiveTheirBuffersBack(@TempDir File folder) throws Exception {
		BufferPoolScenario.refusedPagesGiveTheirBuffersBack(folder, pool(), 3);
	}

	@Test
	void newPagesRefusedByAFullyPinnedCacheGiveTheirBuffersBack(@TempDir File folder) throws Exception {
		BufferPoolManagerImpl pool = startedWithTable(folder);
		// Pages 1 to 4 stay pinned, so there is no free place for another new page.
		for (int p = 1; p <= 4; p++) {
			pool.createNewPageAndPin(1);
		}
		// more refused pages than the pool has buffers
		for (int i = 0; i < 6; i++) {
			assertThrows(BufferPoolException.class, () -> pool.createNewPageAndPin(1));
		}
		// Unpinning page 1 frees one place for the next new page.
		pool.unpinPage(1, 1);
		// Pages 1 to 4 were created and each of the six refused attempts still used up a page
		// number, 5 to 10, so the next page is 11.
		assertEquals(11, pool.createNewPageAndPin(1).getPageNumber());
		pool.closeBufferPool();
	}

	@Test
	void restartedPoolReadsAResourceRegisteredAgain(@TempDir File folder) throws Exception {
		BufferPoolManagerImpl pool = pool();
		TableResourceManager table = TableResourceManager.createTable(new File(folder, "t.tbl"), BufferPoolScenario.schema());
		pool.startIOThreads();
		pool.registerResource(1, table);
		pool.unpinPage(1, pool.createNewPageAndPin(1).getPageNumber());
		pool.closeBufferPool();
		// The same pool object is restarted and the same table manager is registered again. Page
		// 1, written before close, must then be readable.
		pool.startIOThreads();
		pool.registerResource(1, table);
		assertEquals(1, pool.getPageAndPin(1, 1).getPageNumber());
		pool.unpinPage(1, 1);
		pool.closeBufferPool();
	}

	@Test
	void callBeforeStartIsRefused() {
		// startIOThreads was never called, so even this first request must fail with
		// BufferPoolException.
		assertThrows(BufferPoolException.class, () -> pool().getPageAndPin(1, 1));
	}
}
