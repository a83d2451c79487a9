package de.velsarex.dima.minidb.io.index.solution;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import de.velsarex.dima.minidb.Config;
import de.velsarex.dima.minidb.catalogue.IndexSchema;
import de.velsarex.dima.minidb.core.DataField;
import de.velsarex.dima.minidb.core.DataType;
import de.velsarex.dima.minidb.core.IntField;
import de.velsarex.dima.minidb.core.RID;
import de.velsarex.dima.minidb.io.cache.PageSize;
import de.velsarex.dima.minidb.io.index.IndexResourceManager;
import de.velsarex.dima.minidb.io.index.IndexResultIterator;
import de.velsarex.dima.minidb.io.manager.solution.robert.BufferPoolManagerImpl;

@Timeout(120)
class BTreeIndexImplTest {

	private static final int ENTRIES = 3000;

	/** Entry i has key i / 3 (so each key three times) and RID (i, 0). */
	private static List<Integer> keysBetween(int low, int high) {
		List<Integer> keys = new ArrayList<>();
		for (int i = 0; i < ENTRIES; i++) {
			if (i / 3 >= low && i / 3 <= high) {
				keys.add(i / 3);
			}
		}
		return keys;
	}

	private static <E> List<E> all(IndexResultIterator<E> it) throws Exception {
		List<E> result = new ArrayList<>();
		while (it.hasNext()) {
			result.add(it.next());
		}
		return result;
	}

	private static List<Integer> keysOf(List<RID> rids) {
		return rids.stream().map(r -> r.getPageIndex() / 3).sorted().collect(Collectors.toList());
	}

	private static IntField key(int k) {
		return new IntField(k);
	}

	private static void checkLookups(BTreeIndexImpl index) throws Exception {
		DataField nul = DataType.INT.getNullValue();
		assertEquals(List.of(ridOf(300), ridOf(301), ridOf(302)),
				all(index.lookupRids(key(100))).stream().sorted().collect(Collectors.toList()));
		assertEquals(keysBetween(100, 200), keysOf(all(index.lookupRids(key(100), key(200), true, true))));
		assertEquals(keysBetween(101, 199), keysOf(all(index.lookupRids(key(100), key(200), false, false))));
		assertEquals(keysBetween(100, 199), keysOf(all(index.lookupRids(key(100), key(200), true, false))));
		assertEquals(keysBetween(101, 200), keysOf(all(index.lookupRids(key(100), key(200), false, true))));
		assertEquals(keysBetween(500, 600).stream().map(IntField::new).collect(Collectors.toList()),
				all(index.lookupKeys(key(500), key(600), true, true)));
		assertEquals(keysBetween(0, ENTRIES), keysOf(all(index.lookupRids(nul))));
	}

	private static RID ridOf(int i) {
		return new RID(i, 0);
	}

	/** A page left pinned would fill the small cache and make an insert fail. */
	@Test
	void insertLookUpAndDeleteInIndexLargerThanCache(@TempDir File folder) throws Exception {
		BufferPoolManagerImpl pool = new BufferPoolManagerImpl(new Config(8, 6), Logger.getLogger("btree"));
		pool.startIOThreads();
		IndexSchema schema = new IndexSchema(DataType.INT, PageSize.SIZE_4096, 16, 6);
		pool.registerResource(1, IndexResourceManager.createIndex(new File(folder, "i.idx"), schema));
		BTreeIndexImpl index = new BTreeIndexImpl(schema, pool, 1);

		List<Integer> order = new ArrayList<>();
		for (int i = 0; i < ENTRIES; i++) {
			order.add(i);
		}
		Collections.shuffle(order, new Random(7));
		for (int i : order) {
			index.insertEntry(key(i / 3), ridOf(i));
		}
		checkLookups(index);

		index.deleteEntry(key(100), ridOf(301));
		assertEquals(List.of(ridOf(300), ridOf(302)),
				all(index.lookupRids(key(100))).stream().sorted().collect(Collectors.toList()));
		index.insertEntry(key(100), ridOf(301));

		index.pinRootNode();
		checkLookups(index);
		index.insertEntry(key(ENTRIES), ridOf(3 * ENTRIES));
		index.unpinRootNode();
		assertEquals(List.of(ridOf(3 * ENTRIES)), all(index.lookupRids(key(ENTRIES))));
		pool.closeBufferPool();
	}
}
