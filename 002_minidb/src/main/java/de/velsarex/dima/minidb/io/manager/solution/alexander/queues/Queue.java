package de.velsarex.dima.minidb.io.manager.solution.alexander.queues;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;

/**
 * Implementation of input/output queue for the I/O manager.
 */
public abstract class Queue<T extends QueueEntry>
{

	/**
	 * Maps the key (resource ID and page number) to its entry, for constant-time lookups. It must
	 * hold exactly the entries of the list below.
	 */
	private final HashMap<Long, T> entriesByKey = new HashMap<Long, T>();

	/**
	 * Queued entries in insertion order.
	 */
	private final LinkedList<T> entries;

	/**
	 * Constructor for the I/O queue.
	 */
	public Queue()
	{
		// initiate entry list
		entries = new LinkedList<T>();

	}

	/* ------------------------------------------------------------------ */
	/* Methods */
	/* ------------------------------------------------------------------ */

	/**
	 * Whether queue is empty.
	 * 
	 * @return TRUE if queue is empty, else FALSE
	 */
	public boolean isEmpty()
	{
		// The list is the authority for emptiness. The map is kept in step with it.
		return entries.isEmpty();
	}

	/**
	 * Whether a given <code>QueueEntry</code>s is contained (pending for I/O).
	 * 
	 * @param queueEntry
	 *            queue entry
	 */
	public boolean contains(T queueEntry)
	{
		// Matches by resource ID and page number, not by identity.
		return entriesByKey.containsKey(key(queueEntry));
	}

	/**
	 * Tries to add an entry to the queue. If a corresponding entry (same resource/page ID)
	 * already exists, nothing happens and the found entry is returned.
	 * 
	 * @param iEntry
	 *            queue entry
	 * @return the entry already contained for the resource/page ID pair, or the given entry if it
	 *         was added
	 */
	public T add(T iEntry)
	{
		// At most one entry per resource/page pair. A caller must use the returned entry, which
		// may differ from the one passed in.
		T queueEntryInQueue;

		// test whether there is such entry in queue
		if ((queueEntryInQueue = get(iEntry)) != null)
		{
			// if we found such entry, return instead what we found
			return queueEntryInQueue;
		}

		// otherwise just add
		entriesByKey.put(key(iEntry), iEntry);
		// Both structures are updated together to keep them in sync.
		entries.add(iEntry);

		// return this entry
		return iEntry;
	}

	/**
	 * Pops the first entry in the queue.
	 * 
	 * @return first entry in the queue
	 */
	public T pop()
	{
		// Throws NoSuchElementException on an empty queue, as LinkedList.pop does.
		T queueEntry = entries.pop();
		entriesByKey.remove(key(queueEntry));
		return queueEntry;
	}

	/**
	 * Get entry from queue for a given queue entry.
	 * 
	 * @param queueEntry
	 *            queue entry whose entry in the queue shall be found
	 * @returns one of the corresponding queue entries, if such a queue entry exists, otherwise NULL
	 */
	public T get(T queueEntry)
	{
		// The lookup only uses the argument's resource ID and page number.
		return entriesByKey.get(key(queueEntry));
	}

	/**
	 * Get entry from queue for a given combination of fileId and page number.
	 * 
	 * @param fileId
	 *            file ID
	 * @param pageNumber
	 *            page number
	 * @returns one of the corresponding queue entries, if such a queue entry exists, otherwise NULL
	 */
	public T get(int fileId, int pageNumber)
	{
		return entriesByKey.get(key(fileId, pageNumber));
	}

	/**
	 * Removes all entries from the queue that are contained in the given list of queue entries, if
	 * any.
	 * 
	 * @param queueEntries
	 *            queue entries
	 */
	public void removeAll(ArrayList<T> queueEntries)
	{
		// QueueEntry.equals matches by resource ID and page number, so an equal entry is removed
		// even if it is a different object. Each list removal is a linear scan.
		for (T entry : queueEntries)
		{
			entriesByKey.remove(key(entry));
			// Removes only the first equal entry from the list. The add method never lets two
			// exist.
			entries.remove(entry);
		}
	}

