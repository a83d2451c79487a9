package de.velsarex.dima.minidb.qexec;

/**
 * The group by operator of a query plan.
 */
public interface GroupByOperator extends PhysicalPlanOperator {
}
