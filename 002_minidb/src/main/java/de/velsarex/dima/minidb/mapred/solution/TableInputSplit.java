/*
 * Describes one contiguous range of data pages of a named table for a single map task. It
 * serializes itself as a Hadoop Writable, and its reported length is the byte size of that range.
 */
package de.velsarex.dima.minidb.mapred.solution;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import org.apache.hadoop.io.Writable;
import org.apache.hadoop.mapreduce.InputSplit;

public class TableInputSplit extends InputSplit implements Writable {

	private String table;
	private int firstPage;
	private int lastPage;
	private int pageSize;
	
	/**
	 * Leaves the table name unset; readFields fills every field.
	 */
	public TableInputSplit() {
		this.firstPage = 0;
		this.lastPage = 0;
		this.pageSize = 0;
	}
	
	public TableInputSplit(String table, int firstPage, int lastPage, int pageSize) {
		this.table = table;
		this.firstPage = firstPage;
		this.lastPage = lastPage;
		this.pageSize = pageSize;
	}
	
	public String getTable() {
		return this.table;
	}
	
	public int getFirstPage() {
		return this.firstPage;
	}
	
	public int getLastPage() {
		return this.lastPage;
	}
	
	/**
	 * Fields must be read in the order write emits them: table name, first page, last page, page
	 * size.
	 */
	@Override
	public void readFields(DataInput input) throws IOException {
		this.table = input.readUTF();
		this.firstPage = input.readInt();
		this.lastPage = input.readInt();
		this.pageSize = input.readInt();
	}

	@Override
	public void write(DataOutput output) throws IOException {
		output.writeUTF(this.table);
		output.writeInt(this.firstPage);
		output.writeInt(this.lastPage);
		output.writeInt(this.pageSize);
	}

	@Override
	public long getLength() throws IOException {
		// Pages 10 to 14 with 4096-byte pages give 5 * 4096 = 20480. The cast to long comes before
		// the multiplication.
		return (long) (lastPage - firstPage + 1) * pageSize;
	}

	@Override
	public String[] getLocations() throws IOException {
		// no locality information is provided
		return new String[0];
	}
}
