package de.velsarex.dima.minidb.io.manager.solution.alexander;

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
import de.velsarex.dima.minidb.io.manager.solution.alexander.queues.Queue;
import de.velsarex.dima.minidb.io.manager.solution.alexander.queues.QueueEntry;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Implementation of a buffer pool. Uses a general cache implementation and automatically
 * determines on the basis of supported page sizes how many caches are required.
 * <p>
 * Pages are read by an I-Thread from the I-Queue and modified pages are written by an O-Thread from the O-Queue.
 */
public class BufferPoolManagerImpl implements BufferPoolManager {

    protected Logger logger;
    private Config config;

    private Map<Integer, ResourceManager> resourceManagers;

    /**
     * Array of caches with index of pageSize.ordinal().
     * */
    protected ArrayList<PageCache> pageCaches;
    /**
     * Also indexed by pageSize.ordinal(). LinkedList with the binary page byte arrays not currently in cache.
     */
    protected ArrayList<LinkedList<byte[]>> ioBuffers;

    /**
     * Monitor for the I/O threads as well as the I- and O-Queue.
     */
    protected Object monitor;

    protected Queue.IQueue iQueue;
    protected Queue.OQueue oQueue;

    private IThread ioThread;
    private OThread oThread;

    /** The number of input/output buffers kept per page size.
     * */
    protected int numIOBuffersPerPageSize;

    /** The sleeping interval of the I-Thread before looking for new work. <br />
     *  Default is 100 milliseconds.
     * */
    protected int threadSleepTimeout = 100;

    /** Interval in Milliseconds after which a synchronous load checks again whether its request has been served.
     *  <br />
     *  Default is 1 second.
     * */
    protected int syncLoadTimeout = 1000;

    /** Interval in Milliseconds to check whether buffers have been returned
     *  when all are occupied.
     *  <br />
     *  Default is one second.
     * */
    protected int waitForBuffersTimeout = 1000;

    protected volatile boolean closed;

    /**
     * Creates a new buffer pool manager.
     * 
     * @param config The configuration containing the number of I/O buffers and the cache sizes.
     * @param logger The logger logging various informations throughout the buffer pool's lifetime.
     */
    public BufferPoolManagerImpl(Config config, Logger logger) {
        this.logger = logger;
        this.config = config;
        this.closed = false;
        this.numIOBuffersPerPageSize = config.getNumIOBuffers();
        this.monitor = new Object();

        // Every access to this map is synchronized on the map itself, so lookups and registrations
        // from different threads never interleave.
        this.resourceManagers = new HashMap<>(32);
        iQueue = new Queue.IQueue();
        oQueue = new Queue.OQueue();

        // Both lists are filled with null so that set(ordinal) works. A null slot means no
        // resource of that page size has been registered yet.
        int numPageSizes = PageSize.values().length;

        pageCaches = new ArrayList<>(numPageSizes);
        for (int i = 0; i < numPageSizes; i++) {
            pageCaches.add(null);
        }

        ioBuffers = new ArrayList<>(numPageSizes);
        for (int i = 0; i < numPageSizes; i++) {
            ioBuffers.add(null);
        }

    }

    /**
     * Starts the IO threads which are responsible for handling and taking the iQueue and oQueue and pulling the
     * pages from/writing to the disk.
     * 
     * @throws BufferPoolException Thrown if the Buffer Pool has already been closed.
     */
    public void startIOThreads() throws BufferPoolException {
        if (this.closed) {
            throw new BufferPoolException("Buffer Pool has been closed.");
        }

        // closeBufferPool joins both threads, so this must have run before the pool is closed.
        this.ioThread = new IThread(this);
        this.ioThread.setName("MiniDBS: I-Thread");
        ioThread.start();
        this.oThread = new OThread(this);
        this.oThread.setName("MiniDBS: O-Thread");
        this.oThread.start();
    }

