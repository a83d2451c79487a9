package de.velsarex.dima.minidb.io.manager.solution.stephan;

/**
 * The O-thread of stephan's buffer pool.
 */
public class OThread extends Thread
{
	private final BufferPoolManagerImpl bufferPoolManager;

	public OThread(BufferPoolManagerImpl bufferPoolManager)
	{
		this.bufferPoolManager = bufferPoolManager;
	}
}
