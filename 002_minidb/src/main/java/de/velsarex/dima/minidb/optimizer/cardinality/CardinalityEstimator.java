package de.velsarex.dima.minidb.optimizer.cardinality;

import de.velsarex.dima.minidb.optimizer.AbstractJoinPlanOperator;
import de.velsarex.dima.minidb.semantics.BaseTableAccess;

/**
 * Estimates the number of tuples plan operators return and sets it on them.
 */
public interface CardinalityEstimator {

	/**
	 * Results are set on the operator passed in, so nothing is returned.
	 */
	void estimateTableAccessCardinality(BaseTableAccess tableAccess);

	void estimateJoinCardinality(AbstractJoinPlanOperator join);
}
