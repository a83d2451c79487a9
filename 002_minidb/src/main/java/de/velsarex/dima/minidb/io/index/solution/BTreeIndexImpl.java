package de.velsarex.dima.minidb.io.index.solution;

import de.velsarex.dima.minidb.catalogue.IndexSchema;
import de.velsarex.dima.minidb.core.DataField;
import de.velsarex.dima.minidb.core.InternalOperationFailure;
import de.velsarex.dima.minidb.core.RID;
import de.velsarex.dima.minidb.io.cache.CacheableData;
import de.velsarex.dima.minidb.io.cache.PageFormatException;
import de.velsarex.dima.minidb.io.index.BTreeIndex;
import de.velsarex.dima.minidb.io.index.BTreeIndexPage;
import de.velsarex.dima.minidb.io.index.BTreeIndexPageType;
import de.velsarex.dima.minidb.io.index.BTreeInnerNodePage;
import de.velsarex.dima.minidb.io.index.BTreeLeafPage;
import de.velsarex.dima.minidb.io.index.IndexFormatCorruptException;
import de.velsarex.dima.minidb.io.index.IndexResultIterator;
import de.velsarex.dima.minidb.io.manager.BufferPoolException;
import de.velsarex.dima.minidb.io.manager.BufferPoolManager;

import java.io.IOException;

/**
 * The basic class to represent a BTree index on a page file. An index is assigned to a single
 * file.
 */
public final class BTreeIndexImpl implements BTreeIndex
{	
	private BufferPoolManager bufferPoolManager;
	
	private IndexSchema indexSchema;
	
	private int fileId;
	
	private BTreeIndexPage rootPage;
	
	private final int minLeafEntries;
	
	public BTreeIndexImpl(IndexSchema schema, BufferPoolManager bufManager, int fileID) {
		this.indexSchema = schema;
		this.bufferPoolManager = bufManager;
		this.fileId = fileID;
		this.rootPage = null;
		
		// minimal number of free entries on the next leaf before entries are moved there instead of splitting
		this.minLeafEntries = (int)(schema.getMaximalLeafEntries() * 0.25F) + 2;
	}
	
	/**
	 * Gets the index schema for this index.
	 * 
	 * @return The index schema for this index.
	 */
	public final IndexSchema getIndexSchema() {
		return this.indexSchema;
	}
	
	/**
	 * Looks up all Record Identifiers that point to records that have a field value that matches the given key.
	 * 
	 * @param key The value that is asked for in the lookup operation. If the key is NULL,
	 * the iterator must iterate over all keys.
	 * 
	 * @return An iterator over the Record Identifiers for records with the given key.
	 * 
	 * @throws PageFormatException Thrown, if during loading the different index pages,
	 * a page was found that has no index page format.
	 * @throws IndexFormatCorruptException Thrown, if structural inconsistencies in the
	 * B-Tree index are discovered during the lookup operation. 
	 * @throws IOException Thrown, if an I/O error occurred while loading the necessary index pages.
	 */
	public final IndexResultIterator<RID> lookupRids(DataField key) throws PageFormatException,
			IndexFormatCorruptException, IOException
	{
		return new IndexResultIteratorImplRID(this, key, key, true, true);
	}
	
	/**
	 * Looks up all Record Identifiers that point to records that have a field value in the given range.
	 * 
	 * @param lowerBound The lower bound for the range lookup.
	 * @param higherBound The higher bound for the range lookup.
	 * @param lowerInclusive Flag indicating whether the interval is inclusive in the lower end.
	 * @param higherInclusive Flag indicating whether the interval is inclusive in the higher end.
	 * 
	 * @return An iterator over the Record Identifiers for records with a key in the given range.
	 * 
	 * @throws PageFormatException Thrown, if during loading the different index pages,
	 * a page was found that has no index page format.
	 * @throws IndexFormatCorruptException Thrown, if structural inconsistencies in the
	 * B-Tree index are discovered during the lookup operation. 
	 * @throws IOException Thrown, if an I/O error occurred while loading the necessary index pages.
	 */
	@Override
	public final IndexResultIterator<RID> lookupRids(DataField lowerBound, DataField higherBound, boolean lowerInclusive, boolean higherInclusive) throws PageFormatException,
			IndexFormatCorruptException, IOException
	{
		return new IndexResultIteratorImplRID(this, lowerBound, higherBound, lowerInclusive, higherInclusive);
	}
	
