package de.velsarex.dima.minidb.api;

import de.velsarex.dima.minidb.io.cache.PageCache;
import de.velsarex.dima.minidb.io.cache.PageSize;

/**
 * Creates the parts that the engine plugs together.
 */
public abstract class AbstractExtensionFactory {

	/**
	 * One shared instance, built when the class loads. Every caller gets this ExtensionFactory.
	 */
	private static final AbstractExtensionFactory INSTANCE = new ExtensionFactory();

	public static AbstractExtensionFactory getExtensionFactory() {
		return INSTANCE;
	}

	/** Creates an empty cache of the given number of pages of the given size. */
	public abstract PageCache createPageCache(PageSize pageSize, int size);
}
