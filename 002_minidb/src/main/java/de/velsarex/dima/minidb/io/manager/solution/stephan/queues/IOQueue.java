package de.velsarex.dima.minidb.io.manager.solution.stephan.queues;

import de.velsarex.dima.minidb.io.cache.PageSize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This data structure is for the queue of I/O requests of a single I/O worker.
 * 
 */
public final class IOQueue<E extends IOQueueEntry>
{
	/**
	 * Map containing all sequences for each resource. The sequences inside the map are bound to
	 * the queue entries.
	 */
	private Map<Integer, List<EntrySequence<E>>> sequencesByResource;
	
	/**
	 * List defining the order in which the sequences have to be handled.
	 */
	private List<EntrySequence<E>> sequenceQueue;
	
	/**
	 * A list of spare sequence lists that were in the map, but were removed.
	 */
	private List<List<EntrySequence<E>>> spareLists;
	
	/**
	 * A list of entry sequences that can be reused.
	 */
	private List<EntrySequence<E>> spareSequences;
	
	/**
	 * The maximum distance between pages, such that it should be coalesced.
	 */
	private int maxGap;
	
	/**
	 * The maximum number of spare lists and sequences that is kept in the spare lists.
	 */
	private static final int REUSABLE_LIMIT = 32;
	
	/**
	 * Creates a new I/O queue.
	 * 
	 * @param maxGap The maximum gap between two pages, such that it should be considered a 
	 *               seek-free successor.
	 */
	public IOQueue(int maxGap)
	{
		this.maxGap = maxGap;
		this.sequencesByResource = new HashMap<Integer, List<EntrySequence<E>>>(32);
		this.sequenceQueue = new ArrayList<EntrySequence<E>>(32);
		this.spareLists = new ArrayList<List<EntrySequence<E>>>(REUSABLE_LIMIT);
		this.spareSequences = new ArrayList<EntrySequence<E>>(REUSABLE_LIMIT);
	}
	
	/**
	 * Polls the first entry from the queue and returns it. If the queue is empty, <code>null</code>
	 * is returned.
	 * 
	 * @return The first entry from the queue.
	 */
	public final E pop()
	{
		EntrySequence<E> sequence; 
		
		// Sequences leave the queue lazily: a sequence that was removed or recycled keeps its slot
		// in sequenceQueue with queued false, so every read goes through firstValidSequence to
		// skip such stale slots.
		if ((sequence = firstValidSequence()) == null)
			return null;
			
		final E e = sequence.removeFirst();
			
		// An emptied sequence must leave the resource map at once, otherwise findSequenceIndex
		// would still route pages of that resource into an empty range.
		if (sequence.isEmpty()) {
			removeSequence(sequence);
		}
		
		return e;
	}
	
	/**
	 * Drains as many nodes as possible into the given array. The first <i>j</i> nodes in the array then
	 * contain the result, where <i>j</i> is the returned number of results.
	 * 
	 * @param target The array to be filled with entries.
	 * @return The number of entries returned.
	 */
	public final int popConsecutiveEntries(E[] target)
	{
		EntrySequence<E> sequence;
		
		if ((sequence = firstValidSequence()) == null)
			return 0;
		
		// Takes at most target.length entries, all from one sequence, so the result is always one
		// resource and ascending page numbers.
		final int num = sequence.drainTo(target);
		
		if (sequence.isEmpty()) {
			removeSequence(sequence);
		}
		
		return num;
	}
	
	/**
	 * Copies as many nodes as possible into the given array. The first <i>j</i> nodes in the array then
	 * contain the result, where <i>j</i> is the returned number of results.
	 * 
	 * @param target The array to be filled with entries.
	 * @return The number of entries returned.
	 */
	public final int peekConsecutiveEntries(E[] target)
	{
		EntrySequence<E> sequence;
		
		if ((sequence = firstValidSequence()) == null)
			return 0;
		
		// Unlike popConsecutiveEntries this leaves the sequence unchanged; the caller removes the
		// entries later with removeConsecutiveEntries.
		return sequence.copyTo(target);
	}
	
