/*
 * Tests the optimizer's cardinality estimation, cost functions and join ordering on descriptors
 * that carry only statistics. The relation helper estimates each table access once when it is
 * built. The join tests then pass these accesses with equality edges to a fresh
 * JoinOrderOptimizerImpl and check the chosen tree's shape, output cardinality and predicates. The
 * last test checks the failures for join graphs that do not match the relations.
 */
package de.velsarex.dima.minidb.optimizer;

import static de.velsarex.dima.minidb.optimizer.JoinOrderExample.equal;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Arrays;
import java.util.NoSuchElementException;

import org.junit.jupiter.api.Test;

import de.velsarex.dima.minidb.catalogue.ColumnStatistics;
import de.velsarex.dima.minidb.catalogue.IndexDescriptor;
import de.velsarex.dima.minidb.catalogue.IndexSchema;
import de.velsarex.dima.minidb.catalogue.IndexStatistics;
import de.velsarex.dima.minidb.catalogue.TableDescriptor;
import de.velsarex.dima.minidb.catalogue.TableSchema;
import de.velsarex.dima.minidb.catalogue.TableStatistics;
import de.velsarex.dima.minidb.core.DataType;
import de.velsarex.dima.minidb.core.IntField;
import de.velsarex.dima.minidb.core.InternalOperationFailure;
import de.velsarex.dima.minidb.io.cache.PageSize;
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
import de.velsarex.dima.minidb.semantics.predicate.JoinPredicateConjunct;
import de.velsarex.dima.minidb.semantics.predicate.LocalPredicate;
import de.velsarex.dima.minidb.semantics.predicate.LocalPredicateAtom;
import de.velsarex.dima.minidb.semantics.predicate.LocalPredicateBetween;
import de.velsarex.dima.minidb.semantics.predicate.LocalPredicateConjunct;

class OptimizerTest {

	private final CardinalityEstimatorImpl estimator = new CardinalityEstimatorImpl();

	/** A table of the given rows and pages whose column 0 has the given distinct values in 0..100. */
	private static TableDescriptor table(String name, long rows, long distinct) {
		// Every table gets 100 pages and a single column.
		TableDescriptor table = new TableDescriptor(name, new TableSchema(), null, 0);
		table.setStatistics(new TableStatistics(rows, 100, new ColumnStatistics[] {
				new ColumnStatistics(distinct, new IntField(0), new IntField(100)) }));
		return table;
	}

	private long access(LocalPredicate predicate) {
		// The table has 10000 rows, and column 0 has 50 distinct values in 0..100.
		BaseTableAccess access = new BaseTableAccess(table("t", 10000, 50), predicate);
		this.estimator.estimateTableAccessCardinality(access);
		return access.getOutputCardinality();
	}

	@Test
	void tableAccessCardinalityFollowsSelectivities() {
		Column c = new Column(null, DataType.INT, 0);
		// The expected value matches 1 / distinct for an equality: 10000 / 50 = 200.
		assertEquals(200, access(new LocalPredicateAtom(new Predicate(Operator.EQUAL), c, new IntField(7))));
		// A value below 25 on the range 0..100 is a quarter of it, so 2500 rows.
		assertEquals(2500, access(new LocalPredicateAtom(new Predicate(Operator.SMALLER), c, new IntField(25))));
		// The range 10..30 is a fifth of 0..100, so 2000 rows.
		assertEquals(2000, access(new LocalPredicateBetween(c, new IntField(10), new IntField(30))));
		// The conjunct multiplies both factors: 10000 · 0.25 · 0.02 = 50.
		assertEquals(50, access(new LocalPredicateConjunct(new LocalPredicate[] {
				new LocalPredicateAtom(new Predicate(Operator.SMALLER), c, new IntField(25)),
				new LocalPredicateAtom(new Predicate(Operator.EQUAL), c, new IntField(7)) })));
		// Without a predicate every row is kept.
		assertEquals(10000, access(null));
	}

	@Test
	void rangeOnAColumnOfOneKey() {
		// The statistics are attached after the access is built, and the estimate still uses them.
		BaseTableAccess access = new BaseTableAccess(new TableDescriptor("t", new TableSchema(), null, 0),
				new LocalPredicateAtom(new Predicate(Operator.SMALLER_OR_EQUAL), new Column(null, DataType.INT, 0),
						new IntField(5)));
		access.getTable().setStatistics(new TableStatistics(1000, 10, new ColumnStatistics[] {
				new ColumnStatistics(1, new IntField(5), new IntField(5)) }));
		this.estimator.estimateTableAccessCardinality(access);
		// Min and max are both 5, so the range has zero width, yet the expected value is 333, a
		// third of the 1000 rows.
		assertEquals(333, access.getOutputCardinality());
	}

	@Test
	void sevenCostFunctionsOfPart003() {
		// The arguments and expected numbers are the same as in CostEstimatorImplTest, but this
		// table also has column statistics.
		CostEstimatorImpl costs = new CostEstimatorImpl(100, 200, 10, 1000);
		TableDescriptor table = table("t", 10000, 50);
		IndexDescriptor index = new IndexDescriptor(new IndexSchema(DataType.INT, PageSize.getDefaultPageSize()),
				new IndexStatistics(3, 50));
		Column[] columns = new Column[10];
		Arrays.fill(columns, new Column(null, DataType.INT, 0));
		BaseTableAccess inner = new BaseTableAccess(table, null);
		inner.setCumulativeCosts(500);

		assertEquals(10010, costs.computeTableScanCosts(table));
		assertEquals(720, costs.computeIndexLookupCosts(index, table, 1000));
		assertEquals(3700, costs.computeSortCosts(columns, 1000));
		assertEquals(6552, costs.computeFetchCosts(table, 100, true));
		assertEquals(37399, costs.computeFetchCosts(table, 1000, false));
		assertEquals(0, costs.computeFilterCost(null, 1000));
		assertEquals(0, costs.computeMergeJoinCost());
		assertEquals(20 * 500, costs.computeNestedLoopJoinCost(20, inner));
	}

