package de.velsarex.dima.minidb.io.manager.solution.robert;

import de.velsarex.dima.minidb.Config;
import de.velsarex.dima.minidb.api.AbstractExtensionFactory;
import de.velsarex.dima.minidb.io.cache.CacheableData;
import de.velsarex.dima.minidb.io.cache.EvictedCacheEntry;
import de.velsarex.dima.minidb.io.cache.PageCache;
import de.velsarex.dima.minidb.io.cache.PageFormatException;
import de.velsarex.dima.minidb.io.manager.BufferPoolException;
import de.velsarex.dima.minidb.io.manager.BufferPoolManager;
import de.velsarex.dima.minidb.io.manager.ResourceManager;

import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Implementation of a BufferPoolManager.
 * 
 */
public class BufferPoolManagerImpl implements BufferPoolManager {

    /* ************************** Members ************************************************ */

    /**
     * The number of buffers to use for reading and writing pages from/to disk.
     */
    private static int buffersPerPageSize = 3;

    /**
     * The queue for read requests. Access is synchronized on the list itself.
     */
    private LinkedList<ReadRequest> readQueue = new LinkedList<ReadRequest>();

    /**
     * The queue for write requests.
     */
    private ConcurrentLinkedQueue<WriteRequest> writeQueue = new ConcurrentLinkedQueue<WriteRequest>();

    /**
     * The thread to process read requests.
     */
    private ReaderThread readerThread = null;

    /**
     * The thread to process write requests.
     */
    private WriterThread writerThread = null;

    /**
     * Used for creation of page caches.
     */
    private static AbstractExtensionFactory extensionFactory = AbstractExtensionFactory
            .getExtensionFactory();

    /**
     * Known Resources.
     */
    private ConcurrentHashMap<Integer, ResourceHandle> resources = new ConcurrentHashMap<Integer, ResourceHandle>();

    /**
     * Objects for each page size.
     */
    private ConcurrentHashMap<Integer, PageSizePool> pageSizePools = new ConcurrentHashMap<Integer, PageSizePool>();

    /**
     * The configuration object to use.
     */
    private Config config;

    /**
     * The logger to use.
     */
    private Logger logger;

    /**
     * Flag to indicate if this object is active.
     */
    private boolean active = false;

    /* ************************* Constructors and Setup ********************************** */

    /**
     * Sole constructor
     * 
     * @param config
     *            The configuration object to use.
     * @param logger
     *            The logger to use.
     */
    public BufferPoolManagerImpl(Config config, Logger logger) {
        // The constructor starts no threads. startIOThreads must be called before any other
        // method.
        this.config = config;
        this.logger = logger;
    }

    /**
     * Starts the two threads for reading and writing pages. This method must be called before any
     * other method can be used. A call to the <code>closeBufferPool</code> method is mandatory
     * before this object is removed.
     * 
     * @throws BufferPoolException
     *             Thrown if the BufferPoolManager is already active.
     */
    public synchronized void startIOThreads() throws BufferPoolException {
        // A second start without an intervening close is rejected.
        if (! active) {
            logger.log(Level.FINE, "Starting BufferPoolManager...");

            // start the IO threads
            readerThread = new ReaderThread(readQueue, this);
            writerThread = new WriterThread(writeQueue);
            readerThread.start();
            writerThread.start();
            // Set only after both threads are running, so checkActive passes only when they exist.
            active = true;
        } else {
            throw new BufferPoolException("The BufferPoolManager is already active!");
        }
    }

