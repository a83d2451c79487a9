/*
 * Supplies the concrete parts behind the abstract factory; page caches come from PageCacheImpl,
 * sized by the caller.
 */
package de.velsarex.dima.minidb.api;

import de.velsarex.dima.minidb.io.cache.PageCache;
import de.velsarex.dima.minidb.io.cache.PageCacheImpl;
import de.velsarex.dima.minidb.io.cache.PageSize;

/**
 * The project's extension factory.
 */
public class ExtensionFactory extends AbstractExtensionFactory {

	@Override
	public PageCache createPageCache(PageSize pageSize, int size) {
		return new PageCacheImpl(pageSize, size);
	}
}
