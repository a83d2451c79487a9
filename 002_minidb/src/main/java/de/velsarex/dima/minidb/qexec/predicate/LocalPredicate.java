/*
 * Evaluates a comparison of one tuple field with a fixed literal: the constructor fixes the column
 * position, the operator and the literal, and evaluate reads the field at that position and passes
 * it, together with the literal, to the operator. The getters expose the three parts without
 * changing them.
 */
package de.velsarex.dima.minidb.qexec.predicate;

import de.velsarex.dima.minidb.core.DataField;
import de.velsarex.dima.minidb.core.DataTuple;
import de.velsarex.dima.minidb.parser.Predicate.Operator;
import de.velsarex.dima.minidb.qexec.QueryExecutionException;

/**
 * A predicate on one tuple: the field at a position compared with a literal.
 */
public class LocalPredicate {

	private final int column;

	private final Operator operator;

	private final DataField literal;

	public LocalPredicate(int column, Operator operator, DataField literal) {
		this.column = column;
		this.operator = operator;
		this.literal = literal;
	}

	public int getColumn() {
		return this.column;
	}

	public Operator getOperator() {
		return this.operator;
	}

	public DataField getLiteral() {
		return this.literal;
	}

	public boolean evaluate(DataTuple tuple) throws QueryExecutionException {
		return this.operator.evaluate(tuple.getField(this.column), this.literal);
	}
}
