package de.velsarex.dima.minidb.io.manager.solution.stephan.queues;

import de.velsarex.dima.minidb.io.manager.ResourceManager;

/**
 * An entry in an I/O queue.
 * 
 */
public abstract class IOQueueEntry implements Comparable<IOQueueEntry>
{
	/**
	 * The resource manager for the resource this queue entry refers to.
	 */
	private ResourceManager resourceHandle;
	
	/**
	 * The ID of the resource.
	 */
	private Integer resource;
	
	/**
	 * The page number of the page on the resource.
	 */
	private int pageNumber;
	
	/**
	 * The exception that may have rendered this entry unfulfillable.
	 */
	private Exception exception;
	
	public IOQueueEntry(Integer resource, int pageNumber, ResourceManager resourceHandle)
	{
		this.resourceHandle = resourceHandle;
		this.resource = resource;
		this.pageNumber = pageNumber;
		this.exception = null;
	}
	
	public Integer getResource() 
	{
		return this.resource;
	}

	public int getPageNumber() 
	{
		return this.pageNumber;
	}

	public ResourceManager getResourceHandle() 
	{
		return this.resourceHandle;
	}
	
	public Exception getException() 
	{
		return this.exception;
	}

	public void setException(Exception exception) 
	{
		this.exception = exception;
	}
	
	@Override
	public int compareTo(IOQueueEntry e)
	{
		// Entries are ordered only within one resource; comparing entries of different resources
		// throws IllegalArgumentException.
		if (e.resource.equals(this.resource))
			return this.pageNumber - e.pageNumber;
		throw new IllegalArgumentException();
	}
	
	@Override
	public boolean equals(Object obj)
	{
		if (obj == null || !(obj instanceof IOQueueEntry))
			return false;
		
		final IOQueueEntry e = (IOQueueEntry) obj;
		
		// Equality uses only the resource and the page number, so two requests for the same page
		// count as duplicates regardless of type or handle.
		if (this.pageNumber == e.pageNumber && this.resource.equals(e.resource))
			return true;
		else
			return false;
	}
	
	@Override
	public int hashCode()
	{
		// Hashes the same two fields that equals compares, which keeps the hash consistent with
		// equals.
		return 31 * (31 + this.pageNumber) + this.resource.hashCode();
	}
}
