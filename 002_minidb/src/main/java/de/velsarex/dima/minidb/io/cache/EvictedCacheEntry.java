package de.velsarex.dima.minidb.io.cache;

/**
 * What a page cache hands back when a page is added: a free page-sized buffer, and the page that
 * was evicted to free it, if any.
 */
public class EvictedCacheEntry {

	private final byte[] binaryPage;

	private final CacheableData wrappingPage;

	private final int resourceID;

	public EvictedCacheEntry(byte[] binaryPage, CacheableData wrappingPage, int resourceID) {
		this.binaryPage = binaryPage;
		this.wrappingPage = wrappingPage;
		// PageCacheImpl passes -1 here when no page was evicted.
		this.resourceID = resourceID;
	}

	public byte[] getBinaryPage() {
		return this.binaryPage;
	}

	/** The evicted page, or null when only a spare buffer is returned. */
	public CacheableData getWrappingPage() {
		return this.wrappingPage;
	}

	public int getResourceID() {
		return this.resourceID;
	}

	public int getPageNumber() {
		// -1 marks an entry that carries only a spare buffer.
		return this.wrappingPage == null ? -1 : this.wrappingPage.getPageNumber();
	}
}
