package de.velsarex.dima.minidb.io.index;

import java.io.IOException;

import de.velsarex.dima.minidb.core.DataField;
import de.velsarex.dima.minidb.core.RID;
import de.velsarex.dima.minidb.io.cache.PageFormatException;

/**
 * A B-tree index from keys to the RIDs of the rows that hold them.
 */
public interface BTreeIndex {

	/** The RIDs of the keys in the range; a NULL bound leaves that side open. */
	IndexResultIterator<RID> lookupRids(DataField lowerBound, DataField higherBound,
			boolean lowerInclusive, boolean higherInclusive)
			throws PageFormatException, IndexFormatCorruptException, IOException;

	/** The keys in the range, one per entry; a NULL bound leaves that side open. */
	IndexResultIterator<DataField> lookupKeys(DataField lowerBound, DataField higherBound,
			boolean lowerInclusive, boolean higherInclusive)
			throws PageFormatException, IndexFormatCorruptException, IOException;

	/**
	 * One key may map to several RIDs; each key and RID pair is its own entry.
	 */
	void insertEntry(DataField key, RID rid) throws PageFormatException, IndexFormatCorruptException, IOException;

	/**
	 * The RID is needed to pick one entry among several of the same key.
	 */
	void deleteEntry(DataField key, RID rid) throws PageFormatException, IndexFormatCorruptException;
}
