/*
 * Identifies a stored tuple by page index and slot index, written as two four-byte ints through
 * IntField's helpers for eight bytes in all. It never reports NULL, has no data type, and orders
 * by page first, then by slot.
 */
package de.velsarex.dima.minidb.core;

/**
 * A record identifier: the table page and the tuple's slot on that page.
 */
public class RID extends DataField {

	private final int pageIndex;

	private final int tupleIndex;

	public RID(int pageIndex, int tupleIndex) {
		this.pageIndex = pageIndex;
		this.tupleIndex = tupleIndex;
	}

	public int getPageIndex() {
		return this.pageIndex;
	}

	public int getTupleIndex() {
		return this.tupleIndex;
	}

	/** A RID has no SQL type. */
	@Override
	public DataType getBasicType() {
		return null;
	}

	@Override
	public boolean isNULL() {
		return false;
	}

	@Override
	public int getNumberOfBytes() {
		return 8;
	}

	@Override
	public void encodeBinary(byte[] buffer, int offset) {
		IntField.encode(buffer, offset, this.pageIndex);
		IntField.encode(buffer, offset + 4, this.tupleIndex);
	}

	public static RID decode(byte[] buffer, int offset) {
		return new RID(IntField.decode(buffer, offset), IntField.decode(buffer, offset + 4));
	}

	@Override
	public int compareTo(DataField other) {
		RID o = (RID) other;
		// The page decides first: (2,9) sorts before (3,0); the slot only breaks ties on the same
		// page.
		return this.pageIndex != o.pageIndex ? Integer.compare(this.pageIndex, o.pageIndex)
				: Integer.compare(this.tupleIndex, o.tupleIndex);
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof RID && compareTo((RID) o) == 0;
	}

	@Override
	public int hashCode() {
		// RIDs that agree on both indexes, and so are equal, always get the same hash.
		return 31 * this.pageIndex + this.tupleIndex;
	}

	@Override
	public String toString() {
		return "(" + this.pageIndex + "," + this.tupleIndex + ")";
	}
}
