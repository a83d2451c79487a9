package de.velsarex.dima.minidb.catalogue;

import java.util.ArrayList;
import java.util.List;

import de.velsarex.dima.minidb.io.cache.PageSize;

/**
 * The columns of a table and the size of its pages.
 */
public class TableSchema {

	private final PageSize pageSize;

	private final List<ColumnSchema> columns = new ArrayList<>();

	/** A schema with the default page size. */
	public TableSchema() {
		this(PageSize.getDefaultPageSize());
	}

	public TableSchema(PageSize pageSize) {
		this.pageSize = pageSize;
	}

	public PageSize getPageSize() {
		return this.pageSize;
	}

	public void addColumn(ColumnSchema column) {
		// Column positions follow the order of addColumn calls. getColumn throws for a position
		// past the end.
		this.columns.add(column);
	}

	public ColumnSchema getColumn(int index) {
		return this.columns.get(index);
	}

	public int getNumberOfColumns() {
		return this.columns.size();
	}
}
