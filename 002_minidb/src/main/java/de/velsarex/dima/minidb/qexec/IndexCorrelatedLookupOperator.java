package de.velsarex.dima.minidb.qexec;

/**
 * The index correlated lookup operator of a query plan.
 */
public interface IndexCorrelatedLookupOperator extends PhysicalPlanOperator {
}
