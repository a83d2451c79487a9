package de.velsarex.dima.minidb.io.manager.solution.stephan;

import de.velsarex.dima.minidb.Config;
import de.velsarex.dima.minidb.api.AbstractExtensionFactory;
import de.velsarex.dima.minidb.core.InternalOperationFailure;
import de.velsarex.dima.minidb.io.cache.CachePinnedException;
import de.velsarex.dima.minidb.io.cache.CacheableData;
import de.velsarex.dima.minidb.io.cache.DuplicateCacheEntryException;
import de.velsarex.dima.minidb.io.cache.EvictedCacheEntry;
import de.velsarex.dima.minidb.io.cache.PageCache;
import de.velsarex.dima.minidb.io.cache.PageFormatException;
import de.velsarex.dima.minidb.io.cache.PageSize;
import de.velsarex.dima.minidb.io.cache.UnsupportedPageSizeException;
import de.velsarex.dima.minidb.io.manager.BufferPoolException;
import de.velsarex.dima.minidb.io.manager.BufferPoolManager;
import de.velsarex.dima.minidb.io.manager.ResourceManager;
import de.velsarex.dima.minidb.io.manager.solution.stephan.queues.IOQueue;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This is an implementation of a {@link BufferPoolManager} to be used in the MiniDB database.
 * It keeps one page cache per page size.
 * <p>
 * This implementation uses two background threads. The <b>O-thread</b> writes modified pages that
 * were evicted from the cache to their resource. The <b>I-thread</b> serves page fetches.
 * <p>
 * This implementation uses re-usable byte arrays for building databse pages.
 */
public class BufferPoolManagerImpl implements BufferPoolManager {

	
	/**
	 * The default logger for this class.
	 */
	protected Logger logger;
	
	/**
	 * A set of configuration parameters.
	 */
	private Config _config;
	
	/**
	 * The caches per page size, indexed by the ordinal of the page size.
	 */
	protected PageCache[] allCaches;
	
	/**
	 * The map containing all ResourceManagers by Resource ID.
	 */
	private Map<Integer,ResourceManager> _resourceManagers;
	
	/**
	 * The load queues to use for retrieving cache misses.
	 */
	protected IOQueue<FetchQueueEntry> loads;
	
	/**
	 * The queue containing pages that need to be written out.
	 */
	protected IOQueue<WriteQueueEntry> pagesToClean; 
	
	/**
	 * The monitor used to suspend and wake up the I/O threads.
	 */
	protected Object monitor;
	
	/**
	 * The pool of I/O buffers to use byte caches for evicted pages.
	 * Each page size has an I/O buffer pool here. Only instantiated page
	 * sizes have a non null entry in this List.
	 */
	protected List<List<byte[]>> ioBuffers;
	
	/**
	 * The thread loading pages
	 */
	private IThread _ioThread;
	
	/**
	 * The thread writing evicted pages
	 */
	private OThread _oThread;
	
	// ------------------------------------------------------------------------
	
	/**
	 * The number of byte arrays to store in the I/O buffer pool for a page size.
	 */
	protected int numIOBuffersPerPageSize;
	
	/**
	 * The flag indicating whether the buffer pool manager has been closed.
	 */
	protected volatile boolean closed;
	
	// ------------------------------------------------------------------------
	
