package de.velsarex.dima.minidb;

import de.velsarex.dima.minidb.io.cache.PageSize;

/**
 * The settings of a database instance.
 */
public class Config {

	private final int cacheSize;

	private final int numIOBuffers;

	/** 256 cached pages per page size and 8 I/O buffers. */
	public Config() {
		this(256, 8);
	}

	/**
	 * @param cacheSize The number of pages cached per page size.
	 * @param numIOBuffers The number of I/O buffers per page size.
	 */
	public Config(int cacheSize, int numIOBuffers) {
		this.cacheSize = cacheSize;
		this.numIOBuffers = numIOBuffers;
	}

	/**
	 * Returns the same count whatever page size is asked for.
	 */
	public int getCacheSize(PageSize pageSize) {
		return this.cacheSize;
	}

	public int getNumIOBuffers() {
		return this.numIOBuffers;
	}
}
