package de.velsarex.dima.minidb.qexec;

/**
 * The delete operator of a query plan.
 */
public interface DeleteOperator extends PhysicalPlanOperator {
}
