package de.velsarex.dima.minidb.io.cache;

/**
 * A page whose content lives in its buffer. It tracks whether it was changed since it was created
 * or read, and whether it expired because the buffer pool took its buffer back.
 */
public abstract class BufferedPage implements CacheableData {

	protected final byte[] buffer;

	private boolean modified;

	private boolean expired;

	protected BufferedPage(byte[] buffer) {
		this.buffer = buffer;
	}

	/** Records a change of the buffer. */
	protected final void markModified() {
		// Only ever set; nothing here clears it.
		this.modified = true;
	}

	@Override
	public byte[] getBuffer() {
		return this.buffer;
	}

	@Override
	public boolean hasBeenModified() {
		return this.modified;
	}

	@Override
	public void markExpired() {
		// Once expired, a page stays expired, since nothing here resets the flag.
		this.expired = true;
	}

	@Override
	public boolean isExpired() {
		return this.expired;
	}
}
