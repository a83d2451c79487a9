package de.velsarex.dima.minidb.io.manager.solution.stephan;

/**
 * The I-thread of stephan's buffer pool.
 */
public class IThread extends Thread
{
	private final BufferPoolManagerImpl bufferPoolManager;

	public IThread(BufferPoolManagerImpl bufferPoolManager)
	{
		this.bufferPoolManager = bufferPoolManager;
	}
}