    /**
     * Writes all changed pages back to disk, removes internal references to used objects.
     * Makes <code>startIOThreads</code> available again.
     */
    public synchronized void closeBufferPool() {
        // stop reader thread
        for (int i = 0; i < 10; i++) {
            try {
                synchronized (readQueue) {
                    // The reader is flagged and the queue cleared under the queue's lock. When the
                    // reader wakes from its wait, it sees the flag and no pending requests.
                    // Pending reads are dropped.
                    readerThread.shutdown();
                    readQueue.clear();
                    // Wakes the reader if it is waiting on an empty queue.
                    readQueue.notify();
                }
                // Waits at most one second per attempt. Once the reader has ended, join returns at
                // once.
                this.readerThread.join(1000);
            } catch (InterruptedException e) {
                // ignore and try again
            }
        }

        // check if thread is responding
        if (readerThread.isAlive()) {
            // Closing goes on even if the reader has not stopped.
            logger.log(Level.WARNING,
                    String.format("Thread '%s' is still running.", readerThread.getName()));
        }

        // flush all caches
        synchronized (resources) {
            // Every modified cached page of every resource is queued for writing before the writer
            // is told to shut down.
            for (ResourceHandle current : resources.values()) {
                PageCache cache = current.getPageCache();
                synchronized (cache) {
                    CacheableData[] resourcePages = current.getPageCache().getAllPagesForResource(
                            current.getResourceId());
                    for (int i = 0; i < resourcePages.length; i++) {
                        if (resourcePages[i].hasBeenModified()) {
                            WriteRequest write = new WriteRequest(current,
                                    resourcePages[i].getBuffer(), resourcePages[i]);
                            this.writeQueue.add(write);
                            // notify requires the queue's monitor. It wakes the writer if it is
                            // waiting.
                            synchronized (writeQueue) {
                                writeQueue.notify();
                            }
                        }
                    }
                }
            }

            // stop writer thread
            this.writerThread.beginShutdown();
            try {
                // Waits without a time limit until the writer has ended.
                this.writerThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            this.writerThread.shutdown();

            // reset resource handles
            Iterator<Map.Entry<Integer, ResourceHandle>> it = resources.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<Integer, ResourceHandle> current = it.next();
                // The handles lose their cache, which belongs to the pools cleared below, and are
                // dropped, so that a resource is registered anew after a restart.
                current.getValue().releasePageCache(null);
                it.remove();
            }
        }
        // cleanup
        pageSizePools.clear();
        // Makes startIOThreads usable again.
        active = false;
    }

    /**
     * 
     * @return The queue used for writing pages.
     */
    public ConcurrentLinkedQueue<WriteRequest> getWriteRequestsQueue() {
        // Exposed so the writer and other components can use the same queue.
        return writeQueue;
    }

    /* ********************************* BufferPoolManager API *********************************** */

    /**
     * Registers a new resource with the buffer pool manager. If a resource with the same resource
     * ID is already registered, the BufferPoolManager checks if the
     * <code>ResourceManager</code> is the same. If this is true, the method does nothing because
     * the resource was already registered, otherwise a BufferPoolException is thrown.
     * 
     * @param resourceId
     *            The ID to associate with this resource. This is ID is used to refer to the
     *            resource for I/O operations. The resource ID of one resource MUST be different to
     *            the resource IDs of all other currently registered resources.
     * @param resourceManager
     *            The associated resource manager.
     * 
     * @throws BufferPoolException
     *             If the resource already exists and is assigned to a different resource manager.
     */
    public synchronized void registerResource(int resourceId, ResourceManager resourceManager)
            throws BufferPoolException {
        // Resources can only be registered while the manager is active.
        checkActive();
        synchronized (resources) {
            ResourceHandle currentResource = resources.get(resourceId);
            if (currentResource != null) {
                // resource already exists, check if same resource manager is used
                if (currentResource.getResourceManager() != resourceManager) {
                    throw new BufferPoolException(
                            "The resource already exists but is assigned to another ResouceManager!");
                }
            } else {
                // resource doesn't exist yet, create it

                int pageSize = resourceManager.getPageSize().getNumberOfBytes();

                PageSizePool pool;
                // Pools are keyed by page size in bytes. All resources with one page size share
                // one cache and one set of buffers.
                synchronized (pageSizePools) {
                    // search for page cache and buffer queue
                    pool = pageSizePools.get(pageSize);

                    if (pool == null) {
                        try {
                            // create new PageCache
                            PageCache pageCache = extensionFactory.createPageCache(
                                    resourceManager.getPageSize(),
                                    this.config.getCacheSize(resourceManager.getPageSize()));

                            // create new SizePool
                            pool = new PageSizePool(pageSize, pageCache);

                            // add pool to data structure
                            pageSizePools.put(pageSize, pool);
                        } catch (Exception e) {
                            // Any failure while creating the cache or pool is reported as a
                            // BufferPoolException, and no pool is stored.
                            throw new BufferPoolException(
                                    "Error while creating page cache for page size " + pageSize, e);
                        }
                    }
                }

                // create new resourceHandle for this resource
                ResourceHandle handle = new ResourceHandle(pool.getPageCache(), resourceManager,
                        resourceId);
                // The handle is stored only after its pool exists.
                resources.put(resourceId, handle);
            }
        }
    }

