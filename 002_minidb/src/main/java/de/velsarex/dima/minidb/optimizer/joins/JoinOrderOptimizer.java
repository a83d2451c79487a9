package de.velsarex.dima.minidb.optimizer.joins;

import de.velsarex.dima.minidb.optimizer.OptimizerPlanOperator;
import de.velsarex.dima.minidb.semantics.JoinGraphEdge;
import de.velsarex.dima.minidb.semantics.Relation;

/**
 * Finds the cheapest order to join relations along the edges of a join graph.
 */
public interface JoinOrderOptimizer {

	OptimizerPlanOperator findBestJoinOrder(Relation[] relations, JoinGraphEdge[] joins);
}
