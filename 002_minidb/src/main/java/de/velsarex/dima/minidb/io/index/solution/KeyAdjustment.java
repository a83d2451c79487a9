package de.velsarex.dima.minidb.io.index.solution;

import de.velsarex.dima.minidb.core.DataField;
import de.velsarex.dima.minidb.io.index.BTreeIndexPage;

/**
 * The result that a child passes up to its parent after an insert. A null result means no change.
 */
class KeyAdjustment
{
	// only the separating key of the subtree changed
	static final int TYPE_KEY_CHANGE = 0;
	
	// the page was split, the new page has to be added to the parent
	static final int TYPE_SPLIT = 1;
	
	private int adjustmentType;
	
	private DataField key;
	
	private BTreeIndexPage newPage;
	
	/**
	 * For a key change the new page is null; for a split it is the new right sibling.
	 */
	KeyAdjustment(int adjustmentType, DataField key, BTreeIndexPage newPage)
	{
		this.adjustmentType = adjustmentType;
		this.key = key;
		this.newPage = newPage;
	}

	/**
	 * @return the adjustmentType
	 */
	public int getAdjustmentType()
	{
		return this.adjustmentType;
	}

	/**
	 * @return the key
	 */
	public DataField getKey()
	{
		return this.key;
	}

	/**
	 * @return the newPage
	 */
	public BTreeIndexPage getNewPage()
	{
		return this.newPage;
	}

}
