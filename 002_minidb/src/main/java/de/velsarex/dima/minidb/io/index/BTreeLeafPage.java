package de.velsarex.dima.minidb.io.index;

import de.velsarex.dima.minidb.catalogue.IndexSchema;
import de.velsarex.dima.minidb.core.DataField;
import de.velsarex.dima.minidb.core.RID;

/**
 * A leaf of a B-tree index: entries of a key and a RID, sorted by key, duplicates allowed. The
 * buffer holds the entry count, the next leaf's page number (-1 at the end of the chain), the flag
 * whether the last key continues on the next leaf, and the entries.
 */
public class BTreeLeafPage extends BTreeIndexPage {

	/**
	 * These header fields follow the page type at 0 and the page number at 4.
	 */
	private static final int COUNT = 8, NEXT = 12, CONTINUING = 16;

	public BTreeLeafPage(IndexSchema schema, byte[] buffer) {
		super(schema, buffer);
	}

	/** Formats the buffer as an empty leaf at the end of the chain. */
	static BTreeLeafPage createEmpty(IndexSchema schema, byte[] buffer, int pageNumber) {
		BTreeLeafPage page = new BTreeLeafPage(schema, buffer);
		page.format(BTreeIndexPageType.LEAF_PAGE, pageNumber);
		page.setNextLeafPageNumber(-1);
		return page;
	}

	private int entryBytes() {
		// Each entry is the key followed by the RID's 8 bytes.
		return getKeyBytes() + 8;
	}

	private int offset(int position) {
		return IndexSchema.LEAF_HEADER_BYTES + position * entryBytes();
	}

	public int getNumberOfEntries() {
		return getInt(COUNT);
	}

	public int getNextLeafPageNumber() {
		return getInt(NEXT);
	}

	public void setNextLeafPageNumber(int pageNumber) {
		setInt(NEXT, pageNumber);
	}

	public boolean isLastKeyContinuingOnNextPage() {
		return getInt(CONTINUING) != 0;
	}

	public void setLastKeyContinuingOnNextPage(boolean continuing) {
		setInt(CONTINUING, continuing ? 1 : 0);
	}

	public DataField getKey(int position) {
		return readKey(offset(position));
	}

	public RID getRidAtPosition(int position) {
		return RID.decode(this.buffer, offset(position) + getKeyBytes());
	}

	public DataField getFirstKey() {
		return getKey(0);
	}

	public DataField getLastKey() {
		return getKey(getNumberOfEntries() - 1);
	}

	/** The first position whose key is at least the given one; NULL keys sort last. */
	public int getPositionForKey(DataField key) {
		int n = getNumberOfEntries();
		int pos = 0;
		while (pos < n && getKey(pos).compareTo(key) < 0) {
			pos++;
		}
		return pos;
	}

	/** Inserts the entry behind the entries of equal keys; false if the page is full. */
	public boolean insertKeyRIDPair(DataField key, RID rid) {
		int n = getNumberOfEntries();
		if (n >= this.schema.getMaximalLeafEntries()) {
			return false;
		}
		int pos = n;
		// Scanning back only past greater keys puts the new entry after its equal keys, keeping
		// insertion order among duplicates.
		while (pos > 0 && getKey(pos - 1).compareTo(key) > 0) {
			pos--;
		}
		// The tail moves up one entry before the freed slot is overwritten.
		move(offset(pos), offset(pos + 1), (n - pos) * entryBytes());
		writeKey(key, offset(pos));
		rid.encodeBinary(this.buffer, offset(pos) + getKeyBytes());
		setInt(COUNT, n + 1);
		return true;
	}

	/** Removes the entry of the given key and RID; false if there is none on this page. */
	public boolean removeKeyRIDPair(DataField key, RID rid) {
		int n = getNumberOfEntries();
		// Only the run of equal keys is searched; equals must agree with compareTo for the entry
		// to be found.
		for (int pos = getPositionForKey(key); pos < n && getKey(pos).equals(key); pos++) {
			if (getRidAtPosition(pos).equals(rid)) {
				move(offset(pos + 1), offset(pos), (n - pos - 1) * entryBytes());
				setInt(COUNT, n - 1);
				return true;
			}
		}
		return false;
	}

	/** Moves the last count entries of the other page to the front of this one. */
	public void prependEntriesFromOtherPage(BTreeLeafPage other, int count) {
		int n = getNumberOfEntries();
		int otherN = other.getNumberOfEntries();
		// Own entries move first so the copy cannot overwrite them. E.g. n=3, count=2: they go to
		// positions 2 to 4, the other's last two to 0 and 1.
		move(offset(0), offset(count), n * entryBytes());
		System.arraycopy(other.buffer, other.offset(otherN - count), this.buffer, offset(0), count * entryBytes());
		setInt(COUNT, n + count);
		other.setInt(COUNT, otherN - count);
	}
}
