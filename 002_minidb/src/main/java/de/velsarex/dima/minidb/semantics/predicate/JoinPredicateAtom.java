/*
 * Compares a column of the left relation with a column of the right one under a parsed operator.
 * createSideSwitchedCopy mirrors the comparison so that either relation can stand on the left.
 * Equality and hashing use the operator and the identity of both columns, which lets
 * JoinPredicateConjunct find atoms with contains.
 */
package de.velsarex.dima.minidb.semantics.predicate;

import java.util.Objects;

import de.velsarex.dima.minidb.parser.Predicate;
import de.velsarex.dima.minidb.parser.Predicate.Operator;
import de.velsarex.dima.minidb.semantics.Column;

/**
 * A column of the left relation compared with a column of the right relation.
 */
public class JoinPredicateAtom extends JoinPredicate {

	private final Predicate parsedPredicate;

	private final Column leftHandColumn;

	private final Column rightHandColumn;

	public JoinPredicateAtom(Predicate parsedPredicate, Column leftHandColumn, Column rightHandColumn) {
		this.parsedPredicate = parsedPredicate;
		this.leftHandColumn = leftHandColumn;
		this.rightHandColumn = rightHandColumn;
	}

	public Predicate getParsedPredicate() {
		return this.parsedPredicate;
	}

	public Column getLeftHandColumn() {
		return this.leftHandColumn;
	}

	public Column getRightHandColumn() {
		return this.rightHandColumn;
	}

	@Override
	public JoinPredicateAtom createSideSwitchedCopy() {
		// Only order comparisons change direction: for example, a.x SMALLER b.y becomes b.y
		// GREATER a.x. Any other operator falls to default and is kept as it is.
		Operator op = this.parsedPredicate.getOp();
		switch (op) {
		case SMALLER: op = Operator.GREATER; break;
		case SMALLER_OR_EQUAL: op = Operator.GREATER_OR_EQUAL; break;
		case GREATER: op = Operator.SMALLER; break;
		case GREATER_OR_EQUAL: op = Operator.SMALLER_OR_EQUAL; break;
		default: break;
		}
		// The copy gets a fresh Predicate built from the operator alone, with the two columns
		// swapped.
		return new JoinPredicateAtom(new Predicate(op), this.rightHandColumn, this.leftHandColumn);
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof JoinPredicateAtom)) {
			return false;
		}
		JoinPredicateAtom other = (JoinPredicateAtom) o;
		// Column references are compared with ==, so atoms match only when they point at the very
		// same Column objects.
		return this.parsedPredicate.getOp() == other.parsedPredicate.getOp()
				&& this.leftHandColumn == other.leftHandColumn && this.rightHandColumn == other.rightHandColumn;
	}

	@Override
	public int hashCode() {
		return Objects.hash(this.parsedPredicate.getOp(), this.leftHandColumn, this.rightHandColumn);
	}
}
