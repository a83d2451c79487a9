/*
 * Holds a range condition on one column as a lower and an upper literal bound, with truth and
 * selectivity inherited from LocalPredicate; it only stores these parts and evaluates nothing
 * itself.
 */
package de.velsarex.dima.minidb.semantics.predicate;

import de.velsarex.dima.minidb.core.DataField;
import de.velsarex.dima.minidb.semantics.Column;

/**
 * A column between a lower and an upper literal.
 */
public class LocalPredicateBetween extends LocalPredicate {

	private final Column column;

	private final DataField lowerBoundLiteral;

	private final DataField upperBoundLiteral;

	public LocalPredicateBetween(Column column, DataField lowerBoundLiteral, DataField upperBoundLiteral) {
		this.column = column;
		this.lowerBoundLiteral = lowerBoundLiteral;
		this.upperBoundLiteral = upperBoundLiteral;
	}

	public Column getColumn() {
		return this.column;
	}

	public DataField getLowerBoundLiteral() {
		return this.lowerBoundLiteral;
	}

	public DataField getUpperBoundLiteral() {
		return this.upperBoundLiteral;
	}
}