	/**
	 * Fetches as many entries as possible into the given array, among all sequences with the given page size.
	 * The first <i>j</i> nodes in the array then contain the result, where <i>j</i> is the returned number of 
	 * results.
	 * 
	 * @param pageSize The desired page size.
	 * @param target The array to be filled with entries.
	 * @return The number of entries returned.
	 */
	public final int peekConsecutiveEntries(PageSize pageSize, E[] target)
	{		
		for (int i = 0; i < sequenceQueue.size(); i++) {
			EntrySequence<E> seq; 
			// A sequence whose queued flag is false is stale and is removed here. After remove(i)
			// the next element shifts down to index i, so i steps back to look at it.
			if ((seq = sequenceQueue.get(i)).queued) {
				if (seq.getPageSize() == pageSize) {
					return seq.copyTo(target);
				} else {
					continue;
				}
			} else {
				// sequence is invalid, remove this one and continue
				sequenceQueue.remove(i--);
				continue;
			}
		}
		
		return 0;
	}
	
	/**
	 * Adds a new element to the queue.
	 * 
	 * @param node The I/O node to be added.
	 * @return An equal entry that was already queued, or null, if the node was added.
	 */
	public final E add(E node)
	{
		List<EntrySequence<E>> list;
		if ((list = sequencesByResource.get(node.getResource())) == null)
		{
			// Reuses a list that was released through recycleList, which saves an allocation when
			// a resource appears again.
			list = spareLists.isEmpty() ? new ArrayList<EntrySequence<E>>(32) : spareLists.remove(spareLists.size() - 1);
			sequencesByResource.put(node.getResource(), list);
			final EntrySequence<E> seq;
			
			// create a new sequence and set the index
			(seq = obtainSequence()).start(node);
			list.add(seq);
			// The queued flag is set only after start(), because start() resets it to false.
			seq.queued = true;
			sequenceQueue.add(seq);
			return null;
		}
		
		final int page = node.getPageNumber();
		int index;
		if ((index = findSequenceIndex(list, page)) >= 0)
		{
			// the page falls into the range of an existing sequence
			return list.get(index).add(node);
		}
		else if ((index = -(index + 1)) > 0 && list.get(index - 1).getLastPage() < page && 
				 page - list.get(index - 1).getFirstPage() < maxGap) 
		{
			// put it into the previous sequence and check the next sequence for possible
			// merging
			final EntrySequence<E> seq = list.get(index - 1);
			seq.append(node);

			final EntrySequence<E> nextSeq;
			// After the append, the next sequence is folded in if its last page is within maxGap
			// of this sequence's first page, which keeps the list sorted and without overlap.
			if (index <= list.size() - 1 && 
				(nextSeq = list.get(index)).getLastPage() - seq.getFirstPage() <= maxGap) {
				seq.merge(nextSeq);
				list.remove(index);
				// The absorbed sequence may still sit in sequenceQueue; recycling sets queued to
				// false, so it is skipped there later.
				recycleSequence(nextSeq);
			}
		} else {
			final EntrySequence<E> seq;
			
			// create a new sequence and set the index
			(seq = obtainSequence()).start(node);
			// Inserting at the decoded insertion point keeps the per-resource list ordered by
			// first page, which findSequenceIndex depends on.
			list.add(index, seq);
			seq.queued = true;
			sequenceQueue.add(seq);
		}
		
		return null;
		
	}

	
	/**
	 * Checks, whether the given element is in this queue.
	 * 
	 * @param node The element to check for.
	 * @return True, if the element is in this queue, false otherwise.
	 */
	public final boolean contains(E node)
	{
		List<EntrySequence<E>> list;
		if ((list = sequencesByResource.get(node.getResource())) == null)
			return false;
		
		int index;
		if ((index = findSequenceIndex(list, node.getPageNumber())) < 0)
			return false;
		
		return list.get(index).contains(node);
	}
	
	/**
	 * Gets the queue element with the given properties. If it does not exist, null is returned.
	 * This method does not remove the element from the queue.
	 * 
	 * @param resource The resource ID to be searched.
	 * @param pageNumber The page number to be searched.
	 * @return The queue entry with the given properties.
	 */
	public final E get(Integer resource, int pageNumber)
	{
		List<EntrySequence<E>> list;
		if ((list = sequencesByResource.get(resource)) == null)
			return null;
		
		int index;
		if ((index = findSequenceIndex(list, pageNumber)) < 0)
			return null;
		
		return list.get(index).getEntry(pageNumber);
	}
	
