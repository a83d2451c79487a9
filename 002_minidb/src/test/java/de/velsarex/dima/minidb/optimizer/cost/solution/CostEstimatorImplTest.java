/*
 * Checks each cost function of the cost estimator against fixed expected numbers. The inputs are
 * one table with statistics of 10000 rows on 100 pages, one index, and ten INT columns to sort. No
 * storage is involved: the descriptors carry only statistics, with a null file and an empty
 * schema.
 */
package de.velsarex.dima.minidb.optimizer.cost.solution;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import de.velsarex.dima.minidb.catalogue.IndexDescriptor;
import de.velsarex.dima.minidb.catalogue.IndexSchema;
import de.velsarex.dima.minidb.catalogue.IndexStatistics;
import de.velsarex.dima.minidb.catalogue.TableDescriptor;
import de.velsarex.dima.minidb.catalogue.TableSchema;
import de.velsarex.dima.minidb.catalogue.TableStatistics;
import de.velsarex.dima.minidb.core.DataType;
import de.velsarex.dima.minidb.io.cache.PageSize;
import de.velsarex.dima.minidb.semantics.BaseTableAccess;
import de.velsarex.dima.minidb.semantics.Column;

class CostEstimatorImplTest {

	@Test
	void sevenCostFunctions() {
		// The four constructor arguments are the estimator's cost parameters, and every expected
		// value below depends on them.
		CostEstimatorImpl costs = new CostEstimatorImpl(100, 200, 10, 1000);
		TableDescriptor table = new TableDescriptor("t", new TableSchema(), null, 0);
		table.setStatistics(new TableStatistics(10000, 100, null));
		IndexDescriptor index = new IndexDescriptor(new IndexSchema(DataType.INT, PageSize.getDefaultPageSize()),
				new IndexStatistics(3, 50));
		Column[] columns = new Column[10];
		// Every slot holds the same Column instance, so the sort is costed over ten INT columns.
		Arrays.fill(columns, new Column(null, DataType.INT, 0));
		BaseTableAccess inner = new BaseTableAccess(table, null);
		inner.setCumulativeCosts(500);

		assertEquals(10010, costs.computeTableScanCosts(table));
		assertEquals(720, costs.computeIndexLookupCosts(index, table, 1000));
		assertEquals(3700, costs.computeSortCosts(columns, 1000));
		assertEquals(6552, costs.computeFetchCosts(table, 100, true));
		assertEquals(37399, costs.computeFetchCosts(table, 1000, false));
		// Filtering and merge joining are expected to cost nothing.
		assertEquals(0, costs.computeFilterCost(null, 1000));
		assertEquals(0, costs.computeMergeJoinCost());
		// The nested-loop cost is the outer cardinality times the inner relation's cumulative
		// cost: 20 · 500 = 10000.
		assertEquals(20 * 500, costs.computeNestedLoopJoinCost(20, inner));
	}
}
