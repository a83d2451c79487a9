package de.velsarex.dima.minidb.io.cache;

/**
 * A page that can be held in a page cache. All its content lives in its buffer.
 */
public interface CacheableData {

	/**
	 * Together with the resource id, this number keys the page in a cache.
	 */
	int getPageNumber();

	/** The page's own backing array, one page long. */
	byte[] getBuffer();

	/** Whether the page was changed since it was created or read. */
	boolean hasBeenModified();

	/** Marks the page as no longer valid, because its buffer is handed back for reuse. */
	void markExpired();

	boolean isExpired();
}
