package de.velsarex.dima.minidb.io.index;

/**
 * The two kinds of index pages.
 */
public enum BTreeIndexPageType {
	/**
	 * The ordinal is stored at offset 0 of each page; reordering changes how pages already in
	 * files are read.
	 */
	LEAF_PAGE, INNER_NODE_PAGE
}