	/**
	 * Removes the element with the given properties. If it does not exist, null is returned.
	 * 
	 * @param resource The resource ID.
	 * @param pageNumber The page number.
	 * @return The removed queue entry.
	 */
	public final E remove(Integer resource, int pageNumber)
	{
		List<EntrySequence<E>> list;
		if ((list = sequencesByResource.get(resource)) == null)
			return null;
		
		int index;
		if ((index = findSequenceIndex(list, pageNumber)) < 0)
			return null;
		
		EntrySequence<E> seq;
		final E e = (seq = list.get(index)).removeEntry(pageNumber);
		
		// ensure, that no empty sequence is left in the queue
		if (seq.isEmpty()) {
			list.remove(index);
			recycleSequence(seq);
			if (list.isEmpty()) {
				sequencesByResource.remove(resource);
				recycleList(list);
			}
		}
			
		return e;
	}
	
	/**
	 * Removes all consecutive elements that match the first entries of the given array. The consecutive entries
	 * must refer to the same resource.
	 * 
	 * @param entries The node array 
	 * @param num The number of nodes to go through.
	 */
	public final void removeConsecutiveEntries(final E[] entries, int num)
	{
		if (num <= 0)
			return;
		
		final Integer resid;
		List<EntrySequence<E>> list;
		
		if ((list = sequencesByResource.get(resid = entries[0].getResource())) == null)
			return;
		
		int index;
		while (num > 0)
		{
			// Works backwards from the end of the array. removeMatching returns the index of the
			// last unprocessed node, so 1 + that value is the number of nodes still left to check;
			// when all are processed it returns -1 and num becomes 0.
			if ((index = findSequenceIndex(list, entries[num - 1].getPageNumber())) >= 0)
			{
				EntrySequence<E> seq;
				
				// do this once for the sequence
				num = 1 + (seq = list.get(index)).removeMatching(entries, num);
				
				if (seq.isEmpty()) {
					list.remove(index);
					recycleSequence(seq);
				}
			} else {
				// The page lies in no sequence, so this entry is skipped.
				num--;
			}
		}
		
		// ensure, that no empty sequences are in the map
		if (list.isEmpty()) {
			sequencesByResource.remove(resid);
			recycleList(list);
		}
	}
	
	/**
	 * Checks whether the queue is empty.
	 * 
	 * @return True, if the queue is empty, false otherwise.
	 */
	public final boolean isEmpty()
	{
		return firstValidSequence() == null;
	}
	
	/**
	 * Finds the index of the page sequence that contains the given page number. If no such sequence
	 * was found, then the index is returned encoded as a negative number according to the defined
	 * encoding in {@link Collections#binarySearch(List, Object)}. The first element in the array 
	 * has the index 0.
	 * 
	 * @param sequences List the list of the page sequences.
	 * @param pageNumber The page number to look for.
	 * @return The index of the page sequence (or encoded insertion place if none was found).
	 */
	private final static int findSequenceIndex(List<?> sequences, int pageNumber)
	{
		int low = 0;
		int high = sequences.size() - 1;

		while (low <= high) 
		{
			// The unsigned shift keeps the midpoint non-negative even if low + high overflows.
			final int mid = (low + high) >>> 1;
			final EntrySequence midVal = (EntrySequence) sequences.get(mid);

			if (midVal.getFirstPage() > pageNumber) {
				high = mid - 1;
			} else if (pageNumber > midVal.getLastPage()) {
				low = mid + 1;
			} else {
				return mid;
			}
		}
		
		return -(low + 1);  // key not found
	}
	
	/**
	 * Removes the given sequence from the queue. It is implicitly recycled.
	 * 
	 * @param sequence The sequence to remove.
	 */
	private final void removeSequence(final EntrySequence<E> sequence)
	{
		final List<EntrySequence<E>> list;
		if ((list = sequencesByResource.get(sequence.getResource())) == null)
			throw new IOQueueCorruptException(this, "Sequence from the queue missing in resource map.");
		
		int index;
		// compareTo orders sequences by first page only, so the binary search assumes first pages
		// are unique within one resource's list.
		if ((index = Collections.binarySearch(list, sequence)) < 0)
			throw new IOQueueCorruptException(this, "Sequence from the queue missing " +
												"in list of sequences for its resource.");

		// Guards against a different sequence with the same first page being found and removed.
		if (sequence != list.remove(index))
			throw new IOQueueCorruptException(this, "Error removing an empty sequence...");
		
		// ensure, that no empty sequence is left in the queue
		if (list.isEmpty()) {
			sequencesByResource.remove(sequence.getResource());
			recycleList(list);
		}
		
		// ensure, that we can reclaim the sequence.
		sequence.clear();
		recycleSequence(sequence);
	}
	
