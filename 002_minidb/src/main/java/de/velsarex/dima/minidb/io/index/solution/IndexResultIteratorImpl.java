package de.velsarex.dima.minidb.io.index.solution;

import de.velsarex.dima.minidb.core.DataField;
import de.velsarex.dima.minidb.io.cache.PageFormatException;
import de.velsarex.dima.minidb.io.index.BTreeLeafPage;
import de.velsarex.dima.minidb.io.index.IndexFormatCorruptException;
import de.velsarex.dima.minidb.io.index.IndexResultIterator;

import java.io.IOException;
import java.util.LinkedList;
import java.util.NoSuchElementException;

/**
 * Reads the matching range eagerly, one leaf at a time, into a buffer. So no page stays pinned
 * between calls.
 */
public abstract class IndexResultIteratorImpl<E> implements IndexResultIterator<E>
{
	private final BTreeIndexImpl 	index;
	private final DataField			lowKey;
	private final DataField 		highKey;
	
	private final boolean 		lowInclusive;
	private final boolean 		highInclusive;
	
	/**
	 * A value of -1 or lower means there is no next leaf to read.
	 */
	private int 				nextLeafPageNumber;
	private int 				entriesOnCurrentPage;
	private int 				position;
	
	private LinkedList<E>	buffer;
		
	


	public IndexResultIteratorImpl(BTreeIndexImpl index, DataField lowKey, DataField highKey,
			boolean lowInclusive, boolean highInclusive) throws IOException
	{
		this.index = index;
		this.lowKey = lowKey;
		this.highKey = highKey;
		this.lowInclusive = lowInclusive;
		this.highInclusive = highInclusive;
		
		this.buffer = new LinkedList<E>();
		
		// The leaf here is pinned, and the constructor releases every leaf it visits.
		BTreeLeafPage leafPage = this.index.lookupLeafPageForKey(this.lowKey);
		// a NULL low key starts at the first entry
		this.position = lowKey.isNULL() ? 0 : leafPage.getPositionForKey(lowKey);
		// if the low key lies behind the last entry of this page, start on the next page that
		// has entries
		while (leafPage != null && this.position == leafPage.getNumberOfEntries())
		{
			this.position = 0;
			BTreeLeafPage nextPage = this.index.advanceToNextLeafPage(leafPage);
			this.index.unpinIndexPage(leafPage.getPageNumber());
			leafPage = nextPage;
		}
		
		// fix the exclusive case
		if (!this.lowInclusive)
			while (leafPage != null && leafPage.getKey(this.position).equals(this.lowKey) )
			{
				this.position++;
				while (leafPage != null && this.position == leafPage.getNumberOfEntries())
				{
					this.position = 0;
					BTreeLeafPage nextPage = this.index.advanceToNextLeafPage(leafPage);
					this.index.unpinIndexPage(leafPage.getPageNumber());
					leafPage = nextPage;
				}
			}
		
		// A null leaf yields -1, so nothing gets buffered.
		int startPosition = this.getStartPosition(leafPage);
		while(this.position < startPosition) {
			this.buffer.addLast( this.getElement(leafPage, this.position++) );
		}
		
		// Only the page count and the next pointer are kept; the page itself is released right
		// away.
		if (leafPage != null) {
			this.entriesOnCurrentPage = leafPage.getNumberOfEntries();
			this.nextLeafPageNumber = leafPage.getNextLeafPageNumber();
			this.index.unpinIndexPage(leafPage.getPageNumber());
		} else {
			this.entriesOnCurrentPage = 0;
			this.nextLeafPageNumber = -1;
		}
	}
	
	
	/**
	 * Checks, if more RIDs are logically available from this iterator.
	 * 
	 * @return True, if further RIDs are available, false if not.
	 * 
	 * @throws IndexFormatCorruptException Thrown, if during the work over the B-Tree
	 * structure inconsistencies happen.
	 * @throws PageFormatException Thrown, if one of the pages visited in the leaf
	 * chain has not a proper leaf page format.
	 * @throws IOException Thrown, if an I/O error occurred while loading the next page
	 * in the leaf chain.
	 */
	@Override
	public boolean hasNext() throws IOException, IndexFormatCorruptException, PageFormatException {
		// An empty buffer triggers loading the next leaf, and the iterator is exhausted only if
		// that adds nothing.
		if (this.buffer.isEmpty()) {
			if (!loadNextLeaf())
				return false;
		}
		
		return true;
	}
	
	/**
	 * Gets the next RID from the iterator.
	 * 
	 * @return The next RID from the iterator.
	 * 
	 * @throws IndexFormatCorruptException Thrown, if during the work over the B-Tree
	 * structure inconsistencies happen.
	 * @throws PageFormatException Thrown, if one of the pages visited in the leaf
	 * chain has not a proper leaf page format.
	 * @throws IOException Thrown, if an I/O error occurred while loading the next page
	 * in the leaf chain.
	 * @throws NoSuchElementException Thrown, if there are no more entries available.
	 */
	@Override
	public E next() throws IOException, IndexFormatCorruptException, PageFormatException {
		if (this.buffer.isEmpty()) {
			if (!loadNextLeaf())
				throw new NoSuchElementException("No further RID avvailable from this iterator.");
		}
		
		return this.buffer.removeFirst();
	}
	
	protected abstract E getElement(BTreeLeafPage page, int position);
	
	// returns the position on the page up to which entries lie within the high bound
	private int getStartPosition(BTreeLeafPage page) {
		if (page != null) {
			int size = page.getNumberOfEntries();
			// check whether all entries of the page are within range
			int cmp = page.getKey(size - 1).compareTo(this.highKey);
			if (cmp < 0 || (cmp == 0 && this.highInclusive)) {
				return size;
			} else {
				// check the first index beyond range
				int beyond = page.getPositionForKey(this.highKey);
				if (beyond < size) {
					// fix the inclusive limit case
					if (this.highInclusive) {
						while (beyond < page.getNumberOfEntries() && page.getKey(beyond).equals(this.highKey))
							beyond++;
					} else {
						while (beyond > 0 && page.getKey(beyond - 1).equals(this.highKey))
							beyond--;
					}
				}
				return beyond;
			}
		} else {
			return -1;
		}
	}
	
	
	private boolean loadNextLeaf() throws IOException
	{
		// The next leaf is read only if the current one was consumed entirely. A page that stopped
		// early at the high bound ends the iteration; a leaf without entries in range is passed over.
		while (this.buffer.isEmpty() && this.nextLeafPageNumber > 0 && this.position == this.entriesOnCurrentPage)
		{
			// we reached the end of the current page, fetch the next one
			this.position = 0;
			BTreeLeafPage next = this.index.getLeafPage(this.nextLeafPageNumber);
			this.nextLeafPageNumber = next.getNextLeafPageNumber();
			int startPosition = this.getStartPosition(next);
			while(this.position < startPosition) {
				this.buffer.addLast( this.getElement(next, this.position++) );
			}
			this.entriesOnCurrentPage = next.getNumberOfEntries();
			this.index.unpinIndexPage(next.getPageNumber());
		}
		
		return !this.buffer.isEmpty();
	}
	
	
}
