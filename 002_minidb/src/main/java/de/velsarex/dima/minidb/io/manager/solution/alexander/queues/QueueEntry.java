package de.velsarex.dima.minidb.io.manager.solution.alexander.queues;

import de.velsarex.dima.minidb.io.cache.CacheableData;
import de.velsarex.dima.minidb.io.cache.PageCache;
import de.velsarex.dima.minidb.io.manager.ResourceManager;

/**
 * Abstract class representing a queue entry of the I/O manager. Holds the resource ID, the page
 * number, the resource manager and an exception that occurred during the I/O operation, if any.
 * Two entries are equal if they have the same resource ID and page number.
 * 
 */
public abstract class QueueEntry implements Comparable<QueueEntry>
{

	/* ---------------------- Fields ---------------------- */

	/**
	 * Resource manager for file ID.
	 */
	private ResourceManager resourceManager;

	/**
	 * Resource ID.
	 */
	private Integer resourceId;

	/**
	 * Page no.
	 */
	private int pageNumber;

	/**
	 * IO Exception, if occurred on read/write.
	 */
	private Exception exception;

	/* ---------------------- Constructor ---------------------- */

	/**
	 * Constructor for an IO queue entry. Initializes resource and page IDs and the resource manager
	 * 
	 * @param resourceID_
	 *            resource ID
	 * @param pageNumber_
	 *            page number
	 * @param manager_
	 *            resource manager
	 */
	public QueueEntry(Integer resourceID_, int pageNumber_, ResourceManager manager_)
	{
		this.resourceManager = manager_;
		// Stored as an Integer, so comparisons below use equals, not reference identity.
		this.resourceId = resourceID_;
		this.pageNumber = pageNumber_;
		this.exception = null;
	}

	/* ---------------------- Getters and setters ---------------------- */

	/**
	 * Returns resource ID.
	 * 
	 * @return resource ID
	 */
	public Integer getResourceId()
	{
		return resourceId;
	}

	/**
	 * Returns page no.
	 * 
	 * @return page no
	 */
	public int getPageNumber()
	{
		return pageNumber;
	}

	/**
	 * Returns resource manager for resource.
	 * 
	 * @return resource manager
	 */
	public ResourceManager getResourceManager()
	{
		return resourceManager;
	}

	/**
	 * Returns exception that occurred during the I/O operation, if any.
	 * 
	 * @return exception
	 */
	public Exception getException()
	{
		return this.exception;
	}

	/**
	 * Set exception to the one occurred during the I/O operation.
	 * 
	 * @param exception
	 *            exception
	 */
	public void setException(Exception exception)
	{
		this.exception = exception;
	}

	/* ---------------------- IO queue entry specific ---------------------- */

	/**
	 * IO queue entry for read operation.
	 */
	public final static class IQueueEntry extends QueueEntry
	{

		/* ---------------------- Fields ---------------------- */

		/**
		 * Target page cache for copying read data into.
		 */
		private PageCache target;

		/**
		 * Result of the read.
		 */
		private CacheableData resultPage;

		/**
		 * Whether/how often (if > 1) page with corresponding resource/page ID was requested to be
		 * pinned to a cache entry.
		 */
		private int pinning;

		/**
		 * Completion flag, for checking within main thread whether read operation was performed.
		 */
		private boolean completed;

		/**
		 * Initializes read queue entry. Calls the superclass constructor with resource ID and page
		 * number.
		 * 
		 * @param resourceID
		 *            resource ID
		 * @param pageNumber
		 *            page number
		 * @param resourceManager
		 *            resource manager
		 * @param targetCache
		 *            target cache to get unpinned after read and add pinned again
		 * @param pinning_
		 *            whether page will be required to be pinned
		 */
		public IQueueEntry(Integer resourceID, int pageNumber, ResourceManager resourceManager, PageCache targetCache, boolean pinning_)
		{
			super(resourceID, pageNumber, resourceManager);
			target = targetCache;
			completed = false;

			// Pin counter, not a flag. It starts at 0 or 1, and increasePinning adds one for each
			// later pin request on the same page.
			this.pinning = (pinning_ ? 1 : 0);

		}

		/* ---------------------- Getters and setters ---------------------- */

		/**
		 * Returns the target cache for reading data into.
		 * 
		 * @return target cache
		 */
		public final PageCache getTarget()
		{
			return target;
		}

		/**
		 * Sets result page.
		 * 
		 * @param resultPage
		 *            result page
		 */
		public final void setResultPage(CacheableData resultPage)
		{
			this.resultPage = resultPage;
		}

		/**
		 * Returns result page.
		 * 
		 * @return result page
		 */
		public final CacheableData getResultPage()
		{
			return resultPage;
		}

		/**
		 * Tells this QueueEntry that the read is complete.
		 */
		public final void setCompleted()
		{
			this.completed = true;
		}

		/**
		 * Whether read request is completed.
		 * 
		 * @return TRUE if completed, otherwise FALSE
		 */
		public final boolean isCompleted()
		{
			return completed;
		}

		/**
		 * Whether corresponding page will have to be pinned.
		 * 
		 * @return TRUE if will have to be pinned, else FALSE
		 */
		public final boolean shouldPin()
		{
			// Any positive count means pinned, whatever its size.
			return pinning > 0;
		}

		/**
		 * Sets pinning.
		 * 
		 * @param pinning
		 *            pinning
		 */
		public final void setPinning(int pinning)
		{
			this.pinning = pinning;
		}

