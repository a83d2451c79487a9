/*
 * Pairs an index's layout with its statistics; both references are fixed at construction and only
 * read afterwards.
 */
package de.velsarex.dima.minidb.catalogue;

/**
 * An index with its schema and statistics.
 */
public class IndexDescriptor {

	private final IndexSchema schema;

	private final IndexStatistics statistics;

	public IndexDescriptor(IndexSchema schema, IndexStatistics statistics) {
		this.schema = schema;
		this.statistics = statistics;
	}

	public IndexSchema getSchema() {
		return this.schema;
	}

	public IndexStatistics getStatistics() {
		return this.statistics;
	}
}