	/**
	 * Looks up the tree like for all Record Identifiers, but instead of returning the list of
	 * Record Identifiers, this method returns the keys of the matching entries, in the order
	 * in which they are stored in the leaf chain.
	 * 
	 * @param lowerBound The lower bound for the range lookup.
	 * @param higherBound The higher bound for the range lookup.
	 * @param lowerInclusive Flag indicating whether the interval is inclusive in the lower end.
	 * @param higherInclusive Flag indicating whether the interval is inclusive in the higher end.
	 * 
	 * @return An iterator over the keys of the entries in the given range.
	 * 
	 * @throws PageFormatException Thrown, if during loading the different index pages,
	 * a page was found that has no index page format.
	 * @throws IndexFormatCorruptException Thrown, if structural inconsistencies in the
	 * B-Tree index are discovered during the lookup operation. 
	 * @throws IOException Thrown, if an I/O error occurred while loading the necessary index pages.
	 */
	@Override
	public final IndexResultIterator<DataField> lookupKeys(DataField lowerBound, DataField higherBound,
			boolean lowerInclusive, boolean higherInclusive) throws PageFormatException,
			IndexFormatCorruptException, IOException
	{
		return new IndexResultIteratorImplDataField(this, lowerBound, higherBound, lowerInclusive, higherInclusive);
	}
	
	
	/**
	 * Inserts the given key and Record Identifier into the B-Tree Index.
	 * 
	 * @param key The key to be inserted.
	 * @param rid The Record Identifier to be inserted.
	 * 
	 * @throws PageFormatException Thrown, if during loading the different index pages,
	 * a page was found that has no index page format.
	 * @throws IndexFormatCorruptException Thrown, if structural inconsistencies in the
	 * B-Tree index are discovered during the lookup operation. 
	 * @throws IOException Thrown, if an I/O error occurred while loading the necessary index pages.
	 */
	@Override
	public final void insertEntry(DataField key, RID rid) throws PageFormatException,
			IndexFormatCorruptException, IOException
	{
		// Every BufferPoolException from the descent, page creation or root change is rethrown as
		// an IndexFormatCorruptException.
		try { 
			BTreeIndexPage root;
			//check for pinned root page
			boolean fetched = rootPage == null;
			if (!fetched)
				root = rootPage;
			else 
				root = fetchPage(indexSchema.getRootPageNumber());

			// A null result means the insert was absorbed somewhere below the root, and the tree
			// height does not change.
			KeyAdjustment keyAdjustment;

			// if an adjustment propagates beyond the root, a new root has to be created
			if((keyAdjustment = insertRecursive(root, key, rid, 0)) != null)
			{
				// if the root was split, create a new root above the two parts
				if (keyAdjustment.getAdjustmentType() == KeyAdjustment.TYPE_SPLIT)
				{
					CacheableData newRootNode = bufferPoolManager.createNewPageAndPin(fileId, BTreeIndexPageType.INNER_NODE_PAGE);
					if (!(newRootNode instanceof BTreeInnerNodePage))
						throw new InternalOperationFailure("Inner node page creation requested, but no inner node page was created.", true, null);

					BTreeInnerNodePage newRoot = (BTreeInnerNodePage) newRootNode;
					// The old root stays the left child, so the split key separates it from the
					// page that the split created.
					newRoot.initRootState(keyAdjustment.getKey(), root.getPageNumber(), keyAdjustment.getNewPage().getPageNumber());
					unpinIndexPage(newRoot.getPageNumber());

					// if root was pinned, unpin it before changing the root page number
					boolean rootPinned = rootPage != null;
					if (rootPinned)
						unpinRootNode();

					indexSchema.setRootPageNumber(newRoot.getPageNumber());
					
					// if root was pinned, pin the new root
					if (rootPinned)
						pinRootNode();
				}
				else
					throw new IndexFormatCorruptException("index structure corrupt. Key adjustment propagated beyond root.");

			}
			// the root fetched here is released; a pinned root keeps its pin
			if (fetched)
				unpinIndexPage(root.getPageNumber());
		}
		catch (BufferPoolException e) {
			throw new IndexFormatCorruptException(e.getMessage());
		}
	}
	
