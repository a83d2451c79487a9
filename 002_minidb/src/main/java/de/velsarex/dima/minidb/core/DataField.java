package de.velsarex.dima.minidb.core;

/**
 * A value of a tuple. Every field has a fixed number of bytes in its binary form.
 */
public abstract class DataField implements Comparable<DataField> {

	/** The type of this field. */
	public abstract DataType getBasicType();

	/** Whether this field is the NULL value of its type. */
	public abstract boolean isNULL();

	/** The number of bytes of the binary form. */
	public abstract int getNumberOfBytes();

	/** Writes the binary form of this field into the buffer at the given offset. */
	public abstract void encodeBinary(byte[] buffer, int offset);

	/** Compares by value; a NULL value sorts after every other value. */
	@Override
	public abstract int compareTo(DataField other);
}
