package de.velsarex.dima.minidb.io.index;

import java.util.Arrays;

import de.velsarex.dima.minidb.catalogue.IndexSchema;
import de.velsarex.dima.minidb.core.DataField;
import de.velsarex.dima.minidb.core.IntField;
import de.velsarex.dima.minidb.io.cache.BufferedPage;

/**
 * A page of a B-tree index. The buffer starts with the page type and the page number; all the
 * page's content lives in the buffer.
 */
public abstract class BTreeIndexPage extends BufferedPage {

	protected final IndexSchema schema;

	private final int keyBytes;

	protected BTreeIndexPage(IndexSchema schema, byte[] buffer) {
		super(buffer);
		this.schema = schema;
		// Keys are fixed-size, so every offset on a page follows from this width.
		this.keyBytes = schema.getKeyType().getNumberOfBytes();
	}

	/** Formats the buffer as an empty page of the given type and number. */
	protected void format(BTreeIndexPageType type, int pageNumber) {
		// Zeroing makes every count and flag of the new page start at 0.
		Arrays.fill(this.buffer, (byte) 0);
		setInt(0, type.ordinal());
		setInt(4, pageNumber);
	}

	/** Wraps a page read from an index file, as a leaf or inner node as its buffer says. */
	public static BTreeIndexPage wrap(IndexSchema schema, byte[] buffer) {
		// Any type other than the leaf's ordinal is read as an inner node.
		return IntField.decode(buffer, 0) == BTreeIndexPageType.LEAF_PAGE.ordinal() ? new BTreeLeafPage(schema, buffer)
				: new BTreeInnerNodePage(schema, buffer);
	}

	protected final int getInt(int offset) {
		return IntField.decode(this.buffer, offset);
	}

	/**
	 * Every write marks the page modified, so the changed buffer is written back.
	 */
	protected final void setInt(int offset, int v) {
		IntField.encode(this.buffer, offset, v);
		markModified();
	}

	protected final int getKeyBytes() {
		return this.keyBytes;
	}

	protected final DataField readKey(int offset) {
		return this.schema.getKeyType().getFromBinary(this.buffer, offset);
	}

	protected final void writeKey(DataField key, int offset) {
		key.encodeBinary(this.buffer, offset);
		markModified();
	}

	/** Moves count bytes within the buffer. */
	protected final void move(int from, int to, int count) {
		// System.arraycopy copies overlapping ranges correctly, so entries can shift either way in
		// place.
		System.arraycopy(this.buffer, from, this.buffer, to, count);
		markModified();
	}

	@Override
	public int getPageNumber() {
		return getInt(4);
	}
}
