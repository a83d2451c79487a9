package de.velsarex.dima.minidb.io.manager.solution.stephan;

import java.io.IOException;
import java.util.List;

import de.velsarex.dima.minidb.core.InternalOperationFailure;
import de.velsarex.dima.minidb.io.cache.CachePinnedException;
import de.velsarex.dima.minidb.io.cache.CacheableData;
import de.velsarex.dima.minidb.io.cache.DuplicateCacheEntryException;
import de.velsarex.dima.minidb.io.cache.EvictedCacheEntry;
import de.velsarex.dima.minidb.io.cache.PageCache;

/**
 * The I-thread of stephan's buffer pool. It serves the loads queued in <code>loads</code>, a run of
 * pages of one resource at a time, with as many pages as free I/O buffers. The entries stay queued
 * while they are read, so further requesters of a page join its entry. Each loaded page is added
 * to the cache with one pin per waiting requester, and the waiters are woken.
 */
public class IThread extends Thread
{
	private final BufferPoolManagerImpl bufferPoolManager;

	public IThread(BufferPoolManagerImpl bufferPoolManager)
	{
		this.bufferPoolManager = bufferPoolManager;
	}

	@Override
	public void run()
	{
		final BufferPoolManagerImpl bpm = this.bufferPoolManager;
		// A run is at most as long as the I/O buffers of a page size.
		final FetchQueueEntry[] entries = new FetchQueueEntry[Math.max(1, bpm.numIOBuffersPerPageSize)];
		while (true) {
			int num = 0;
			synchronized (bpm.monitor) {
				while (!bpm.closed && (num = bpm.loads.peekConsecutiveEntries(entries)) == 0) {
					try {
						bpm.monitor.wait();
					} catch (InterruptedException e) { /* check again */ }
				}
				if (bpm.closed) {
					return;
				}
			}
			// A run is of one resource, so of one page size and one cache.
			final PageCache cache = entries[0].getTargetCache();
			final List<byte[]> ioBuffer = bpm.ioBuffers.get(entries[0].getResourceHandle().getPageSize().ordinal());
			final byte[][] buffers = new byte[num][];
			synchronized (ioBuffer) {
				while (ioBuffer.isEmpty() && !bpm.closed) {
					try {
						// The timeout lets the thread notice close even if no buffer is returned.
						ioBuffer.wait(1000L);
					} catch (InterruptedException e) { /* check again */ }
				}
				if (bpm.closed) {
					return;
				}
				// With fewer free buffers the run is cut; its remaining entries stay queued, as
				// only num are removed below.
				num = Math.min(num, ioBuffer.size());
				for (int i = 0; i < num; i++) {
					buffers[i] = ioBuffer.remove(ioBuffer.size() - 1);
				}
			}
			// The run may have gaps, so each page is read on its own.
			final CacheableData[] pages = new CacheableData[num];
			for (int i = 0; i < num; i++) {
				try {
					pages[i] = entries[i].getResourceHandle().readPageFromResource(buffers[i], entries[i].getPageNumber());
				} catch (IOException e) {
					// The failed entry completes with a null page and its buffer is returned at
					// once.
					entries[i].setException(e);
					giveBack(ioBuffer, buffers[i]);
				}
			}
			// Cache before monitor, the same order as in OThread; a reversed order in either would
			// risk deadlock.
			synchronized (cache) {
				synchronized (bpm.monitor) {
					for (int i = 0; i < num; i++) {
						if (pages[i] != null) {
							// An evicted modified page is queued for writing before the cache is
							// released, so that no load of it reads the disk before it is written.
							bpm.handleEvictedCacheEntry(addToCache(bpm, cache, pages[i], entries[i].getResource(), entries[i].getPinning()));
						}
					}
					// Entries leave the queue only once their pages are cached, so a new requester
					// either joins an entry or finds the page.
					bpm.loads.removeConsecutiveEntries(entries, num);
				}
			}
			for (int i = 0; i < num; i++) {
				// Waiters are woken after both locks are released.
				synchronized (entries[i]) {
					entries[i].complete(pages[i]);
					entries[i].notifyAll();
				}
			}
		}
	}

	/**
	 * Adds the page with the given number of pins: one from the add, the others from
	 * getPageAndPin. If every cached page is pinned, the manager's fallback unpins them all.
	 */
	static EvictedCacheEntry addToCache(BufferPoolManagerImpl bpm, PageCache cache, CacheableData page, Integer resource, int pinning)
	{
		EvictedCacheEntry evicted;
		try {
			try {
				evicted = pinning > 0 ? cache.addPageAndPin(page, resource) : cache.addPage(page, resource);
			} catch (CachePinnedException e) {
				evicted = bpm.unpinAndAdd(cache, page, resource, pinning > 0);
			}
		} catch (DuplicateCacheEntryException e) {
			throw new InternalOperationFailure("A page loaded or written by an I/O thread was already cached.", true, e);
		}
		// E.g. pinning 3: one pin from addPageAndPin, two from this loop.
		for (int p = 1; p < pinning; p++) {
			cache.getPageAndPin(resource, page.getPageNumber());
		}
		return evicted;
	}

	/** Returns a buffer to its page size's I/O buffers and wakes one waiter. */
	static void giveBack(List<byte[]> ioBuffer, byte[] buffer)
	{
		synchronized (ioBuffer) {
			ioBuffer.add(buffer);
			ioBuffer.notify();
		}
	}
}