	/**
	 * Creates a new BufferPoolManagerImpl. Upon creation, this object does not have
	 * active threads, nor is it closed. The threads must be started via a separate call.
	 * 
	 * @param config The configuration providing the number of I/O buffers and the cache sizes.
	 * 
	 * @param logger The logger to use.
	 */
	public BufferPoolManagerImpl(Config config, Logger logger)
	{
		// No threads run and no caches exist yet. A cache and its I/O buffers are created per page
		// size on the first registerResource call for that size.
		this.logger = logger;
		this._config = config;
		
		this.numIOBuffersPerPageSize = config.getNumIOBuffers();
		
		// There is one slot per PageSize constant, indexed by ordinal. A slot stays null until a
		// resource with that page size is registered.
		this.allCaches = new PageCache[PageSize.values().length];

		this._resourceManagers = new HashMap<Integer, ResourceManager>(32);
		this.monitor = new Object();
		this.loads = new IOQueue<FetchQueueEntry>(32);
		this.pagesToClean = new IOQueue<WriteQueueEntry>(32);
		
		final int numPageSizes = PageSize.values().length;
		this.ioBuffers = new ArrayList<List<byte[]>>(numPageSizes);
		// The list is filled with nulls so that registerResource can call set(ordinal, ...).
		// ArrayList.set throws for indices that were never added, and capacity alone adds none.
		for (int i = 0; i < numPageSizes; i++) {
			this.ioBuffers.add(null);
		}

		// ready and done
		this.closed = false;
	}
	
	/**
	 * Starts background I-/O- threads for reading and writing pages.
	 */
	public void startIOThreads() throws BufferPoolException {
			
		// A closed pool cannot start threads again because closed is never reset to false.
		if (this.closed) {
			throw new BufferPoolException("Buffer Pool has been closed.");
		}
			
		this._ioThread = new IThread(this);
		this._ioThread.setName("MiniDBS - I Thread");
		this._ioThread.start();
		
		this._oThread = new OThread(this);
		this._oThread.setName("MiniDBS - O Thread");
		this._oThread.start();
	}

	// ------------------------------------------------------------------------
	//                              Shutdown
	// ------------------------------------------------------------------------
	
	/**
	 * Closes this buffer pool manager. The manager queues all dirty pages for writing. Any calls to {@code pinPage}, {@code createNewPage}, or {@code unpinPage}
	 * will throw an exception after the buffer pool manager is closed.
	 */
	public synchronized void closeBufferPool()
	{
		// set close flag inside the monitor to a) force the shutdown of the I thread, b) stop accepting further I commands
		synchronized (this.monitor)
		{
			// fetchPageAndPin and schedulePrefetch check closed under this monitor. Once it is
			// set, no new load entries can be queued.
			this.closed = true;

			// notify all waiting fetch tasks
			{
				// Pending loads are dropped and their waiters woken. Those waiters see closed and
				// throw BufferPoolException.
				while (!this.loads.isEmpty()) {
					FetchQueueEntry entry = this.loads.pop();
					synchronized(entry) {
						entry.notifyAll();
					}
				}
			}
			
			// Queue all modified pages of the cache for writing.
			{
				for (Map.Entry<Integer, ResourceManager> entry : this._resourceManagers.entrySet()) {
					Integer resourceId = entry.getKey();
					ResourceManager rm = entry.getValue();
					
					// All resources of one page size share a single cache, so this picks only the
					// pages of this resource.
					PageCache cache = this.allCaches[rm.getPageSize().ordinal()];
					CacheableData[] pages = cache.getAllPagesForResource(resourceId);
					
					for (int i = 0; i < pages.length; i++) {
						CacheableData page = pages[i];
						if (page != null) {
							if (page.hasBeenModified()) {
								
								// The page's own buffer is queued, and the page itself stays in
								// the cache.
								WriteQueueEntry queueEntry = new WriteQueueEntry(resourceId, page.getPageNumber(), rm, page.getBuffer(), page);
								// Queuing the same page twice is treated as an internal failure,
								// not silently skipped.
								if (this.pagesToClean.contains(queueEntry)) {
									throw new InternalOperationFailure("Adding an element twice to the write queue.", true, null);
								} else {
									this.pagesToClean.add(queueEntry);
								}
								
							}
						}
					}
				}
			}
			
			
			// kick the I-thread to make sure it comes out of the wait and notices the close flag
			this.monitor.notifyAll();	
		}
			
		// make sure both threads are down
		try {
			// A thread is null if startIOThreads was never called. join has no timeout, so close
			// blocks until both threads end.
			if (this._ioThread != null) {
				this._ioThread.join();
			}
		} catch (InterruptedException e) { /* doesn't matter any more */}
		try {
			if (this._oThread != null) {
				this._oThread.join();
			}
		} catch (InterruptedException e) { /* doesn't matter any more */}

		// remove references to the caches and buffer arrays
		for (int i = 0; i < PageSize.values().length; i++) {
			// Caches are dropped only after the joins, so neither thread is still using them.
			this.allCaches[i] = null;
			List<byte[]> buffers = this.ioBuffers.get(i);
			if (buffers != null) {
				synchronized(buffers) {
					buffers.clear();
					// Waiters in createNewPage wake up, see closed and throw.
					buffers.notifyAll(); // wake threads still waiting for a buffer
				}
			}
		}
	}
	