    /* ***************** BufferPoolManager API **************************** */

    /**
     * Retrieves a page from the BufferPool and pins it for the caller. A page is pinned if it is
     * used from one or more threads. It can be used after giving it free by calling
     * {@link #unpinPage}. While a page is pinned it wont be removed from the cache, also not from
     * BufferPoolManager's threads.
     * 
     * @param resourceId
     *            The ID of the resource to which the page belongs.
     * @param pageNumber
     *            The page number of the page.
     * 
     * @return The pinned page.
     * 
     * @throws BufferPoolException
     *             if the page could not be returned, e.g. because the resource is unknown.
     * 
     * @throws IOException
     *             if an error occurred while reading the page from disk.
     * 
     * @see #unpinPage
     */
    @Override
    public CacheableData getPageAndPin(int resourceId, int pageNumber) throws BufferPoolException,
            IOException {
        // -1 means no page is unpinned.
        return unpinAndGetPageAndPin(resourceId, -1, pageNumber);
    }

    /**
     * <b>This method is not part of the BufferPoolManager interface!</b>
     * <p>
     * Unpins one page and retrieves and pins another page of the same resource within one call.
     * 
     * @param resourceId
     *            The ID of the resource to which the page belongs.
     * @param unpinPageNumber
     *            The page number of the page to unpin, or -1 if no page shall be unpinned.
     * @param pinPageNumber
     *            The page number of the page that should be retrieved and pinned.
     * 
     * @return The pinned 'pinPageNumber' page.
     * 
     * @throws BufferPoolException
     *             if the page could not be returned, e.g. because the resource is unknown.
     * 
     * @throws IOException
     *             if an error occurred while reading the page from disk.
     */
    public CacheableData unpinAndGetPageAndPin(int resourceId, int unpinPageNumber, int pinPageNumber)
            throws BufferPoolException, IOException {
        // check for correct state of the BufferPoolManager
        checkActive();

        // retrieve resourceHandle
        ResourceHandle resourceHandle = this.getResourceEntry(resourceId);

        // get associated cache
        PageCache cache = resourceHandle.getPageCache();

        // get queue
        ConcurrentLinkedQueue<byte[]> queue = getBufferQueue(resourceHandle);
        CacheableData retrievedPage;

        // lock cache
        synchronized (cache) {
            // The unpin and the pin happen under one cache lock, so no other thread sees the state
            // in between.
            if (unpinPageNumber != -1) {
                // unpin the page to un-pin
                cache.unpinPage(resourceId, unpinPageNumber);
            }

            // try to get page from cache
            retrievedPage = cache.getPageAndPin(resourceId, pinPageNumber);
        }

        // On a miss, a free buffer is taken for the read. takeBuffer blocks until one is
        // available. The cache is not locked meanwhile: the reader thread needs it to add
        // pages, which gives buffers back.
        if (retrievedPage == null) {
            // page is not in the cache: schedule read request and wait for response

            // initialize read request, do not prefetch
            ReadRequest readRequest = new ReadRequest(resourceHandle, pinPageNumber, takeBuffer(queue),
                    false);

            // put request into sorted queue
            insertReadRequest(readRequest);

            // Wakes the reader thread to process the new request.
            synchronized (readQueue) {
                readQueue.notify();
            }
            synchronized (readRequest) {
                // loop until request is finished
                // (according to javadoc to avoid spurious wakeups)
                try {
                    // Looping on the flag covers spurious wakeups and a request that completes
                    // before wait is reached.
                    while (! readRequest.isRequestDone()) {
                        readRequest.wait();
                    }
                } catch (InterruptedException e) {
                    // An interrupt ends the waiting. The checks below then decide what is
                    // returned or thrown.
                    e.printStackTrace();
                }

                if (readRequest.getException() != null) {
                    // throw the right exceptions
                    try {
                        // Rethrowing inside try lets the catch clauses keep IOException and
                        // BufferPoolException as they are and wrap everything else.
                        throw readRequest.getException();
                    } catch (IOException e) {
                        throw e;
                    } catch (BufferPoolException e) {
                        throw e;
                    } catch (Exception e) {
                        throw new RuntimeException("Read request caused unknow exception", e);
                    }
                }

                // a finished request without exception is expected to carry data, which the
                // reader thread has added to the cache pinned
                if (readRequest.isRequestDone() && readRequest.getData() != null) {
                    return readRequest.getData();
                } else {
                    // This will probably never happen...
                    throw new BufferPoolException("Unknow request state");
                }
            }
        }

        // A cache hit is already pinned by getPageAndPin.
        return retrievedPage;
    }

