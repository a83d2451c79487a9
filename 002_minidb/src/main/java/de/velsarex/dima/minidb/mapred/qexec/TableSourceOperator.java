package de.velsarex.dima.minidb.mapred.qexec;

import de.velsarex.dima.minidb.DBInstance;
import de.velsarex.dima.minidb.catalogue.TableSchema;

/**
 * An existing table of the database instance, as the source of a bulk processing plan.
 */
public class TableSourceOperator extends BulkProcessingOperator {

	private final DBInstance instance;

	private final String tableName;

	public TableSourceOperator(DBInstance instance, String tableName) {
		this.instance = instance;
		this.tableName = tableName;
	}

	@Override
	protected TableSchema createResultSchema() {
		// The table must be in the catalogue when the schema is first asked for.
		return this.instance.getCatalogue().getTable(this.tableName).getSchema();
	}

	@Override
	public String getResultTableName() {
		return this.tableName;
	}

	/** The table exists already. */
	@Override
	public boolean run() {
		// There is nothing to compute, so operators that read this table can start at once.
		return true;
	}
}
