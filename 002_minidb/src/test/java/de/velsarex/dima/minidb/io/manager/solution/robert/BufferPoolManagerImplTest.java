package de.velsarex.dima.minidb.io.manager.solution.robert;

import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import de.velsarex.dima.minidb.Config;
import de.velsarex.dima.minidb.io.manager.BufferPoolException;
import de.velsarex.dima.minidb.io.manager.solution.BufferPoolScenario;

@Timeout(60)
class BufferPoolManagerImplTest {

	private static BufferPoolManagerImpl pool() {
		return new BufferPoolManagerImpl(new Config(4, 6), Logger.getLogger("robert"));
	}

	@Test
	void tableLargerThanCacheSurvivesEvictionAndClose(@TempDir File folder) throws Exception {
		BufferPoolScenario.run(folder, BufferPoolManagerImplTest::pool, 5);
	}

	@Test
	void callBeforeStartIsRefused() {
		assertThrows(BufferPoolException.class, () -> pool().getPageAndPin(1, 1));
	}
}
