package de.velsarex.dima.minidb.semantics.predicate;

/**
 * A predicate on the columns of one relation, with its truth and its estimated selectivity.
 */
public abstract class LocalPredicate {

	private PredicateTruth truth = PredicateTruth.UNKNOWN;

	/**
	 * 1.0 means no rows are filtered out until an estimate is set; lower values are more
	 * selective.
	 */
	private float selectivity = 1.0f;

	public PredicateTruth getTruth() {
		return this.truth;
	}

	public void setTruth(PredicateTruth truth) {
		this.truth = truth;
	}

	public float getSelectivity() {
		return this.selectivity;
	}

	public void setSelectivity(float selectivity) {
		this.selectivity = selectivity;
	}
}
