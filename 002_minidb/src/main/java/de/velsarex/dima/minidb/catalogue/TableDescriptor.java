package de.velsarex.dima.minidb.catalogue;

import de.velsarex.dima.minidb.io.tables.TableResourceManager;

/**
 * A table of the catalogue: its name, schema, file, buffer pool resource id and statistics.
 */
public class TableDescriptor {

	private final String name;

	private final TableSchema schema;

	private final TableResourceManager resourceManager;

	private final int resourceId;

	/**
	 * Stays null until setStatistics is called, so readers must check for null.
	 */
	private TableStatistics statistics;

	public TableDescriptor(String name, TableSchema schema, TableResourceManager resourceManager, int resourceId) {
		this.name = name;
		this.schema = schema;
		this.resourceManager = resourceManager;
		// The id under which DBInstance.createTable registered this table with the buffer pool.
		this.resourceId = resourceId;
	}

	public String getName() {
		return this.name;
	}

	public TableSchema getSchema() {
		return this.schema;
	}

	public TableResourceManager getResourceManager() {
		return this.resourceManager;
	}

	public int getResourceId() {
		return this.resourceId;
	}

	/** The statistics, or null if none were set. */
	public TableStatistics getStatistics() {
		return this.statistics;
	}

	public void setStatistics(TableStatistics statistics) {
		this.statistics = statistics;
	}
}
