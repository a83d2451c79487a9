/*
 * Creates and opens table files whose page 0 holds the schema and whose later pages hold tuples.
 * createTable writes a header of the page size, the column count, and then each column's DataType
 * ordinal as one byte and its name in modified UTF-8, zero-padded to one full page. openTable
 * parses the same layout back and derives the page count from the file length. The inherited page
 * handling then reserves new data pages through reserveNewPage and wraps loaded buffers through
 * wrapPage, both as TablePage over the stored schema.
 */
package de.velsarex.dima.minidb.io.tables;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

import de.velsarex.dima.minidb.catalogue.ColumnSchema;
import de.velsarex.dima.minidb.catalogue.TableSchema;
import de.velsarex.dima.minidb.core.DataType;
import de.velsarex.dima.minidb.io.cache.CacheableData;
import de.velsarex.dima.minidb.io.cache.PageFormatException;
import de.velsarex.dima.minidb.io.cache.PageSize;
import de.velsarex.dima.minidb.io.cache.UnsupportedPageSizeException;
import de.velsarex.dima.minidb.io.manager.FileResourceManager;

/**
 * The file of a table. Page 0 holds the schema (page size, column types and names); the data
 * pages follow from page 1 on.
 */
public class TableResourceManager extends FileResourceManager {

	private final TableSchema schema;

	private TableResourceManager(RandomAccessFile file, TableSchema schema, int numPages) {
		super(file, schema.getPageSize(), numPages);
		this.schema = schema;
	}

	/** Creates the table file, which must not exist yet, with the given schema. */
	public static TableResourceManager createTable(File file, TableSchema schema) throws IOException {
		if (file.exists()) {
			throw new IOException("Table file " + file + " exists already.");
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeInt(schema.getPageSize().getNumberOfBytes());
		out.writeInt(schema.getNumberOfColumns());
		for (int i = 0; i < schema.getNumberOfColumns(); i++) {
			out.writeByte(schema.getColumn(i).getDataType().ordinal());
			out.writeUTF(schema.getColumn(i).getColumnName());
		}
		// Padding the header to one full page puts the first data page right after it, at byte
		// offset pageSize.
		byte[] header = new byte[schema.getPageSize().getNumberOfBytes()];
		System.arraycopy(bytes.toByteArray(), 0, header, 0, bytes.size());
		RandomAccessFile raf = new RandomAccessFile(file, "rw");
		raf.write(header);
		// One page so far: the header alone, so a new table starts with no data pages.
		return new TableResourceManager(raf, schema, 1);
	}

	/** Opens an existing table file. */
	public static TableResourceManager openTable(File file) throws IOException {
		RandomAccessFile raf = new RandomAccessFile(file, "rw");
		// The page size is not known until it is parsed, so at most 4096 bytes, or the whole file
		// if it is shorter, are read to get the header.
		byte[] start = new byte[(int) Math.min(raf.length(), PageSize.SIZE_4096.getNumberOfBytes())];
		raf.readFully(start);
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(start));
		TableSchema schema;
		try {
			schema = new TableSchema(PageSize.getPageSize(in.readInt()));
		} catch (UnsupportedPageSizeException e) {
			// Closed before throwing, because no manager is created that would own the file
			// handle.
			raf.close();
			throw new IOException("Not a table file: " + file, e);
		}
		int columns = in.readInt();
		for (int i = 0; i < columns; i++) {
			// The byte is the enum ordinal that createTable wrote, so reordering the DataType
			// constants changes how existing files are read.
			DataType type = DataType.values()[in.readByte()];
			schema.addColumn(ColumnSchema.createColumnSchema(in.readUTF(), type));
		}
		// Integer division: a 12288-byte file with 4096-byte pages gives 3 pages, which are the
		// header plus data pages 1 and 2.
		return new TableResourceManager(raf, schema, (int) (raf.length() / schema.getPageSize().getNumberOfBytes()));
	}

	public TableSchema getSchema() {
		return this.schema;
	}

	/** The first data page, or -1 if the table has none. */
	public int getFirstDataPageNumber() {
		// Page 0 is the header, so a table of one page has no data pages.
		return getNumberOfPages() > 1 ? 1 : -1;
	}

	/** The last data page, or -1 if the table has none. */
	public int getLastDataPageNumber() {
		int numPages = getNumberOfPages();
		return numPages > 1 ? numPages - 1 : -1;
	}

	@Override
	public CacheableData reserveNewPage(byte[] buffer) {
		return TablePage.createNewPage(this.schema, buffer, reservePageNumber());
	}

	@Override
	public CacheableData reserveNewPage(byte[] buffer, Enum<?> type) throws PageFormatException {
		// Table pages have a single format, so only a null type is accepted.
		if (type != null) {
			throw new PageFormatException("Table pages have no type " + type + ".");
		}
		return reserveNewPage(buffer);
	}

	@Override
	protected CacheableData wrapPage(byte[] buffer) {
		return new TablePage(this.schema, buffer);
	}
}
