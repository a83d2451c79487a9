package de.velsarex.dima.minidb.io.index;

import de.velsarex.dima.minidb.catalogue.IndexSchema;
import de.velsarex.dima.minidb.core.DataField;

/**
 * An inner node of a B-tree index: k keys and k+1 child pages. Key p is the greatest key of the
 * subtree of child p; the last child has no key here. The buffer holds the key count, the child
 * page numbers and then the keys.
 */
public class BTreeInnerNodePage extends BTreeIndexPage {

	/**
	 * Follows the page type at offset 0 and the page number at offset 4.
	 */
	private static final int COUNT = 8;

	/**
	 * A child of an inner node: its page number, its slot in the node and the key to its right
	 * (null for the last child).
	 */
	public static class KeyPageNumberPosition {

		private final DataField key;

		private final int pageNumber;

		private final int position;

		public KeyPageNumberPosition(DataField key, int pageNumber, int position) {
			this.key = key;
			this.pageNumber = pageNumber;
			this.position = position;
		}

		public DataField getKey() {
			return this.key;
		}

		public int getPageNumber() {
			return this.pageNumber;
		}

		public int getPosition() {
			return this.position;
		}
	}

	public BTreeInnerNodePage(IndexSchema schema, byte[] buffer) {
		super(schema, buffer);
	}

	/** Formats the buffer as an empty inner node. */
	static BTreeInnerNodePage createEmpty(IndexSchema schema, byte[] buffer, int pageNumber) {
		BTreeInnerNodePage page = new BTreeInnerNodePage(schema, buffer);
		page.format(BTreeIndexPageType.INNER_NODE_PAGE, pageNumber);
		return page;
	}

	private int childOffset(int slot) {
		return IndexSchema.INNER_HEADER_BYTES + slot * 4;
	}

	private int keyOffset(int position) {
		// Room for fanOut+1 children is always reserved, so keys start at a fixed offset whatever
		// the key count.
		return childOffset(this.schema.getFanOut() + 1) + position * getKeyBytes();
	}

	public int getNumberOfKeys() {
		return getInt(COUNT);
	}

	public DataField getKey(int position) {
		return readKey(keyOffset(position));
	}

	public int getChildPageNumber(int slot) {
		return getInt(childOffset(slot));
	}

	/** Makes this empty node a root with one key between two children. */
	public void initRootState(DataField key, int leftPageNumber, int rightPageNumber) {
		writeKey(key, keyOffset(0));
		setInt(childOffset(0), leftPageNumber);
		setInt(childOffset(1), rightPageNumber);
		setInt(COUNT, 1);
	}

	/** The child a key belongs to: the first whose key is at least the given one, else the last. */
	public KeyPageNumberPosition getChildWithKeyAndPosition(DataField key) {
		int k = getNumberOfKeys();
		int p = 0;
		// With duplicate keys this stops at the leftmost child that may hold the key.
		while (p < k && getKey(p).compareTo(key) < 0) {
			p++;
		}
		// p == k: the key exceeds every key here, so it belongs to the last child, which has no
		// key.
		return new KeyPageNumberPosition(p < k ? getKey(p) : null, getChildPageNumber(p), p);
	}

	public int getChildPageForKey(DataField key) {
		return getChildWithKeyAndPosition(key).getPageNumber();
	}

	/** Replaces the key to the right of the child at the given slot. */
	public void setKey(DataField key, int position) {
		writeKey(key, keyOffset(position));
	}

	/**
	 * The child at the given slot was split: the key becomes its new greatest key, and the new
	 * page follows it. Returns false if the node is full.
	 */
	public boolean insertKeyPageNumberPairAtPosition(DataField key, int pageNumber, int position) {
		int k = getNumberOfKeys();
		// The key area holds fanOut keys, hence the node is full at k == fanOut.
		if (k >= this.schema.getFanOut()) {
			return false;
		}
		// E.g. k=2, position=0: keys 0,1 move to 1,2 and children 1,2 to 2,3; child 0 stays left
		// of the new key.
		move(keyOffset(position), keyOffset(position + 1), (k - position) * getKeyBytes());
		move(childOffset(position + 1), childOffset(position + 2), (k - position) * 4);
		writeKey(key, keyOffset(position));
		setInt(childOffset(position + 1), pageNumber);
		setInt(COUNT, k + 1);
		return true;
	}

	/**
	 * Moves the last count keys out of this node: the first of them is returned as the separator,
	 * the others and the children to their right go to the empty new page.
	 */
	public DataField moveLastToNewPage(BTreeInnerNodePage newPage, int count) {
		// E.g. k=4, count=2: key 2 is returned, key 3 and children 3 and 4 move to newPage; this
		// node keeps keys 0 and 1 and children 0 to 2.
		int k = getNumberOfKeys();
		int remaining = k - count;
		DataField separator = getKey(remaining);
		for (int i = remaining + 1; i < k; i++) {
			newPage.writeKey(getKey(i), newPage.keyOffset(i - remaining - 1));
		}
		for (int s = remaining + 1; s <= k; s++) {
			newPage.setInt(newPage.childOffset(s - remaining - 1), getChildPageNumber(s));
		}
		// The separator leaves both nodes, so the new page gets one key fewer than count.
		newPage.setInt(COUNT, count - 1);
		setInt(COUNT, remaining);
		return separator;
	}
}