    /**
     * Removes a pin from a page. The page will be allowed to be removed from the cache. A pin will
     * be ignored if the page was not pinned. Unknown resources are ignored.
     * 
     * @param resourceId
     *            The ID of the resource to which the page belongs.
     * @param pageNumber
     *            The page number of the page.
     */
    @Override
    public void unpinPage(int resourceId, int pageNumber) {
        // retrieve resourceHandle from HashMap
        ResourceHandle resourceHandle;
        // Unknown resources are ignored without error, and no active check is made.
        if ((resourceHandle = resources.get(resourceId)) != null) {
            PageCache cache = resourceHandle.getPageCache();
            synchronized (cache) {
                cache.unpinPage(resourceId, pageNumber);
            }
        }
    }

    /**
     * Prefetches a single page, that is, if the page is not in the buffer pool, a read request
     * for it is scheduled. If the page is already in the buffer, the method does nothing.
     * 
     * @param resourceId
     *            The ID of the resource to which the page belongs.
     * @param pageNumber
     *            The page number of the page.
     * 
     * @throws BufferPoolException
     *             if the prefetch can not be done.
     */
    public void prefetchPage(int resourceId, int pageNumber) throws BufferPoolException {
        // A range of one page.
        prefetchPages(resourceId, pageNumber, pageNumber);
    }

    /**
     * Schedules read requests for the pages in the range [minPageNo, maxPageNo], stopping at the
     * first page that is already in the cache.
     * 
     * @param resourceId
     *            The ID of the resource to which the page belongs.
     * @param minPageNo
     *            The number of the first page to prefetch.
     * @param maxPageNo
     *            The number of the last page to prefetch.
     */
    @Override
    public void prefetchPages(int resourceId, int minPageNo, int maxPageNo)
            throws BufferPoolException {
        // check for state correctness
        checkActive();

        // check for correct parameters
        if (minPageNo > maxPageNo) {
            // swap parameters
            int tmp = minPageNo;
            // A reversed range is accepted. Pages 9 to 5 are read as 5 to 9.
            minPageNo = maxPageNo;
            maxPageNo = tmp;
        }

        // search PageSizePool
        ResourceHandle handle = getResourceEntry(resourceId);
        PageCache cache = getPageCache(handle);

        // lock cache
        synchronized (cache) {

            // get queue
            ConcurrentLinkedQueue<byte[]> queue = getBufferQueue(handle);

            // schedule all pages for prefetch
            ReadRequest current = null;
            // Each scheduled page takes one free buffer. Buffers come back only under this cache
            // lock, so the prefetch stops when none is free instead of waiting for one.
            for (int page = minPageNo; page <= maxPageNo; page++) {
                if (queue.isEmpty()) {
                    break;
                }
                // do not prefetch already buffered pages
                if (cache.getPage(resourceId, page) == null) {
                    // true marks the request as a prefetch.
                    current = new ReadRequest(handle, page, takeBuffer(queue), true);
                    insertReadRequest(current);
                } else {
                    // stop at the first buffered page
                    break;
                }
            }

            // current stays null when the first page is already cached or no buffer is free. In
            // that case no request was made and no notify is needed.
            if (current != null) {
                // only if some page was not in the cache, fire notify
                synchronized (readQueue) {
                    readQueue.notify();
                }
            }
        }
    }

