package de.velsarex.dima.minidb.optimizer;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import de.velsarex.dima.minidb.catalogue.ColumnStatistics;
import de.velsarex.dima.minidb.catalogue.TableDescriptor;
import de.velsarex.dima.minidb.catalogue.TableSchema;
import de.velsarex.dima.minidb.catalogue.TableStatistics;
import de.velsarex.dima.minidb.core.DataType;
import de.velsarex.dima.minidb.core.IntField;
import de.velsarex.dima.minidb.optimizer.cardinality.solution.CardinalityEstimatorImpl;
import de.velsarex.dima.minidb.optimizer.cost.solution.CostEstimatorImpl;
import de.velsarex.dima.minidb.optimizer.joins.solution.JoinOrderOptimizerImpl;
import de.velsarex.dima.minidb.parser.Predicate;
import de.velsarex.dima.minidb.parser.Predicate.Operator;
import de.velsarex.dima.minidb.semantics.BaseTableAccess;
import de.velsarex.dima.minidb.semantics.Column;
import de.velsarex.dima.minidb.semantics.JoinGraphEdge;
import de.velsarex.dima.minidb.semantics.Relation;
import de.velsarex.dima.minidb.semantics.predicate.JoinPredicateAtom;
import de.velsarex.dima.minidb.semantics.predicate.LocalPredicate;
import de.velsarex.dima.minidb.semantics.predicate.LocalPredicateAtom;
import de.velsarex.dima.minidb.semantics.predicate.LocalPredicateBetween;
import de.velsarex.dima.minidb.semantics.predicate.LocalPredicateConjunct;

class OptimizerTest {

	private final CardinalityEstimatorImpl estimator = new CardinalityEstimatorImpl();

	/** A table of the given rows and pages whose column 0 has the given distinct values in 0..100. */
	private static TableDescriptor table(String name, long rows, long distinct) {
		TableDescriptor table = new TableDescriptor(name, new TableSchema(), null, 0);
		table.setStatistics(new TableStatistics(rows, 100, new ColumnStatistics[] {
				new ColumnStatistics(distinct, new IntField(0), new IntField(100)) }));
		return table;
	}

	private long access(LocalPredicate predicate) {
		BaseTableAccess access = new BaseTableAccess(table("t", 10000, 50), predicate);
		this.estimator.estimateTableAccessCardinality(access);
		return access.getOutputCardinality();
	}

	@Test
	void tableAccessCardinalityFollowsSelectivities() {
		Column c = new Column(null, DataType.INT, 0);
		assertEquals(200, access(new LocalPredicateAtom(new Predicate(Operator.EQUAL), c, new IntField(7))));
		assertEquals(2500, access(new LocalPredicateAtom(new Predicate(Operator.SMALLER), c, new IntField(25))));
		assertEquals(2000, access(new LocalPredicateBetween(c, new IntField(10), new IntField(30))));
		assertEquals(50, access(new LocalPredicateConjunct(new LocalPredicate[] {
				new LocalPredicateAtom(new Predicate(Operator.SMALLER), c, new IntField(25)),
				new LocalPredicateAtom(new Predicate(Operator.EQUAL), c, new IntField(7)) })));
		assertEquals(10000, access(null));
	}

	@Test
	void costEstimatorOfPart003ScansATable() {
		TableDescriptor t = table("t", 10000, 50);
		assertEquals(10010, new CostEstimatorImpl(100, 200, 10, 1000).computeTableScanCosts(t));
	}

	@Test
	void joinOrderJoinsTheSmallPairFirst() {
		BaseTableAccess r0 = new BaseTableAccess(table("r0", 1000, 100), null);
		BaseTableAccess r1 = new BaseTableAccess(table("r1", 200, 40), null);
		BaseTableAccess r2 = new BaseTableAccess(table("r2", 50, 50), null);
		for (BaseTableAccess r : new BaseTableAccess[] { r0, r1, r2 }) {
			this.estimator.estimateTableAccessCardinality(r);
		}
		JoinGraphEdge[] edges = {
				new JoinGraphEdge(r0, r1, new JoinPredicateAtom(new Predicate(Operator.EQUAL),
						new Column(r0, DataType.INT, 0), new Column(r1, DataType.INT, 0))),
				new JoinGraphEdge(r1, r2, new JoinPredicateAtom(new Predicate(Operator.EQUAL),
						new Column(r1, DataType.INT, 0), new Column(r2, DataType.INT, 0))) };
		AbstractJoinPlanOperator plan = (AbstractJoinPlanOperator) new JoinOrderOptimizerImpl(this.estimator)
				.findBestJoinOrder(new Relation[] { r0, r1, r2 }, edges);
		assertEquals(r0, plan.getRightChild());
		assertEquals(2000, plan.getOutputCardinality());
		assertEquals("r1", ((BaseTableAccess) ((AbstractJoinPlanOperator) plan.getLeftChild()).getLeftChild()).getTable().getName());
	}
}