    /**
     * Closes the buffer pool. Pending load requests are released, all modified pages of the registered resources
     * are queued to be written, and the I/O threads are waited for before the caches and buffers are dropped.
     */
    public void closeBufferPool() {
        // The closed flag is set and the I-Queue is drained while holding the monitor.
        // loadPageSync checks closed under the same monitor before queuing, so no request can be
        // added after the drain.
        synchronized (this.monitor) {
            // write all dirty pages from all existing caches; the map is held against a
            // concurrent registration
            synchronized (this.resourceManagers) {
                for (Map.Entry<Integer, ResourceManager> entry : this.resourceManagers.entrySet()) {
                    Integer resourceId = entry.getKey();
                    ResourceManager man = entry.getValue();
                    PageCache c = this.pageCaches.get(man.getPageSize().ordinal());
                    CacheableData[] allPages = c.getAllPagesForResource(resourceId);
                    for (int i = 0; i < allPages.length; i++) {
                        CacheableData page = allPages[i];
                        if (page != null && page.hasBeenModified()) {
                            QueueEntry.OQueueEntry writeEntry = new QueueEntry.OQueueEntry(resourceId, page.getPageNumber(), man,
                                    page.getBuffer(), page);
                            this.oQueue.add(writeEntry);
                        }
                    }
                }
            }
            // closed is set only now: the O-Thread, once it sees it, finds every write queued.
            this.closed = true;
            while (!this.iQueue.isEmpty()) {
                QueueEntry.IQueueEntry e = iQueue.pop();
                // Requesters blocked in loadPageSync wake up, see closed and throw a
                // BufferPoolException instead of waiting for a load that will not happen.
                synchronized (e) {
                    e.notifyAll();
                }
            }
            // Wakes I/O threads waiting on the monitor so they notice the closed flag and the
            // newly queued writes.
            this.monitor.notifyAll();
        }
        // wait for the I/O and Write Threads to finish their work
        try {
            // Interruption is ignored here, so cleanup continues even if a join is cut short.
            this.ioThread.join();
        } catch (InterruptedException e) {
        }
        try {
            this.oThread.join();
        } catch (InterruptedException e) {
        }

        for (int i = 0; i < PageSize.values().length; i++) {
            PageCache c = this.pageCaches.get(i);
            if (c != null) {
                this.pageCaches.set(i, null);
            }

            LinkedList<byte[]> iob = this.ioBuffers.get(i);
            if (iob != null) {
                // Clearing and notifying under the list's own lock wakes callers waiting in
                // createNewPage. They then see closed and throw.
                synchronized (iob) {
                    iob.clear();
                    iob.notifyAll();
                    this.ioBuffers.set(i, null);
                }
            }
        }
        System.gc();
    }

    /**
     * Adds the resourceManager to the collection of available ResourceManagers.
     * 
     * @param resourceId The resource ID of the file on the disk in which all required data is stored.
     * @param resourceManager The resourceManager that is to be registered in the collection of ResourceManagers.
     * @throws BufferPoolException Thrown if the BufferPoolManager has already been closed and a new ResourceManager is
     *         attempted to be registered.
     */
    public void registerResource(int resourceId, ResourceManager resourceManager) throws BufferPoolException {
        if (this.closed) {
            throw new BufferPoolException("Buffer pool has been closed.");
        }
        if (resourceManager == null) {
            throw new NullPointerException("Resource manager must not be null");
        }

        // The check and the put happen under one lock, so two threads cannot register different
        // managers for the same id. Registering an equal manager again is allowed and only
        // replaces the map entry.
        synchronized (this.resourceManagers) {
            if (this.resourceManagers.containsKey(resourceId)
                    && !resourceManager.equals(this.resourceManagers.get(resourceId))) {
                throw new BufferPoolException(
                        "Attempt to add two different resource managers for the same resource.");
            } else {
                PageSize pageSize = resourceManager.getPageSize();
                int pageSizeIndex = pageSize.ordinal();

                // The cache and the I/O buffers for a page size are created only once, at the
                // first registration of a resource with that size. Later resources of the same
                // size share them.
                if (this.pageCaches.get(pageSizeIndex) == null) {
                    try {
                        this.pageCaches.set(pageSizeIndex, AbstractExtensionFactory.getExtensionFactory()
                                .createPageCache(pageSize, this.config.getCacheSize(pageSize)));
                        this.ioBuffers.set(pageSize.ordinal(), new LinkedList<byte[]>());
                        for (int i = 0; i < this.numIOBuffersPerPageSize; i++) {
                            this.ioBuffers.get(pageSize.ordinal()).add(new byte[pageSize.getNumberOfBytes()]);
                        }
                    } catch (OutOfMemoryError e) {
                        // On OutOfMemoryError any partly created cache and buffer list are
                        // dropped, so the slot is null again and a later registration retries from
                        // scratch. The resource itself is not registered.
                        PageCache c = this.pageCaches.get(pageSizeIndex);
                        if (c != null) {
                            this.pageCaches.set(pageSizeIndex, null);
                        }

                        LinkedList<byte[]> iob = this.ioBuffers.get(pageSizeIndex);
                        if (iob != null) {
                            synchronized (iob) {
                                iob.clear();
                                iob.notifyAll();
                                this.ioBuffers.set(pageSizeIndex, null);
                            }
                        }
                        System.gc();
                        throw new BufferPoolException("Could not create the cache - not enough memory.", e);
                    }
                }
                this.resourceManagers.put(resourceId, resourceManager);
            }
        }
    }

