package de.velsarex.dima.minidb.io.manager.solution.stephan;

import de.velsarex.dima.minidb.io.cache.CacheableData;
import de.velsarex.dima.minidb.io.manager.ResourceManager;
import de.velsarex.dima.minidb.io.manager.solution.stephan.queues.IOQueueEntry;

/**
 * A modified page to be written by the O-thread. A page requested again while it waits is
 * marked for refetch: the O-thread then puts it back into the cache, with one pin per requester.
 * Waiters wait on the entry until it is written.
 */
public class WriteQueueEntry extends IOQueueEntry
{
	/**
	 * Returned to the I/O buffers when the written page expires rather than being re-cached.
	 */
	private final byte[] bufferToWrite;

	private final CacheableData page;

	private boolean refetch;

	private int refetchPinning;

	/**
	 * Volatile so waiters can test it without taking the entry's lock.
	 */
	private volatile boolean written;

	public WriteQueueEntry(Integer resourceID, int pageNumber, ResourceManager resource, byte[] bufferToWrite, CacheableData page)
	{
		super(resourceID, pageNumber, resource);
		this.bufferToWrite = bufferToWrite;
		this.page = page;
	}

	public byte[] getBufferToWrite()
	{
		return this.bufferToWrite;
	}

	public CacheableData getPage()
	{
		return this.page;
	}

	public void markForImmediateRefetch()
	{
		this.refetch = true;
	}

	public boolean isMarkedForRefetch()
	{
		return this.refetch;
	}

	public void markRefetchedPinning()
	{
		// One more requester, so one more pin when the page is re-cached.
		this.refetchPinning++;
	}

	public int getRefetchPinning()
	{
		return this.refetchPinning;
	}

	public boolean isWritten()
	{
		return this.written;
	}

	public void markWritten()
	{
		this.written = true;
	}
}
