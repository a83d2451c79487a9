package de.velsarex.dima.minidb.io.manager.solution.robert;

import de.velsarex.dima.minidb.io.manager.ResourceManager;

import java.io.IOException;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * 
 * Writer thread used for writing pages.
 *
 */
public class WriterThread extends Thread {

	// contains the pages that need to be written
	private ConcurrentLinkedQueue<WriteRequest> queue;
	
	// defines if writer thread should keep running; true from the start, so that a shutdown before
	// run is not lost
	private volatile boolean running = true;
	
	// shutdownRequested = true means that a shutdown was requested.
	// the writer thread is still responsible for finishing the requests in its queue until it is empty
	private volatile boolean shutdownRequested = false;

	/**
	 * Constructor.
	 * @param writeRequestQueue	the write request queue containing the pages that need to be written
	 */
	public WriterThread(ConcurrentLinkedQueue<WriteRequest> writeRequestQueue) {
		// The shared queue is also the monitor this thread waits on and is notified through.
		super("WriterThread");
		this.queue = writeRequestQueue;

	}

	/**
	 * This is a draining shutdown. The flag is set under the queue lock and the thread is woken,
	 * and run exits only once the queue is empty.
	 */
	public synchronized void beginShutdown() {
		synchronized(this.queue) {
			this.shutdownRequested = true;
			this.queue.notify();
		}
	}
	
	@Override
	public void run() {
		while (this.running) {
			// check if we have requests to serve
			while (!queue.isEmpty()) {
				WriteRequest request = queue.poll();

				// Held so that notifyAll is legal and waiters see the done flag and exception
				// together.
				synchronized (request) {
					// get resource
					ResourceHandle resource = request.getResource();

					// write the page to its resource
					ResourceManager resourceManager = resource.getResourceManager();
					try {
						resourceManager.writePageToResource(request.getBinaryPage(), request.getCacheableData());
						
						// success
						request.setException(null);
					} catch (IOException e) {
						// mark as done and set the exception
						request.setException(e);
					}

					// set request as done and notify threads waiting for it
					request.setIsDone();
					// Done is set before notifyAll, so a woken waiter sees the request finished.
					request.notifyAll();
				}
			}

			// Once shutdown is requested the thread never waits again. It keeps draining until it
			// finds the queue empty.
			if (shutdownRequested) {
				if (queue.isEmpty()) {
					break;
				}
			} else {

				// we are done for now, wait for reentry
				try {
					synchronized (this.queue) {
						// Waits only if nothing is queued. beginShutdown and shutdown notify under
						// this same lock, so their notify cannot slip between this check and the
						// wait.
						if (queue.isEmpty()) {
							// check for requests
							this.queue.wait();  
						}
					}
				} catch (InterruptedException e) {
					// An interrupt just re-enters the loop.
					System.err.println("WriterThread: Got a notify to wake up again.");
				}
			}
		}
	}

	/**
	 * Unlike beginShutdown, this does not wait for the queue to empty. The loop stops at its next
	 * check of running.
	 */
	public synchronized void shutdown() {
		synchronized (this.queue) {

			this.running = false;
			this.queue.notify();
		}
	}
}
