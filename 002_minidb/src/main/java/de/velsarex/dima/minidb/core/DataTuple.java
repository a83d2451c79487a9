package de.velsarex.dima.minidb.core;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;

import org.apache.hadoop.io.WritableComparable;

/**
 * A row of fields. It is a Hadoop writable, so that tuples can be map output keys and values.
 */
public class DataTuple implements WritableComparable<DataTuple> {

	/** The tag of a RID in the writable form; the data types are tagged by their ordinal. */
	private static final byte RID_TAG = -1;

	private DataField[] fields;

	/** An empty tuple, for Hadoop to fill through readFields. */
	public DataTuple() {
		// Hadoop needs a no-argument constructor. readFields replaces the empty array.
		this(0);
	}

	public DataTuple(int numFields) {
		this.fields = new DataField[numFields];
	}

	/**
	 * The array is kept by reference, so later changes to it show in this tuple.
	 */
	public DataTuple(DataField[] fields) {
		this.fields = fields;
	}

	public int getNumberOfFields() {
		return this.fields.length;
	}

	public DataField getField(int pos) {
		return this.fields[pos];
	}

	public void assignDataField(DataField field, int pos) {
		this.fields[pos] = field;
	}

	@Override
	public void write(DataOutput out) throws IOException {
		// Layout: the field count, then for each field a tag byte and its bytes. A tuple of one
		// INT takes 4 + 1 + 4 = 9 bytes.
		out.writeInt(this.fields.length);
		// One 8-byte buffer fits every field, since the largest, BIGINT and RID, take 8 bytes.
		byte[] buffer = new byte[8];
		for (DataField field : this.fields) {
			// Data types are tagged by ordinal, so reordering DataType changes what written tuples
			// decode to. A RID needs its own tag because getBasicType returns null for it.
			out.writeByte(field instanceof RID ? RID_TAG : field.getBasicType().ordinal());
			field.encodeBinary(buffer, 0);
			out.write(buffer, 0, field.getNumberOfBytes());
		}
	}

	@Override
	public void readFields(DataInput in) throws IOException {
		this.fields = new DataField[in.readInt()];
		byte[] buffer = new byte[8];
		for (int i = 0; i < this.fields.length; i++) {
			byte tag = in.readByte();
			// Reads exactly the bytes of that field type, so the stream stays aligned on the next
			// tag.
			in.readFully(buffer, 0, tag == RID_TAG ? 8 : DataType.values()[tag].getNumberOfBytes());
			this.fields[i] = tag == RID_TAG ? RID.decode(buffer, 0) : DataType.values()[tag].getFromBinary(buffer, 0);
		}
	}

	@Override
	public int compareTo(DataTuple other) {
		// Compares field by field. When one tuple is a prefix of the other, the shorter one sorts
		// first.
		for (int i = 0; i < Math.min(this.fields.length, other.fields.length); i++) {
			int c = this.fields[i].compareTo(other.fields[i]);
			if (c != 0) {
				return c;
			}
		}
		return Integer.compare(this.fields.length, other.fields.length);
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof DataTuple && Arrays.equals(this.fields, ((DataTuple) o).fields);
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(this.fields);
	}

	@Override
	public String toString() {
		return Arrays.toString(this.fields);
	}
}
