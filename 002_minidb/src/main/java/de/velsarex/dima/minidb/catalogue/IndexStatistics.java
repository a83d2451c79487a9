package de.velsarex.dima.minidb.catalogue;

/**
 * The depth of a B-tree index and its number of leaves.
 */
public class IndexStatistics {

	private final int treeDepth;

	private final int numberOfLeafs;

	/**
	 * Immutable, so a changed tree needs a new statistics object.
	 */
	public IndexStatistics(int treeDepth, int numberOfLeafs) {
		this.treeDepth = treeDepth;
		this.numberOfLeafs = numberOfLeafs;
	}

	public int getTreeDepth() {
		return this.treeDepth;
	}

	public int getNumberOfLeafs() {
		return this.numberOfLeafs;
	}
}