	/**
	 * Collects up to the maximum number of entries that belong to the resource of the first entry
	 * and have consecutive page numbers starting at its page; writes them into the passed array
	 * list and removes them from the queue.
	 * 
	 * @param peekedEntries
	 *            array to write peeked entries into
	 * @param max
	 *            maximum number to be peeked
	 */
	public void popConsecutiveEntries(ArrayList<T> peekedEntries, int max)
	{

		// if queue is empty, return nothing
		if (this.entries.isEmpty())
		{
			return;
		}

		// The first entry fixes the resource and the start page of the run.
		int lastFileID = this.entries.peek().getResourceId();
		int lastPageID = this.entries.peek().getPageNumber();

		// Non-matching entries are skipped, not treated as the end of the run, but only the next
		// expected page can match. For a queue of pages 10, 12, 11 (same resource), this collects
		// 10 and 11; 12 was already passed.
		for (T qEntry : this.entries)
		{
			// if the entry is the next page of the same resource, add to array
			if (lastFileID == qEntry.getResourceId() && lastPageID == qEntry.getPageNumber())
			{
				// add to array
				peekedEntries.add(qEntry);
				// remove from entries
				entriesByKey.remove(key(qEntry));
				// if we're at maximum, stop
				if (peekedEntries.size() >= max)
				{
					// The limit is checked after adding, so a max below 1 still yields one entry.
					break;
				}
			}
			else
			{
				continue;
			}

			// else increment page no
			lastPageID++;

		}

		// remove all elements from entries
		this.entries.removeAll(peekedEntries);

	}

	/**
	 * Collects up to the maximum number of entries that belong to the resource of the first entry
	 * and have consecutive page numbers starting at its page; writes them into the passed array
	 * list.
	 * 
	 * @param peekedEntries
	 *            array to write peeked entries into
	 * @param max
	 *            maximum number to be peeked
	 */
	public void peekConsecutiveEntries(ArrayList<T> peekedEntries, int max)
	{

		// if queue is empty, return nothing
		if (this.entries.isEmpty())
		{
			return;
		}

		// The first entry fixes the resource and start page, as in popConsecutiveEntries.
		int lastFileID = this.entries.peek().getResourceId();
		int lastPageID = this.entries.peek().getPageNumber();

		// Same matching rules as popConsecutiveEntries, but nothing is removed. The entries stay
		// in both structures.
		for (T qEntry : this.entries)
		{

			// if the entry is the next page of the same resource, add to array
			if (lastFileID == qEntry.getResourceId() && lastPageID == qEntry.getPageNumber())
			{
				// add to array
				peekedEntries.add(qEntry);
				// if we're at maximum, stop
				if (peekedEntries.size() >= max)
				{
					break;
				}
			}
			else
			{
				continue;
			}

			// else increment page no
			lastPageID++;

		}

	}

	/**
	 * Generates a key for a given queue entry.
	 * 
	 * @param queueEntry
	 *            input/output queue entry
	 * @return key combining resource ID and page number
	 */
	protected long key(T queueEntry)
	{
		// The resource ID fills the high 32 bits and the page number the low 32. The mask stops a
		// negative page number from sign-extending over the resource bits. Resource 2, page 7
		// gives 0x0000000200000007.
		return ((long) queueEntry.getResourceId() << 32) | (queueEntry.getPageNumber() & 0xFFFFFFFFL);
	}

	/**
	 * Generates a key for a given combination of file ID and page no.
	 * 
	 * @param fileId
	 *            file ID
	 * @param pageNo
	 *            page number
	 * @return key combining file ID and page number
	 */
	protected long key(int fileId, int pageNo)
	{
		// Must produce the same layout as key(T), so both lookups find the same entries.
		return ((long) fileId << 32) | (pageNo & 0xFFFFFFFFL);
	}

	/**
	 * Input queue.
	 * 
	 */
	public static class IQueue extends Queue<QueueEntry.IQueueEntry>
	{
	}

	/**
	 * Output queue.
	 * 
	 */
	public static class OQueue extends Queue<QueueEntry.OQueueEntry>
	{
	}

}
