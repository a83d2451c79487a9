/*
 * Holds a column's name and data type as an immutable pair; instances come only through the static
 * factory, as the constructor is private.
 */
package de.velsarex.dima.minidb.catalogue;

import de.velsarex.dima.minidb.core.DataType;

/**
 * A column of a table: its name and type.
 */
public class ColumnSchema {

	private final String columnName;

	private final DataType dataType;

	private ColumnSchema(String columnName, DataType dataType) {
		this.columnName = columnName;
		this.dataType = dataType;
	}

	public static ColumnSchema createColumnSchema(String name, DataType type) {
		return new ColumnSchema(name, type);
	}

	public String getColumnName() {
		return this.columnName;
	}

	public DataType getDataType() {
		return this.dataType;
	}
}
