package de.velsarex.dima.minidb.optimizer;

/**
 * A node of a logical plan, with its estimated output cardinality and the costs of its whole
 * subplan.
 */
public abstract class OptimizerPlanOperator {

	/**
	 * Both values stay 0 until the estimators set them.
	 */
	private long outputCardinality;

	/**
	 * This must include the costs of all children, not only of this node.
	 */
	private long cumulativeCosts;

	public long getOutputCardinality() {
		return this.outputCardinality;
	}

	public void setOutputCardinality(long outputCardinality) {
		this.outputCardinality = outputCardinality;
	}

	public long getCumulativeCosts() {
		return this.cumulativeCosts;
	}

	public void setCumulativeCosts(long cumulativeCosts) {
		this.cumulativeCosts = cumulativeCosts;
	}
}
