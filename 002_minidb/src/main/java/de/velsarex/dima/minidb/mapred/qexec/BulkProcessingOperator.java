package de.velsarex.dima.minidb.mapred.qexec;

import java.io.IOException;

import de.velsarex.dima.minidb.catalogue.TableSchema;

/**
 * An operator of a bulk processing plan. Its result is a table of the database instance.
 */
public abstract class BulkProcessingOperator {

	private TableSchema resultSchema;

	/** The schema of the result table, created once. */
	public TableSchema getResultSchema() {
		// The schema is built on first call and reused after that. A null result is not cached.
		if (this.resultSchema == null) {
			this.resultSchema = createResultSchema();
		}
		return this.resultSchema;
	}

	/**
	 * Through getResultSchema this runs once, as long as it returns a schema.
	 */
	protected abstract TableSchema createResultSchema();

	/** The name of the table that holds the result. */
	public abstract String getResultTableName();

	/** Computes the result table, after the operator's inputs; false if that failed. */
	public abstract boolean run() throws IOException;
}