    /**
     * Creates a new page in the system and pins it.
     * 
     * @param resourceId
     *            The ID of the resource to which the page should belong.
     * @return The new page.
     * 
     * @throws BufferPoolException
     *             if the new page can not be created.
     * @throws IOException
     *             if an error occures while writing the page to disk, and it gets evicted from the
     *             cache.
     */
    @Override
    public CacheableData createNewPageAndPin(int resourceId) throws BufferPoolException, IOException {
        // null selects the resource manager's default page type.
        return createNewPageAndPin(resourceId, null);
    }

    /**
     * Creates a new page in the system and pins it, and returns it prepared as the provided typed
     * page.
     * 
     * @param resourceId
     *            The ID of the resource to which the page should belong.
     * @param pageType
     *            The type of the new page, or null for the default type.
     * @return The new page.
     * 
     * @throws BufferPoolException
     *             if the new page can not be created.
     * @throws IOException
     *             if an error occures while writing the page to disk, and it gets evicted from the
     *             cache.
     */
    @Override
    public CacheableData createNewPageAndPin(int resourceId, Enum<?> pageType)
            throws BufferPoolException, IOException {
        // check for correct state
        checkActive();

        // search PageSizePool
        ResourceHandle handle = getResourceEntry(resourceId);
        // Looked up directly by page size in bytes, the same key used at registration.
        PageCache cache = pageSizePools.get(handle.getResourceManager().getPageSize().getNumberOfBytes())
                .getPageCache();

        // lock cache
        synchronized (cache) {

            // get buffer queue
            ConcurrentLinkedQueue<byte[]> queue = pageSizePools.get(
                    handle.getResourceManager().getPageSize().getNumberOfBytes()).getBufferQueue();

            // lock queue
            synchronized (queue) {
                // Lock order here is cache, then buffer queue. takeBuffer waits on this same
                // queue, and the wait releases its monitor.
                byte[] buffer = takeBuffer(queue);
                CacheableData result;

                // reserve a new page in the resource
                try {
                    if (pageType == null) {
                        result = handle.getResourceManager().reserveNewPage(buffer);
                    } else {
                        // reserve a page of the given type
                        result = handle.getResourceManager().reserveNewPage(buffer, pageType);
                    }

                    // add page and pin it
                    addToCache(cache, result, handle, queue, true);
                } catch (PageFormatException e) {
                    // A format failure is reported as a BufferPoolException.
                    returnBuffer(handle, buffer);
                    throw new BufferPoolException("The given page is erroneous", e);
                } catch (IOException | BufferPoolException e) {
                    // a page that is not reserved or that the cache refuses gives its buffer back
                    returnBuffer(handle, buffer);
                    throw e;
                }

                // The new page is returned already pinned.
                return result;
            }
        }
    }

    /* ***************** BufferPoolManager API **************************** */

