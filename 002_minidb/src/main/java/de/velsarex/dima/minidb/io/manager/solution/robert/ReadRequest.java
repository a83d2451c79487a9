package de.velsarex.dima.minidb.io.manager.solution.robert;

import de.velsarex.dima.minidb.io.cache.CacheableData;

/**
 * 
 * Represents a read request that is to be executed by the @see ReaderThread.
 *
 */
public class ReadRequest extends Request {
	
	// the page number which should be fetched
	private int pageNumber;
	
	// refence to the page buffer to fill in
	private byte[] buffer;
	
	// the page is stored in the CacheableData object
	private CacheableData cacheableData;
	
	// true if the request is a prefetch request, false otherwise
	private boolean prefetch = false;
	
	/**
	 * Constructor
	 * @param resource the resource where the page is located
	 * @param pageNumber the page number
	 * @param buffer a ref to the buffer to fill in with the page
	 * @param prefetchRequest true if the request is a prefetch request, false otherwise
	 */
	public ReadRequest(ResourceHandle resource, int pageNumber, byte[] buffer, boolean prefetchRequest) {
		// The buffer is kept by reference, and the reader thread fills this same array in place.
		this.pageNumber = pageNumber;
		this.buffer = buffer;
		this.prefetch = prefetchRequest;
		this.setResource(resource);
	}
	
	public byte[] getBuffer() {
		return buffer;
	}

	public boolean isPrefetchRequest() {
		return this.prefetch;
	}
	
	public CacheableData getData() {
		return cacheableData;
	}
	
	public int getPageNumber() {
		return pageNumber;
	}

	/**
	 * Set by the reader thread before it marks the request done, so a woken waiter finds the data
	 * already here.
	 */
	public void setCacheableData(CacheableData cacheableData) {
		this.cacheableData = cacheableData;
	}
	
	public void setPageNumber(int pageNumber) {
		this.pageNumber = pageNumber;
	}

	@Override
	public boolean equals(Object obj) {
		System.err.println("CMP here");
		// Two requests are equal if they have the same resource ID and page number. The buffer and
		// the prefetch flag are ignored.
		if (obj instanceof ReadRequest) {
			// check if the resource ID and the page id are the same id 
			if (((ReadRequest) obj).getResource().getResourceId() == this.getResource().getResourceId() &&
					((ReadRequest) obj).getPageNumber() == this.getPageNumber()) {

				return true;
			} 
		}

		return false;
	}

	@Override
	public int hashCode() {
		// same prime as in WriteRequest class
		int hashCode = 17;
		// This is the same formula as WriteRequest, so a read and a write for the same page get
		// the same hash. For resource 2 and page 5: 31 * (31 * 17 + 2) + 5 = 16404.
		hashCode = 31 * hashCode + this.getResource().getResourceId() ;
		hashCode = 31 * hashCode + this.getPageNumber();
		return hashCode;
	}
	
	@Override
	public String toString() {
		return "ReadRequest: resourceID: " + this.getResource().getResourceId() + ", pageId " + this.getPageNumber() + ", isDone " + this.isRequestDone();
	}

}
