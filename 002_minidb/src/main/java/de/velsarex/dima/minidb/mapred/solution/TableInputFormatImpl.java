/*
 * Reads database tables as MapReduce input. getSplits divides each requested table's data pages
 * into contiguous page ranges. createRecordReader returns a reader that walks one such range page
 * by page through the buffer pool, emitting the table name as key and each tuple as value. Both
 * need a registered database instance, and the reader prefetches pages in windows ahead of the
 * page it has pinned.
 */
package de.velsarex.dima.minidb.mapred.solution;

import de.velsarex.dima.minidb.core.DataTuple;
import de.velsarex.dima.minidb.io.cache.PageExpiredException;
import de.velsarex.dima.minidb.io.manager.BufferPoolException;
import de.velsarex.dima.minidb.io.manager.BufferPoolManager;
import de.velsarex.dima.minidb.io.tables.PageTupleAccessException;
import de.velsarex.dima.minidb.io.tables.TablePage;
import de.velsarex.dima.minidb.io.tables.TableResourceManager;
import de.velsarex.dima.minidb.io.tables.TupleIterator;
import de.velsarex.dima.minidb.mapred.TableInputFormat;

import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.InputSplit;
import org.apache.hadoop.mapreduce.JobContext;
import org.apache.hadoop.mapreduce.RecordReader;
import org.apache.hadoop.mapreduce.TaskAttemptContext;

public class TableInputFormatImpl extends TableInputFormat {

	@Override
	public RecordReader<Text, DataTuple> createRecordReader(
			final InputSplit split, TaskAttemptContext context)
			throws IOException, InterruptedException {
		
		if (getDBInstance() == null) 
			throw new RuntimeException("TableInputFormat not initialized. Please call TableInputFormat.registerDBInstance(..)!");

		// The split is cast to TableInputSplit, and its table must have a resource manager in the
		// catalogue, or the task stops here.
		final TableResourceManager resourceManager = getDBInstance().getCatalogue().getTable(((TableInputSplit)split).getTable()).getResourceManager();

		if (resourceManager == null) {
			throw new RuntimeException("Could not open table: " + ((TableInputSplit)split).getTable());
		}

		final Text key = new Text(((TableInputSplit)split).getTable());
		final int firstPage = ((TableInputSplit)split).getFirstPage();
		final int lastPage = ((TableInputSplit)split).getLastPage();
		
		return new RecordReader<Text, DataTuple>() {

			private BufferPoolManager bufferPool = getDBInstance().getBufferPool();
			private int resourceId = getDBInstance().getCatalogue().getTable(key.toString()).getResourceId();
			// Set in initialize, which must run before the first nextKeyValue so that the first
			// window is prefetched and lastPrefetchedPage holds a real page number.
			private int prefetchWindow;
			private int lastPrefetchedPage;
			private int nextPage = firstPage;
			
			private TablePage currentPage = null;
			private TupleIterator tupleIterator = null;
			private DataTuple currentTuple = null;
			private int numColumns = resourceManager.getSchema().getNumberOfColumns();
			// The low numColumns bits are set so that every column is requested; 4 columns give
			// 15, binary 1111.
			private long columnMask = (1L << numColumns) - 1;

			// Prefetches the pages after lastPrefetchedPage, at most prefetchWindow of them and
			// never past lastPage, and moves lastPrefetchedPage to the last one requested.
			// Example: firstPage 10, lastPage 100 and window 32 give pages 10 to 41 first, then 42
			// to 73.
			private void prefetchNextWindow() throws BufferPoolException {
				int firstToPrefetch = lastPrefetchedPage + 1;
				
				// if all pages are prefetched
				if (firstToPrefetch > lastPage)
					return;
				
				// otherwise prefetch the next windows worth of pages
				lastPrefetchedPage = firstToPrefetch + prefetchWindow - 1;
				if (lastPrefetchedPage > lastPage) {
					lastPrefetchedPage = lastPage;
				}
				bufferPool.prefetchPages(resourceId, firstToPrefetch, lastPrefetchedPage);
			}

			@Override
			public final boolean nextKeyValue() throws IOException,
					InterruptedException {
				try {
					// The current page stays pinned while its iterator has tuples. Only after that
					// is it unpinned and the next page pinned; a page without tuples is passed over.
					while (currentPage == null || !tupleIterator.hasNext()) {
						// we are done with this page
						if (currentPage != null) {
							// unpin the one we were previously processing
							bufferPool.unpinPage(resourceId, currentPage.getPageNumber());
						}
						
						if (nextPage > lastPage) {
							// no page left to read
							return false;
						} else {
							// get the next page
							currentPage = (TablePage)bufferPool.getPageAndPin(resourceId, nextPage);
							tupleIterator = currentPage.getIterator(numColumns, columnMask);
							
							// update counter and check for prefetching
							nextPage++;
							// In the example window 10 to 41, the counter reaches 41 right after
							// page 40 is opened, so pages 42 to 73 are requested while page 41 is
							// still ahead.
							if (nextPage == lastPrefetchedPage) {
								prefetchNextWindow();
							}
						}
					}
					// The loop only exits with an iterator that has a next tuple, so this call
					// always has one to return.
					currentTuple = tupleIterator.next();
				} catch (BufferPoolException | PageExpiredException | PageTupleAccessException e) {
					throw new RuntimeException(e);
				}
				
				return true;
			}

			@Override
			public final void initialize(InputSplit split, TaskAttemptContext context)
					throws IOException, InterruptedException {
				// The window defaults to 32 pages. Starting lastPrefetchedPage one below firstPage
				// makes the first window begin at firstPage.
				prefetchWindow = context.getConfiguration().getInt("dbms.input_prefetch_window", 32);
				lastPrefetchedPage = firstPage - 1;
				try {
					prefetchNextWindow();
				} catch (BufferPoolException e) {
					throw new RuntimeException(e);
				}
			}

			@Override
			public final float getProgress() throws IOException, InterruptedException {
				// Returns the fraction of the range's pages already opened; with pages 10 to 19
				// and nextPage 15, it is 5 / 10 = 0.5.
				if (nextPage == firstPage) 
					return 0.0f;
				else
					// nextPage already points past the page opened last
					return ((float)nextPage - firstPage) / (lastPage - firstPage + 1);
			}

			// Nothing is released here; nextKeyValue unpins the page it was on before it reports
			// the end.
			@Override
			public final void close() throws IOException {
				
			}

			@Override
			public final DataTuple getCurrentValue() throws IOException, InterruptedException {
				return currentTuple;
			}

			@Override
			public final Text getCurrentKey() throws IOException, InterruptedException {
				return key;
			}
		};
	}

