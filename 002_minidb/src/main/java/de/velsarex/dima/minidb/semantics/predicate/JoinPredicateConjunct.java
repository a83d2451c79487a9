package de.velsarex.dima.minidb.semantics.predicate;

import java.util.ArrayList;
import java.util.List;

/**
 * A conjunction of join predicate atoms.
 */
public class JoinPredicateConjunct extends JoinPredicate {

	private final List<JoinPredicateAtom> conjunctiveFactors = new ArrayList<>();

	/** Adds an atom, or every atom of a conjunct. */
	public void addJoinPredicate(JoinPredicate predicate) {
		if (predicate instanceof JoinPredicateConjunct) {
			// A nested conjunct is flattened, so factors stay atoms; duplicates are not removed.
			this.conjunctiveFactors.addAll(((JoinPredicateConjunct) predicate).conjunctiveFactors);
		} else {
			// Any other JoinPredicate subtype fails here with a ClassCastException.
			this.conjunctiveFactors.add((JoinPredicateAtom) predicate);
		}
	}

	/** Whether the atom, or every atom of the conjunct, is a factor of this conjunct. */
	public boolean contains(JoinPredicate predicate) {
		if (predicate instanceof JoinPredicateConjunct) {
			// Order and count are ignored; an empty conjunct is always contained.
			return this.conjunctiveFactors.containsAll(((JoinPredicateConjunct) predicate).conjunctiveFactors);
		}
		return this.conjunctiveFactors.contains(predicate);
	}

	public List<JoinPredicateAtom> getConjunctiveFactors() {
		return this.conjunctiveFactors;
	}

	@Override
	public JoinPredicateConjunct createSideSwitchedCopy() {
		JoinPredicateConjunct copy = new JoinPredicateConjunct();
		for (JoinPredicateAtom atom : this.conjunctiveFactors) {
			copy.addJoinPredicate(atom.createSideSwitchedCopy());
		}
		return copy;
	}
}
