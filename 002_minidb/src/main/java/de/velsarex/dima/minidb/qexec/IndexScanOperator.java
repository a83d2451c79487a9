package de.velsarex.dima.minidb.qexec;

/**
 * The index scan operator of a query plan.
 */
public interface IndexScanOperator extends PhysicalPlanOperator {
}
