/*
 * Turns the shared leaf-chain range scan into one that yields each matching key, in the order the
 * leaves store them.
 */
package de.velsarex.dima.minidb.io.index.solution;

import de.velsarex.dima.minidb.core.DataField;
import de.velsarex.dima.minidb.io.index.BTreeLeafPage;

import java.io.IOException;

public class IndexResultIteratorImplDataField extends IndexResultIteratorImpl<DataField>
{

	public IndexResultIteratorImplDataField(BTreeIndexImpl index, DataField lowKey, DataField highKey,
			boolean lowInclusive, boolean highInclusive) throws IOException
	{
		super(index, lowKey, highKey, lowInclusive, highInclusive);
	}

	@Override
	protected DataField getElement(BTreeLeafPage page, int position) {
		// Read while the base class still holds the leaf's pin.
		return page.getKey(position);
	}
}
