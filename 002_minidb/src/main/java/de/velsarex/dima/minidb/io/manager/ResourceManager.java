package de.velsarex.dima.minidb.io.manager;

import java.io.IOException;

import de.velsarex.dima.minidb.io.cache.CacheableData;
import de.velsarex.dima.minidb.io.cache.PageFormatException;
import de.velsarex.dima.minidb.io.cache.PageSize;

/**
 * A file of pages, such as a table or an index. Page n lies at offset n times the page size.
 */
public interface ResourceManager {

	/**
	 * The buffer pool chooses the cache and I/O buffers of a resource by this size, so every
	 * buffer passed in here has exactly this length.
	 */
	PageSize getPageSize();

	/** Reserves a new page number, formats the buffer as an empty page and returns it. */
	CacheableData reserveNewPage(byte[] buffer) throws IOException, PageFormatException;

	/** As reserveNewPage(byte[]), for a page of the given type; null selects the default type. */
	CacheableData reserveNewPage(byte[] buffer, Enum<?> type) throws IOException, PageFormatException;

	/** Reads the page into the buffer and returns the page wrapping that buffer. */
	CacheableData readPageFromResource(byte[] buffer, int pageNumber) throws IOException;

	/** Reads buffers.length consecutive pages, starting at the given one. */
	CacheableData[] readPagesFromResource(byte[][] buffers, int firstPageNumber) throws IOException;

	/** Writes the buffer as the given page. */
	void writePageToResource(byte[] buffer, CacheableData page) throws IOException;

	/** Writes buffers[i] as pages[i]. */
	void writePagesToResource(byte[][] buffers, CacheableData[] pages) throws IOException;
}
