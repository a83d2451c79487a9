/*
 * Tests a B-tree index over INT keys through a buffer pool, with the index larger than the pool's
 * cache. fill inserts 3000 entries in a fixed shuffled order, each key three times, plus optional
 * NULL-key entries. checkLookups compares point, range and key lookups with the keys that
 * keysBetween predicts. The tests then delete and reinsert entries, pin the root, empty whole
 * leaves and mix NULL keys with others. After each step they check that lookups still return
 * exactly the expected RIDs.
 */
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

/**
 * A test that runs past 120 seconds fails instead of hanging.
 */
@Timeout(120)
class BTreeIndexImplTest {

	private static final int ENTRIES = 3000;

	/** Entry i has key i / 3 (so each key three times) and RID (i, 0). */
	private static List<Integer> keysBetween(int low, int high) {
		List<Integer> keys = new ArrayList<>();
		for (int i = 0; i < ENTRIES; i++) {
			// Integer division groups the entries: entries 300, 301 and 302 all get key 100, so
			// keysBetween(100, 100) is [100, 100, 100].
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
		// The page index of a RID maps back to its key, for example RID (301, 0) to key 100.
		// Sorting makes the result comparable with keysBetween whatever order the index returns.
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
		// With both bounds exclusive, the three entries of key 100 and of key 200 drop out,
		// leaving keys 101 to 199: 99 keys, 297 entries.
		assertEquals(keysBetween(101, 199), keysOf(all(index.lookupRids(key(100), key(200), false, false))));
		assertEquals(keysBetween(100, 199), keysOf(all(index.lookupRids(key(100), key(200), true, false))));
		assertEquals(keysBetween(101, 200), keysOf(all(index.lookupRids(key(100), key(200), false, true))));
		// This list is not sorted before the comparison, so lookupKeys must return keys 500 to 600
		// in ascending order, each duplicate repeated: 303 fields.
		assertEquals(keysBetween(500, 600).stream().map(IntField::new).collect(Collectors.toList()),
				all(index.lookupKeys(key(500), key(600), true, true)));
		// An upper bound of ENTRIES covers every key, so the NULL-key lookup is expected to return
		// all 3000 entries, keys 0 to 999 three times each.
		assertEquals(keysBetween(0, ENTRIES), keysOf(all(index.lookupRids(nul))));
	}

	private static RID ridOf(int i) {
		return new RID(i, 0);
	}

	/** An index of the ENTRIES entries and of nulls entries with a NULL key, RID (ENTRIES + j, 0), in shuffled order. */
	private static BTreeIndexImpl fill(File folder, BufferPoolManagerImpl pool, int nulls) throws Exception {
		// The I/O threads start before any resource is registered or any page is requested.
		pool.startIOThreads();
		IndexSchema schema = new IndexSchema(DataType.INT, PageSize.SIZE_4096, 16, 6);
		pool.registerResource(1, IndexResourceManager.createIndex(new File(folder, "i.idx"), schema));
		BTreeIndexImpl index = new BTreeIndexImpl(schema, pool, 1);
		List<Integer> order = new ArrayList<>();
		for (int i = 0; i < ENTRIES + nulls; i++) {
			order.add(i);
		}
		// Seed 7 gives the same insert order on every run, so a failure can be repeated.
		Collections.shuffle(order, new Random(7));
		for (int i : order) {
			// Positions from ENTRIES upward get the NULL key; with nulls = 5 these are RIDs (3000,
			// 0) to (3004, 0).
			index.insertEntry(i < ENTRIES ? key(i / 3) : DataType.INT.getNullValue(), ridOf(i));
		}
		return index;
	}

	/** A page left pinned would fill the small cache and make an insert fail. */
	@Test
	void insertLookUpAndDeleteInIndexLargerThanCache(@TempDir File folder) throws Exception {
		BufferPoolManagerImpl pool = new BufferPoolManagerImpl(new Config(8, 6), Logger.getLogger("btree"));
		BTreeIndexImpl index = fill(folder, pool, 0);
		checkLookups(index);

		index.deleteEntry(key(100), ridOf(301));
		assertEquals(List.of(ridOf(300), ridOf(302)),
				all(index.lookupRids(key(100))).stream().sorted().collect(Collectors.toList()));
		// Reinserting the deleted RID restores the full data that the second checkLookups expects.
		index.insertEntry(key(100), ridOf(301));

		// The lookups and an insert run while the root is held pinned from outside, between
		// pinRootNode and unpinRootNode.
		index.pinRootNode();
		checkLookups(index);
		index.insertEntry(key(ENTRIES), ridOf(3 * ENTRIES));
		index.unpinRootNode();
		// Key 3000 lies above every filled key, which are at most 999, so only the one new RID
		// comes back.
		assertEquals(List.of(ridOf(3 * ENTRIES)), all(index.lookupRids(key(ENTRIES))));
		pool.closeBufferPool();
	}

	@Test
	void lookupsPassOverEmptiedLeavesAndNullKeysBesideOtherKeys(@TempDir File folder) throws Exception {
		BufferPoolManagerImpl pool = new BufferPoolManagerImpl(new Config(8, 6), Logger.getLogger("btree"));
		BTreeIndexImpl index = fill(folder, pool, 5);
		DataField nul = DataType.INT.getNullValue();
		// an open upper bound, exclusive, on the leaf that holds the last keys and the NULL keys
		assertEquals(keysBetween(991, ENTRIES), keysOf(all(index.lookupRids(key(990), nul, false, false))));
		// Once all five NULL-key entries are deleted, the NULL lookup must again yield exactly the
		// 3000 keyed entries.
		for (int i = ENTRIES; i < ENTRIES + 5; i++) {
			index.deleteEntry(nul, ridOf(i));
		}
		assertEquals(keysBetween(0, ENTRIES), keysOf(all(index.lookupRids(nul))));
		// every entry of the keys 100 to 140 deleted: the leaves that held them are empty
		for (int i = 300; i < 423; i++) {
			index.deleteEntry(key(i / 3), ridOf(i));
		}
		// The inclusive range 80 to 160 must step over the emptied leaves and continue at key 141.
		List<Integer> around = keysBetween(80, 99);
		around.addAll(keysBetween(141, 160));
		assertEquals(around, keysOf(all(index.lookupRids(key(80), key(160), true, true))));
		// The exclusive lower bound 120 falls on a deleted key, so the first hit is key 141.
		assertEquals(keysBetween(141, 160), keysOf(all(index.lookupRids(key(120), key(160), false, true))));
		// a key on several leaves, all deleted; an exclusive lower bound of that key starts behind them
		for (int i = 0; i < 40; i++) {
			index.insertEntry(key(ENTRIES), ridOf(3 * ENTRIES + i));
		}
		index.insertEntry(key(ENTRIES + 1), ridOf(0));
		for (int i = 0; i < 40; i++) {
			index.deleteEntry(key(ENTRIES), ridOf(3 * ENTRIES + i));
		}
		// Only key 3001 remains behind the deleted run, with its single RID (0, 0).
		assertEquals(List.of(ridOf(0)), all(index.lookupRids(key(ENTRIES), key(ENTRIES + 1), false, true)));
		pool.closeBufferPool();
	}
}