	/**
	 * Returns null when the parent needs no change. Otherwise it returns a key change with the new
	 * last key of the subtree, or a split with the separator key and the new right page. The
	 * caller must unpin the page it passed in; this method unpins only pages it fetches or creates
	 * itself.
	 */
	private final KeyAdjustment insertRecursive(BTreeIndexPage page, DataField key, RID rid, int recursionDepth)
			throws PageFormatException, IndexFormatCorruptException, BufferPoolException, IOException
	{ 
		// The depth check guards against cyclic child pointers, which would otherwise recurse
		// until the stack overflows.
		if (recursionDepth++ >= 50)
			throw new IndexFormatCorruptException("Index has more than 50 levels. Probably corrupt pointers.");
		

		if (page instanceof BTreeLeafPage) {
			BTreeLeafPage leaf = (BTreeLeafPage) page;
			
			// insert the key/RID pair here
			if (leaf.insertKeyRIDPair(key, rid)) {
				return null;
			}
			
			// first check, if the next leaf has enough space to move some entries there
			int nextPageNumber;
			// Only positive page numbers are followed; the leaf chain ends with -1.
			if ((nextPageNumber = leaf.getNextLeafPageNumber()) > 0)
			{
				// next page is part of this index, check it
				BTreeLeafPage next = getLeafPage(nextPageNumber);
				
				// check, if it has some space
				int freeEntries = indexSchema.getMaximalLeafEntries() - next.getNumberOfEntries();
				if (freeEntries < minLeafEntries) {
					unpinIndexPage(next.getPageNumber());
				} else {

					// Example: 30 free slots on the next leaf move 15 entries, which leaves room
					// on both pages.
					int nEntriesToMove = freeEntries / 2;
					next.prependEntriesFromOtherPage(leaf, nEntriesToMove);
					// Duplicates of one key may now span both pages, and this flag records whether
					// the boundary cuts through such a run.
					leaf.setLastKeyContinuingOnNextPage(leaf.getLastKey().compareTo(next.getFirstKey()) == 0);

					boolean inserted;
					// Keys greater than the new last key of this leaf belong on the next page,
					// which keeps the leaf chain sorted.
					if (key.compareTo(leaf.getLastKey()) > 0)
						inserted = next.insertKeyRIDPair(key, rid);
					else
						inserted = leaf.insertKeyRIDPair(key, rid);

					if (inserted)
					{
						unpinIndexPage(next.getPageNumber());
						// Only this leaf's last key changed. No page was added, so the parent only
						// has to update its separator.
						return new KeyAdjustment(KeyAdjustment.TYPE_KEY_CHANGE, leaf.getLastKey(), null);
					} else {
						throw new IndexFormatCorruptException("Insertion into leaf failed after space was freed by moving pointers.");
					}
				}
			}
			
			// in case we could not free some space on the next page, split the current page
			// get a new page and place it behind this one
			CacheableData newPageData = bufferPoolManager.createNewPageAndPin(fileId, BTreeIndexPageType.LEAF_PAGE);
			if (!(newPageData instanceof BTreeLeafPage))
				throw new InternalOperationFailure("Leaf page creation requested, but no leaf page was created.", true, null);
			
			BTreeLeafPage newLeaf = (BTreeLeafPage) newPageData;
			
			// link the new page between the current page and the next page
			newLeaf.setNextLeafPageNumber(leaf.getNextLeafPageNumber());
			leaf.setNextLeafPageNumber(newLeaf.getPageNumber());
			newLeaf.setLastKeyContinuingOnNextPage(leaf.isLastKeyContinuingOnNextPage());
			
			// move half of the entries to the new page
			newLeaf.prependEntriesFromOtherPage(leaf, leaf.getNumberOfEntries() >> 1);
			// fix the status bit about the last key continuing on the next page
			leaf.setLastKeyContinuingOnNextPage(leaf.getLastKey().compareTo(newLeaf.getFirstKey()) == 0);

			boolean inserted;
			if (key.compareTo(leaf.getLastKey()) > 0)
				inserted = newLeaf.insertKeyRIDPair(key, rid);
			else
				inserted = leaf.insertKeyRIDPair(key, rid);

			if (inserted)
			{
				// report the split to the parent
				KeyAdjustment result = new KeyAdjustment(KeyAdjustment.TYPE_SPLIT, leaf.getLastKey(), newLeaf);
				unpinIndexPage(newLeaf.getPageNumber());
				return result;
			} else {
				throw new IndexFormatCorruptException("Insertion into leaf failed after space was freed by moving pointers.");
			}
			
		} else if (page instanceof BTreeInnerNodePage) {
			// we are in an inner node, get the child element to descend into
			BTreeInnerNodePage inner = (BTreeInnerNodePage) page;
			// The position is the child's slot in this node; it decides which separator a change
			// in the child affects.
			BTreeInnerNodePage.KeyPageNumberPosition nextPage = inner.getChildWithKeyAndPosition(key);
			
			BTreeIndexPage next = fetchPage(nextPage.getPageNumber());
			
			KeyAdjustment adjust = insertRecursive(next, key, rid, recursionDepth);
			
			// release the page
			unpinIndexPage(next.getPageNumber());
			
			// if there is no adjustment necessary, return null
			if (adjust == null)
				return null;
			
			// build the adjustment, depending on the status we got
			if (adjust.getAdjustmentType() == KeyAdjustment.TYPE_KEY_CHANGE)
			{
				// all happened in the child subtree, only a key possibly in our subtree changed
				// if the position was the last entry, return the adjustment
				// ascending further up
				if (nextPage.getPosition() == inner.getNumberOfKeys())
				{
					return adjust;
				}
				else
				{
					inner.setKey(adjust.getKey(), nextPage.getPosition());
					return null;
				}
			}
			else if (adjust.getAdjustmentType() == KeyAdjustment.TYPE_SPLIT)
			{
				// space available - the insert is easy
				if (inner.getNumberOfKeys() < indexSchema.getFanOut())
				{
					inner.insertKeyPageNumberPairAtPosition(adjust.getKey(), adjust.getNewPage().getPageNumber(), nextPage.getPosition());
					return null;
				}
				// no inner space, so split
				else
				{
					CacheableData newInnerData = bufferPoolManager.createNewPageAndPin(fileId, BTreeIndexPageType.INNER_NODE_PAGE);
					if (!(newInnerData instanceof BTreeInnerNodePage))
						throw new InternalOperationFailure("Inner node page creation requested, but no inner node page was created.", true, null);
					
					BTreeInnerNodePage newInner = (BTreeInnerNodePage) newInnerData;
					
					// determine how many keys move to the new page
					int transferPos = nextPage.getPosition() > (inner.getNumberOfKeys() >> 1) ? inner.getNumberOfKeys() >> 1 : (inner.getNumberOfKeys() >> 1) + 1;
					// The returned key is the separator between the two halves, and it is pushed
					// up to the parent.
					DataField newKey = inner.moveLastToNewPage(newInner, transferPos);
					
					// add the new page
					if (nextPage.getPosition() > inner.getNumberOfKeys())
						newInner.insertKeyPageNumberPairAtPosition(adjust.getKey(), adjust.getNewPage().getPageNumber(), nextPage.getPosition() - (inner.getNumberOfKeys() + 1));
					else if (!inner.insertKeyPageNumberPairAtPosition(adjust.getKey(), adjust.getNewPage().getPageNumber(), nextPage.getPosition()))
						throw new InternalOperationFailure("Insertion into index failed, even though split happened immediately before.", true, null);
					
					unpinIndexPage(newInner.getPageNumber());
					
					return new KeyAdjustment(KeyAdjustment.TYPE_SPLIT, newKey, newInner);
				}
			} else {
				throw new InternalOperationFailure("Unknown adjustment type.", true, null);
			}
			
		} else {
			throw new PageFormatException("Found an index page that is neither inner node nor leaf.");
		}
	}
	
	
	/**
	 * Removes the entry with the given key and rid from the B-Tree Index.
	 * 
	 * @param key The key to be removed.
	 * @param rid The Record Identifier to be removed.
	 * 
	 * @throws PageFormatException Thrown, if during loading the different index pages,
	 * a page was found that has no index page format.
	 * @throws IndexFormatCorruptException Thrown, if structural inconsistencies in the
	 * B-Tree index are discovered during the lookup operation. 
	 */
	@Override
	public final void deleteEntry(DataField key, RID rid) throws PageFormatException,
			IndexFormatCorruptException
	{
		try {
			// Duplicates of the key may span several leaves, so the chain is followed until the
			// entry is found or the keys pass the given one.
			BTreeLeafPage leaf = lookupLeafPageForKey(key);
			while (leaf != null) {
				boolean removed = leaf.removeKeyRIDPair(key, rid);
				boolean passed = leaf.getNumberOfEntries() > 0 && leaf.getLastKey().compareTo(key) > 0;
				BTreeLeafPage next = removed || passed ? null : advanceToNextLeafPage(leaf);
				unpinIndexPage(leaf.getPageNumber());
				leaf = next;
			}
		} catch (IOException e) {
			throw new IndexFormatCorruptException(e.getMessage());
		}
	}
	
	
	/**
	 * Reads the root node of the index from disk and keeps it in memory until unpinned.
	 */
	public final void pinRootNode()
	{ 
		// If pinning fails, the index falls back to fetching the root on each access.
		try {
			this.rootPage = (BTreeIndexPage) bufferPoolManager.
					getPageAndPin(this.fileId, indexSchema.getRootPageNumber());
		}
		catch(BufferPoolException e) {
			this.rootPage = null;
		}
		catch(IOException e) {
			this.rootPage = null;
		}
	}
	
