/*
 * Lists the allowed page sizes with their byte counts, 4096 by default, and maps a byte count back
 * to its size.
 */
package de.velsarex.dima.minidb.io.cache;

/**
 * The supported page sizes.
 */
public enum PageSize {

	SIZE_4096(4096),
	SIZE_8192(8192);

	private final int numberOfBytes;

	private PageSize(int numberOfBytes) {
		this.numberOfBytes = numberOfBytes;
	}

	public int getNumberOfBytes() {
		return this.numberOfBytes;
	}

	public static PageSize getDefaultPageSize() {
		return SIZE_4096;
	}

	/** Finds the page size of the given length. */
	public static PageSize getPageSize(int numberOfBytes) throws UnsupportedPageSizeException {
		for (PageSize size : values()) {
			if (size.numberOfBytes == numberOfBytes) {
				return size;
			}
		}
		// Any count that no constant holds, such as 1024, ends here instead of returning null.
		throw new UnsupportedPageSizeException("Unsupported page size: " + numberOfBytes);
	}
}
