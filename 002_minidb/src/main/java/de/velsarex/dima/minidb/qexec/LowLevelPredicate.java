package de.velsarex.dima.minidb.qexec;

import de.velsarex.dima.minidb.core.DataField;
import de.velsarex.dima.minidb.parser.Predicate.Operator;

/**
 * A predicate that a table page applies itself: a column of the table compared with a literal.
 */
public class LowLevelPredicate {

	private final Operator operator;

	private final DataField literal;

	private final int columnIndex;

	public LowLevelPredicate(Operator operator, DataField literal, int columnIndex) {
		this.operator = operator;
		this.literal = literal;
		this.columnIndex = columnIndex;
	}

	/** The table column the predicate reads. */
	public int getColumnIndex() {
		return this.columnIndex;
	}

	/** Whether the column's value passes the predicate. */
	public boolean evaluate(DataField value) {
		// The column value is the left operand. For example, SMALLER with literal 5 passes values
		// below 5, and NULL never passes.
		return this.operator.evaluate(value, this.literal);
	}
}