	/**
	 * The buffer pool manager allows multiple resources to be registered at the same
	 * time. This is handled by sticking the resourceID with the cached pages. The pages of a
	 * certain resource are only identified by the resource ID and the page number.
	 * <p>
	 * This method allows new resources to be added to the list of resources managed by 
	 * this buffer pool manager. By registering the resource, it gets a pagecache.
	 * 
	 * @param resourceID The ID of the resource to be registed.
	 * @param resourceManager The ResourceManager instance through which to access the resource.
	 * @throws BufferPoolException When the buffer pool has been closed or when a different resource manager
	 *                             is already registered for the resourceID.
	 * @throws NullPointerException Thrown, when the resource manager is null.
	 */
	public synchronized void registerResource(int resourceID, ResourceManager resourceManager) throws BufferPoolException
	{
		// The method is synchronized on this, so concurrent registrations cannot both install a
		// cache for the same page size.
		if (closed)
			throw new BufferPoolException("Buffer pool has been closed.");
		if (resourceManager == null)
			throw new NullPointerException("Resource manager must not be null");
		
		// check if a different resource manager is already registered for this resourceID
		synchronized (this._resourceManagers)
		{
			// Registering the same manager again (by equals) is allowed and just puts it again. A
			// different manager for the same ID is rejected.
			if (this._resourceManagers.containsKey(resourceID))
			{
				if (!resourceManager.equals(_resourceManagers.get(resourceID))) {
					throw new BufferPoolException("Attempt to add two different resource managers for the same resource.");
				}
			}
		}
		
		PageSize pageSize = resourceManager.getPageSize();
		int index = pageSize.ordinal();
		
		// if necessary, install new cache for the page size
		if (allCaches[index] == null) {
			// create the page cache
			try {
				this.allCaches[index] = AbstractExtensionFactory.getExtensionFactory().createPageCache(pageSize, this._config.getCacheSize(pageSize));
				
				// create the I/O buffers
				List<byte[]> ioBuffers = new ArrayList<byte[]>(this.numIOBuffersPerPageSize);
				for (int i = 0; i < this.numIOBuffersPerPageSize; i++) {
					// Each buffer is exactly one page long. handleEvictedCacheEntry depends on
					// this, because it finds a buffer's pool from its length. With four I/O
					// buffers configured, each page size gets four arrays.
					ioBuffers.add(new byte[pageSize.getNumberOfBytes()]);
				}
				this.ioBuffers.set(pageSize.ordinal(), ioBuffers);
				
			} catch (OutOfMemoryError oome) {
				// The cache slot is reset so a later registration retries. Since ioBuffers is set
				// only after all arrays exist, it stays null on failure.
				this.allCaches[index] = null;
				System.gc();
				throw new BufferPoolException("Could not create the cache - not enough memory.", oome);
			}
		}

		// put the resource manager into the hash table for this resource ID
		synchronized (this._resourceManagers) {
			// The manager is published only after its cache exists, so a lookup that finds the
			// manager also finds the cache.
			this._resourceManagers.put(resourceID, resourceManager);
		}
	}
	
	// ------------------------------------------------------------------------
	//                        Get Page and Pin
	// ------------------------------------------------------------------------