	private final EntrySequence<E> firstValidSequence() 
	{
		while (sequenceQueue.size() > 0) 
		{
			EntrySequence<E> seq;
			if ((seq = sequenceQueue.get(0)).queued)
				return seq;
			else
				sequenceQueue.remove(0);
		}
		
		return null;
	}
	
	/**
	 * RECYCLES THE GIVEN LIST.
	 */
	private final void recycleList(List<EntrySequence<E>> list) 
	{
		// recycle the list
		if (spareLists.size() < REUSABLE_LIMIT)
			spareLists.add(list);
	}
	
	/**
	 * TAKES A NEW {@link EntrySequence} FROM SPARES OR CREATES ONE.
	 */
	private final EntrySequence<E> obtainSequence()
	{
		return spareSequences.isEmpty() ? new EntrySequence<E>() : spareSequences.remove(spareSequences.size() - 1);
	}
	
	/**
	 * ADDS THE GIVEN SEQUENCE TO THE SPARE LIST.
	 */
	private final void recycleSequence(EntrySequence<E> sequence)
	{
		// recycle the sequence
		sequence.queued = false;
		// Pools grow to at most REUSABLE_LIMIT entries; sequences beyond that are left to the
		// garbage collector.
		if (spareSequences.size() < REUSABLE_LIMIT)
			spareSequences.add(sequence);
	}
	
	// -------------------------------------------------------------------------
	//                         Entries in a sequence
	// -------------------------------------------------------------------------
	static final class EntrySequence<T extends IOQueueEntry> implements Comparable<EntrySequence<T>>
	{
		/**
		 * Entries stay sorted by page number. firstPage and lastPage must equal the first and last
		 * entry's page whenever the sequence is not empty.
		 */
		private List<T> entries = new ArrayList<T>(32);
		
		private Integer resource;
		private PageSize pageSize;
		
		private int firstPage, lastPage;
		
		boolean queued;
		
		public EntrySequence()
		{
			
		}
		
		/**
		 * Sets the data for this page sequence to omit the overhead of constructing a new object.
		 */
		public final void start(T entry)
		{
			entries.clear();
			entries.add(entry);
			
			this.resource = entry.getResource();
			this.pageSize = entry.getResourceHandle().getPageSize();
			this.firstPage = entry.getPageNumber();
			this.lastPage = this.firstPage;
			
			this.queued = false;
		}
		
		public final int getFirstPage()
		{
			return this.firstPage;
		}
		
		public final int getLastPage()
		{
			return this.lastPage;
		}
		
		public final PageSize getPageSize()
		{
			return this.pageSize;
		}
		
		public final Integer getResource()
		{
			return this.resource;
		}
		
		public final boolean isEmpty()
		{
			return this.entries.isEmpty();
		}
		
		public final void clear()
		{
			entries.clear();
			this.queued = false;
		}
		
		public final T removeFirst()
		{
			if (entries.isEmpty())
				return null;
			
			// firstPage is moved on before the removal. With a single entry the range is left
			// stale, but the sequence is empty then.
			if (entries.size() > 1)
				this.firstPage = entries.get(1).getPageNumber();
			
			return entries.remove(0);
		}
		
		/**
		 * Checks whether this sequence contains the given entry.
		 * 
		 * @param entry
		 * @return True, if the sequence contains the entry, false otherwise.
		 */
		public final boolean contains(T entry)
		{
			// note: relies on the entries being kept sorted by page number
			
			return Collections.binarySearch(entries, entry) >= 0;
		}
		
		/**
		 * Gets the entry for the given page, if it exists. This method does not remove the entry.
		 * 
		 * @param pageNumber
		 * @return The entry for the given page if it exists, null otherwise.
		 */
		public final T getEntry(int pageNumber)
		{
			int low = 0;
			int high = entries.size() - 1;

			// Uses the same ordering as IOQueueEntry.compareTo, but compares only page numbers,
			// because all entries share one resource.
			while(low <= high)
			{
				final int mid = (low + high) >>> 1;
				final T midVal = entries.get(mid);
				final int cmp = midVal.getPageNumber() - pageNumber;

				if (cmp < 0) {
					low = mid + 1;
				} else if (cmp > 0) {
					high = mid - 1;
				} else {
					return midVal;
				}
			}
			
			return null; // key not found.
		}
		
