package de.velsarex.dima.minidb.io.manager.solution.robert;

import de.velsarex.dima.minidb.io.cache.CacheableData;

/**
 * 
 * Represents a write request that is to be executed by the @see WriterThread.
 * Pages that are waiting to be written are packed up into these WriteRequest objects
 * which are then put into a queue. The writer thread is responsible for writing the pages.
 * 
 */
public class WriteRequest extends Request {

	// the binary representation of the page
	private byte[] binaryPage;

	// the cacheable data 
	private CacheableData cacheableData;

	/**
	 * 
	 * Constructor.
	 * @param resource the file id that this page is located
	 * @param binaryPage byte array representation of the page
	 * @param cacheableData The CachealbeData object, import to identify the page
	 */
	public WriteRequest(ResourceHandle resource, byte[] binaryPage, CacheableData cacheableData) {
		// The page number is not stored separately; it is read from cacheableData. That object
		// must therefore be non-null for equals, hashCode and toString.
		this.binaryPage = binaryPage;
		this.cacheableData = cacheableData;
		this.setResource(resource);
	}

	public byte[] getBinaryPage() {
		return binaryPage;
	}

	public CacheableData getCacheableData() {
		return this.cacheableData;
	}

	@Override
	public boolean equals(Object obj) {
		// Two write requests are equal if they have the same resource ID and the same page number
		// from their cacheable data.
		if (obj instanceof WriteRequest) {
			WriteRequest wr = (WriteRequest) obj;
			// check if the resource ID and the page id are the same id 
			if (wr.getResource().getResourceId() == this.getResource().getResourceId() &&
					wr.getCacheableData().getPageNumber() == this.getCacheableData().getPageNumber()) {
				return true;
			} 
		} else if (obj instanceof ReadRequest) {
			// A ReadRequest for the same resource and page also counts as equal. The reader thread
			// relies on this to find a pending write for the page it needs.
			ReadRequest rr = (ReadRequest) obj;

			// check if the resource ID and the page id are the same id 
			if (rr.getResource().getResourceId() == this.getResource().getResourceId() &&
					rr.getPageNumber() == this.getCacheableData().getPageNumber()) {
				return true;
			} 
		}

		return false;
	}

	@Override
	public int hashCode() {
		// This matches ReadRequest.hashCode, so equal read and write requests also hash alike.
		int hashCode = 17;
		hashCode = 31 * hashCode + this.getResource().getResourceId() ;
		hashCode = 31 * hashCode + this.getCacheableData().getPageNumber();
		return hashCode;
	}
	
	@Override
	public String toString() {
		return "WriteRequest: resourceID: " + this.getResource().getResourceId() + ", pageId " + this.cacheableData.getPageNumber()+ ", isDone " + this.isRequestDone();
	}

}