    /**
     * Gets an existing page with the given resource and page id and pins it in the cache.
     * 
     * @param resourceId The requested resource id of the file in which the requested page can be found
     * @param pageNumber The requested page number of the page to be returned.
         * @throws BufferPoolException Thrown if the buffer pool is closed or the resource is not served by it.
         * @throws IOException Thrown if an error in the resource manager occured.
     * @return The cached data that requests the page of the appropriate resource number and page in that resource.
     */
    @Override
    public CacheableData getPageAndPin(int resourceId, int pageNumber) throws BufferPoolException, IOException {
        // This unlocked check only fails fast; loadPageSync checks closed again under the monitor.
        if (this.closed) {
            throw new BufferPoolException("Buffer pool is closed.");
        }

        ResourceManager man = getResourceManager(resourceId);
        PageCache cache = this.pageCaches.get(man.getPageSize().ordinal());
        return loadPageSync(cache, resourceId, man, pageNumber, true);
    }

    /**
     * Similar to getPageAndPin but unpins the currently referenced page and returns the next one of the provided
     * ResourceManager.
     *
     * @param resourceId     The requested resource id of the file in which the requested page can be found
     * @param pageNumber     The page number of the to be unpinned page
     * @param nextPageNumber The page number of the page to be retrieved and pinned.
     * @return The retrieved page.
     * @throws BufferPoolException Thrown if the buffer pool is closed or the resource is not served by it.
     * @throws java.io.IOException Thrown if an error in the resource manager occurred.
     */
    public CacheableData unpinAndGetPageAndPin(int resourceId, int pageNumber, int nextPageNumber) throws BufferPoolException, IOException {
        if (this.closed) {
            throw new BufferPoolException("Buffer pool is closed.");
        }

        ResourceManager man = getResourceManager(resourceId);
        PageCache cache = this.pageCaches.get(man.getPageSize().ordinal());
        // The old page is unpinned before the next one is loaded, so it is already a candidate for
        // eviction when the new page needs room.
        unpinPage(resourceId, pageNumber);
        return loadPageSync(cache, resourceId, man, nextPageNumber, true);
    }

    /**
     * Reduces the pin count of the corresponding page. If it reaches zero, the page will be unpinned and
     * therefore be a candidate for eviction. Encountering a closed BufferPool, the method
     * will silently return without further action.
     * 
     * @param resourceId The resourceId of the file in which the page to be unpinned can be found
     * @param pageNumber The page number of the page to be unpinned.
     */
    @Override
    public void unpinPage(int resourceId, int pageNumber) {
        if (this.closed) {
            return;
        }

        try {
            ResourceManager man = getResourceManager(resourceId);
            PageCache cache = this.pageCaches.get(man.getPageSize().ordinal());
            // All calls into a cache are synchronized on the cache object. The I-Thread takes the
            // same lock while adding loaded pages.
            synchronized (cache) {
                cache.unpinPage(resourceId, pageNumber);
            }
        } catch (BufferPoolException e) {
        } // resource not served by this buffer pool: nothing to unpin
    }

