package de.velsarex.dima.minidb.semantics;

import de.velsarex.dima.minidb.catalogue.TableDescriptor;
import de.velsarex.dima.minidb.semantics.predicate.LocalPredicate;

/**
 * The access to a table of the catalogue, with the local predicate applied to it (or null).
 */
public class BaseTableAccess extends Relation {

	private final TableDescriptor table;

	private final LocalPredicate predicate;

	public BaseTableAccess(TableDescriptor table, LocalPredicate predicate) {
		this.table = table;
		this.predicate = predicate;
	}

	public TableDescriptor getTable() {
		return this.table;
	}

	public LocalPredicate getPredicate() {
		return this.predicate;
	}

	@Override
	public String toString() {
		// Name with output cardinality, e.g. T[500] for a table T with a cardinality of 500.
		return this.table.getName() + "[" + getOutputCardinality() + "]";
	}
}