		/**
		 * Returns pinning.
		 * 
		 * @return pinning
		 */
		public final int getPinning()
		{
			return pinning;
		}

		/**
		 * Increments pinning by one.
		 */
		public final void increasePinning()
		{
			pinning++;
		}

	}

	/**
	 * Queue entry for a write operation.
	 */
	public final static class OQueueEntry extends QueueEntry
	{

		/* ---------------------- Fields ---------------------- */

		/**
		 * Binary representation.
		 */
		private byte[] bufferToWrite;

		/**
		 * Reference to page that, after write, will be added back to the cache.
		 */
		private CacheableData page;

		/**
		 * Whether/how often (if > 1) page with corresponding resource/page ID was marked as required
		 * for immediate re-fetch after write.
		 */
		private int pinning;

		/**
		 * Whether page with corresponding resource/ page ID was marked as required for immediate
		 * re-fetch after write.
		 */
		private boolean setForImmediateRefetch;

		/**
		 * Whether a page was already written to disk.
		 */
		private boolean written;

		/**
		 * Initializes write queue entry. Calls the superclass constructor with resource ID and page
		 * number. Initializes the byte array to write and the page reference.
		 * 
		 * @param resourceID
		 *            resource ID
		 * @param pageNumber
		 *            page number
		 * @param resourceManager
		 *            resource manager
		 * @param bufferToWrite
		 *            buffer to write
		 * @param page
		 *            page
		 */
		public OQueueEntry(Integer resourceID, int pageNumber, ResourceManager resourceManager,
				byte[] bufferToWrite, CacheableData page)
		{

			super(resourceID, pageNumber, resourceManager);

			this.bufferToWrite = bufferToWrite;
			this.page = page;
			// pinning and written keep their default values 0 and false.
			this.setForImmediateRefetch = false;
		}

		/**
		 * Returns binary representation of corresponding page that shall be written.
		 * 
		 * @return binary representation of corresponding page to write
		 */
		public final byte[] getBufferToWrite()
		{
			return bufferToWrite;
		}

		/**
		 * Returns the page to write.
		 * 
		 * @return page
		 */
		public final CacheableData getPage()
		{
			return page;
		}

		/**
		 * Whether corresponding page will need to be immediately available after the write operation
		 * finished. If so, the write operation will directly add the page to the corresponding page
		 * cache.
		 * 
		 * @param pin
		 *            whether to pin
		 */
		public final void markForImmediateRefetch(boolean pin)
		{
			// Each call with pin adds one pin, and a call without pin leaves the count. Two calls
			// with pin give pinning 2, and the page is re-added with two pins.
			this.setForImmediateRefetch = true;
			if (pin)
			{
				pinning++;
			}
		}

		/**
		 * Whether the corresponding page shall be added back to its cache after write finished.
		 * 
		 * @return TRUE : after entry is written, page will be added to its cache, FALSE otherwise
		 */
		public final boolean isSetForImmediateRefetch()
		{
			return this.setForImmediateRefetch;
		}

		/**
		 * Whether corresponding page has been written by the I/O thread. Will be false initially,
		 * true after this queue entry was processed successfully.
		 * 
		 * @return TRUE if written, else FALSE
		 */
		public final boolean isWritten()
		{
			return written;
		}

		/**
		 * Set that corresponding page has been written successfully.
		 */
		public final void markWritten()
		{
			written = true;
		}

		/**
		 * Whether page will be pinned to its cache location after write is finished.
		 * 
		 * @return TRUE if will be pinned, FALSE otherwise
		 */
		public final boolean isRefetchedPinning()
		{
			// True for any positive pin count.
			return pinning > 0;
		}

		/**
		 * Return pinning (normally either zero or one, but who knows...)
		 * 
		 * @return pinning as int
		 */
		public final int getPinning()
		{
			return pinning;
		}

	}

	/**
	 * Compares this queue entry to the given queue entry by page number. Both entries must belong
	 * to the same resource.
	 * 
	 * @param queueEntry
	 *            queue entry to compare to
	 * @return difference of this page number and the page number of the given entry
	 * @throws IllegalArgumentException
	 *             if the entries belong to different resources
	 */
	@Override
	public int compareTo(QueueEntry queueEntry)
	{
		if (queueEntry.resourceId.equals(resourceId))
		{
			// Orders by page number within one resource. Page 7 against page 3 gives 4.
			return pageNumber - queueEntry.pageNumber;
		}
		else
		{
			// Entries of different resources cannot be ordered, so sorting a mixed list throws.
			throw new IllegalArgumentException();
		}
	}

	@Override
	public boolean equals(Object obj)
	{
		// instanceof is already false for null. The explicit check only makes that visible.
		if (obj == null || !(obj instanceof QueueEntry))
		{
			return false;
		}
		else
		{
			QueueEntry entry = (QueueEntry) obj;
			// Entry type is ignored, so a read entry and a write entry for the same page are
			// equal.
			if (pageNumber != entry.pageNumber || !resourceId.equals(entry.resourceId))
			{
				return false;
			}
			else
			{
				return true;
			}
		}
	}

	@Override
	public int hashCode()
	{
		int hash = 31;
		// Uses the same fields as equals, so equal entries hash alike. Page 2 of resource 5 hashes
		// to 31 * (31 + 2) + 5 = 1028.
		hash = 31 * (hash + pageNumber);
		hash = hash + resourceId.hashCode();
		return hash;
	}

}
