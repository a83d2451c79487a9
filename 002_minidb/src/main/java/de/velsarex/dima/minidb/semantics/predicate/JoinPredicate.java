package de.velsarex.dima.minidb.semantics.predicate;

/**
 * A predicate between the columns of two relations.
 */
public abstract class JoinPredicate {

	/** A new predicate with the left and right sides swapped. */
	public abstract JoinPredicate createSideSwitchedCopy();
}
