/*
 * A join node that holds its two input subplans and its predicate. It inherits its output
 * cardinality and cumulative costs from OptimizerPlanOperator, which are set through the inherited
 * setters.
 */
package de.velsarex.dima.minidb.optimizer;

import de.velsarex.dima.minidb.semantics.predicate.JoinPredicate;

/**
 * A join of two subplans under a join predicate; a null predicate is a cartesian product.
 */
public class AbstractJoinPlanOperator extends OptimizerPlanOperator {

	private final OptimizerPlanOperator leftChild;

	private final OptimizerPlanOperator rightChild;

	private final JoinPredicate joinPredicate;

	public AbstractJoinPlanOperator(OptimizerPlanOperator leftChild, OptimizerPlanOperator rightChild,
			JoinPredicate joinPredicate) {
		this.leftChild = leftChild;
		this.rightChild = rightChild;
		this.joinPredicate = joinPredicate;
	}

	public OptimizerPlanOperator getLeftChild() {
		return this.leftChild;
	}

	public OptimizerPlanOperator getRightChild() {
		return this.rightChild;
	}

	public JoinPredicate getJoinPredicate() {
		return this.joinPredicate;
	}

	@Override
	public String toString() {
		// Prints nested joins recursively. For example, (A JOIN B)[500] is a join estimated at 500
		// rows, where A and B are the children's own toString.
		return "(" + this.leftChild + " JOIN " + this.rightChild + ")[" + getOutputCardinality() + "]";
	}
}
