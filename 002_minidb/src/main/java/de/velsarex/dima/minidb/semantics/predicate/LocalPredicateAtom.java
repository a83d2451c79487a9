/*
 * Holds a comparison of one column with a literal as three parts: the parsed predicate, the column
 * and the literal. Truth and selectivity are inherited from LocalPredicate, and toString prints
 * the column index, the operator and the literal.
 */
package de.velsarex.dima.minidb.semantics.predicate;

import de.velsarex.dima.minidb.core.DataField;
import de.velsarex.dima.minidb.parser.Predicate;
import de.velsarex.dima.minidb.semantics.Column;

/**
 * A column compared with a literal.
 */
public class LocalPredicateAtom extends LocalPredicate {

	private final Predicate parsedPredicate;

	private final Column column;

	private final DataField literal;

	public LocalPredicateAtom(Predicate parsedPredicate, Column column, DataField literal) {
		this.parsedPredicate = parsedPredicate;
		this.column = column;
		this.literal = literal;
	}

	public Predicate getParsedPredicate() {
		return this.parsedPredicate;
	}

	public Column getColumn() {
		return this.column;
	}

	public DataField getLiteral() {
		return this.literal;
	}

	@Override
	public String toString() {
		// Only the column index is printed, not its relation, so atoms on different relations can
		// print alike.
		return "column " + this.column.getColumnIndex() + " " + this.parsedPredicate.getOp() + " " + this.literal;
	}
}
