package de.velsarex.dima.minidb.qexec.solution;

import de.velsarex.dima.minidb.core.DataTuple;
import de.velsarex.dima.minidb.io.cache.PageExpiredException;
import de.velsarex.dima.minidb.io.manager.BufferPoolException;
import de.velsarex.dima.minidb.io.manager.BufferPoolManager;
import de.velsarex.dima.minidb.io.tables.PageTupleAccessException;
import de.velsarex.dima.minidb.io.tables.TablePage;
import de.velsarex.dima.minidb.io.tables.TableResourceManager;
import de.velsarex.dima.minidb.io.tables.TupleIterator;
import de.velsarex.dima.minidb.qexec.LowLevelPredicate;
import de.velsarex.dima.minidb.qexec.QueryExecutionException;
import de.velsarex.dima.minidb.qexec.TableScanOperator;

import java.io.IOException;
import java.util.HashMap;
import java.util.TreeSet;

public class TableScanOperatorImpl extends AbstractPhysicalPlanOperator implements TableScanOperator {
	
	// -------------------------------------------------------------------------
	//      Members
	// -------------------------------------------------------------------------
	
	private BufferPoolManager bufferPoolManager;
	

	private int tableId;

	/**
	 * Number of the current page.
	 */
	private int currentPageNumber;
	
	/**
	 * The page in the table at which the next prefetch is performed.
	 */
	private int prefetchBoundaryPage;
	
	/**
	 * The last page, for which the prefetching was triggered.
	 */
	private int lastPrefetchedPage;
	
	/**
	 * The current page.
	 */
	private TablePage currentPage;
	
	/**
	 * The iterator over the tuples in the current page. If the current page currentPage is null, this
	 * is also null.
	 */
	private TupleIterator tupleIterator;
	
	/**
	 * The size (in number of pages) of one prefetch batch.
	 */
	private int prefetchSize;
	
	/**
	 * The mask marking the columns that should be kept in the result.
	 */
	private long columnMask;
	
	private int[] columns;
	
	/**
	 * For each column used for this scan, the index in the result from the data page.
	 */
	private HashMap<Integer, Integer> columnIndexMap;
	
	private LowLevelPredicate[] predicates;
	
	private TableResourceManager tableResourceManager;

	// -------------------------------------------------------------------------
	//      Constructor
	// -------------------------------------------------------------------------
	
	/**
	 * Creates a new table scan operator, scanning table with ID <tt>tableID</tt>, and applying
	 * the given selection predicates. From the table, only the columns specified by <tt>columns</tt>
	 * get selected and returned. The prefetch functionality performs prefetch operations
	 * that read pages in advance, based on <tt>prefetchsize</tt>.
	 * 
	 * @param bpManager The buffer pool manager, from which the pages are pinned.
	 * @param tableManager The resource manager of the table to be scanned.
	 * @param predicates The simple selection predicates applied to the table on lowest level.
	 * @param columns The columns from the table that are returned.
	 * @param tableID The ID of the table to be scanned.
	 * @param prefetchsize The number of pages that are prefetched in one prefetching batch.
	 */
	public TableScanOperatorImpl(BufferPoolManager bpManager, TableResourceManager tableManager,
			LowLevelPredicate[] predicates, int[] columns, int tableID, int prefetchsize) {
		
		this.bufferPoolManager = bpManager;
		this.tableResourceManager = tableManager;
		
		// A null predicate array becomes empty, so getIterator always receives an array.
		this.predicates = predicates == null ? new LowLevelPredicate[0] : predicates;
		this.columns 	= columns;

		// create the column mask for the row-store
		long mask = 0;
		for (int i = 0; i < this.columns.length; i++) {
			// Each requested column sets the bit at its index, so duplicate columns set one bit
			// once. For example, columns {5,2,5} give mask 0b100100 (36). Indices must lie in
			// 0..63, because a long shift uses only the low six bits of the distance.
			mask |= 1l << this.columns[i];
		}
		this.columnMask = mask;
				
		// figure out a mapping from the required columns to their positions in the page tuples
		TreeSet<Integer> uniqueCols = new TreeSet<Integer>();
		for (int i = 0; i < this.columns.length; i++) {
			if (!uniqueCols.contains(this.columns[i])) {
				uniqueCols.add(this.columns[i]);
			}
		}


		this.columnIndexMap = new HashMap<Integer, Integer>();
		int i = 0;
		// The map gives each distinct column its rank in ascending column order. For columns
		// {5,2,5} this maps 2 to 0 and 5 to 1. next() reads page tuple fields at these ranks, so a
		// column requested twice is read from one field.
		for (int col : uniqueCols) {
			// find all matches
			for (int k = 0; k < this.columns.length; k++) {
				if (this.columns[k] == col) {
					columnIndexMap.put(this.columns[k], i);
				}
			}
			++i;
		}

		this.tableId = tableID;
		this.prefetchSize = prefetchsize;
		
		// -1 means no page is held. close() relies on it to skip unpinning.
		this.currentPageNumber = -1;
		this.prefetchBoundaryPage = -1;
		this.lastPrefetchedPage = -1;
	}