	/**
	 * Gets a pages of the given resource.
	 * This method follows the principle of pin counting. A new pin on a page increases the pin count
	 * and must thus be followed by a corresponding unpin.
	 * <p>
	 * The method blocks until the page is brought into the cache.
	 * 
	 * @param resourceID The ID of the resource.
	 * @param pageNumber The number of the page to get.
	 * @return The page with the given number.
	 * 
	 * @throws BufferPoolException When the buffer pool is already closed.
	 * @throws IOException Thrown, when an I/O error occurs while pinning the page into the cache.
	 */
	@Override
	public CacheableData getPageAndPin(int resourceID, int pageNumber) throws BufferPoolException, IOException
	{
		ResourceManager manager;
		
		if (this.closed) {
			throw new BufferPoolException("Buffer pool is closed.");
		}
		
		synchronized (this._resourceManagers) {
			manager = this._resourceManagers.get(resourceID);
		}
		
		if (manager == null) {
			throw new BufferPoolException("Resource is not served from this buffer pool.");
		}
		
		// The cache is chosen by the page-size ordinal of the resource's manager.
		return fetchPageAndPin(this.allCaches[manager.getPageSize().ordinal()], resourceID, manager, pageNumber, true);
	}
	
	/**
	 * The old page is unpinned before the new one is pinned. unpinPage ignores unknown resources
	 * and a closed pool.
	 */
	public CacheableData unpinAndGetPageAndPin(int resourceID, int pageNumberToLeave, int pageNumberToFetch) throws BufferPoolException, IOException 
	{
		unpinPage(resourceID, pageNumberToLeave);
		return getPageAndPin(resourceID, pageNumberToFetch);
	}
	