    /**
     * Prefetches the given page into our buffer pool.
     * 
     * @param resourceId The requested resource id of the file in which the requested page can be found
     * @param pageNumber The requested page number of the page to be returned.
     * @throws BufferPoolException Thrown if the buffer pool is closed or that the resource is not served by this BufferPool.
     */
    public void prefetchPage(int resourceId, int pageNumber) throws BufferPoolException {
        if (this.closed) {
            throw new BufferPoolException("Buffer pool is closed.");
        }

        ResourceManager man = getResourceManager(resourceId);
        PageCache cache = this.pageCaches.get(man.getPageSize().ordinal());
        prefetchPageRange(cache, resourceId, man, pageNumber, pageNumber);
    }

    /**
     * Tries to prefetch the given pages into our buffer pool.
     * 
     * @param resourceId The requested resource id of the file in which the requested page can be found
     * @param firstPage The number of the first page in the resource
     * @param lastPage The number of the last page in the resource
     * @throws BufferPoolException Thrown if the buffer pool is closed or if the resource is not served by this
     *         BufferPool.
     */
    @Override
    public void prefetchPages(int resourceId, int firstPage, int lastPage) throws BufferPoolException {
        if (this.closed) {
            throw new BufferPoolException("Buffer pool is closed.");
        }

        ResourceManager man = getResourceManager(resourceId);
        PageCache cache = this.pageCaches.get(man.getPageSize().ordinal());
        prefetchPageRange(cache, resourceId, man, firstPage, lastPage);
    }

    /**
     * Creates a new page in the given resource and pins it in the buffer pool. This is a synchronous call.
     * After a createNewPage a call to unpinPage is mandatory.
     * 
     * @param resourceId The requested resource id of the file in which the requested page can be found
     * @return The new page that has just been created, pinned at first.
     * @throws BufferPoolException Thrown if updating the buffer pool, on adding a new page did not work properly.
     * @throws java.io.IOException Thrown if an error in the resource manager occurred.
     */
    @Override
    public CacheableData createNewPageAndPin(int resourceId) throws BufferPoolException, IOException {
        try {
            return createNewPage(resourceId, null, true);
        } catch (PageFormatException e) {
            // should NOT occur, because no type information is passed
            throw new BufferPoolException(e.getMessage(), e);
        }
    }

    /**
     * Creates a new page in the given resource, using the given type, and pins it in the buffer pool. This is a
     * synchronous call. After a call to createNewPage a call to unpinPage is mandatory.
     * 
     * @param resourceId The requested resource id of the file in which the requested page can be found
     * @param type The type of the new page when it will be formated.
     * @return The new page (type CacheableData), that has just been created and pinned.
     * @throws BufferPoolException Thrown if the buffer pool is closed, the resource is not served by it or the type
     *         does not fit the page.
     * @throws IOException Thrown if an error in the resource manager occurred.
     */
    @Override
    public CacheableData createNewPageAndPin(int resourceId, Enum<?> type) throws BufferPoolException, IOException {
        try {
            return createNewPage(resourceId, type, true);
        } catch (PageFormatException e) {
            throw new BufferPoolException(e.getMessage());
        }
    }

