package de.velsarex.dima.minidb.qexec;

/**
 * The index lookup operator of a query plan.
 */
public interface IndexLookupOperator extends PhysicalPlanOperator {
}
