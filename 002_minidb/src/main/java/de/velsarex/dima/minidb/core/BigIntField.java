/*
 * Wraps a 64-bit integer as a field whose binary form is eight big-endian bytes, with
 * Long.MIN_VALUE standing for NULL. Comparison and addition accept this type or IntField, so
 * values of both integer types can be mixed; add and divideBy change the field in place.
 */
package de.velsarex.dima.minidb.core;

/**
 * A 64 bit integer. The NULL value is stored as the smallest long.
 */
public class BigIntField extends DataField implements ArithmeticType<DataField> {

	static final long NULL = Long.MIN_VALUE;

	private long value;

	public BigIntField(long value) {
		this.value = value;
	}

	public long getValue() {
		return this.value;
	}

	@Override
	public DataType getBasicType() {
		return DataType.BIGINT;
	}

	@Override
	public boolean isNULL() {
		return this.value == NULL;
	}

	@Override
	public int getNumberOfBytes() {
		return 8;
	}

	@Override
	public void encodeBinary(byte[] buffer, int offset) {
		for (int i = 0; i < 8; i++) {
			// Most significant byte first: i=0 takes bits 63..56, so 1 encodes as seven zero bytes
			// followed by 0x01.
			buffer[offset + i] = (byte) (this.value >>> (56 - 8 * i));
		}
	}

	static long decode(byte[] buffer, int offset) {
		long v = 0;
		for (int i = 0; i < 8; i++) {
			// Masking with 0xff stops sign extension of negative bytes; without it byte 0x80 would
			// fill the high bits with ones.
			v = (v << 8) | (buffer[offset + i] & 0xff);
		}
		return v;
	}

	@Override
	public int compareTo(DataField other) {
		if (isNULL() || other.isNULL()) {
			// NULL sorts last: a NULL receiver against a non-NULL gives compare(true,false)=1, and
			// two NULLs compare equal.
			return Boolean.compare(isNULL(), other.isNULL());
		}
		if (other instanceof BigIntField) {
			return Long.compare(this.value, ((BigIntField) other).value);
		}
		return Long.compare(this.value, ((IntField) other).getValue());
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof BigIntField && ((BigIntField) o).value == this.value;
	}

	@Override
	public int hashCode() {
		return Long.hashCode(this.value);
	}

	@Override
	public String toString() {
		return isNULL() ? "NULL" : String.valueOf(this.value);
	}

	@Override
	public ArithmeticType<DataField> createZero() {
		return new BigIntField(0);
	}

	@Override
	public void add(DataField other) {
		this.value += other instanceof BigIntField ? ((BigIntField) other).value : ((IntField) other).getValue();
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
