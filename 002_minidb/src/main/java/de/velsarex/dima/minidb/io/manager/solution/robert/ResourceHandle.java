package de.velsarex.dima.minidb.io.manager.solution.robert;

import de.velsarex.dima.minidb.io.cache.PageCache;
import de.velsarex.dima.minidb.io.manager.ResourceManager;

/**
 * This class represents a handle to a file.
 * Its constructor takes a PageCache reference, a ResouceManager reference and
 * the resourceId which is used to identify the pages in the cache later 
 * 
 *
 */
final class ResourceHandle {

	private PageCache pageCache;
	private ResourceManager resourceManager;
	private int resourceId;

	/**
	 * Creates an instance of a ResourceHandle.
	 * @param pageCache the PageCache instance managing the pages of this resource.
	 * @param resourceManager the ResourceManager instance handling the actual retrieval of data from the resource.
	 * @param resourceID The ID of the resource. The exact same parameter value used when the resource was registered.
	 */
	public ResourceHandle(PageCache pageCache, ResourceManager resourceManager, int resourceID) {
		// The resource ID is the key under which this resource's pages are stored in the page
		// cache.
		this.pageCache = pageCache;
		this.resourceManager = resourceManager;
		this.resourceId = resourceID;
	}


	/**
	 * Retrieves the PageCache instance managing the pages of this resource.
	 * This method may return null after the reference has been released.
	 * @return The handle to the page cache managing the pages of this resource.
	 */
	public final PageCache getPageCache() {
		// Returns null after releasePageCache. Code that synchronizes on the result then throws
		// NullPointerException.
		return this.pageCache;
	}
	
	/**
	 * Retrieves the ResourceManager instance handling the actual retrieval of data from the resource
	 * for the managed resource.
	 * @return The ResourceManager instance handling the resource.
	 */
	public final ResourceManager getResourceManager() {
		return this.resourceManager;
	}
	
	/**
	 * Retrieves the ID of the managed resource.
	 * @return The resource ID. 
	 */
	public final int getResourceId() {
		return this.resourceId;
	}

	/**
	 * Releases the PageCache reference by setting it to null. The argument is ignored.
	 */
	public final void releasePageCache(PageCache pageCache) {
		// The release is one-way. Nothing in this class sets the reference again.
		this.pageCache = null;
	}

}
