package de.velsarex.dima.minidb.semantics;

import de.velsarex.dima.minidb.optimizer.OptimizerPlanOperator;

/**
 * A relation of a query: a base table access or a sub-query.
 */
public abstract class Relation extends OptimizerPlanOperator {
}