	// -------------------------------------------------------------------------
	//      Methods
	// -------------------------------------------------------------------------

	/**
	 * Opens the scan operator by initializing the position to the first page. If there is
	 * at least one page, a prefetch is performed and the page is pinned in the buffer pool.
	 * <p>
	 * Note that the iterator on the page does not need to be opened immediately, because that
	 * is done inside the <code>next()</code> method.
	 * 
	 * @param hintBufferTuple The tuple passed on to the parent operator's open method.
	 */
	@Override
	public void open(DataTuple hintBufferTuple) throws QueryExecutionException {
		super.open(hintBufferTuple);
		
		this.currentPageNumber = 
			tableResourceManager.getFirstDataPageNumber();
		// The first prefetch batch starts at the first data page.
		this.lastPrefetchedPage = this.currentPageNumber;
		// perform the prefetch
		if (this.currentPageNumber != -1) {
			try {
				prefetchNextPages();
			}
			catch (BufferPoolException bpex) {
				throw new QueryExecutionException(bpex);
			}
			
			try {
				this.currentPage = (TablePage) this.bufferPoolManager.getPageAndPin(this.tableId, this.currentPageNumber);
			}
			catch (BufferPoolException bpex) {
				// the page is not held, so close() must not unpin it
				this.currentPageNumber = -1;
				throw new QueryExecutionException("Starting table page could not be loaded.", bpex);
			}
			catch (IOException e) {
				this.currentPageNumber = -1;
				throw new QueryExecutionException("Starting table page could not be loaded.", e);
			}
		}
	}

	/**
	 * Returns the next result tuple. If no more tuples are available null is returned.
	 * A new result tuple is created for every call.
	 * <p>
	 * If the iterator is <tt>null</tt>, because the current page was just loaded, an iterator
	 * is obtained from the current page. If there is no current page, null is returned.
	 * <p>
	 * The iterator is then used to query for tuples. If the iterator is exhausted, the page is
	 * unpinned, the <tt>tupleIterator</tt> is set to null and the next page is loaded. When
	 * switching to the page at the prefetch boundary, the next prefetch is triggered.
	 * <p>
	 * Note that this method already performs all columns and predicate selections.
	 * 
	 * @return The next result tuple, or null, if there is none.
	 * 
	 * @throws QueryExecutionException Thrown, if any error occurs during retrieval of the next tuple.
	 */
	@Override
	public DataTuple next() throws QueryExecutionException {
		super.next();
		
		while (true) {
			// This also holds before open() and after close().
			if (this.currentPage == null) {
				// we have exhausted the pages so far
				return null;
			}
			
			// upon the very first access to a new page, obtain the iterator over its tuples
			if (this.tupleIterator == null) {
				try {
					this.tupleIterator = this.currentPage.getIterator(this.predicates, this.columns.length, this.columnMask);
				}
				catch (PageTupleAccessException e) {
					throw new QueryExecutionException("Tuples from page " + currentPage.getPageNumber() +
						" could not be accessed.", e);
				}
				catch (PageExpiredException e) {
					// An expired page is pinned again and its iterator is requested once more. A
					// second expiry, or any failure of the reload, surfaces as an execution error.
					try {
						try {
							this.currentPage = (TablePage) this.bufferPoolManager.getPageAndPin(this.tableId, this.currentPageNumber);
						}
						catch (Throwable reloadError) {
							// a failed reload is reported as the original expiry
							throw e;
						}
						this.tupleIterator = this.currentPage.getIterator(this.predicates, this.columns.length, this.columnMask);
					}
					catch (PageTupleAccessException inner) {
						throw new QueryExecutionException("Tuples from page " + currentPage.getPageNumber() +
							" could not be accessed.", inner);
					}
					catch (PageExpiredException inner) {
						throw new QueryExecutionException("Page expired while it was still being accessed.", inner);
					}
				}
			}


			// read the next tuple from the iterator
			try {
				if (this.tupleIterator.hasNext()) {
					DataTuple t = this.tupleIterator.next();
					// Each call builds a new tuple, so the caller may keep earlier results while
					// scanning on.
					DataTuple result = new DataTuple(this.columns.length);
					for (int i = 0; i < this.columns.length; i++) {
						result.assignDataField(
								t.getField(this.columnIndexMap.get(this.columns[i])), i);
					}

					return result;
				}
			}
			catch (PageTupleAccessException e) {
				throw new QueryExecutionException("Tuples from page " + currentPage.getPageNumber() +
						" could not be accessed.", e);
			}
			catch (PageExpiredException e) {
				throw new QueryExecutionException("Page expired while it was still being accessed.", e);
			}
			
			// we reached this point, when the iterator on the current page was exhausted
			this.tupleIterator = null;
			// The exhausted page is unpinned before the next one is pinned, so at most one page
			// per scan is pinned.
			this.bufferPoolManager.unpinPage(this.tableId, this.currentPageNumber);
			
			// move to the next page
			final int oldPage = this.currentPageNumber;
			// no page is held any more, so close() does not unpin this one again, also when the
			// next page cannot be loaded
			this.currentPageNumber = -1;
			// Page numbers from current+1 up to the last data page are taken as data pages. -1
			// marks the end of the table.
			final int nextPage = this.tableResourceManager.getLastDataPageNumber() < oldPage + 1 ? -1 : oldPage + 1;
			if (nextPage == -1) {
				this.currentPage = null;
			}
			else {
				// if we have exhausted the prefetched interval, prefetch the next ones
				if (nextPage == this.prefetchBoundaryPage) {
					try {
						prefetchNextPages();
					}
					catch (BufferPoolException bpex) { // if the prefetch fails, we continue, anyways
					}
				}
				
				// load the next page
				try {
					this.currentPage = (TablePage) this.bufferPoolManager.getPageAndPin(this.tableId, nextPage);
					// The page number only advances once the new page is pinned.
					this.currentPageNumber = nextPage;
				}
				catch (BufferPoolException e) {
					throw new QueryExecutionException("Page " + nextPage + " could not be loaded.", e);
				}
				catch (IOException e) {
					throw new QueryExecutionException("Page " + nextPage + " could not be loaded.", e);
				}
			}
		}
	}

