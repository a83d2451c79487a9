package de.velsarex.dima.minidb.core;

/**
 * Arithmetic operations of a numeric field. add and divideBy change the receiver in place.
 *
 * @param <T> The type of the values that can be added.
 */
public interface ArithmeticType<T> {

	/** Creates a fresh zero of the receiver's type. */
	ArithmeticType<T> createZero();

	/** Adds the given value to this one, in place. */
	void add(T other);

	/** Divides this value by the given divisor, in place. */
	void divideBy(int divisor);

	/** Returns this value as a double. */
	double asDouble();
}