	/**
	 * Gets a page and pins it. If the page is in the cache, it will immediately be returned. If it is in the process
	 * of being evicted from the cache, it is marked for immediate refetch and pinning. If it is in
	 * no queue (not being in cache and not being evicted), it is first fetched from disk.
	 * 
	 * @param cache The cache to act upon.
	 * @param resourceID The ID of the resource to fetch from.
	 * @param manager The resource manager for the resource.
	 * @param pageNumber The page number of the page to fetch.
	 * @return The returned page.
	 * @throws BufferPoolException
	 * @throws IOException
	 */
	private final CacheableData fetchPageAndPin(PageCache cache, Integer resourceID, ResourceManager manager, int pageNumber, boolean doPin) throws BufferPoolException, IOException
	{
		CacheableData page;
		FetchQueueEntry fetchEntry = null;
		WriteQueueEntry writeEntry = null;
		
		// Locks are always taken as cache first, then monitor, as in schedulePrefetch. Taking them
		// the other way round risks deadlock.
		synchronized (cache)
		{
			page = cache.getPageAndPin(resourceID, pageNumber);
			
			if (page != null) {
				// simple case
				return page;
			} else {
				// the page is not in the cache. see if it is currently being evicted (then
				// its write entry will be in the eviction queue) or whether we need to fetch it from disk
				synchronized (this.monitor) {
					if (this.closed) {
						throw new BufferPoolException("Buffer pool has been closed.");
					}
					
					// check eviction queue. if not there, create
					writeEntry = this.pagesToClean.get(resourceID, pageNumber);
					if (writeEntry == null) {
						fetchEntry = new FetchQueueEntry(resourceID, pageNumber, manager, cache, doPin);
						// loads.add returns the entry already queued for this page, if any. In
						// that case this caller joins it and raises its pinning, so every caller
						// gets a pin.
						FetchQueueEntry preExisting = this.loads.add(fetchEntry);

						// if the page is already in the load queue
						if (preExisting != null) {
							// ok, change this waiter to do the pin
							fetchEntry = preExisting;
							fetchEntry.increasePinning();
						}
						
					} else {
						// The caller then waits on this write entry, not on a load entry.
						writeEntry.markForImmediateRefetch();
						writeEntry.markRefetchedPinning();
					}
					
					// notify the I/O threads that they need to take care of this page
					this.monitor.notifyAll();			
				}
			}
		}
		
		if (fetchEntry != null) {
			// the page is not in the cache and not being written, so we need to fetch it from disk
			
			// we need to wait for the I-thread to get this page
			synchronized (fetchEntry) {
				// Each wait times out after 10 seconds and the loop re-checks. A close is
				// therefore noticed even if no notify arrives.
				while (!fetchEntry.isCompleted() && !this.closed) {
					try {
						fetchEntry.wait(10000L);
					} catch (InterruptedException e) { /* ignore */ }
				}
			}
			
			// we have been awaken, check if the buffer pool was closed or the page was retrieved
			
			if (this.closed) {
				// A closed pool takes precedence, even if the entry has completed.
				throw new BufferPoolException("Buffer pool has been closed.");
			}
			else if (!fetchEntry.isCompleted()) {
				throw new IOException("I/O thread died along the load request.");
			}
			
			// The I-thread's exception is rethrown in the caller's thread. A checked type other
			// than IOException or BufferPoolException becomes an IllegalStateException that
			// carries only the message.
			if (fetchEntry.getException() != null) {
				// rethrow the exception that occurred while loading the page
				Exception e = fetchEntry.getException();
				if (e instanceof IOException)
					throw (IOException) e;
				else if (e instanceof BufferPoolException)
					throw (BufferPoolException) e;
				else  if (e instanceof RuntimeException)
					throw (RuntimeException) e;
				else
					throw new IllegalStateException(e.getMessage());
			}
			
			return fetchEntry.getResultPage();
			
		} else {
			// the page is being evicted. we need to wait for the page to be written by the O-thread
			synchronized (writeEntry) {
				while (!writeEntry.isWritten() && !this.closed) {
					try {
						writeEntry.wait(10000L);
					} catch (InterruptedException e) { /* ignore */ }
				}
			}
			
			// we have been awaken, check if the buffer pool was closed or the page was written
			
			if (this.closed) {
				throw new BufferPoolException("Buffer pool has been closed.");
			}
			else if (!writeEntry.isWritten()) {
				throw new IOException("I/O thread died along the fetch request.");
			}
			
			if (writeEntry.getException() != null) {
				// rethrow the exception that occurred while writing the page
				Exception e = writeEntry.getException();
				if (e instanceof IOException)
					throw (IOException) e;
				else if (e instanceof BufferPoolException)
					throw (BufferPoolException) e;
				else  if (e instanceof RuntimeException)
					throw (RuntimeException) e;
				else
					throw new IllegalStateException(e.getMessage());
			}
			
			// The page object comes from the write entry, not from a new read.
			return writeEntry.getPage();
		}
	}
	
	// ------------------------------------------------------------------------
	//                        Prefetch Pages
	// ------------------------------------------------------------------------
	
	/**
	 * Prefetches a page from disk if it is not in cache already. The method returns as soon as the request for the page has been scheduled
	 * and does not wait until the page is located in the cache.
	 * 
	 * @param resourceID The ID of the resource.
	 * @param pageNumber The number of the page to prefetch.
	 * @throws BufferPoolException
	 */
	public void prefetchPage(int resourceID, int pageNumber) throws BufferPoolException
	{
		// Returns as soon as the request is queued and never waits for the page.
		ResourceManager manager;
		
		if (this.closed) {
			throw new BufferPoolException("Buffer pool is closed.");
		}
		
		synchronized (this._resourceManagers) {
			manager = _resourceManagers.get(resourceID);
		}
		
		if (manager == null) {
			throw new BufferPoolException("Resource is not served from this buffer pool.");
		}
		
		schedulePrefetch(this.allCaches[manager.getPageSize().ordinal()], resourceID, manager, pageNumber);
	}
	
