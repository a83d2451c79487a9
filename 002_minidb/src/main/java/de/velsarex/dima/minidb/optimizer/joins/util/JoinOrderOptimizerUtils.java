package de.velsarex.dima.minidb.optimizer.joins.util;

import de.velsarex.dima.minidb.semantics.predicate.JoinPredicate;
import de.velsarex.dima.minidb.semantics.predicate.JoinPredicateAtom;
import de.velsarex.dima.minidb.semantics.predicate.JoinPredicateConjunct;

/**
 * Helpers of the join order optimizer.
 */
public final class JoinOrderOptimizerUtils {

	private JoinOrderOptimizerUtils() {
	}

	/**
	 * Drops the factors of a conjunct that repeat another factor, either as they are or side
	 * switched. A single remaining factor is returned as an atom; an atom comes back unchanged.
	 */
	public static JoinPredicate filterTwinPredicates(JoinPredicate predicate) {
		if (!(predicate instanceof JoinPredicateConjunct)) {
			return predicate;
		}
		JoinPredicateConjunct filtered = new JoinPredicateConjunct();
		for (JoinPredicateAtom atom : ((JoinPredicateConjunct) predicate).getConjunctiveFactors()) {
			// a.x = b.y and b.y = a.x are the same condition. The first occurrence is kept, and
			// matching relies on the atoms' equals.
			if (!filtered.contains(atom) && !filtered.contains(atom.createSideSwitchedCopy())) {
				filtered.addJoinPredicate(atom);
			}
		}
		// A single remaining factor collapses to an atom. An empty conjunct comes back as an empty
		// conjunct.
		return filtered.getConjunctiveFactors().size() == 1 ? filtered.getConjunctiveFactors().get(0) : filtered;
	}
}
