package de.velsarex.dima.minidb.io.manager.solution.stephan;

import de.velsarex.dima.minidb.io.cache.CacheableData;
import de.velsarex.dima.minidb.io.cache.PageCache;
import de.velsarex.dima.minidb.io.manager.ResourceManager;
import de.velsarex.dima.minidb.io.manager.solution.stephan.queues.IOQueueEntry;

/**
 * A page to be loaded by the I-thread. The pinning counts the synchronous requesters that wait
 * for it; each gets a pin. Waiters wait on the entry until it is completed.
 */
public class FetchQueueEntry extends IOQueueEntry
{
	private final PageCache targetCache;

	private int pinning;

	/**
	 * Volatile, and set after resultPage, so a waiter that sees it true also sees the page.
	 */
	private volatile boolean completed;

	private CacheableData resultPage;

	public FetchQueueEntry(Integer resourceID, int pageNumber, ResourceManager resource, PageCache targetCache, boolean pin)
	{
		super(resourceID, pageNumber, resource);
		this.targetCache = targetCache;
		// With no pin, the loaded page is cached unpinned.
		this.pinning = pin ? 1 : 0;
	}

	public PageCache getTargetCache()
	{
		return this.targetCache;
	}

	public int getPinning()
	{
		return this.pinning;
	}

	public void increasePinning()
	{
		this.pinning++;
	}

	public boolean isCompleted()
	{
		return this.completed;
	}

	public CacheableData getResultPage()
	{
		return this.resultPage;
	}

	/** Sets the loaded page (null on failure) and marks the entry completed. */
	public void complete(CacheableData page)
	{
		// Order matters: resultPage must be written before the volatile flag.
		this.resultPage = page;
		this.completed = true;
	}
}
