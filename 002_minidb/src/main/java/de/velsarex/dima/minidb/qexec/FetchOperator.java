package de.velsarex.dima.minidb.qexec;

/**
 * The fetch operator of a query plan.
 */
public interface FetchOperator extends PhysicalPlanOperator {
}
