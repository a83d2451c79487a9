package de.velsarex.dima.minidb.qexec;

/**
 * The filter correlated operator of a query plan.
 */
public interface FilterCorrelatedOperator extends PhysicalPlanOperator {
}