	/**
	 * Unpins the root node from the backing file.
	 */
	public final void unpinRootNode()
	{
		// The field is cleared first, so that no code keeps using a page that is no longer pinned.
		this.rootPage = null;
		this.bufferPoolManager.unpinPage(this.fileId, indexSchema.getRootPageNumber());
	}
	
	
	/**
	 * The page comes back pinned; the caller has to unpin it.
	 */
	private final BTreeIndexPage fetchPage(int pageNumber) throws BufferPoolException, IOException {
		return (BTreeIndexPage) bufferPoolManager.getPageAndPin(this.fileId, pageNumber);
	}
	
	
	/**
	 * The leaf comes back pinned. Buffer pool failures are reported as index corruption.
	 */
	protected final BTreeLeafPage getLeafPage(int pageNumber) throws IOException {
		try {
			BTreeIndexPage pageData = fetchPage(pageNumber);
			if (pageData instanceof BTreeLeafPage) {
				return (BTreeLeafPage) pageData;
			} else
				throw new IndexFormatCorruptException("Page " + pageNumber + " was expected to be a leaf page, but is not.");
		} catch(BufferPoolException e) {
			throw new IndexFormatCorruptException(e.getMessage());
		}
	}
	
	
	/**
	 * A NULL key starts at the first leaf of the chain. The leaf comes back pinned.
	 */
	protected final BTreeLeafPage lookupLeafPageForKey(DataField key) throws IOException {
		try{ 
			// first, see if we have to get the first leaf page
			if (key.isNULL())
			{
				BTreeIndexPage pageData = fetchPage(indexSchema.getFirstLeafNumber());
				if (pageData instanceof BTreeLeafPage) {
					return (BTreeLeafPage) pageData;
				} else
					throw new IndexFormatCorruptException("First leaf as described by schema is not a leaf page");
			}
			

			// The root is fetched with a pin of its own, which the descent releases like any other
			// page, so a pinned root keeps its own pin.
			BTreeIndexPage page = fetchPage(indexSchema.getRootPageNumber());
			
			// The loop is capped at 50 levels so that a pointer cycle cannot make the descent run
			// forever.
			int i = 0;
			while ((page instanceof BTreeInnerNodePage) && i++ < 50)
			{
				// get the child page number
				BTreeInnerNodePage inner = (BTreeInnerNodePage) page;
				int childPageNumber = inner.getChildPageForKey(key);

				// unpin the page we descend from
				if (i > 0)
					unpinIndexPage(page.getPageNumber());

				// fetch the child page
				page = fetchPage(childPageNumber);
			}
			if (i >= 50)
				throw new IndexFormatCorruptException("BTree descend took to many levels. Probably loop present.");
			
			if (page instanceof BTreeLeafPage) {
				return (BTreeLeafPage) page;
			} else
				throw new IndexFormatCorruptException("Index page loaded that was neither inner node nor leaf.");
			
		} catch(BufferPoolException e) {
			throw new IndexFormatCorruptException(e.getMessage());
		}
	}
	
	/**
	 * Returns null at the end of the chain. The caller still owns the pin on the leaf it passed
	 * in.
	 */
	protected final BTreeLeafPage advanceToNextLeafPage(BTreeLeafPage current) throws IOException {
		// follow the leaf chain; -1 marks the last leaf
		if (current != null) {
			int nextPage = current.getNextLeafPageNumber();
			if (nextPage == -1) {
				current = null;
			}
			else {
				current = getLeafPage(nextPage);
			}
			
		}
		return current;
	}
	
	
	/**
	 * Every page fetched or created in this index must be released here exactly once.
	 */
	protected final void unpinIndexPage(int pageNumber){
		bufferPoolManager.unpinPage(fileId, pageNumber);
	}
}