		/**
		 * Removes the entry for the given page. This will adjust the page ranges of this sequence.
		 * 
		 * @param pageNumber
		 * @return The entry for the given page.
		 */
		public final T removeEntry(int pageNumber)
		{
			int low = 0;
			int high = entries.size()-1;

			while (low <= high) 
			{
				final int mid = (low + high) >>> 1;
				final T midVal = entries.get(mid);
				final int cmp = midVal.getPageNumber() - pageNumber;
				
				if (cmp < 0) {
					low = mid + 1;
				} else if (cmp > 0) {
					high = mid - 1;
				} else {
					final int n;
					// adjust the range of the sequence
					if ((n = entries.size()) <= 1)
						;
					else if (mid == 0)
						this.firstPage = entries.get(1).getPageNumber();
					else if (mid == n - 1)
						this.lastPage = entries.get(n-2).getPageNumber();
					// remove the entry
					entries.remove(mid);
					return midVal; // key found
				}
			}
			
			return null; // key not found.
		}
		
		/**
		 * Removes all nodes from the beginning of the given node array that are also contained in this sequence.
		 * 
		 * @param nodes An array of nodes.
		 * @param num The number of nodes from the beginning of the array to go through.
		 * @return The index of the last node that was not processed, or -1 if all were processed.
		 */
		public final int removeMatching(final T[] nodes, int num)
		{
			int p = num - 1, i = entries.size() - 1;
			
			while (p >= 0 && i >= 0)
			{
				// quick rejection by range
				final int pn = nodes[p].getPageNumber();

				final int in;
				if ((in = entries.get(i).getPageNumber()) == pn) {
					entries.remove(i);
					p--;
					i--;
				} else if (in > pn) {
					i--;
				} else {
					// Nodes are handled from the end backwards, so once a page falls below
					// firstPage no earlier node can match.
					if (pn < this.firstPage)
						break;
					p--;
				}
			}
			
			if (entries.size() > 0) {
				this.firstPage = entries.get(0).getPageNumber();
				this.lastPage = entries.get(entries.size()-1).getPageNumber();
			}
			
			return p;
		}
		
		public final int drainTo(T[] target)
		{
			if (target.length < entries.size()) {
				for (int i = 0; i < target.length; i++)
					target[i] = entries.remove(0);
				// This is reached only when more entries than target.length were present, so
				// entries.get(0) exists.
				this.firstPage = entries.get(0).getPageNumber();
				return target.length;
			} else {
				final int n = entries.size();
				for (int i = 0; i < n; i++) 
					target[i] = entries.get(i);
				entries.clear();
				return n;
			}
		}
		
		public final int copyTo(T[] target)
		{
			if (target.length < entries.size()) {
				for (int i = 0; i < target.length; i++) {
					target[i] = entries.get(i);
				}
				return target.length;
			} else {
				final int n = entries.size();
				for (int i = 0; i < n; i++) {
					target[i] = entries.get(i);
				}
				return n;
			}
		}
		
		public final T add(T entry) 
		{
			final int index;
			if ((index = Collections.binarySearch(entries, entry)) >= 0) {
				return entries.get(index);
			} else {
				int i = -(index + 1);
				
				// adjust the start page
				if (i == 0)
					this.firstPage = entry.getPageNumber();
				if (i == entries.size())
					this.lastPage = entry.getPageNumber();
				
				entries.add(i, entry);
				return null;
			}
		}
		
		/**
		 * The caller must make sure the page is greater than lastPage, or the sort order breaks.
		 */
		public final void append(T entry)
		{
			entries.add(entry);
			this.lastPage = entry.getPageNumber();
		}
		
		/**
		 * Merges all entries of the given sequence into this sequence. The given sequence must
		 * be later in order than this sequence. The other sequence will be cleared (but not recycled).
		 * 
		 * @param other
		 */
		public final void merge(EntrySequence<T> other)
		{
			// this.entries and other.entries are assumed to be sorted and not to overlap, with
			// other after this.
			this.lastPage = other.lastPage;
			entries.addAll(other.entries);
			other.clear();
		}

		@Override
		public final int compareTo(EntrySequence<T> o) {
			// Compares first pages only. Differences can overflow for page numbers far apart in
			// sign.
			return this.firstPage - o.firstPage;
		}
	}
}