    /**
     * Synchronously loads a page from the ResourceManager with the help of the I/O thread,
     * if it is not already in memory. In case it is, the in-memory page is pinned and returned.
     * If the page is still waiting in the O-Queue to be written, it is taken from there.
     *
     * @param cache The page cache which holds the page.
     * @param resourceId The resource id of the file in which the requested page can be found
     * @param resourceManager The resource manager to read the page from in case it is not present in memory.
     * @param pageNumber The requested page number.
     * @param pin Not evaluated; the page is always pinned.
     * @return The page that has been loaded and pinned.
     * @throws BufferPoolException Thrown on updating the buffer pool.
     * @throws IOException Thrown in case of errors during the I/O operations.
     */
    private final CacheableData loadPageSync(PageCache cache, int resourceId, ResourceManager resourceManager, int pageNumber, boolean pin) throws BufferPoolException, IOException {
        QueueEntry.IQueueEntry loadEntry = null;
        QueueEntry.OQueueEntry writeEntry = null;
        // Lock order is always the cache first, then the monitor. The I-Thread takes them in the
        // same order, which keeps the two from deadlocking.
        synchronized (cache) {
            CacheableData page = cache.getPageAndPin(resourceId, pageNumber);
            // check present in cache
            if (page == null) {
                // check already has been dereferenced and still has a copy in the OQueue
                synchronized (monitor) {
                    if (!this.closed) {
                        // queue an entry in the I-Queue or reuse the one in the O-Queue
                        if ((writeEntry = this.oQueue.get(resourceId, pageNumber)) == null) {
                            loadEntry = this.iQueue.add(
                                    new QueueEntry.IQueueEntry(resourceId, pageNumber, resourceManager, cache, false));
                            // The pin count on the entry records how many synchronous requesters
                            // wait for it. The I-Thread pins the loaded page that many times.
                            loadEntry.increasePinning();
                        } else {
                            writeEntry.markForImmediateRefetch(true);
                        }
                        this.monitor.notifyAll();
                    } else {
                        throw new BufferPoolException("Buffer pool has been closed.");
                    }
                }
            } else {
                // return the already cached page
                return page;
            }
        }

        // Waiting happens outside the cache lock, because the I-Thread must take that lock to add
        // the loaded page.
        if (loadEntry != null) {
            // block on my i-queue entry
            synchronized (loadEntry) {
                while (!loadEntry.isCompleted() && !this.closed) {
                    try {
                        // A timed wait inside the loop means a missed notification delays the
                        // caller by at most syncLoadTimeout, 1000 ms by default, before completion
                        // and closed are checked again.
                        loadEntry.wait(this.syncLoadTimeout);
                    } catch (InterruptedException ignored) {
                    }
                }
            }

            if (this.closed) {
                throw new BufferPoolException("Buffer pool has been closed.");
            }

            // determine the result, now that we are done
            if (!loadEntry.isCompleted()) {
                // if it is not complete, the thread died
                throw new IOException("I/O thread died along the load request.");
            }

            if (loadEntry.getException() == null) {
                return loadEntry.getResultPage();
            } else {
                // The stored exception is rethrown with its own type where the method signature
                // allows it.
                Exception ex = loadEntry.getException();

                if (ex instanceof IOException)
                    throw (IOException) ex;
                if (ex instanceof BufferPoolException)
                    throw (BufferPoolException) ex;
                if (ex instanceof RuntimeException)
                    throw (RuntimeException) ex;
                else
                    // should not happen by Java Exceptions restrictions
                    throw new IllegalStateException(ex.getMessage());
            }

        } else if (writeEntry != null) {
            // The page returned below is the in-memory page held by the O-Queue entry, not a fresh
            // read.
            synchronized (writeEntry) {
                while (!writeEntry.isWritten() && !this.closed) {
                    try {
                        writeEntry.wait(this.syncLoadTimeout);
                    } catch (InterruptedException ignored) {
                    }
                }
            }

            if (this.closed) {
                throw new BufferPoolException("Buffer pool has been closed.");
            }

            if (!writeEntry.isWritten()) {
                // thread died
                throw new IOException("I/O thread died along the fetch request.");
            }
            if (writeEntry.getException() == null) {
                return writeEntry.getPage();
            } else {
                Exception ex = writeEntry.getException();
                if (ex instanceof IOException) {
                    throw (IOException) ex;
                } else if (ex instanceof BufferPoolException) {
                    throw (BufferPoolException) ex;
                } else if (ex instanceof RuntimeException) {
                    throw (RuntimeException) ex;
                } else {
                    // should not happen by Java Exceptions restrictions
                    throw new IllegalStateException(ex.getMessage());
                }
            }
        } else {
            throw new IllegalStateException("Unexpected branch reached in loadPageSync");
        }
    }

