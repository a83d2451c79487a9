package de.velsarex.dima.minidb.io.manager.solution.alexander;

import de.velsarex.dima.minidb.core.InternalOperationFailure;
import de.velsarex.dima.minidb.io.cache.CachePinnedException;
import de.velsarex.dima.minidb.io.cache.CacheableData;
import de.velsarex.dima.minidb.io.cache.DuplicateCacheEntryException;
import de.velsarex.dima.minidb.io.cache.EvictedCacheEntry;
import de.velsarex.dima.minidb.io.cache.PageCache;
import de.velsarex.dima.minidb.io.manager.ResourceManager;
import de.velsarex.dima.minidb.io.manager.solution.alexander.queues.QueueEntry;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Writer thread of the buffer pool manager. While the manager is open, it repeatedly does the
 * following:
 * <ol>
 * <li>Peek the output queue for entries with consecutive page numbers.
 * <li>Write these entries to disk in one bulk write.
 * <li>Add the entries marked for immediate re-fetch back into the cache and put all other freed
 * buffers into the free buffer pool of their page size.
 * <li>Sleep.
 * </ol>
 * After the manager was closed, all remaining output entries are written.
 */
public class OThread extends Thread
{

	/* --------------------------- Internal Fields --------------------------- */

	/**
	 * Buffer pool manager.
	 */
	private BufferPoolManagerImpl manager;

	/**
	 * Used temporarily to hold currently detected free buffers.
	 */
	private List<byte[]> buffers;

	/* ------------------------------------------------------------------ */
	/* Construction */
	/* ------------------------------------------------------------------ */

	/**
	 * Constructor. Creates a new instance of the output thread.
	 * 
	 * @param manager_
	 *            manager
	 */
	public OThread(BufferPoolManagerImpl manager_)
	{
		this.manager = manager_;

		// The capacity matches the batch limit passed to the queue below. numIOBuffersPerPageSize
		// must be at least 4, or the ArrayList constructor throws IllegalArgumentException.
		buffers = new ArrayList<byte[]>(manager.numIOBuffersPerPageSize - 4);

		// As a daemon, this thread does not keep the JVM alive on its own.
		this.setDaemon(true);
	}

	/* ------------------------------------------------------------------ */
	/* Run method */
	/* ------------------------------------------------------------------ */

	/**
	 * While buffer pool manager runs, peek the I/O queue for consecutive entries and write them
	 * together
	 */
	@Override
	public void run()
	{
		// One list is reused for every cycle and cleared at the start of each, so no list is
		// allocated per batch.
		ArrayList<QueueEntry.OQueueEntry> entries = new ArrayList<QueueEntry.OQueueEntry>(
				manager.numIOBuffersPerPageSize - 4);

		// as long as the buffer pool manager is open
		while (!manager.closed)
		{
			// reset already-peeked entries in previous cycle
			entries.clear();

			// get consecutive entries from output queue
			synchronized (manager.monitor)
			{
				// Peek rather than pop. The entries stay findable in the queue until flushBatch
				// has written them and re-added or released them. The queue is not synchronized
				// itself, so every access holds manager.monitor.
				manager.oQueue.peekConsecutiveEntries(entries, manager.numIOBuffersPerPageSize - 4);
			}

			// flush all consecutive pages, if any
			flushBatch(entries);

			// sleep off I/O
			try
			{
				// An interrupt only shortens the sleep. The loop then re-checks manager.closed.
				Thread.sleep(manager.threadSleepTimeout);
			}
			catch (InterruptedException e)
			{
			}
		}

		// STEP 2 : FLUSH ALL REMAINING I/O OPERATIONS

		// as long as there still are pending output entries
		while (!manager.oQueue.isEmpty())
		{

			// reset already-peeked entries in previous cycle
			entries.clear();

			// get consecutive entries from output queue
			synchronized (manager.monitor)
			{
				// After close, entries are popped and only written. In this phase they are not
				// re-added to the cache, not marked written, and their buffers are not returned.
				manager.oQueue.popConsecutiveEntries(entries, manager.numIOBuffersPerPageSize - 4);
			}

			if (!entries.isEmpty())
			{

				// prepare arguments for bulk write
				byte[][] pagesData = new byte[entries.size()][];
				CacheableData[] pages = new CacheableData[entries.size()];
				// One resource manager serves the whole batch, because popConsecutiveEntries only
				// collects entries with the first entry's resource ID.
				ResourceManager resourceManager = entries.get(0).getResourceManager();

				for (int n = 0; n < pagesData.length; n++)
				{
					pagesData[n] = entries.get(n).getBufferToWrite();
					pages[n] = entries.get(n).getPage();
				}

				try
				{
					// The pages are passed in queue order, which is ascending page number with no
					// gaps, e.g. pages 10, 11, 12.
					resourceManager.writePagesToResource(pagesData, pages);
				}
				catch (IOException e)
				{
					// set all exception for all entries in the corresponding batch of consecutive
					// pages
					for (int n = 0; n < pagesData.length; n++)
					{
						// Each entry of the failed batch gets its own RuntimeException wrapping
						// the same IOException.
						entries.get(n).setException(new RuntimeException("An IO error during bulk I/O containing this page occurred", e));
					}
				}

			}
		}

	}

