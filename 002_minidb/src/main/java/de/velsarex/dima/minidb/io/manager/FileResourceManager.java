package de.velsarex.dima.minidb.io.manager;

import java.io.IOException;
import java.io.RandomAccessFile;

import de.velsarex.dima.minidb.io.cache.CacheableData;
import de.velsarex.dima.minidb.io.cache.PageSize;

/**
 * A resource that is one file of pages: page n lies at offset n times the page size, and is read
 * and written whole. Subclasses say how the bytes of a page are wrapped into a page object.
 */
public abstract class FileResourceManager implements ResourceManager {

	private final RandomAccessFile file;

	private final PageSize pageSize;

	/** The number of pages, reserved ones included. */
	private int numPages;

	protected FileResourceManager(RandomAccessFile file, PageSize pageSize, int numPages) {
		this.file = file;
		this.pageSize = pageSize;
		this.numPages = numPages;
	}

	/** Wraps the bytes of a page read from the file. */
	protected abstract CacheableData wrapPage(byte[] buffer);

	@Override
	public PageSize getPageSize() {
		return this.pageSize;
	}

	protected synchronized int getNumberOfPages() {
		return this.numPages;
	}

	/** Reserves the next page number. */
	protected synchronized int reservePageNumber() {
		// Returns the current count, so pages are numbered 0 to numPages-1.
		return this.numPages++;
	}

	/**
	 * Synchronized because seek and read share the file pointer; another thread between them would
	 * read the wrong page.
	 */
	@Override
	public synchronized CacheableData readPageFromResource(byte[] buffer, int pageNumber) throws IOException {
		// The long cast avoids int overflow: page 600000 at 4096 bytes is offset 2457600000, above
		// Integer.MAX_VALUE. The buffer length must equal the page size.
		this.file.seek((long) pageNumber * buffer.length);
		this.file.readFully(buffer);
		return wrapPage(buffer);
	}

	@Override
	public synchronized CacheableData[] readPagesFromResource(byte[][] buffers, int firstPageNumber) throws IOException {
		CacheableData[] pages = new CacheableData[buffers.length];
		for (int i = 0; i < buffers.length; i++) {
			pages[i] = readPageFromResource(buffers[i], firstPageNumber + i);
		}
		return pages;
	}

	@Override
	public synchronized void writePageToResource(byte[] buffer, CacheableData page) throws IOException {
		this.file.seek((long) page.getPageNumber() * buffer.length);
		this.file.write(buffer);
	}

	@Override
	public synchronized void writePagesToResource(byte[][] buffers, CacheableData[] pages) throws IOException {
		// Pages are written one by one; nothing requires them to be consecutive.
		for (int i = 0; i < buffers.length; i++) {
			writePageToResource(buffers[i], pages[i]);
		}
	}

	/** Closes the file. */
	public synchronized void closeResource() throws IOException {
		this.file.close();
	}
}