    /**
     * Prefetches a range of pages by handing them in to the I/O queue.
     *
     * @param cache The page cache which gets the new entries
     * @param resourceId The resources id of the page to be prefetched
     * @param resourceManager The resource manager that deals with the resource to be prefetched
     * @param from The first page that gets prefetched into the cache.
     * @param to The last page, that get prefetched into the cache.
     */
    private final void prefetchPageRange(PageCache cache, int resourceId, ResourceManager resourceManager, int from, int to) {
        // Prefetching neither pins nor waits. Entries are queued with the pin flag false, and the
        // range is inclusive, so from greater than to queues nothing.
        synchronized (cache) {
            for (int i = from; i <= to; i++) {
                // getPage is used rather than getPageAndPin, so checking for a page does not
                // change its pin count.
                if ((cache.getPage(resourceId, i)) == null) {
                    synchronized (monitor) {
                        // queue an entry in the I-Queue or reuse the one in the O-Queue
                        QueueEntry.OQueueEntry e = null;
                        if ((e = oQueue.get(resourceId, i)) == null) {
                            iQueue.add(new QueueEntry.IQueueEntry(resourceId, i, resourceManager, cache, false));
                        } else {
                            e.markForImmediateRefetch(false);
                        }
                        this.monitor.notifyAll();
                    }
                }
            }
        }
    }

    /**
     * This creates a new page and reserves the page ID for the current resource.
     * @param resourceID The resource on which the page should be created.
     * @param pageTypeInfo Format type of the page, or null for the default type.
     * @param pin Not evaluated; the page is always pinned.
     * @return The newly created page.
     * @throws BufferPoolException Thrown if instances has been closed on calling.
     * @throws IOException Thrown on constructing an empty page on calling ResourceManager in order to create a new page.
     * @throws PageFormatException Thrown if the provided typeInfo does not match the CacheableData implementation to be created.
     */
    private final CacheableData createNewPage(int resourceID, Enum<?> pageTypeInfo, boolean pin) throws BufferPoolException, IOException, PageFormatException {
        if (this.closed) {
            throw new BufferPoolException("Buffer pool is closed.");
        }
        // get the resource manager (must be registered)
        ResourceManager man = getResourceManager(resourceID);

        PageCache cache = this.pageCaches.get(man.getPageSize().ordinal());
        LinkedList<byte[]> bufList = this.ioBuffers.get(man.getPageSize().ordinal());
        byte[] buf;
        // A free I/O buffer of the resource's page size is needed before a page can be reserved.
        synchronized (bufList) {
            // Blocks while the pool is empty. Buffers come back from handleEvictedCacheEntry and
            // the I-Thread, and closeBufferPool ends the wait. The one-second timed wait re-checks
            // even without a notification.
            while (bufList.isEmpty() && !this.closed) {
                try {
                    bufList.wait(1000L);
                } catch (InterruptedException e) {
                }
            }
            if (!this.closed) {
                // Taking from the end means a LinkedList removal does not have to walk the list.
                buf = bufList.remove(bufList.size() - 1);
            } else {
                throw new BufferPoolException("Buffer Pool was closed while providing a new page.");
            }
        }

        try {
            // actually create the page
            CacheableData page;
            if (pageTypeInfo != null) {
                page = man.reserveNewPage(buf, pageTypeInfo);
            } else {
                page = man.reserveNewPage(buf);
            }

            EvictedCacheEntry toBeHandled;
            synchronized (cache) {
                try {
                    toBeHandled = cache.addPageAndPin(page, resourceID);
                } catch (CachePinnedException e) {
                    // only force all pages to be unpinned if everything else fails
                    toBeHandled = this.unpinAndAdd(cache, page, resourceID, true);
                }
            }

            // Eviction is handled after the cache lock is released. It takes the monitor and a
            // buffer list lock of its own.
            handleEvictedCacheEntry(toBeHandled);
            return page;
        } catch (DuplicateCacheEntryException e) {
            // should NOT occur
            throw new InternalOperationFailure(
                    "Attempted to add an entry twice to the cache occurred for a newly created page.", true, e);
        } catch (IOException | PageFormatException e) {
            // no page was reserved, so the buffer goes back to the pool
            synchronized (bufList) {
                bufList.add(buf);
                bufList.notify();
            }
            throw e;
        }
    }