	/**
	 * Closes the TableScan. This method unpins the current page from the Buffer Pool and frees up other
	 * resources used by the operator.
	 */
	@Override
	public void close() throws QueryExecutionException {
		super.close();
		
		this.currentPage = null;
		this.tupleIterator = null;
		
		// This unpins the page still held when the scan stops before the end of the table.
		if (this.currentPageNumber != -1) {
			this.bufferPoolManager.unpinPage(this.tableId, this.currentPageNumber);
			this.currentPageNumber = -1;
		}
		
		this.prefetchBoundaryPage = -1;
		this.lastPrefetchedPage = -1;
	}

	/**
	 * Prefetches two half-size batches of pages, starting at the last prefetched page and
	 * limited by the last data page of the table. The end of the first batch becomes the
	 * prefetch boundary.
	 */
	private final void prefetchNextPages() throws BufferPoolException {
		int base = this.lastPrefetchedPage;
		// Each batch is half the prefetch size, rounded up, so an odd size loses no page. A size
		// of 1 still gives 1. With size 5, the first batch starts at page 0 and the last data page
		// is 10. The first batch is then 0..3 and sets the boundary to 3. The second batch is
		// 3..6, and 6 becomes lastPrefetchedPage.
		int batchEnd = base + ((this.prefetchSize + 1) >> 1);
		// This equals min(batchEnd, last data page), so a batch never reaches past the table's end.
		int lastToPrefetch = batchEnd - (this.tableResourceManager.getLastDataPageNumber() < batchEnd ? batchEnd - this.tableResourceManager.getLastDataPageNumber() : 0);
		// The batch starts at the previous end page, so the two ranges share one page.
		this.bufferPoolManager.prefetchPages(this.tableId, this.lastPrefetchedPage, lastToPrefetch);
		this.prefetchBoundaryPage = lastToPrefetch;
		
		batchEnd = lastToPrefetch + ((this.prefetchSize + 1) >> 1);
		lastToPrefetch = batchEnd - (this.tableResourceManager.getLastDataPageNumber() < batchEnd ? batchEnd - this.tableResourceManager.getLastDataPageNumber() : 0);
		this.bufferPoolManager.prefetchPages(this.tableId, this.prefetchBoundaryPage, lastToPrefetch);
		// The next call starts here. In the size 5 example it prefetches 6..9 with boundary 9,
		// then 9..10, clamped at page 10.
		this.lastPrefetchedPage = lastToPrefetch;
	}
}
