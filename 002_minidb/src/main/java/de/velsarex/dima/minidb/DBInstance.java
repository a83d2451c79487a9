package de.velsarex.dima.minidb;

import java.io.File;
import java.io.IOException;
import java.util.logging.Logger;

import de.velsarex.dima.minidb.catalogue.Catalogue;
import de.velsarex.dima.minidb.catalogue.TableDescriptor;
import de.velsarex.dima.minidb.catalogue.TableSchema;
import de.velsarex.dima.minidb.io.manager.BufferPoolException;
import de.velsarex.dima.minidb.io.manager.BufferPoolManager;
import de.velsarex.dima.minidb.io.manager.solution.alexander.BufferPoolManagerImpl;
import de.velsarex.dima.minidb.io.tables.TableResourceManager;

/**
 * A database: its tables are files in one folder, listed in the catalogue and read and written
 * through one buffer pool.
 */
public class DBInstance {

	private final File folder;

	private final Config config;

	private final Catalogue catalogue = new Catalogue();

	private BufferPoolManager bufferPool;

	private int nextResourceId = 1;

	public DBInstance(File folder, Config config) {
		this.folder = folder;
		this.config = config;
	}

	/** Starts the buffer pool. */
	public void startInstance() throws BufferPoolException {
		// This must run before createTable, which registers every new table with this pool.
		this.bufferPool = new BufferPoolManagerImpl(this.config, Logger.getLogger("minidb"));
		this.bufferPool.startIOThreads();
	}

	/** Writes every modified page and stops the buffer pool. */
	public void shutdownInstance() {
		// Valid only after startInstance, since the pool is created there.
		this.bufferPool.closeBufferPool();
	}

	public Config getConfig() {
		return this.config;
	}

	public Catalogue getCatalogue() {
		return this.catalogue;
	}

	public BufferPoolManager getBufferPool() {
		return this.bufferPool;
	}

	/** Creates a table file in the folder, registers it with the buffer pool and the catalogue. */
	public synchronized TableDescriptor createTable(String name, TableSchema schema) throws IOException, BufferPoolException {
		// The file is created first. If registration then fails, the id is still used up, because
		// ids start at 1 and only ever grow.
		TableResourceManager manager = TableResourceManager.createTable(new File(this.folder, name + ".tbl"), schema);
		int id = this.nextResourceId++;
		this.bufferPool.registerResource(id, manager);
		TableDescriptor table = new TableDescriptor(name, schema, manager, id);
		// The catalogue keys tables by name, so a second table of the same name replaces the first
		// entry.
		this.catalogue.addTable(table);
		return table;
	}
}
