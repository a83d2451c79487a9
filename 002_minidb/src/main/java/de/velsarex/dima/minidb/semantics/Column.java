/*
 * Names a column by the relation it belongs to, its data type and its index in that relation; all
 * three are fixed at construction.
 */
package de.velsarex.dima.minidb.semantics;

import de.velsarex.dima.minidb.core.DataType;

/**
 * A column of a relation, by its index in that relation.
 */
public class Column {

	/**
	 * JoinPredicateAtom compares columns with ==, so two Column objects with equal fields still
	 * count as different columns there.
	 */
	private final Relation relation;

	private final DataType dataType;

	private final int columnIndex;

	public Column(Relation relation, DataType dataType, int columnIndex) {
		this.relation = relation;
		this.dataType = dataType;
		this.columnIndex = columnIndex;
	}

	public Relation getRelation() {
		return this.relation;
	}

	public DataType getDataType() {
		return this.dataType;
	}

	public int getColumnIndex() {
		return this.columnIndex;
	}
}
