/*
 * Turns the shared leaf-chain range scan into one yielding the record identifier paired with each
 * matching key; both lookupRids forms of the index build it.
 */
package de.velsarex.dima.minidb.io.index.solution;

import de.velsarex.dima.minidb.core.DataField;
import de.velsarex.dima.minidb.core.RID;
import de.velsarex.dima.minidb.io.index.BTreeLeafPage;

import java.io.IOException;

public class IndexResultIteratorImplRID extends IndexResultIteratorImpl<RID>
{

	public IndexResultIteratorImplRID(BTreeIndexImpl index, DataField lowKey, DataField highKey,
			boolean lowInclusive, boolean highInclusive) throws IOException
	{
		super(index, lowKey, highKey, lowInclusive, highInclusive);
	}

	@Override
	protected RID getElement(BTreeLeafPage page, int position) {
		// The position counts entries on this leaf only, starting at zero on each page.
		return page.getRidAtPosition(position);
	}
}