	@Override
	public void prefetchPages(int resourceID, int firstPageNumber, int lastPageNumber) throws BufferPoolException {
		
		// The range is inclusive: 3..5 schedules pages 3, 4 and 5. If firstPageNumber is greater
		// than lastPageNumber, nothing is scheduled.
		for (int i = firstPageNumber; i <= lastPageNumber; i++) {
			prefetchPage(resourceID, i);
		}
	}
	
	/**
	 * Schedules a prefetch request at the I-thread.
	 * 
	 * @param cache The cache to act upon.
	 * @param resourceID The ID of the resource to fetch from.
	 * @param manager The resource manager for the resource.
	 * @param pageNumber The page number of the page to fetch.
	 * @return The cached page, or null if the page was not in the cache.
	 * @throws BufferPoolException
	 */
	private final CacheableData schedulePrefetch(PageCache cache, Integer resourceID, ResourceManager manager, int pageNumber) throws BufferPoolException
	{
		synchronized (cache)
		{
			CacheableData page;
			// getPage does not pin; a prefetch never adds a pin.
			page = cache.getPage(resourceID, pageNumber);
			
			if (page != null) {
				// simple case
				return page;
			} else {
				// the page is not in the cache. see if it is currently being evicted (then
				// its write entry will be in the eviction queue) or whether we need to fetch it from disk
				synchronized (this.monitor) {
					if (this.closed) {
						throw new BufferPoolException("Buffer pool has been closed.");
					}
					
					// check eviction queue
					WriteQueueEntry writeEntry = this.pagesToClean.get(resourceID, pageNumber);
					// if not there, we need to fetch 
					if (writeEntry == null) {
						// The false argument means the fetched page is not pinned.
						FetchQueueEntry fetchEntry = new FetchQueueEntry(resourceID, pageNumber, manager, cache, false);
						// If an entry for this page is already queued, it is left unchanged and no
						// pin is added.
						this.loads.add(fetchEntry); // a pre-existing entry returned here is not needed
						

					} else {
						// the page will make it back to the cache
						writeEntry.markForImmediateRefetch();
					}
					
					// notify the I/O threads that they need to take care of this page
					this.monitor.notifyAll();	
					
					// done
					return null;
				}
			}
		}
	}
	
	// ------------------------------------------------------------------------
	//                             Create Pages
	// ------------------------------------------------------------------------

	/**
	 * Creates a new page for the given resource. The page is added to the cache and
	 * pinned.
	 * <p>
	 * You will need to cast the reserved page to a concrete type, according to the
	 * resource type and page format that it belongs to.
	 * 
	 * @param resourceID The ID of the resource, for which to allocate and pin the page. 
	 * @return The reserved page.
	 * 
	 * @throws IOException Thrown, if the allocation and reservation caused an I/O error.
	 * @throws BufferPoolException Thrown, if the target resource is not in control of this buffer pool manager
	 *                             or if the given page size is not supported.
	 * 
	 * @see de.velsarex.dima.minidb.io.cache.CacheableData
	 */
	@Override
	public CacheableData createNewPageAndPin(int resourceID) throws IOException, BufferPoolException
	{
		try {
			// A PageFormatException becomes a BufferPoolException, and only its message is kept.
			return createNewPage(resourceID, null, true);
		}
		catch (PageFormatException pfex) {
			throw new BufferPoolException(pfex.getMessage());
		}
	}
	
	/**
	 * Creates a new page for the given resource. The page is added to the cache and
	 * pinned.
	 * <p>
	 * You will need to cast the reserved page to a concrete type, according to the
	 * resource type and page format that it belongs to.
	 * 
	 * @param resourceID The ID of the resource, for which to allocate and pin the page.
	 * @param pageType The type of the page to format.
	 * @return The reserved page.
	 * 
	 * @throws IOException Thrown, if the allocation and reservation caused an I/O error.
	 * @throws BufferPoolException Thrown, if the target resource is not in control of this buffer pool manager
	 *                             or if the given page size is not supported.
	 * 
	 * @see de.velsarex.dima.minidb.io.cache.CacheableData
	 */
	@Override
	public CacheableData createNewPageAndPin(int resourceID, Enum<?> pageType) throws IOException, BufferPoolException
	{
		try {
			return createNewPage(resourceID, pageType, true);
		}
		catch (PageFormatException pfex) {
			throw new BufferPoolException(pfex.getMessage());
		}
	}
	
