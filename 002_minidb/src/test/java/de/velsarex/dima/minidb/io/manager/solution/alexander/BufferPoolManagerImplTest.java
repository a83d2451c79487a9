/*
 * Tests one buffer pool implementation through the shared BufferPoolScenario. A logger handler
 * collects every record the pool logs during the scenario. Two further tests check refusals:
 * index-type pages requested on a table resource, and a page of a resource that was never
 * registered.
 */
package de.velsarex.dima.minidb.io.manager.solution.alexander;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import de.velsarex.dima.minidb.Config;
import de.velsarex.dima.minidb.io.manager.BufferPoolException;
import de.velsarex.dima.minidb.io.manager.solution.BufferPoolScenario;

class BufferPoolManagerImplTest {

	private static final Logger LOGGER = Logger.getLogger("alexander");

	private static BufferPoolManagerImpl pool() {
		return new BufferPoolManagerImpl(new Config(4, 6), LOGGER);
	}

	@Test
	void tableLargerThanCacheSurvivesEvictionAndClose(@TempDir File folder) throws Exception {
		List<LogRecord> warnings = new ArrayList<>();
		// publish keeps any record that reaches the handler, not only warnings, so the scenario
		// must log nothing to pass. The handler stays attached to the static logger after this
		// test.
		LOGGER.addHandler(new Handler() {
			@Override
			public void publish(LogRecord record) {
				warnings.add(record);
			}

			@Override
			public void flush() {
			}

			@Override
			public void close() {
			}
		});
		// Passes 4 as the number of pages prefetched at once.
		BufferPoolScenario.run(folder, BufferPoolManagerImplTest::pool, 4);
		// every page was unpinned as often as it was pinned, so the cache never ran full of pins
		assertEquals(List.of(), warnings);
	}

	@Test
	@Timeout(value = 60, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
	void refusedPagesGiveTheirBuffersBack(@TempDir File folder) throws Exception {
		// With 6 passed as the buffer count, the scenario makes seven refused requests before it
		// expects page 1 to be created.
		BufferPoolScenario.refusedPagesGiveTheirBuffersBack(folder, pool(), 6);
	}

	@Test
	void pageOfUnregisteredResourceIsRefused() throws Exception {
		BufferPoolManagerImpl pool = pool();
		pool.startIOThreads();
		// Resource 3 was never registered, so the request is refused.
		assertThrows(BufferPoolException.class, () -> pool.getPageAndPin(3, 1));
		pool.closeBufferPool();
	}
}
