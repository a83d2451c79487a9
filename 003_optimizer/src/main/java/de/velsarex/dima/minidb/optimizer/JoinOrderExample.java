/*
 * Builds three base-table accesses from invented statistics and prints the join plan the optimizer
 * picks. The accesses are linked in a chain orders–customers–nations by equalities on column 0.
 * Each access has its cardinality estimated when it is built, before the optimizer sees it.
 */
package de.velsarex.dima.minidb.optimizer;

import de.velsarex.dima.minidb.catalogue.ColumnStatistics;
import de.velsarex.dima.minidb.catalogue.TableDescriptor;
import de.velsarex.dima.minidb.catalogue.TableSchema;
import de.velsarex.dima.minidb.catalogue.TableStatistics;
import de.velsarex.dima.minidb.core.DataType;
import de.velsarex.dima.minidb.core.IntField;
import de.velsarex.dima.minidb.optimizer.cardinality.solution.CardinalityEstimatorImpl;
import de.velsarex.dima.minidb.optimizer.joins.solution.JoinOrderOptimizerImpl;
import de.velsarex.dima.minidb.parser.Predicate;
import de.velsarex.dima.minidb.parser.Predicate.Operator;
import de.velsarex.dima.minidb.semantics.BaseTableAccess;
import de.velsarex.dima.minidb.semantics.Column;
import de.velsarex.dima.minidb.semantics.JoinGraphEdge;
import de.velsarex.dima.minidb.semantics.Relation;
import de.velsarex.dima.minidb.semantics.predicate.JoinPredicateAtom;

/**
 * Example: chooses the join order of three tables with made-up statistics and prints the join tree
 * with the estimated cardinalities.
 */
public class JoinOrderExample {

	public static void main(String[] args) {
		CardinalityEstimatorImpl estimator = new CardinalityEstimatorImpl();
		// The numbers are the row count and the distinct values of column 0.
		Relation[] relations = { table("orders", 1000, 100, estimator), table("customers", 200, 40, estimator),
				table("nations", 50, 50, estimator) };
		JoinGraphEdge[] edges = { new JoinGraphEdge(relations[0], relations[1], equal(relations[0], relations[1])),
				new JoinGraphEdge(relations[1], relations[2], equal(relations[1], relations[2])) };
		System.out.println(new JoinOrderOptimizerImpl(estimator).findBestJoinOrder(relations, edges));
	}

	private static Relation table(String name, long rows, long distinct, CardinalityEstimatorImpl estimator) {
		TableDescriptor table = new TableDescriptor(name, new TableSchema(), null, 0);
		// The page count is a tenth of the rows, so 1000 rows take 100 pages. Column 0 has the
		// given distinct count over the range 0 to distinct.
		table.setStatistics(new TableStatistics(rows, (int) (rows / 10), new ColumnStatistics[] {
				new ColumnStatistics(distinct, new IntField(0), new IntField((int) distinct)) }));
		BaseTableAccess access = new BaseTableAccess(table, null);
		// With a null predicate, the access's output cardinality is set here from the table
		// statistics alone.
		estimator.estimateTableAccessCardinality(access);
		return access;
	}

	/** An equality of the first columns of two relations. */
	static JoinPredicateAtom equal(Relation left, Relation right) {
		// Both sides are INT column 0 of their relation; OptimizerTest imports this helper
		// statically.
		return new JoinPredicateAtom(new Predicate(Operator.EQUAL), new Column(left, DataType.INT, 0),
				new Column(right, DataType.INT, 0));
	}
}
