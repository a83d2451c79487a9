package de.velsarex.dima.minidb.io.manager.solution.stephan;

import java.io.IOException;
import java.util.List;

import de.velsarex.dima.minidb.io.cache.EvictedCacheEntry;
import de.velsarex.dima.minidb.io.cache.PageCache;

/**
 * The O-thread of stephan's buffer pool. It writes the pages queued in <code>pagesToClean</code>,
 * a run of pages of one resource at a time. A written page that was requested again meanwhile goes
 * back into the cache, pinned once per requester; any other page expires and its buffer returns
 * to the pool. Once the pool is closed, it writes everything still queued and ends.
 */
public class OThread extends Thread
{
	private final BufferPoolManagerImpl bufferPoolManager;

	public OThread(BufferPoolManagerImpl bufferPoolManager)
	{
		this.bufferPoolManager = bufferPoolManager;
	}

	@Override
	public void run()
	{
		final BufferPoolManagerImpl bpm = this.bufferPoolManager;
		// A run holds at most 32 pages.
		final WriteQueueEntry[] entries = new WriteQueueEntry[32];
		while (true) {
			int num;
			synchronized (bpm.monitor) {
				while (!bpm.closed && bpm.pagesToClean.isEmpty()) {
					try {
						bpm.monitor.wait();
					} catch (InterruptedException e) { /* check again */ }
				}
				// The wait also ends on close; an empty queue then means everything is written.
				if ((num = bpm.pagesToClean.peekConsecutiveEntries(entries)) == 0) {
					// closed, and everything is written
					return;
				}
			}
			for (int i = 0; i < num; i++) {
				try {
					// Written outside the locks, so requests continue during the disk I/O.
					entries[i].getResourceHandle().writePageToResource(entries[i].getBufferToWrite(), entries[i].getPage());
				} catch (IOException e) {
					entries[i].setException(e);
				}
			}
			final int ordinal = entries[0].getResourceHandle().getPageSize().ordinal();
			final PageCache cache = bpm.allCaches[ordinal];
			final List<byte[]> ioBuffer = bpm.ioBuffers.get(ordinal);
			final EvictedCacheEntry[] evicted = new EvictedCacheEntry[num];
			synchronized (cache) {
				synchronized (bpm.monitor) {
					for (int i = 0; i < num; i++) {
						if (entries[i].isMarkedForRefetch() && !bpm.closed) {
							// Re-cached with one pin per requester who asked while the page was
							// queued.
							evicted[i] = IThread.addToCache(bpm, cache, entries[i].getPage(), entries[i].getResource(), entries[i].getRefetchPinning());
						} else if (!bpm.closed) {
							// The page object is expired before its buffer goes back to the pool,
							// as the buffer may soon hold another page.
							entries[i].getPage().markExpired();
							IThread.giveBack(ioBuffer, entries[i].getBufferToWrite());
						}
					}
					bpm.pagesToClean.removeConsecutiveEntries(entries, num);
					// As in the I-thread, an evicted modified page is queued before the cache is
					// released.
					for (int i = 0; i < num; i++) {
						if (evicted[i] != null) {
							bpm.handleEvictedCacheEntry(evicted[i]);
						}
					}
				}
			}
			// Waiters are woken only after the page is back in the cache or expired.
			for (int i = 0; i < num; i++) {
				synchronized (entries[i]) {
					entries[i].markWritten();
					entries[i].notifyAll();
				}
			}
		}
	}
}