	private final CacheableData createNewPage(int resourceID, Enum<?> pageType, boolean doPin) throws BufferPoolException, IOException, PageFormatException
	{
		CacheableData page = null;
		
		if (this.closed) {
			throw new BufferPoolException("Buffer pool is closed.");
		}
		
		ResourceManager manager;
		synchronized (this._resourceManagers) {
			manager = _resourceManagers.get(resourceID);
		}
		
		if (manager == null) {
			throw new BufferPoolException("Resource is not served from this buffer pool.");
		}
		
		int pageSizeIdx = manager.getPageSize().ordinal();
		PageCache cache = this.allCaches[pageSizeIdx];
		
		// Non-null here because registerResource sets the buffer list together with the cache.
		List<byte[]> ioBuffer = this.ioBuffers.get(pageSizeIdx);
		byte[] binaryPage = null;
		
		// allocate a page
		synchronized (ioBuffer) {
			// we need a buffer to put the binary page into
			
			while (ioBuffer.isEmpty() && !this.closed) {
				// The 10-second timeout makes the loop re-check closed even without a notify.
				try {
					// wait until a buffer is returned to the pool or the pool is closed
					ioBuffer.wait(10000L);
				} catch (InterruptedException e) { /* ignore */ }
			}
			
			// either the pool was closed or a buffer is available again
			if (this.closed) {
				throw new BufferPoolException("Buffer Pool was closed while providing a new page.");
			}
			
			// ok, get a buffer from the pool
			binaryPage = ioBuffer.remove(ioBuffer.size() - 1);
		}
		
		try {
			// this one gets us a formatted page of the needed size
			if (pageType != null)
				page = manager.reserveNewPage(binaryPage, pageType);
			else
				page = manager.reserveNewPage(binaryPage);
		
			// put the page into cache
			EvictedCacheEntry entry;
			synchronized (cache)
			{
				try {
					// Adding a page may evict another, which is returned as the evicted entry.
					entry = cache.addPageAndPin(page, resourceID);
				} catch (CachePinnedException e) {
					// If every page is pinned, the fallback clears all pins and adds the page.
					entry = this.unpinAndAdd(cache, page, resourceID, true);
				}
			}
			
			// given that the previous cache call has returned, we need to make sure that any eviction
			// is properly handled

			handleEvictedCacheEntry(entry);

			return page;
		}
		catch (DuplicateCacheEntryException e) {
			// A freshly reserved page should never already be cached, so a duplicate is treated as
			// an internal failure.
			throw new InternalOperationFailure("Attempted to add an entry twice to the cache occurred for a newly created page.", true, e);
		}
		catch (IOException | PageFormatException e) {
			// no page was reserved, so the buffer goes back to the pool
			IThread.giveBack(ioBuffer, binaryPage);
			throw e;
		}
	}
	
	// ------------------------------------------------------------------------
	//                             Unpin Pages
	// ------------------------------------------------------------------------
	
	/**
	 * Unpins an in-memory data page.
	 * <p>
	 * By unpinning the page, it is marked as eligible for replacement, if there are no 
	 * further pinnings of that page, that is, if the pin-count of the page is zero.
	 * 
	 * @param resourceID The identifier of the resource.
	 * @param pageNumber The identifier of the page.
	 */
	@Override
	public void unpinPage(int resourceID, int pageNumber)
	{
		// After close, or for an unregistered resource, unpinning does nothing.
		if (this.closed) return;
		
		ResourceManager manager;
		synchronized (this._resourceManagers) {
			manager = _resourceManagers.get(resourceID);
		}
		
		if (manager != null)
		{
			PageCache cache = this.allCaches[manager.getPageSize().ordinal()];
			synchronized (cache)
			{
				cache.unpinPage(resourceID, pageNumber);
			}
		}
	}
	
