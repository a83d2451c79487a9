package de.velsarex.dima.minidb.semantics.predicate;

import java.util.Arrays;
import java.util.Comparator;

/**
 * A conjunction of local predicates.
 */
public class LocalPredicateConjunct extends LocalPredicate {

	private final LocalPredicate[] predicates;

	public LocalPredicateConjunct(LocalPredicate[] predicates) {
		this.predicates = predicates;
	}

	public LocalPredicate[] getPredicates() {
		return this.predicates;
	}

	/** Orders the predicates by their selectivity, the most selective first. */
	public void sortBySelectivity() {
		// Sorts the given array in place, so the caller's array changes too; ties keep their
		// order.
		Arrays.sort(this.predicates, Comparator.comparingDouble(LocalPredicate::getSelectivity));
	}
}
