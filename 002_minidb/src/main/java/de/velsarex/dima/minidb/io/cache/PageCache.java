package de.velsarex.dima.minidb.io.cache;

/**
 * A cache of pages of one page size, keyed by resource and page number, with counted pins.
 * It is not thread-safe; callers synchronize on the cache object.
 */
public interface PageCache {

	/** Returns the page or null, without pinning it. */
	CacheableData getPage(int resourceId, int pageNumber);

	/** Returns the page with one more pin, or null if it is not cached. */
	CacheableData getPageAndPin(int resourceId, int pageNumber);

	/** Adds an unpinned page and returns the entry that makes room for it. */
	EvictedCacheEntry addPage(CacheableData page, int resourceId)
			throws CachePinnedException, DuplicateCacheEntryException;

	/** Adds a page with one pin and returns the entry that makes room for it. */
	EvictedCacheEntry addPageAndPin(CacheableData page, int resourceId)
			throws CachePinnedException, DuplicateCacheEntryException;

	/** Removes one pin; pages that are not pinned or not cached are ignored. */
	void unpinPage(int resourceId, int pageNumber);

	/**
	 * Drops every pin on every page, however many were taken, so each cached page can be evicted
	 * again.
	 */
	void unpinAllPages();

	/** All cached pages of the resource, sorted by page number. */
	CacheableData[] getAllPagesForResource(int resourceId);
}