    /**
     * Forces all cached pages to be unpinned and adds the provided page.
     * Will be handled just like a normal add but will as well ensure that
     * either an exception is thrown or the add operation succeeded.
     *
     * @param cache The cache to be unpinned and into which the page should be added.
     * @param page Cache entry to add into the provided instances.
     * @param resourceId The resource id of the provided DataPage.
     * @param pin Flag whether to pin the added page.
     * @return The evicted cache entry instances as output of the PageCache.add operation.
     * @throws DuplicateCacheEntryException Thrown if the page is already contained in the cache.
     */
    protected final EvictedCacheEntry unpinAndAdd(PageCache cache, CacheableData page, Integer resourceId, boolean pin) throws DuplicateCacheEntryException {
        // Every pin in the cache is dropped here, not just the caller's, so other holders of
        // pinned pages lose their pins.
        logger.log(Level.WARNING, "Warning: cache has been completely pinned. Unpinning all pages to allow further operation.");

        EvictedCacheEntry toBeHandled;
        synchronized (cache) {
            // Unpinning and adding happen under one cache lock, so no other thread can pin a page
            // in between. That is why the add cannot report the cache as pinned.
            cache.unpinAllPages();
            try {
                toBeHandled = pin ? cache.addPageAndPin(page, resourceId) : cache.addPage(page, resourceId);
            } catch (CachePinnedException e) {
                // can not occur for cache
                throw new InternalOperationFailure("Cache reported pinned immediately after forced unpinning of all pages.", true, e);
            }
        }
        return toBeHandled;
    }

    /**
     * Handles an evicted cache entry. A modified page is handed to the O-Queue to be written to disk.
     * Otherwise an unmodified page is marked expired and the buffer is returned into the I/O buffers
     * of its page size.
     *
     * @param toBeHandled Information about the evicted page containing it's corresponding data buffer.
     */
    protected final void handleEvictedCacheEntry(EvictedCacheEntry toBeHandled) {
        try {
            CacheableData page = toBeHandled.getWrappingPage();
            if (page != null) {
                // actually write
                if (page.hasBeenModified()) {
                    // adding it to the OQueue
                    ResourceManager man = this.getResourceManager(toBeHandled.getResourceID());
                    // getResourceManager already throws for an unknown id. The lookup is repeated
                    // here under the map lock, and a null result ends in InternalOperationFailure.
                    synchronized (this.resourceManagers) {
                        man = this.resourceManagers.get(toBeHandled.getResourceID());
                    }
                    if (man == null) {
                        throw new InternalOperationFailure(
                                "Encountered a resource in the buffer pool that has no ResourceManager registered.",
                                true, null);
                    }
                    // use the monitor to notify the OThread
                    synchronized (this.monitor) {
                        // The evicted buffer goes with the O-Queue entry and is not returned to
                        // the I/O buffers here.
                        this.oQueue.add(new QueueEntry.OQueueEntry(toBeHandled.getResourceID(), toBeHandled.getPageNumber(),
                                man, toBeHandled.getBinaryPage(), page));
                        this.monitor.notifyAll();
                    }
                    return;
                } else {
                    // the page is unchanged, so its buffer can be reused
                    page.markExpired();
                }
            }

            // reusing
            byte[] buf = toBeHandled.getBinaryPage();
            // The buffer's length selects its pool, so a buffer always returns to the list of its
            // own page size. A length that matches no page size raises
            // UnsupportedPageSizeException.
            List<byte[]> bufList = this.ioBuffers.get(PageSize.getPageSize(buf.length).ordinal());
            synchronized (bufList) {
                bufList.add(buf);
                // Exactly one buffer was added, so waking a single waiter is enough.
                bufList.notify();
            }
        } catch (BufferPoolException | UnsupportedPageSizeException e) {
            throw new InternalOperationFailure("Buffer evicted from cache that does not match any valid page size.",
                    true, e);
        }
    }

    /**
     * Returns the resource manager registered for the provided resource ID.
     * 
     * @param resourceId The resource ID of the file on the disk in which all required data is stored.
     * @return The resource manager registered for the given resource ID.
     * @throws BufferPoolException Thrown if no manager is registered for the current resourceID.
     */
    private ResourceManager getResourceManager(int resourceId) throws BufferPoolException {
        // Only the map lookup runs under the lock; the null check afterwards needs no lock.
        ResourceManager man;
        synchronized (this.resourceManagers) {
            man = this.resourceManagers.get(resourceId);
        }
        if (man == null) {
            throw new BufferPoolException("Resource is not served from this buffer pool.");
        }
        return man;
    }
}
