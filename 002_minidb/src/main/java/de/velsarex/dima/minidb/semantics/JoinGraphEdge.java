package de.velsarex.dima.minidb.semantics;

import de.velsarex.dima.minidb.semantics.predicate.JoinPredicate;

/**
 * A join between two relations under a join predicate whose left side reads the left node.
 */
public class JoinGraphEdge {

	private final Relation leftNode;

	private final Relation rightNode;

	private final JoinPredicate joinPredicate;

	/**
	 * The predicate's left side must read leftNode; with the nodes swapped, pass the predicate's
	 * side-switched copy.
	 */
	public JoinGraphEdge(Relation leftNode, Relation rightNode, JoinPredicate joinPredicate) {
		this.leftNode = leftNode;
		this.rightNode = rightNode;
		this.joinPredicate = joinPredicate;
	}

	public Relation getLeftNode() {
		return this.leftNode;
	}

	public Relation getRightNode() {
		return this.rightNode;
	}

	public JoinPredicate getJoinPredicate() {
		return this.joinPredicate;
	}
}