	/* ------------------------------------------------------------------ */
	/* Internal Methods */
	/* ------------------------------------------------------------------ */

	/**
	 * Perform a bulk write by means of simply writing all the pages of all entries
	 * 
	 * @param entries_
	 *            write queue entries
	 */
	private final void flushBatch(ArrayList<QueueEntry.OQueueEntry> entries_)
	{

		// The entries are expected to share one resource and run in consecutive page order, as
		// produced by peekConsecutiveEntries.
		int numWrites = entries_.size();

		// if there's even no val to write
		if (numWrites == 0)
		{
			// An empty queue yields an empty list, so most idle cycles end here.
			return;
		}

		// prepare arguments for bulk write
		byte[][] pagesData = new byte[numWrites][];
		CacheableData[] pages = new CacheableData[numWrites];
		// The first entry's resource manager is valid for all entries, since all of them share its
		// resource ID.
		ResourceManager resourceManager = entries_.get(0).getResourceManager();

		for (int n = 0; n < pagesData.length; n++)
		{
			pagesData[n] = entries_.get(n).getBufferToWrite();
			pages[n] = entries_.get(n).getPage();
		}

		try
		{
			resourceManager.writePagesToResource(pagesData, pages);
		}
		catch (IOException e)
		{
			// set all exception for all entries in the corresponding batch of consecutive pages
			for (int n = 0; n < pagesData.length; n++)
			{
				// Threads waiting on an entry can read the failure through getException.
				entries_.get(n).setException(new RuntimeException("An IO error during bulk I/O containing this page occurred", e));
			}
		}

		// -------------------------------------------------------------------------
		int pgSize = entries_.get(0).getResourceManager().getPageSize().ordinal();
		// The cache and free-buffer lists are indexed by the page size ordinal. All entries share
		// one resource, so they share one page size and one cache.
		PageCache cache = manager.pageCaches.get(pgSize);

		// Collects the buffers of entries that are not re-fetched, so they can be handed back
		// after the locks are released.
		buffers.clear();

		// lock cache
		synchronized (cache)
		{
			// lock the queue
			synchronized (manager.monitor)
			{
				// Lock order here is cache first, then manager.monitor. Code that takes both must
				// use the same order.
				for (int i = 0; i < numWrites; i++)
				{
					// get the queue entry
					QueueEntry.OQueueEntry qEntry = entries_.get(i);

					// A re-fetched entry keeps its buffer, since the page goes back into the cache
					// with it. Only the other entries free theirs.
					if (qEntry.isSetForImmediateRefetch())
					{
						EvictedCacheEntry evicted = null;

						try
						{
							try
							{
								// add to cache, pinned if re-fetched was pinned.
								if (qEntry.isRefetchedPinning())
								{

									evicted = cache.addPageAndPin(qEntry.getPage(), qEntry.getResourceId());

									// The first pin comes from addPageAndPin and each further pin
									// from getPageAndPin. With pinning 3, that is one
									// addPageAndPin and two getPageAndPin calls.
									for (int p = qEntry.getPinning() - 1; p > 0; p--)
									{
										cache.getPageAndPin(qEntry.getResourceId(), qEntry.getPageNumber());
									}

								}
								else
								{
									// just try to add this page unpinned
									evicted = cache.addPage(qEntry.getPage(), qEntry.getResourceId());
								}

							}
							catch (CachePinnedException e)
							{
								// just unpin a page and add it now as unpinned or again pinned
								evicted = manager.unpinAndAdd(cache, qEntry.getPage(), qEntry.getResourceId(), qEntry.isRefetchedPinning());

							}

							// very important: mark for waiting threads that write is complete!
							qEntry.markWritten();
						}
						catch (DuplicateCacheEntryException e1)
						{
							// The page was removed from the cache before being queued, so finding
							// it already cached breaks the queue's invariant.
							throw new InternalOperationFailure(
									"Attempted to add an entry to the cache that was already contained.", true,
									e1);
						}

						// should always be the case, but just to be sure, really...
						synchronized (qEntry)
						{
							// notifyAll needs the entry's monitor. Waiters on the entry wake and
							// check isWritten.
							qEntry.notifyAll(); // inform any waiting thread about completion!!
						}

						// handle evicted cache entry immediately
						manager.handleEvictedCacheEntry(evicted);

					}
					else
					{
						// expire page since it isn't requested anymore
						qEntry.getPage().markExpired();
						// This buffer is no longer referenced by a cached page, so it can be
						// reused.
						buffers.add(qEntry.getBufferToWrite());

					}

				}

				// now remove the entries from the queue
				manager.oQueue.removeAll(entries_);

			}

		}

		// FINALLY : ADD THE FREED BUFFERS INTO THE APPROPRIATE POOL OF BUFFERS
		if (buffers.size() > 0)
		{

			// The free-buffer list for the same page size ordinal as the cache.
			List<byte[]> buffers_local = manager.ioBuffers.get(pgSize);

			// hand the buffers back and wake up waiting threads
			synchronized (buffers_local)
			{
				buffers_local.addAll(buffers);
				// Wakes threads blocked waiting for a free buffer of this page size.
				buffers_local.notifyAll();
			}

		}

	}
	
}