	/**
	 * This method is invoked, when during the addition of a page to the cache, 
	 * it turns out that all pages are pinned. We resort to an operation that 
	 * attempts to get out of this, by removing the current pins on all pages.
	 * 
	 * @param cache The cache to add the page.
	 * @param page The page to add to the cache.
	 * @param resourceID The ID of the page's resource.
	 * @param doPin Whether the added page is pinned.
	 * @return An evicted cache entry.
	 * 
	 * @throws DuplicateCacheEntryException Thrown, if the page was already in the cache.
	 */
	protected final EvictedCacheEntry unpinAndAdd(PageCache cache, CacheableData page, Integer resourceID, boolean doPin) throws DuplicateCacheEntryException
	{
		// the cache is completely pinned; unpin everything to be able to add the page
		
		this.logger.log(Level.WARNING, "Warning: cache has been completely pinned. Unpinning all pages to allow further operation.");
		
		// createNewPage already holds this lock. Java monitors are reentrant, so taking it again
		// does not block.
		synchronized (cache)
		{
			// This removes the pins of every user on every page, not just the caller's.
			cache.unpinAllPages();
			
			try {
				return doPin ? cache.addPageAndPin(page, resourceID) : cache.addPage(page, resourceID);
			} catch (CachePinnedException e) {
				throw new InternalOperationFailure("Cache reported pinned immediately after forced unpinning of all pages.", true, e);
			}
		}
	}
	
	// ------------------------------------------------------------------------
	//                            Adding to Cache
	// ------------------------------------------------------------------------
	
	protected final void handleEvictedCacheEntry(EvictedCacheEntry evictedEntry)
	{
		CacheableData page;
		
		// If there is no wrapping page, only the binary buffer remains to be recycled.
		if ((page = evictedEntry.getWrappingPage()) != null) {
			// A modified page's buffer goes to the write queue with its entry and is not returned
			// to the pool here.
			if (page.hasBeenModified()) {
				ResourceManager manager;
				synchronized (this._resourceManagers) {
					manager = this._resourceManagers.get(evictedEntry.getResourceID());
				}
				if (manager == null) {
					// oops: page came out of cache, but the resource is not registered
					throw new InternalOperationFailure("Encountered a resource in the buffer pool that has no ResourceManager registered.", true, null);
				}
				
				synchronized (this.monitor)
				{
					// queue the modified page for writing
					WriteQueueEntry queueEntry = new WriteQueueEntry(evictedEntry.getResourceID(), evictedEntry.getPageNumber(), 
							manager, evictedEntry.getBinaryPage(), page);
					// The duplicate check and the add happen under the monitor, so two evictions
					// of the same page cannot both be queued.
					if (this.pagesToClean.contains(queueEntry)) {
						throw new InternalOperationFailure("Adding an element twice to the write queue.", true, null);
					} else {
						this.pagesToClean.add(queueEntry);
					}
					this.monitor.notifyAll();
				}
				return;
			}
			else {
				// the page was not modified, so we can toss it out
				page.markExpired();
			}
		}
		
		// if we come here, the page was not modified and we can do some quick recycling
		byte[] binaryPage = evictedEntry.getBinaryPage();
		
		try {
			// The page size is recovered from the array length, so every pooled buffer must be
			// exactly one page long.
			PageSize pageSize = PageSize.getPageSize(binaryPage.length);
			List<byte[]> ioBuffer = ioBuffers.get(pageSize.ordinal());
			synchronized (ioBuffer) {
				// One buffer is added, so waking a single waiter is enough.
				ioBuffer.add(binaryPage);
				// always notify, saves looking into the buffer first
				ioBuffer.notify();
			}
		}
		catch (UnsupportedPageSizeException e) {
			// rethrow size format exception
			throw new InternalOperationFailure("Buffer evicted from cache that does not match any valid page size.", true, e);
		}
	}
}
