package de.velsarex.dima.minidb.catalogue;

import de.velsarex.dima.minidb.core.DataField;

/**
 * The number of distinct values of a column and its lowest and highest value.
 */
public class ColumnStatistics {

	private final long cardinality;

	private final DataField lowKey;

	private final DataField highKey;

	/**
	 * The key fields are kept by reference. IntField and BigIntField change in place under add,
	 * which would shift these bounds.
	 */
	public ColumnStatistics(long cardinality, DataField lowKey, DataField highKey) {
		this.cardinality = cardinality;
		this.lowKey = lowKey;
		this.highKey = highKey;
	}

	public long getCardinality() {
		return this.cardinality;
	}

	public DataField getLowKey() {
		return this.lowKey;
	}

	public DataField getHighKey() {
		return this.highKey;
	}
}