	@Override
	public List<InputSplit> getSplits(JobContext context) throws IOException,
			InterruptedException {
		if (getDBInstance() == null) 
			throw new RuntimeException("TableInputFormat not initialized. Please call TableInputFormat.registerDBInstance(..)!");
		
		// Table names come as one comma-separated string. A name listed twice maps to a single
		// entry, so it yields only one set of splits.
		String tableNames = context.getConfiguration().get("dbms.input_table_name");
		if (tableNames == null) {
			throw new RuntimeException("No input table specified. Please call TableInputFormat.addInputTable(..).");
		}
		
		Map<String, TableResourceManager> resourceManagers = new HashMap<String, TableResourceManager>();
		for (String tableName: tableNames.split(",")) {
			TableResourceManager resourceManager = getDBInstance().getCatalogue().getTable(tableName).getResourceManager();
			if (resourceManager == null) {
				throw new RuntimeException("Could not open table: " + tableName);
			}
			resourceManagers.put(tableName, resourceManager);
		}
		
		// determine the data volume of how much data each mapper should read
		int pagesPerSplit = context.getConfiguration().getInt("dbms.pages_per_input_split", 0);
		int splitsPerTable = context.getConfiguration().getInt("dbms.input_splits_per_table", 0);
		// With neither setting given, each split defaults to 5 pages.
		if (pagesPerSplit == 0 && splitsPerTable == 0) pagesPerSplit = 5;
		
		// calculate input splits for all tables
		int firstPage, lastPage, pages, splits;
		List<InputSplit> inputSplits = new LinkedList<InputSplit>();
		// Tables are visited in HashMap order, so the order of splits across tables is not fixed.
		for (Map.Entry<String, TableResourceManager> resourceEntry: resourceManagers.entrySet()) {
			// a table without rows has no data page (-1), and so no split
			if (resourceEntry.getValue().getFirstDataPageNumber() == -1) continue;
			pages = pagesPerSplit;
			splits = splitsPerTable;
			int totalPages = resourceEntry.getValue().getLastDataPageNumber() - resourceEntry.getValue().getFirstDataPageNumber() + 1;
			// Whichever setting is missing is derived and rounded up. With 12 pages and 5 splits,
			// pages becomes 3, and the loop stops after four splits at the break. With 12 pages at
			// 5 per split, splits becomes 3.
			if (pages == 0) {
				pages = totalPages / splits;
				if (splits * pages < totalPages) pages++;
			} else if (splits == 0) {
				splits = totalPages / pages;
				if (pages * splits < totalPages) splits++;
			}
			for (int i = 0; i < splits; i++) {
				firstPage = resourceEntry.getValue().getFirstDataPageNumber() + (i * pages);
				lastPage = firstPage + pages - 1;
				// The last split is cut off at the table's last data page: with 12 pages numbered
				// 0 to 11 and 5 per split, the splits are 0 to 4, 5 to 9 and 10 to 11.
				if (lastPage > resourceEntry.getValue().getLastDataPageNumber()) lastPage = resourceEntry.getValue().getLastDataPageNumber();
				inputSplits.add( new TableInputSplit(resourceEntry.getKey(), firstPage, lastPage, resourceEntry.getValue().getPageSize().getNumberOfBytes()) );
				// Stops once the last data page is covered, so a rounded-up page count can yield
				// fewer splits than the configured count.
				if (lastPage == resourceEntry.getValue().getLastDataPageNumber()) break;
			}
		}
		
		return inputSplits;
	}
}
