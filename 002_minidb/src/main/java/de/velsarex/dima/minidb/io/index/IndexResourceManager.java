/*
 * Manages the file of one B-tree index on top of the generic page file. createIndex writes an
 * empty leaf as page 0 before wrapping the file. New pages are formatted as leaves or inner nodes
 * by the requested type, while pages read back are wrapped by the type stored in their own buffer.
 */
package de.velsarex.dima.minidb.io.index;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

import de.velsarex.dima.minidb.catalogue.IndexSchema;
import de.velsarex.dima.minidb.io.cache.CacheableData;
import de.velsarex.dima.minidb.io.cache.PageFormatException;
import de.velsarex.dima.minidb.io.manager.FileResourceManager;

/**
 * The file of a B-tree index. A new index holds one empty leaf at page 0, which is its root and
 * its first leaf.
 */
public class IndexResourceManager extends FileResourceManager {

	private final IndexSchema schema;

	private IndexResourceManager(RandomAccessFile file, IndexSchema schema) {
		// Starting the count at 1 accounts for the leaf already written, so the first reserved
		// page gets number 1.
		super(file, schema.getPageSize(), 1);
		this.schema = schema;
	}

	/** Creates the index file, which must not exist yet. */
	public static IndexResourceManager createIndex(File file, IndexSchema schema) throws IOException {
		if (file.exists()) {
			throw new IOException("Index file " + file + " exists already.");
		}
		RandomAccessFile raf = new RandomAccessFile(file, "rw");
		raf.write(BTreeLeafPage.createEmpty(schema, new byte[schema.getPageSize().getNumberOfBytes()], 0).getBuffer());
		return new IndexResourceManager(raf, schema);
	}

	@Override
	public CacheableData reserveNewPage(byte[] buffer) {
		return reservePage(buffer, BTreeIndexPageType.LEAF_PAGE);
	}

	@Override
	public CacheableData reserveNewPage(byte[] buffer, Enum<?> type) throws PageFormatException {
		// Null passes and becomes a leaf; an enum of any other type is refused.
		if (type != null && !(type instanceof BTreeIndexPageType)) {
			throw new PageFormatException("Index pages have no type " + type + ".");
		}
		return reservePage(buffer, type == null ? BTreeIndexPageType.LEAF_PAGE : (BTreeIndexPageType) type);
	}

	private CacheableData reservePage(byte[] buffer, BTreeIndexPageType type) {
		// The number is taken first so the new page carries it in its header.
		int pageNumber = reservePageNumber();
		return type == BTreeIndexPageType.LEAF_PAGE ? BTreeLeafPage.createEmpty(this.schema, buffer, pageNumber)
				: BTreeInnerNodePage.createEmpty(this.schema, buffer, pageNumber);
	}

	@Override
	protected CacheableData wrapPage(byte[] buffer) {
		return BTreeIndexPage.wrap(this.schema, buffer);
	}
}
