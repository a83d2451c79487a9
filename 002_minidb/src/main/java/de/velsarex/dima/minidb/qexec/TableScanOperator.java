package de.velsarex.dima.minidb.qexec;

/**
 * The table scan operator of a query plan.
 */
public interface TableScanOperator extends PhysicalPlanOperator {
}
