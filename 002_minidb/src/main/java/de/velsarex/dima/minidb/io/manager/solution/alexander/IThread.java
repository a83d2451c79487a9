package de.velsarex.dima.minidb.io.manager.solution.alexander;

import de.velsarex.dima.minidb.core.InternalOperationFailure;
import de.velsarex.dima.minidb.io.cache.CachePinnedException;
import de.velsarex.dima.minidb.io.cache.CacheableData;
import de.velsarex.dima.minidb.io.cache.DuplicateCacheEntryException;
import de.velsarex.dima.minidb.io.cache.EvictedCacheEntry;
import de.velsarex.dima.minidb.io.cache.PageCache;
import de.velsarex.dima.minidb.io.manager.ResourceManager;
import de.velsarex.dima.minidb.io.manager.solution.alexander.queues.QueueEntry;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.logging.Level;

/**
 * I-Thread implementation that is used to load pages from ResourceManager instances into the caches of the
 * buffer pool.
 * <t>
 * The thread will synchronously lock on the BufferPoolManagers monitor instance, thus pulling the corresponding input
 * information for the provided I/O request. Afterwards, the thread itself will process this request and set the
 * corresponding result or exception information into the IQueueEntry.
 * </t>
 */
public class IThread extends Thread {
    private BufferPoolManagerImpl bufferPoolManager;
    public IThread(BufferPoolManagerImpl bufferPoolManager) {
        super();
        // As a daemon thread, it does not keep the JVM running if the pool is never closed.
        this.setDaemon(true);
        this.bufferPoolManager = bufferPoolManager;
    }


