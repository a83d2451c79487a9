package de.velsarex.dima.minidb.io.manager;

import java.io.IOException;

import de.velsarex.dima.minidb.io.cache.CacheableData;

/**
 * A buffer pool: it caches the pages of registered resources, reads them on demand or ahead of
 * time, and writes modified pages back. Every pin must be matched by one unpin.
 */
public interface BufferPoolManager {

	void startIOThreads() throws BufferPoolException;

	/** Writes every modified page and stops the I/O threads. */
	void closeBufferPool();

	void registerResource(int id, ResourceManager manager) throws BufferPoolException;

	CacheableData getPageAndPin(int resourceId, int pageNumber) throws BufferPoolException, IOException;

	/**
	 * Releases one page and pins another in one call; the unpin counts as the match of an earlier
	 * pin.
	 */
	CacheableData unpinAndGetPageAndPin(int resourceId, int unpinPageNumber, int getPageNumber)
			throws BufferPoolException, IOException;

	void unpinPage(int resourceId, int pageNumber);

	void prefetchPage(int resourceId, int pageNumber) throws BufferPoolException;

	/** Prefetches the pages from first to last, both inclusive. */
	void prefetchPages(int resourceId, int firstPage, int lastPage) throws BufferPoolException;

	/**
	 * The new page comes back pinned, so it too needs an unpin.
	 */
	CacheableData createNewPageAndPin(int resourceId) throws BufferPoolException, IOException;

	CacheableData createNewPageAndPin(int resourceId, Enum<?> type) throws BufferPoolException, IOException;
}
