/*
 * Keeps up to capacity pages in an access-ordered map keyed by resource and page number, each with
 * a pin count. While slots are free, each add hands out one of the preallocated spare buffers.
 * Once the cache is full, it evicts the least recently used unpinned page and hands back that
 * page's buffer for reuse. Lookups through the get methods refresh a page's recency.
 */
package de.velsarex.dima.minidb.io.cache;

import java.util.ArrayDeque;
import java.util.Comparator;
import java.util.Deque;
import java.util.Iterator;
import java.util.LinkedHashMap;

/**
 * A page cache that evicts the least recently used unpinned page. It owns one spare page-sized
 * buffer per free slot, so every add hands back a buffer.
 */
public class PageCacheImpl implements PageCache {

	private static final class Entry {
		final CacheableData page;
		final int resourceId;
		/**
		 * Counted pins: each getPageAndPin or addPageAndPin adds one, and each unpinPage removes
		 * one; only entries at zero may be evicted.
		 */
		int pins;

		Entry(CacheableData page, int resourceId) {
			this.page = page;
			this.resourceId = resourceId;
		}
	}

	private final int capacity;

	/** In access order, so the first entry is the least recently used. */
	private final LinkedHashMap<Long, Entry> entries;

	private final Deque<byte[]> spareBuffers = new ArrayDeque<>();

	public PageCacheImpl(PageSize pageSize, int capacity) {
		this.capacity = capacity;
		// The true flag orders the map by access, so get and put move an entry to the end and
		// iteration starts at the least recently used.
		this.entries = new LinkedHashMap<>(capacity * 2, 0.75f, true);
		for (int i = 0; i < capacity; i++) {
			this.spareBuffers.add(new byte[pageSize.getNumberOfBytes()]);
		}
	}

	private static long key(int resourceId, int pageNumber) {
		// The resource id fills the high 32 bits and the page number the low 32; masking keeps a
		// negative page number from overwriting the resource bits, e.g. resource 1, page 2 gives
		// 0x100000002.
		return ((long) resourceId << 32) | (pageNumber & 0xffffffffL);
	}

	@Override
	public CacheableData getPage(int resourceId, int pageNumber) {
		Entry e = this.entries.get(key(resourceId, pageNumber));
		return e == null ? null : e.page;
	}

	@Override
	public CacheableData getPageAndPin(int resourceId, int pageNumber) {
		Entry e = this.entries.get(key(resourceId, pageNumber));
		if (e == null) {
			return null;
		}
		e.pins++;
		return e.page;
	}

	@Override
	public EvictedCacheEntry addPage(CacheableData page, int resourceId)
			throws CachePinnedException, DuplicateCacheEntryException {
		return add(page, resourceId, 0);
	}

	@Override
	public EvictedCacheEntry addPageAndPin(CacheableData page, int resourceId)
			throws CachePinnedException, DuplicateCacheEntryException {
		return add(page, resourceId, 1);
	}

	private EvictedCacheEntry add(CacheableData page, int resourceId, int pins)
			throws CachePinnedException, DuplicateCacheEntryException {
		long key = key(resourceId, page.getPageNumber());
		if (this.entries.containsKey(key)) {
			throw new DuplicateCacheEntryException("Page " + page.getPageNumber() + " of resource "
					+ resourceId + " is already cached.");
		}
		EvictedCacheEntry evicted;
		// Below capacity no eviction happens, and the entry carries no page, with resource id -1.
		if (this.entries.size() < this.capacity) {
			evicted = new EvictedCacheEntry(this.spareBuffers.pop(), null, -1);
		} else {
			evicted = null;
			// Iteration runs from least to most recently used, so the first unpinned entry is the
			// one evicted.
			for (Iterator<Entry> it = this.entries.values().iterator(); it.hasNext();) {
				Entry e = it.next();
				if (e.pins == 0) {
					it.remove();
					evicted = new EvictedCacheEntry(e.page.getBuffer(), e.page, e.resourceId);
					break;
				}
			}
			if (evicted == null) {
				throw new CachePinnedException("Every page in the cache is pinned.");
			}
		}
		Entry entry = new Entry(page, resourceId);
		entry.pins = pins;
		this.entries.put(key, entry);
		return evicted;
	}

	@Override
	public void unpinPage(int resourceId, int pageNumber) {
		Entry e = this.entries.get(key(resourceId, pageNumber));
		if (e != null && e.pins > 0) {
			e.pins--;
		}
	}

	@Override
	public void unpinAllPages() {
		for (Entry e : this.entries.values()) {
			e.pins = 0;
		}
	}

	@Override
	public CacheableData[] getAllPagesForResource(int resourceId) {
		return this.entries.values().stream().filter(e -> e.resourceId == resourceId).map(e -> e.page)
				.sorted(Comparator.comparingInt(CacheableData::getPageNumber)).toArray(CacheableData[]::new);
	}
}