    /**
     * Runs this thread loading the next fetch requests from the I-Queue until the corresponding BufferPoolManager has been closed.
     * Consecutive requests are combined and delegated to the ResourceManager as one bulk read.
     * <br>
     * The loaded pages are added to the cache and the waiting requesters are notified.
     */
    @Override
    public void run() {
        // take fewer entries than buffers exist, so some buffers stay free for other requests
        ArrayList<QueueEntry.IQueueEntry> entries = new ArrayList<>(this.bufferPoolManager.numIOBuffersPerPageSize - 4);
        ArrayList<byte[]> buffers = new ArrayList<byte[]>(this.bufferPoolManager.numIOBuffersPerPageSize - 4);

        while (!this.bufferPoolManager.closed) {
            entries.clear();
            buffers.clear();

            synchronized (this.bufferPoolManager.monitor) {
                // Entries are only peeked and stay in the I-Queue until removeAll below, after
                // their pages are in the cache.
                this.bufferPoolManager.iQueue.peekConsecutiveEntries(entries, this.bufferPoolManager.numIOBuffersPerPageSize - 4);
            }
            if (this.bufferPoolManager.closed) {
                return;
            }

            // process the request
            if (entries.size() > 0) {
                // retrieve the execution information
                ResourceManager man = entries.get(0).getResourceManager();
                // All peeked entries share the first entry's resource manager, so they use one
                // cache and one buffer list.
                PageCache cache = this.bufferPoolManager.pageCaches.get(man.getPageSize().ordinal());
                LinkedList<byte[]> bufList = this.bufferPoolManager.ioBuffers.get(man.getPageSize().ordinal());

                // retrieve the memory information
                synchronized (bufList) {
                    // Takes up to entries.size() buffers from the end of the list. For example, with 10
                    // free buffers and 4 requests, start is 6 and indices 9 down to 6 are removed.
                    int start = bufList.size() - entries.size();
                    if (start < 0) {
                        start = 0;
                    }
                    for (int i = bufList.size() - 1; i >= start; i--) {
                        buffers.add(bufList.remove(i));
                    }
                }
                while (entries.size() - buffers.size() > 0 && !this.bufferPoolManager.closed) {
                    // still need some buffers: wait until some are returned
                    synchronized (this.bufferPoolManager.monitor) {
                        // Returned buffers notify the list, not the monitor. This wait therefore
                        // relies on its timeout, waitForBuffersTimeout, or on other notifications
                        // of the monitor. closeBufferPool notifies the monitor, and the wait
                        // ends once the pool is closed.
                        while (bufList.size() == 0 && !this.bufferPoolManager.closed) {
                            try {
                                this.bufferPoolManager.monitor.wait(this.bufferPoolManager.waitForBuffersTimeout);
                            } catch (InterruptedException e) {
                            }
                        }
                    }
                    // get more elements for bulking
                    synchronized (bufList) {
                        int start = bufList.size() - (entries.size() - buffers.size());
                        if (start < 0) {
                            start = 0;
                        }
                        for (int i = bufList.size() - 1; i >= start; i--) {
                            buffers.add(bufList.remove(i));
                        }
                    }
                }

                // load the page
                if (!this.bufferPoolManager.closed) {
                    byte[][] buf = new byte[entries.size()][];
                    // One bulk read starts at the first entry's page number, so buf[i] and
                    // entries.get(i) refer to page fetchFromPage + i. This only holds because the
                    // entries are consecutive.
                    int fetchFromPage = entries.get(0).getPageNumber();
                    for (int i = 0; i < buf.length; i++) {
                        buf[i] = buffers.get(i);
                    }

                    CacheableData[] pages;
                    try {
                        pages = man.readPagesFromResource(buf, fetchFromPage);
                        for (int i = 0; i < buf.length; i++) {
                            entries.get(i).setResultPage(pages[i]);
                        }
                    } catch (IOException e) {
                        // wrap and set all page requests with an exception according information about an I-IO error
                        for (int i = 0; i < buf.length; i++) {
                            // A failed bulk read fails every request in it. loadPageSync then
                            // rethrows this RuntimeException to each waiter.
                            entries.get(i).setException(new RuntimeException("An IO error during bulk I/O containing this page occurred", e));
                        }
                    }

                    if (this.bufferPoolManager.closed) {
                        return;
                    }
                    synchronized (cache) {
                        for (int i = 0; i < buf.length; i++) {
                            if (this.bufferPoolManager.closed) {
                                return;
                            }
                            // add to cache
                            QueueEntry.IQueueEntry e = entries.get(i);
                            if (e.getException() == null) {

                                EvictedCacheEntry toBeHandled;
                                try {
                                    try {
                                        if (e.shouldPin()) {
                                            toBeHandled = cache.addPageAndPin(e.getResultPage(), e.getResourceId());

                                            // thread waiters: increase the pinning to
                                            // apply to the requested pinning in our PageCache
                                            for (int y = e.getPinning() - 1; y > 0; y--) {
                                                cache.getPageAndPin(e.getResourceId(), e.getPageNumber());
                                            }
                                        } else {
                                            toBeHandled = cache.addPage(e.getResultPage(), e.getResourceId());
                                        }
                                    } catch (CachePinnedException ex) {
                                        // only force all pages to be unpinned if everything else fails
                                        toBeHandled = this.bufferPoolManager.unpinAndAdd(cache, e.getResultPage(), e.getResourceId(), e.shouldPin());
                                    }
                                    // Completion is set only after the page is in the cache, so a
                                    // woken requester always finds its result.
                                    e.setCompleted();
                                } catch (DuplicateCacheEntryException ex) { // should NOT occur
                                    throw new InternalOperationFailure(
                                            "Attempted to add an entry to the cache that was already contained.", true,
                                            ex);
                                }
                                synchronized (e) {
                                    e.notifyAll();
                                }

                                this.bufferPoolManager.handleEvictedCacheEntry(toBeHandled);
                            } else {
                                e.setCompleted();
                                synchronized (e) {
                                    e.notifyAll();
                                }

                                // set back buffers
                                synchronized (bufList) {
                                    // The buffer of a failed load is returned to the pool, because
                                    // no page holds it.
                                    bufList.add(buffers.get(i));
                                    bufList.notify();
                                }

                                if (this.bufferPoolManager.logger != null) {
                                    String msg = String.format("Page [%d, %d] could not be loaded.",
                                            e.getResourceId(), e.getPageNumber());
                                    this.bufferPoolManager.logger.log(Level.WARNING, msg, e.getException());
                                }
                            }
                        }
                        if (this.bufferPoolManager.closed) {
                            return;
                        }

                        // remove those entries from the I-Queue
                        synchronized (this.bufferPoolManager.monitor) {
                            // Removal happens under the monitor while the cache lock is still
                            // held, in the same cache-then-monitor order as loadPageSync.
                            this.bufferPoolManager.iQueue.removeAll(entries);
                        }
                    }
                } else {
                    return;
                }

            }
            // wait before looking for new work
            try {
                // The thread sleeps after every round, including rounds that did work.
                Thread.sleep(this.bufferPoolManager.threadSleepTimeout);
            } catch (InterruptedException e) {
            }
        }
    }
}
