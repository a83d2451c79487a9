package de.velsarex.dima.minidb.catalogue;

import de.velsarex.dima.minidb.core.DataType;
import de.velsarex.dima.minidb.io.cache.PageSize;

/**
 * The layout of a B-tree index: its key type, page size, root page, first leaf, leaf capacity
 * and fan-out (the number of keys an inner node holds).
 */
public class IndexSchema {

	/** Bytes of a leaf page header: type, page number, entry count, next leaf, continuation flag. */
	public static final int LEAF_HEADER_BYTES = 20;

	/** Bytes of an inner node header: type, page number, key count. */
	public static final int INNER_HEADER_BYTES = 12;

	private final DataType keyType;

	private final PageSize pageSize;

	private final int maximalLeafEntries;

	private final int fanOut;

	private int rootPageNumber;

	private final int firstLeafNumber;

	/** An index whose pages hold as many entries and keys as fit. */
	public IndexSchema(DataType keyType, PageSize pageSize) {
		// Each leaf entry takes the key plus 8 bytes. Each inner key takes the key plus 4 bytes,
		// and 4 more bytes are set aside. For a 4096-byte page and INT keys: (4096-20)/12 = 339
		// leaf entries and (4096-12-4)/8 = 510 keys.
		this(keyType, pageSize,
				(pageSize.getNumberOfBytes() - LEAF_HEADER_BYTES) / (keyType.getNumberOfBytes() + 8),
				(pageSize.getNumberOfBytes() - INNER_HEADER_BYTES - 4) / (keyType.getNumberOfBytes() + 4));
	}

	/** An index with the given leaf capacity and fan-out, which must fit into a page. */
	public IndexSchema(DataType keyType, PageSize pageSize, int maximalLeafEntries, int fanOut) {
		this.keyType = keyType;
		this.pageSize = pageSize;
		this.maximalLeafEntries = maximalLeafEntries;
		this.fanOut = fanOut;
		// Both start at page 0. Only the root can be moved later, through setRootPageNumber.
		this.rootPageNumber = 0;
		this.firstLeafNumber = 0;
	}

	public DataType getKeyType() {
		return this.keyType;
	}

	public PageSize getPageSize() {
		return this.pageSize;
	}

	public int getMaximalLeafEntries() {
		return this.maximalLeafEntries;
	}

	public int getFanOut() {
		return this.fanOut;
	}

	public int getRootPageNumber() {
		return this.rootPageNumber;
	}

	public void setRootPageNumber(int rootPageNumber) {
		this.rootPageNumber = rootPageNumber;
	}

	public int getFirstLeafNumber() {
		return this.firstLeafNumber;
	}
}
