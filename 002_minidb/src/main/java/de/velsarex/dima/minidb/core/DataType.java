package de.velsarex.dima.minidb.core;

/**
 * The data types of the database. Every field of a type has a fixed number of bytes in a page.
 */
public enum DataType {

	/**
	 * DataTuple writes the ordinal as a tag, so the order of these constants is part of the
	 * written format.
	 */
	INT(4),
	BIGINT(8);

	private final int numberOfBytes;

	private DataType(int numberOfBytes) {
		this.numberOfBytes = numberOfBytes;
	}

	/** The number of bytes a field of this type takes in a page. */
	public int getNumberOfBytes() {
		return this.numberOfBytes;
	}

	/** Both types are numeric. */
	public boolean isArithmeticType() {
		return true;
	}

	/** Returns a new NULL value of this type. */
	public DataField getNullValue() {
		// Returns a new object each time, because numeric fields change in place under add.
		return this == INT ? new IntField(IntField.NULL) : new BigIntField(BigIntField.NULL);
	}

	/** Reads a field of this type from its binary form at the given offset. */
	public DataField getFromBinary(byte[] buffer, int offset) {
		if (this == INT) {
			return new IntField(IntField.decode(buffer, offset));
		}
		return new BigIntField(BigIntField.decode(buffer, offset));
	}

	/** Exposes the arithmetic operations of a numeric field. */
	public static ArithmeticType<?> asArithmeticType(DataField field) {
		// Works for INT and BIGINT fields. A RID is no ArithmeticType and throws
		// ClassCastException.
		return (ArithmeticType<?>) field;
	}
}
