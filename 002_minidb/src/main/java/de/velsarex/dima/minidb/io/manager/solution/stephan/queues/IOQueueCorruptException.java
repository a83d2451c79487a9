package de.velsarex.dima.minidb.io.manager.solution.stephan.queues;

/**
 * Exception indicating that a queue's internal state is corrupted. It can be thrown by the queue
 * implementation in case an invariant is violated.
 * 
 */
public class IOQueueCorruptException extends RuntimeException
{
    private static final long serialVersionUID = 3897808467970369618L;
    
    private IOQueue<?> queue;
    
    /**
     * Creates an exception indicating that the queue is corrupted.
     * 
     * @param queue The corrupted queue.
     */
    public IOQueueCorruptException(IOQueue<?> queue) 
    {
        super();
        // The queue is kept so that a handler can inspect or drop the corrupted instance.
        this.queue = queue;
    }
    
    /**
     * Creates an exception indicating that the queue is corrupted.
     * 
     * @param queue The corrupted queue.
     * @param message The message indicating the nature of the corruption.
     */
    public IOQueueCorruptException(IOQueue<?> queue, String message) 
    {
        // The message tells which invariant was violated.
        super(message);
        this.queue = queue;
    }
    
    /**
     * Gets the corrupted queue.
     * 
     * @return The corrupted queue.
     */
    public IOQueue<?> getCorruptedQueue()
    {
        return this.queue;
    }    
}
