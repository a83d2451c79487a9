package de.velsarex.dima.minidb.catalogue;

import java.util.HashMap;
import java.util.Map;

/**
 * The tables of a database instance, by name.
 */
public class Catalogue {

	private final Map<String, TableDescriptor> tables = new HashMap<>();

	/** The table of that name, or null if there is none. */
	public synchronized TableDescriptor getTable(String name) {
		return this.tables.get(name);
	}

	public synchronized void addTable(TableDescriptor table) {
		// Names are case-sensitive keys, and adding a table under an existing name replaces the
		// earlier one.
		this.tables.put(table.getName(), table);
	}
}
