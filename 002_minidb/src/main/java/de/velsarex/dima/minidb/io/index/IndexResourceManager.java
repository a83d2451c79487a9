package de.velsarex.dima.minidb.io.index;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

import de.velsarex.dima.minidb.catalogue.IndexSchema;
import de.velsarex.dima.minidb.io.cache.CacheableData;
import de.velsarex.dima.minidb.io.cache.PageFormatException;
import de.velsarex.dima.minidb.io.cache.PageSize;
import de.velsarex.dima.minidb.io.manager.ResourceManager;

/**
 * The file of a B-tree index. A new index holds one empty leaf at page 0, which is its root and
 * its first leaf.
 */
public class IndexResourceManager implements ResourceManager {

	private final RandomAccessFile file;

	private final IndexSchema schema;

	private int numPages;

	/** Creates the index file, which must not exist yet. */
	public IndexResourceManager(File file, IndexSchema schema) throws IOException {
		if (file.exists()) {
			throw new IOException("Index file " + file + " exists already.");
		}
		this.file = new RandomAccessFile(file, "rw");
		this.schema = schema;
		byte[] buffer = new byte[schema.getPageSize().getNumberOfBytes()];
		this.file.write(BTreeLeafPage.createEmpty(schema, buffer, 0).getBuffer());
		this.numPages = 1;
	}

	@Override
	public PageSize getPageSize() {
		return this.schema.getPageSize();
	}

	@Override
	public CacheableData reserveNewPage(byte[] buffer) {
		return reservePage(buffer, BTreeIndexPageType.LEAF_PAGE);
	}

	@Override
	public CacheableData reserveNewPage(byte[] buffer, Enum<?> type) throws PageFormatException {
		if (type != null && !(type instanceof BTreeIndexPageType)) {
			throw new PageFormatException("Index pages have no type " + type + ".");
		}
		return reservePage(buffer, type == null ? BTreeIndexPageType.LEAF_PAGE : (BTreeIndexPageType) type);
	}

	private synchronized CacheableData reservePage(byte[] buffer, BTreeIndexPageType type) {
		int pageNumber = this.numPages++;
		return type == BTreeIndexPageType.LEAF_PAGE ? BTreeLeafPage.createEmpty(this.schema, buffer, pageNumber)
				: BTreeInnerNodePage.createEmpty(this.schema, buffer, pageNumber);
	}

	@Override
	public synchronized CacheableData readPageFromResource(byte[] buffer, int pageNumber) throws IOException {
		this.file.seek((long) pageNumber * buffer.length);
		this.file.readFully(buffer);
		return BTreeIndexPage.wrap(this.schema, buffer);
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
		for (int i = 0; i < buffers.length; i++) {
			writePageToResource(buffers[i], pages[i]);
		}
	}
}