    /**
     * Adds the page to the cache. If the cache is full, an entry gets evicted and the
     * <code>EvictedCacheEntry</code> will be processed. When the evicted page was modified, a write
     * request will be done and waited for. The buffer of the evicted entry is returned into the
     * buffer queue.
     * 
     * @param cache
     *            The <code>PageCache</code> to which the page should be added. If not set, this
     *            Cache is requested from the resourceHandle.
     * @param page
     *            The new page to add.
     * @param handle
     *            The <code>ResourceHandle</code> associated with this page, to get informations
     *            for handling the <code>EvictedCacheEntry</code>.
     * @param queue
     *            The queue from which the buffer for the <code>page</code> was taken. If it is not
     *            set, it will be retrieved from the parameter <code>handle</code>.
     * @param withPin
     *            Is it set, the page will be pinned.
     * @throws BufferPoolException
     *             When the page could not be processed.
     */
    public void addToCache(PageCache cache, CacheableData page, ResourceHandle handle,
            Queue<byte[]> queue, boolean withPin) throws BufferPoolException {
        // null means the caller leaves the lookup to this method, by the handle's page size.
        if (cache == null) {
            cache = this.getPageCache(handle);
        }

        // The evicted entry's buffer is returned to this queue.
        if (queue == null) {
            queue = this.getBufferQueue(handle);
        }
        // add page to cache
        EvictedCacheEntry evictedCacheEntry;
        // Every failure to add, for example a pinned-full cache or a duplicate, becomes a
        // BufferPoolException.
        try {
            if (withPin) {
                // add new page to cache
                evictedCacheEntry = cache.addPageAndPin(page, handle.getResourceId());
            } else {
                // add new page to cache
                evictedCacheEntry = cache.addPage(page, handle.getResourceId());
            }
        } catch (Exception e) {
            // the page could not be added => notify invoker
            throw new BufferPoolException(Thread.currentThread().getName()
                    + ": Error while adding page to cache", e);
        }

        // check what has been evicted, if anything
        if (evictedCacheEntry.getWrappingPage() != null) {
            // check if page has been modified
            if (evictedCacheEntry.getWrappingPage().hasBeenModified()) {
                // schedule for writing
                ResourceHandle evictedHandle = getResourceEntry(evictedCacheEntry.getResourceID());

                // create write request
                WriteRequest writeRequest = new WriteRequest(evictedHandle,
                        evictedCacheEntry.getBinaryPage(), evictedCacheEntry.getWrappingPage());

                // add request to queue
                writeQueue.add(writeRequest);
                // notify requires the queue's monitor. It wakes the writer if it is waiting.
                synchronized (writeQueue) {
                    writeQueue.notify();
                }

                // wait for writing to finish
                synchronized (writeRequest) {
                    // Looping on the flag avoids waiting for a notification that was already sent,
                    // and keeps the buffer until the write is done, through spurious wakeups and
                    // interrupts.
                    while (! writeRequest.isRequestDone()) {
                        try {
                            writeRequest.wait();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }

        // add buffer to pool of free buffers
        queue.add(evictedCacheEntry.getBinaryPage());
        // The buffer of the evicted entry goes back to the pool. Together with the buffer taken
        // for the new page, this keeps the number of buffers per page size constant.
        synchronized (queue) {
            queue.notifyAll();
        }
    }

    /**
     * Inserts the read request into the read queue, sorted by resource ID, unless it is already
     * contained.
     * 
     * @param request
     *            The <code>ReadRequest</code> to insert.
     */
    private synchronized void insertReadRequest(ReadRequest request) {
        // Keeps the read queue sorted by ascending resource ID. A prefetch request already contained
        // is not added again.
        synchronized (readQueue) {
            // A demand request is always inserted: its requester waits for this very request.
            if (! request.isPrefetchRequest() || ! readQueue.contains(request)) {
                int insertions = 0;
                boolean inserted = false;
                for (int i = 0; i < readQueue.size(); i++) {
                    // The request is inserted before the first request whose resource ID is equal
                    // or larger.
                    if (request.getResource().getResourceId() <= (readQueue.get(i).getResource().getResourceId())) {
                        readQueue.add(i, request);
                        inserted = true;
                        if (request.getResource().getResourceId() == (readQueue.get(i).getResource().getResourceId())) {
                            // More than the maximum of insertions for this file ID reached?
                            // -> Move it to the end of the queue
                            if (++insertions == 5) {

                                // remove from previous position: it is inserted now
                                readQueue.remove(i);
                                // Reposition to postpone processing it.
                                readQueue.addLast(request);
                            }
                        }
                        // inserted once, we are done
                        break;
                    }
                }
                // if it's not inserted, it is maybe the new largest entry
                if (! inserted) {
                    // Reached when the queue is empty or every queued resource ID is smaller.
                    readQueue.addLast(request);
                }
            } else {
                // the page is queued already
                returnBuffer(request.getResource(), request.getBuffer());
            }
        }
    }

    /**
     * Gives a buffer that holds no cached page back to the free buffers of its page size.
     */
    void returnBuffer(ResourceHandle handle, byte[] buffer) {
        ConcurrentLinkedQueue<byte[]> queue = getBufferQueue(handle);
        queue.add(buffer);
        synchronized (queue) {
            queue.notifyAll();
        }
    }

    /**
     * Used to get a free buffer for reading pages, or to wait until one is free.
     * 
     * @param queue
     *            The queue to take a buffer from.
     * @return A free buffer.
     */
    private static byte[] takeBuffer(Queue<byte[]> queue) {
        // Waits on the queue's monitor until a buffer is added. addToCache wakes waiters with
        // notifyAll.
        while (queue.isEmpty()) {
            synchronized (queue) { // this could be in the case where several threads are waiting
                try {
                    queue.wait();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        return queue.poll();
    }

    /**
     * Checks if this <code>BufferPoolManager</code> is active and throws an exception if not.
     * 
     * @throws BufferPoolException
     *             If the state of this object is inactive.
     */
    private void checkActive() throws BufferPoolException {
        // Guards every operation that needs the I/O threads.
        if (! active) {
            throw new BufferPoolException("The BufferPoolManager is not active!");
        }
    }

    /**
     * Gets the <tt>ResourceHandle</tt> by resourceId from the internal data structure.
     * 
     * @param resourceId
     *            The ID of the resource, for which the <tt>ResourceHandle</tt> will be retrieved.
     * @return The <tt>ResourceHandle</tt> for the resource with the given <code>resourceId</code>.
     * 
     * @throws BufferPoolException
     *             If this resource does NOT exists.
     */
    private ResourceHandle getResourceEntry(int resourceId) throws BufferPoolException {
        // Unknown IDs throw instead of returning null.
        synchronized (resources) {
            ResourceHandle result = resources.get(resourceId);
            if (result != null) {
                return result;
            } else {
                throw new BufferPoolException("The resource does not exist!");
            }
        }
    }

    /**
     * Gets the buffer queue of the page size of the given resource.
     * 
     * @param handle
     *            The <tt>ResourceHandle</tt>
     * @return The <tt>ConcurrentLinkedQueue</tt> of the page size of this resource.
     */
    private ConcurrentLinkedQueue<byte[]> getBufferQueue(ResourceHandle handle) {
        // get PageSizePool
        PageSizePool pool = pageSizePools.get(handle.getResourceManager().getPageSize().getNumberOfBytes());
        return pool.getBufferQueue();
    }

    /**
     * Gets the page cache of the page size of the given resource.
     * 
     * @param handle
     *            The <tt>ResourceHandle</tt>
     * @return The <tt>PageCache</tt> of the page size of this resource.
     */
    private PageCache getPageCache(ResourceHandle handle) {
        // get PageSizePool
        PageSizePool pool = pageSizePools.get(handle.getResourceManager().getPageSize().getNumberOfBytes());
        return pool.getPageCache();
    }

    /**
     * Groups together the buffer pool and the cache for a page size.
     * 
     */
    final static class PageSizePool {

        /**
         * The page cache for this page size.
         */
        private PageCache pageCache;

        /**
         * Free buffers for this page size. A concurrent queue, so adding and polling work without
         * an outer lock.
         */
        private ConcurrentLinkedQueue<byte[]> buffers = new ConcurrentLinkedQueue<byte[]>();

        /**
         * Constructor for {@link PageSizePool}. Initializes members and allocates buffers.
         * 
         * @param numberOfBytes
         *            Number of bytes to allocate for a buffer.
         * @param pageCache
         *            The page cache to use.
         */
        public PageSizePool(int numberOfBytes, PageCache pageCache) {
            this.pageCache = pageCache;
            // fill concurrent queue with a number of buffers
            int i = 0;
            // Runs buffersPerPageSize times. With 3 buffers and 4096-byte pages, this allocates
            // three arrays, 12288 bytes in all.
            while (i++ < BufferPoolManagerImpl.buffersPerPageSize) {
                buffers.add(new byte[numberOfBytes]);
            }
        }

        /**
         * @return The page cache for this page size.
         */
        public final PageCache getPageCache() {
            return pageCache;
        }

        /**
         * @return The concurrent buffer queue for this page size.
         */
        public final ConcurrentLinkedQueue<byte[]> getBufferQueue() {
            return buffers;
        }
    }
}
