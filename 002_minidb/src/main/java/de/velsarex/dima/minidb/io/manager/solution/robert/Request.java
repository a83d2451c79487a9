package de.velsarex.dima.minidb.io.manager.solution.robert;

/**
 * 
 * Abstract Request class.
 * The resource indicates the location of the file while the done field indicates if the request has been processed yet.
 *
 */
public abstract class Request {

	// the resource where the page is located
	private ResourceHandle resource;

	// done shows us if a request has been processed already
	private boolean done = false;
	
	// if an exception occurs while fetching a page then it can be injected in a request using this field.
	// the requester (who has notified the  read/writer thread) can read it from here and act correspondingly.
	private Exception exception;

	/**
	 * Null means success. The reader and writer threads clear this field after a successful
	 * operation.
	 */
	public Exception getException() {
		return exception;
	}

	public ResourceHandle getResource() {
		return this.resource;
	}

	/**
	 * Done and the exception are plain fields. The worker threads set them while holding the
	 * request's monitor, so readers should hold it too.
	 */
	public boolean isRequestDone() {
		return this.done;
	}

	public void setException(Exception e) {
		this.exception = e; 
	}
	
	public void setIsDone() {
		this.done = true;
	}

	public void setResource(ResourceHandle resource) {
		this.resource = resource;
	}

}
