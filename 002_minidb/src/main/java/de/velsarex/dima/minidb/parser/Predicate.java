package de.velsarex.dima.minidb.parser;

import de.velsarex.dima.minidb.core.DataField;

/**
 * A comparison of a query, reduced to its operator.
 */
public class Predicate {

	/**
	 * The comparison operators.
	 */
	public enum Operator {
		EQUAL, NOT_EQUAL, SMALLER, SMALLER_OR_EQUAL, GREATER, GREATER_OR_EQUAL;

		/** Compares the two values; a comparison with NULL is never true. */
		public boolean evaluate(DataField left, DataField right) {
			// NOT_EQUAL with NULL is also false, so NULL passes no comparison.
			if (left.isNULL() || right.isNULL()) {
				return false;
			}
			int c = left.compareTo(right);
			switch (this) {
			case EQUAL: return c == 0;
			case NOT_EQUAL: return c != 0;
			case SMALLER: return c < 0;
			case SMALLER_OR_EQUAL: return c <= 0;
			case GREATER: return c > 0;
			// Default handles GREATER_OR_EQUAL, the only constant left. Any new constant would
			// also land here.
			default: return c >= 0;
			}
		}
	}

	private final Operator op;

	public Predicate(Operator op) {
		this.op = op;
	}

	public Operator getOp() {
		return this.op;
	}
}