	@Test
	void joinOrderJoinsTheSmallPairFirst() {
		BaseTableAccess r0 = relation("r0", 1000, 100), r1 = relation("r1", 200, 40), r2 = relation("r2", 50, 50);
		JoinGraphEdge[] edges = { new JoinGraphEdge(r0, r1, equal(r0, r1)), new JoinGraphEdge(r1, r2, equal(r1, r2)) };
		AbstractJoinPlanOperator plan = (AbstractJoinPlanOperator) new JoinOrderOptimizerImpl(this.estimator)
				.findBestJoinOrder(new Relation[] { r0, r1, r2 }, edges);
		// The largest input, r0, is joined last as the right child. The left child is the join of
		// r1 and r2, with r1 on its left.
		assertEquals(r0, plan.getRightChild());
		// 2000 matches 200 · 50 / 50 = 200 for r1 with r2, then 200 · 1000 / 100 for that result
		// with r0.
		assertEquals(2000, plan.getOutputCardinality());
		assertEquals("r1", ((BaseTableAccess) ((AbstractJoinPlanOperator) plan.getLeftChild()).getLeftChild()).getTable().getName());
	}

	private BaseTableAccess relation(String name, long rows, long distinct) {
		BaseTableAccess access = new BaseTableAccess(table(name, rows, distinct), null);
		this.estimator.estimateTableAccessCardinality(access);
		return access;
	}

	@Test
	void cycleOfFourRelations() {
		// r3 has 100 rows and 10 distinct values.
		BaseTableAccess r0 = relation("r0", 1000, 100), r1 = relation("r1", 200, 40), r2 = relation("r2", 50, 50),
				r3 = relation("r3", 100, 10);
		// The r1–r0 edge carries two predicates: an equality and r1 > r0.
		JoinPredicateConjunct r1r0 = new JoinPredicateConjunct();
		r1r0.addJoinPredicate(equal(r1, r0));
		r1r0.addJoinPredicate(new JoinPredicateAtom(new Predicate(Operator.GREATER), new Column(r1, DataType.INT, 0),
				new Column(r0, DataType.INT, 0)));
		// The edges close a cycle r1–r0, r1–r2, r2–r3, r3–r0.
		JoinGraphEdge[] edges = { new JoinGraphEdge(r1, r0, r1r0), new JoinGraphEdge(r1, r2, equal(r1, r2)),
				new JoinGraphEdge(r2, r3, equal(r2, r3)), new JoinGraphEdge(r3, r0, equal(r3, r0)) };
		OptimizerPlanOperator plan = new JoinOrderOptimizerImpl(this.estimator)
				.findBestJoinOrder(new Relation[] { r0, r1, r2, r3 }, edges);
		assertEquals(4000, plan.getOutputCardinality());
		// the top join applies the three predicates into r0, and the input edge keeps its two
		assertEquals(3, ((JoinPredicateConjunct) ((AbstractJoinPlanOperator) plan).getJoinPredicate())
				.getConjunctiveFactors().size());
		assertEquals(2, r1r0.getConjunctiveFactors().size());
	}

	@Test
	void twoRelationsAndEmptyInput() {
		BaseTableAccess r0 = relation("r0", 1000, 100), r1 = relation("r1", 200, 40), empty = relation("e", 0, 1);
		JoinOrderOptimizerImpl optimizer = new JoinOrderOptimizerImpl(this.estimator);
		// Two relations give 1000 · 200 / 100 = 2000.
		assertEquals(2000, optimizer.findBestJoinOrder(new Relation[] { r0, r1 },
				new JoinGraphEdge[] { new JoinGraphEdge(r0, r1, equal(r0, r1)) }).getOutputCardinality());
		// An empty input still yields an output cardinality of 1.
		assertEquals(1, optimizer.findBestJoinOrder(new Relation[] { empty, r0 },
				new JoinGraphEdge[] { new JoinGraphEdge(empty, r0, equal(empty, r0)) }).getOutputCardinality());
	}

	@Test
	void joinGraphThatDoesNotFitTheRelations() {
		BaseTableAccess r0 = relation("r0", 1000, 100), r1 = relation("r1", 200, 40), r2 = relation("r2", 50, 50);
		JoinOrderOptimizerImpl optimizer = new JoinOrderOptimizerImpl(this.estimator);
		JoinGraphEdge edge = new JoinGraphEdge(r0, r1, equal(r0, r1));
		// The edge names r1, which the relation array does not contain.
		assertThrows(InternalOperationFailure.class,
				() -> optimizer.findBestJoinOrder(new Relation[] { r0 }, new JoinGraphEdge[] { edge }));
		// The same edge is given twice for just two relations.
		assertThrows(InternalOperationFailure.class,
				() -> optimizer.findBestJoinOrder(new Relation[] { r0, r1 }, new JoinGraphEdge[] { edge, edge }));
		// r2 has no edge, and this case fails with NoSuchElementException rather than
		// InternalOperationFailure.
		assertThrows(NoSuchElementException.class,
				() -> optimizer.findBestJoinOrder(new Relation[] { r0, r1, r2 }, new JoinGraphEdge[] { edge }));
	}
}
