package de.velsarex.dima.minidb.qexec;

/**
 * The filter operator of a query plan.
 */
public interface FilterOperator extends PhysicalPlanOperator {
}
