package de.velsarex.dima.minidb.io.cache;

/**
 * Thrown when a page cannot be added because every page in the cache is pinned.
 */
public class CachePinnedException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * PageCacheImpl throws this when no unpinned page is left to evict.
	 */
	public CachePinnedException(String message) {
		super(message);
	}
}
