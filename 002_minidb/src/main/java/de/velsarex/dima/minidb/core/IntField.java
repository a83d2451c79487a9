/*
 * Wraps a 32-bit integer as a field of four big-endian bytes, with Integer.MIN_VALUE as NULL. RID
 * reuses the static encode and decode helpers for its two indexes. Arithmetic and comparison read
 * the other operand through asDouble, so any ArithmeticType can be compared with or added to it.
 */
package de.velsarex.dima.minidb.core;

/**
 * A 32 bit integer. The NULL value is stored as the smallest int.
 */
public class IntField extends DataField implements ArithmeticType<DataField> {

	static final int NULL = Integer.MIN_VALUE;

	private int value;

	public IntField(int value) {
		this.value = value;
	}

	public int getValue() {
		return this.value;
	}

	@Override
	public DataType getBasicType() {
		return DataType.INT;
	}

	@Override
	public boolean isNULL() {
		return this.value == NULL;
	}

	@Override
	public int getNumberOfBytes() {
		return 4;
	}

	@Override
	public void encodeBinary(byte[] buffer, int offset) {
		encode(buffer, offset, this.value);
	}

	/** Writes an int in its four-byte binary form; pages use it for their header numbers too. */
	public static void encode(byte[] buffer, int offset, int value) {
		for (int i = 0; i < 4; i++) {
			buffer[offset + i] = (byte) (value >>> (24 - 8 * i));
		}
	}

	/** Reads an int from its four-byte binary form. */
	public static int decode(byte[] buffer, int offset) {
		int v = 0;
		for (int i = 0; i < 4; i++) {
			// Each step shifts in the next byte; bytes 0x00 0x00 0x01 0x02 give 258.
			v = (v << 8) | (buffer[offset + i] & 0xff);
		}
		return v;
	}

	@Override
	public int compareTo(DataField other) {
		if (isNULL() || other.isNULL()) {
			return Boolean.compare(isNULL(), other.isNULL());
		}
		// Comparing as doubles lets an IntField be ordered against a BigIntField; 5 against
		// BigIntField 7 gives -1.
		return Double.compare(asDouble(), ((ArithmeticType<?>) other).asDouble());
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof IntField && ((IntField) o).value == this.value;
	}

	@Override
	public int hashCode() {
		return this.value;
	}

	@Override
	public String toString() {
		return isNULL() ? "NULL" : String.valueOf(this.value);
	}

	@Override
	public ArithmeticType<DataField> createZero() {
		return new IntField(0);
	}

	@Override
	public void add(DataField other) {
		// The other value is truncated to int before adding; adding BigIntField 3 to 4 leaves 7.
		this.value += (int) ((ArithmeticType<?>) other).asDouble();
	}

	@Override
	public void divideBy(int divisor) {
		this.value /= divisor;
	}

	@Override
	public double asDouble() {
		return this.value;
	}
}
