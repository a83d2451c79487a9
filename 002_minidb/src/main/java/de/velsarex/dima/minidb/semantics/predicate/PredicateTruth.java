package de.velsarex.dima.minidb.semantics.predicate;

/**
 * Whether a predicate is constant, or depends on the values it reads.
 */
public enum PredicateTruth {
	/**
	 * UNKNOWN means the outcome needs the values the predicate reads.
	 */
	ALWAYS_TRUE, ALWAYS_FALSE, UNKNOWN
}
