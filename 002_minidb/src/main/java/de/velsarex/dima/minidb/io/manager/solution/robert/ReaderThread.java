package de.velsarex.dima.minidb.io.manager.solution.robert;

import de.velsarex.dima.minidb.io.cache.CacheableData;
import de.velsarex.dima.minidb.io.cache.PageCache;
import de.velsarex.dima.minidb.io.manager.BufferPoolException;
import de.velsarex.dima.minidb.io.manager.ResourceManager;

import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * 
 * Reader thread used for fetching pages.
 *
 */
public class ReaderThread extends Thread {

	// contains the pages that need to be fetched
	private LinkedList<ReadRequest> requests;

	// running status of the reader thread; true from the start, so that a shutdown before run is
	// not lost
	private volatile boolean running = true;
	
	// buffer pool manager reference used for getting the ref to the write request queue and add the prefetched page to the cache
	private BufferPoolManagerImpl bufferPoolManager;


	/**
	 * Constructor
	 * @param readRequestQueue read request queue
	 * @param bufferPoolManager buffer pool manager reference
	 */
	public ReaderThread(LinkedList<ReadRequest> readRequestQueue, BufferPoolManagerImpl bufferPoolManager) {
		// The queue passed in is shared with the enqueuing side and doubles as the lock this
		// thread waits on.
		super("BPM-ReaderThread");
		this.requests = readRequestQueue;
		this.bufferPoolManager = bufferPoolManager;
	}

	@Override
	public void run() {
		// The write queue is fetched once. It also serves as the lock held while it is searched
		// for a pending write.
		ConcurrentLinkedQueue<WriteRequest> writeRequestsQueue = bufferPoolManager.getWriteRequestsQueue();


		for (;;) {
			if (!this.running) {
				break;
			}

			// The request list is held only to take a request: threads that add requests may hold a
			// page cache, which finishRequest needs.
			for (ReadRequest readRequest; (readRequest = nextRequest()) != null;) {

				// The request's monitor must be held because finishRequest calls notifyAll on
				// it. It also orders the data and done writes before any waiter reads them.
				synchronized (readRequest) {

					boolean getLatestDataFromWriter = false;
					// check if someone wants to write the page at the moment
					synchronized (writeRequestsQueue) {
						if (writeRequestsQueue.contains(readRequest)) {
							// we can get the latest data of the page passed by the writer
							Iterator<WriteRequest> wrIt = writeRequestsQueue.iterator();

							while (wrIt.hasNext()) {
								WriteRequest writeRequest = wrIt.next();
								// WriteRequest.equals accepts a ReadRequest with the same
								// resource ID and page number. A queued write holds newer data
								// than the resource, so that data is handed over instead of
								// reading.
								if (writeRequest.equals(readRequest)) {
									// set data and finish request. mark as cached
									readRequest.setCacheableData(writeRequest.getCacheableData());
									readRequest.setIsDone();

									finishRequest(readRequest);
									getLatestDataFromWriter = true;
									break;

								}
							}
						}

					}

					if (getLatestDataFromWriter) {
						// stop draining; the remaining requests are handled in the next round
						break;
					}

					// we need to fetch the page from our ResourceManager
					ResourceManager resourceManager = readRequest.getResource().getResourceManager();
					try {
						// The page is read into the request's own buffer.
						CacheableData data = resourceManager.readPageFromResource(readRequest.getBuffer(), readRequest.getPageNumber());

						// success, set page as cached and set the CacheableData
						readRequest.setCacheableData(data);
						// Cleared so that an exception stored earlier on this request does not
						// outlive a successful read.
						readRequest.setException(null);

						// This check runs only when assertions are enabled.
						assert(readRequest.getPageNumber() == data.getPageNumber());
					} catch (IOException e) {
						// exception occured, mark as done and set the exception
						readRequest.setException(e);
						readRequest.setCacheableData(null);
					}

					// finish request, notify (or insert cache)
					readRequest.setIsDone();
					// Done is set before finishing so that waiters woken by notifyAll see the
					// completed state.
					finishRequest(readRequest);
				}
			}
			try {
				// we are done for now, wait for reentry
				synchronized (this.requests) {
					// Waits only if the list is still empty under the lock. Because shutdown
					// notifies under the same lock, its notify is not lost.
					if (this.requests.isEmpty()) {
						// wait for reentry, enter the while loop again
						this.requests.wait(); 
					}
				}
			} catch (InterruptedException e) {
				// An interrupt only restarts the loop, which re-checks running.
				System.err.println("ReaderThread: Got a notify to wake up again.");

			}
		}
	}

	/**
	 * Takes the next request off the list, or null if there is none.
	 */
	private ReadRequest nextRequest() {
		synchronized (this.requests) {
			return this.requests.poll();
		}
	}

	/**
	 * Finishes a requests.
	 * Adds the read page to the cache, pinned for the thread waiting on a request that is not a
	 * prefetch, and notifies all threads waiting on the request. A page that an earlier request has
	 * cached is handed out instead, and the buffer of a page that is not cached goes back.
	 * @param request
	 */
	private void finishRequest(ReadRequest request) {
		ResourceHandle resource = request.getResource();
		// Synchronizing on getPageCache() throws NullPointerException once the handle has released
		// its cache.
		PageCache cache = resource.getPageCache();
		synchronized (cache) {
			CacheableData cached = request.getData() == null ? null
					: cache.getPage(resource.getResourceId(), request.getPageNumber());
			try {
				if (request.getData() != null && cached == null) {
					// addToCache is synchronous
					bufferPoolManager.addToCache(cache, request.getData(), resource, null, !request.isPrefetchRequest());
				} else {
					bufferPoolManager.returnBuffer(resource, request.getBuffer());
					request.setCacheableData(cached == null || request.isPrefetchRequest() ? null
							: cache.getPageAndPin(resource.getResourceId(), request.getPageNumber()));
				}
			} catch (BufferPoolException e) {
				request.setException(e);
				request.setCacheableData(null);
				bufferPoolManager.returnBuffer(resource, request.getBuffer());
			}
		}
		// notify all threads waiting for this request
		request.notifyAll();
	}

	/**
	 * Running is cleared before the notify, so the woken loop exits at its next check. A drain
	 * already in progress completes first.
	 */
	public synchronized void shutdown() {
		this.running = false;
		synchronized (this.requests) {
			this.requests.notify();

		}
	}
}
