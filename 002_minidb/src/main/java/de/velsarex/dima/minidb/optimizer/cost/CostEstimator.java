/*
 * Declares one cost function for each kind of physical operator. Each returns a long estimate
 * computed from the tables, indexes, predicates and row counts it is given.
 */
package de.velsarex.dima.minidb.optimizer.cost;

import de.velsarex.dima.minidb.catalogue.IndexDescriptor;
import de.velsarex.dima.minidb.catalogue.TableDescriptor;
import de.velsarex.dima.minidb.optimizer.OptimizerPlanOperator;
import de.velsarex.dima.minidb.semantics.Column;
import de.velsarex.dima.minidb.semantics.predicate.LocalPredicate;

/**
 * Estimates the costs of the physical operators.
 */
public interface CostEstimator {

	long computeTableScanCosts(TableDescriptor table);

	long computeIndexLookupCosts(IndexDescriptor index, TableDescriptor baseTable, long cardinality);

	long computeSortCosts(Column[] columnsInTuple, long numTuples);

	long computeFetchCosts(TableDescriptor fetchedTable, long cardinality, boolean sequential);

	long computeFilterCost(LocalPredicate pred, long cardinality);

	long computeMergeJoinCost();

	/**
	 * Takes the outer input's row count but the inner operator itself, so the inner side's
	 * cardinality and cumulative costs can be read from that operator.
	 */
	long computeNestedLoopJoinCost(long outerCardinality, OptimizerPlanOperator innerOp);
}
