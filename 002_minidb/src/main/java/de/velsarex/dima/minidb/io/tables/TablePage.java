package de.velsarex.dima.minidb.io.tables;

import java.util.NoSuchElementException;

import de.velsarex.dima.minidb.catalogue.TableSchema;
import de.velsarex.dima.minidb.core.DataTuple;
import de.velsarex.dima.minidb.core.IntField;
import de.velsarex.dima.minidb.io.cache.BufferedPage;
import de.velsarex.dima.minidb.io.cache.PageExpiredException;
import de.velsarex.dima.minidb.qexec.LowLevelPredicate;

/**
 * A data page of a table. The buffer holds the page number, the number of tuple slots and the
 * slots; a slot is a deleted flag followed by the tuple's fields in column order.
 */
public class TablePage extends BufferedPage {

	/**
	 * Page number at 0, slot count at 4.
	 */
	private static final int HEADER_BYTES = 8;

	private final TableSchema schema;

	/** Each column's offset within a slot. */
	private final int[] offsets;

	private final int slotBytes;

	/** Wraps a page read from the table's file. */
	public TablePage(TableSchema schema, byte[] buffer) {
		super(buffer);
		this.schema = schema;
		this.offsets = new int[schema.getNumberOfColumns()];
		// Offset 0 of each slot is the deleted flag. E.g. columns of 4 and 8 bytes get offsets 1
		// and 5, and a slot of 13 bytes.
		int offset = 1;
		for (int i = 0; i < this.offsets.length; i++) {
			this.offsets[i] = offset;
			offset += schema.getColumn(i).getDataType().getNumberOfBytes();
		}
		this.slotBytes = offset;
	}

	/** Formats the buffer as an empty page with the given number; the new page counts as modified. */
	static TablePage createNewPage(TableSchema schema, byte[] buffer, int pageNumber) {
		IntField.encode(buffer, 0, pageNumber);
		IntField.encode(buffer, 4, 0);
		TablePage page = new TablePage(schema, buffer);
		// Marked modified so even an empty new page is written to the file.
		page.markModified();
		return page;
	}

	@Override
	public int getPageNumber() {
		return IntField.decode(this.buffer, 0);
	}

	/** The number of tuple slots used, deleted ones included. */
	public int getNumRecordsOnPage() {
		return IntField.decode(this.buffer, 4);
	}

	private void checkExpired() throws PageExpiredException {
		if (isExpired()) {
			throw new PageExpiredException("Page " + getPageNumber() + " has expired.");
		}
	}

	/** Appends the tuple; returns false if the page is full. */
	public boolean insertTuple(DataTuple tuple) throws PageExpiredException {
		checkExpired();
		int n = getNumRecordsOnPage();
		int slot = HEADER_BYTES + n * this.slotBytes;
		// E.g. 4096-byte page, 13-byte slots: slot 313 ends at 4090 and fits, slot 314 would end
		// at 4103, so 314 tuples fit.
		if (slot + this.slotBytes > this.buffer.length) {
			return false;
		}
		// Deleted slots are never reused; the count grows only here.
		this.buffer[slot] = 0;
		for (int i = 0; i < this.offsets.length; i++) {
			tuple.getField(i).encodeBinary(this.buffer, slot + this.offsets[i]);
		}
		IntField.encode(this.buffer, 4, n + 1);
		markModified();
		return true;
	}

	/** Marks the tuple deleted. */
	public void deleteTuple(int tupleIndex) throws PageTupleAccessException, PageExpiredException {
		checkExpired();
		checkIndex(tupleIndex);
		// Only the flag is set; the slot and the count stay, so later indexes keep their
		// positions.
		this.buffer[HEADER_BYTES + tupleIndex * this.slotBytes] = 1;
		markModified();
	}

	private void checkIndex(int tupleIndex) throws PageTupleAccessException {
		if (tupleIndex < 0 || tupleIndex >= getNumRecordsOnPage()) {
			throw new PageTupleAccessException("Page " + getPageNumber() + " has no tuple " + tupleIndex + ".");
		}
	}

	/**
	 * Returns the columns of the mask, in ascending column order, in a tuple of numCols fields;
	 * null if the page has no such tuple or it was deleted.
	 */
	public DataTuple getDataTuple(int tupleIndex, long columnBitmap, int numCols)
			throws PageTupleAccessException, PageExpiredException {
		checkExpired();
		if (tupleIndex < 0 || tupleIndex >= getNumRecordsOnPage()) {
			return null;
		}
		return readTuple(tupleIndex, new LowLevelPredicate[0], columnBitmap, numCols);
	}

	/** Null if the tuple is deleted or fails a predicate. */
	private DataTuple readTuple(int tupleIndex, LowLevelPredicate[] preds, long columnBitmap, int numCols) {
		int slot = HEADER_BYTES + tupleIndex * this.slotBytes;
		if (this.buffer[slot] != 0) {
			return null;
		}
		// Predicates run before the tuple is built, so rejected tuples allocate nothing.
		for (LowLevelPredicate pred : preds) {
			int col = pred.getColumnIndex();
			if (!pred.evaluate(this.schema.getColumn(col).getDataType().getFromBinary(this.buffer, slot + this.offsets[col]))) {
				return null;
			}
		}
		DataTuple tuple = new DataTuple(numCols);
		int pos = 0;
		for (int col = 0; col < this.offsets.length; col++) {
			// Bit col selects column col. E.g. bitmap 0b101 puts column 0 at position 0 and column
			// 2 at position 1; numCols must cover the set bits.
			if ((columnBitmap & (1L << col)) != 0) {
				tuple.assignDataField(this.schema.getColumn(col).getDataType().getFromBinary(this.buffer, slot + this.offsets[col]), pos++);
			}
		}
		return tuple;
	}

	/** Iterates over the live tuples, with the columns of the mask in ascending column order. */
	public TupleIterator getIterator(int numCols, long columnBitmap) throws PageTupleAccessException, PageExpiredException {
		return getIterator(new LowLevelPredicate[0], numCols, columnBitmap);
	}

	/** Iterates over the live tuples that pass every predicate, with the columns of the mask. */
	public TupleIterator getIterator(final LowLevelPredicate[] preds, final int numCols, final long columnBitmap)
			throws PageTupleAccessException, PageExpiredException {
		checkExpired();
		return new TupleIterator() {

			private int index = 0;

			private DataTuple nextTuple;

			@Override
			public boolean hasNext() throws PageExpiredException {
				// Checked on every call, as the page may expire between calls.
				checkExpired();
				// The count is reread each time, so tuples appended during iteration are reached.
				while (this.nextTuple == null && this.index < getNumRecordsOnPage()) {
					this.nextTuple = readTuple(this.index++, preds, columnBitmap, numCols);
				}
				return this.nextTuple != null;
			}

			@Override
			public DataTuple next() throws PageExpiredException {
				if (!hasNext()) {
					throw new NoSuchElementException();
				}
				DataTuple t = this.nextTuple;
				this.nextTuple = null;
				return t;
			}
		};
	}
}
