package de.velsarex.dima.minidb.optimizer.cost.solution;

import de.velsarex.dima.minidb.catalogue.IndexDescriptor;
import de.velsarex.dima.minidb.catalogue.TableDescriptor;
import de.velsarex.dima.minidb.core.DataType;
import de.velsarex.dima.minidb.io.cache.PageSize;
import de.velsarex.dima.minidb.optimizer.OptimizerPlanOperator;
import de.velsarex.dima.minidb.optimizer.cost.CostEstimator;
import de.velsarex.dima.minidb.qexec.heap.QueryHeap;
import de.velsarex.dima.minidb.semantics.Column;
import de.velsarex.dima.minidb.semantics.predicate.LocalPredicate;

/**
 * The class <tt>CostEstimatorImpl</tt> offers the cost estimation functions for the
 * abstract operations of the optimizer. Since the operations are hierarchically combining the costs
 * of their children with their own costs, the parameters are the cost of the children.
 */
public class CostEstimatorImpl implements CostEstimator {

	/**
	 * The costs of an I/O page operation (expensive).
	 */
	private long ioCost;

	/**
	 * The costs of a sort operation on a page (expensive).
	 */
	private long sortCost;

	/**
	 * The costs of an operation on a tuple (cheap).
	 */
	private long cpuCost;

	/**
	 * The overhead for creating a sort operator (blocking).
	 */
	private long startupCost;

	/**
	 * Creates a cost estimator instance using the given value as the base for the estimator
	 * arithmetic.
	 * 
	 * @param ioCost
	 *        The cost for reading a page from hard disk.
	 * @param cpuCost
	 *        The cost for handling a tuple (predicate eval, copy, index inner, ...)
	 * @param sortCost
	 *        The cost of sorting a dataset (in page size chunks). Note that this is an amortized
	 *        estimate for sort, as it also takes the I/O cost into account.
	 * @param startupCost
	 *        Overhead for creating a sort operator and reading the data into main memory.
	 */
	public CostEstimatorImpl(long ioCost, long sortCost, long cpuCost, long startupCost) {
		// The arguments come in the order io, sort, cpu, startup.
		this.ioCost = ioCost;
		this.sortCost = sortCost;
		this.cpuCost = cpuCost;
		this.startupCost = startupCost;
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see de.velsarex.dima.minidb.optimizer.cost.CostEstimator#computeTableScanCosts(de.velsarex.dima.minidb.catalogue.TableDescriptor)
	 */
	@Override
	public long computeTableScanCosts(TableDescriptor tableDesc) {
		// compute the page size factor for the estimates
		// (the cost is defined relative to the default page size)
		int sizeFactor = tableDesc.getSchema().getPageSize().getNumberOfBytes()
						/ PageSize.getDefaultPageSize().getNumberOfBytes();
		// a base cpu cost plus the scaled I/O cost for every page of the table
		return cpuCost + sizeFactor * ioCost * tableDesc.getStatistics().getNumberOfPages();
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see de.velsarex.dima.minidb.optimizer.cost.CostEstimator#computeIndexLookupCosts(de.velsarex.dima.minidb.catalogue.IndexDescriptor,
	 *      de.velsarex.dima.minidb.catalogue.TableDescriptor, long)
	 */
	@Override
	public long computeIndexLookupCosts(IndexDescriptor indexDesc, TableDescriptor tableDesc, long resultCardinality)
	{
		// compute the page size factor for the estimates
		// (the cost is defined relative to the default page size)
		int sizeFactor = indexDesc.getSchema().getPageSize().getNumberOfBytes()
						/ PageSize.getDefaultPageSize().getNumberOfBytes();
		// The size factor uses integer division. Example: 8192-byte pages over a 4096-byte default
		// give 2, and a page smaller than the default gives 0.
		long indIoCost = ioCost * sizeFactor;

		final long tableCard = tableDesc.getStatistics().getCardinality();

		// cost for traversing the index
		float indSel = (float) resultCardinality / tableCard;
		// Leaf pages read scale with the fraction of the table selected, plus one for the first
		// leaf. Example: 0.1 of 500 leaves gives 51.
		long cardFactor = (int) (indSel * indexDesc.getStatistics().getNumberOfLeafs()) + 1;
		// the depth-2 accounts for the depth of the root, and the leaf level. leaf level is
		// accounted for above
		float depth = indexDesc.getStatistics().getTreeDepth() - 2;
		// guard against a negative depth
		if (depth < 0)
			depth = 0;
		// cpu cost for traversing is the base cost, since we do not account on the keys in the inner
		// nodes. use the cpu cost plus the io cost
		long indexCost = (long) (depth * (indIoCost + cpuCost));
		// add for getting to the leaf level, plus cpu cost for aligning inside the leaf page
		indexCost += cpuCost + cardFactor * indIoCost;
		
		return indexCost;
	}

	/**
	 * @see de.velsarex.dima.minidb.optimizer.cost.CostEstimator#computeSortCosts(de.velsarex.dima.minidb.semantics.Column[], long)
	 */
	@Override
	public long computeSortCosts(Column[] outputColumns, long resultCardinality) {
		DataType[] types = new DataType[outputColumns.length];
		for (int i = 0; i < types.length; i++)
			types[i] = outputColumns[i].getDataType();

		final int tupleBytes = QueryHeap.getTupleBytes(types);

		// heap costs
		final int usablePageSize = QueryHeap.getPageSize().getNumberOfBytes() - 32;
		// A tuple must fit on a usable page; otherwise this is 0 and the next line divides by
		// zero.
		final int tupleOnPage = usablePageSize / tupleBytes;
		// Integer division drops a partial last page. Example: 1000 tuples at 100 per page give 10
		// blocks. At least one block is always charged.
		long blocks = resultCardinality / tupleOnPage;
		if (blocks == 0)
			blocks = 1;

		// page size factor
		final int sizeFactor = QueryHeap.getPageSize().getNumberOfBytes() / PageSize.getDefaultPageSize().getNumberOfBytes();

		long materializationCosts = startupCost + blocks * sortCost * sizeFactor;
		// The CPU share per block is integer-divided by 16.
		long scanCosts = blocks * (ioCost * sizeFactor + cpuCost / 16);

		return materializationCosts + scanCosts;
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see de.velsarex.dima.minidb.optimizer.cost.CostEstimator#computeFetchCosts(de.velsarex.dima.minidb.catalogue.TableDescriptor,
	 *      long, boolean)
	 */
	@Override
	public long computeFetchCosts(TableDescriptor tableDesc, long resultCardinality, boolean sequential) {
		final int sizeFactor = tableDesc.getSchema().getPageSize().getNumberOfBytes()
						/ PageSize.getDefaultPageSize().getNumberOfBytes();
		long ioFetchCost = sizeFactor * ioCost;

		final int pages = tableDesc.getStatistics().getNumberOfPages();

		if (sequential) {
			// fetches use caching, and thus not every fetch results in a page read
			
			final double a = (pages - 1.0) / pages;
			// Together with the next line this reduces to pages * (1 - a^n), the expected number
			// of distinct pages hit by n uniform fetches. Example: 100 pages and 100 fetches give
			// about 63.
			double f = 1 / (1 - a); // this takes the limit into account
			f += (1 / a - 1.0 / (a - a * a)) * Math.pow(a, resultCardinality);
		
			int expectedFetchPages = (int) f;
			// the last might be the limit, if we have very few accesses
			if (expectedFetchPages <= 0)
				expectedFetchPages = 1;
			// The result is truncated and then clamped to the range 1..pages.
			if (expectedFetchPages > pages)
				expectedFetchPages = pages;
			

			// the cost of a fetch is the io cost, plus a cpu cost that gets lower, the more pages we
			// touch
			float factor = 1.0f - (float) expectedFetchPages / pages * 0.875f;
			// Touching every page cuts the CPU share to 0.125. Example: 63 of 100 pages gives a
			// factor of about 0.45.
			long adjustedCpuCost = (long) (cpuCost * factor);

			return expectedFetchPages * (ioFetchCost + adjustedCpuCost);
		} else {
			// otherwise we assume that the requests have a good compensation
			// rate due to roughly sequential access. we assume a caching rate of 80% or less.
			
			// determine the cache hit rate. first, get the factor of scaling
			final double f = Math.log(resultCardinality) / Math.log( Math.pow(pages*10, 1.5151515151515151));
			// The hit rate grows with the log of the fetch count and is capped at 0.8. Example:
			// 100 pages and 1000 fetches give about 0.66, so 340 misses.
			final double hitRate = f > 0.8 ? 0.8 : f;
			final double misses = (1.0 - hitRate) * resultCardinality;
			
			return (long) (misses * (ioFetchCost + cpuCost));
		}
	}

	/**
	 * @see de.velsarex.dima.minidb.optimizer.cost.CostEstimator#computeFilterCost(de.velsarex.dima.minidb.semantics.predicate.LocalPredicate,
	 *      long)
	 */
	@Override
	public long computeFilterCost(LocalPredicate predicate, long inputCardinality) {
		// filters are not assigned any costs
		return 0L;
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see de.velsarex.dima.minidb.optimizer.cost.CostEstimator#computeMergeJoinCost()
	 */
	@Override
	public long computeMergeJoinCost() {
		return 0L;
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see de.velsarex.dima.minidb.optimizer.cost.CostEstimator#computeNestedLoopJoinCost(long,
	 *      de.velsarex.dima.minidb.optimizer.OptimizerPlanOperator)
	 */
	@Override
	public long computeNestedLoopJoinCost(long outerCardinality, OptimizerPlanOperator inner) {
		// The whole inner plan is charged once per outer tuple.
		return outerCardinality * inner.getCumulativeCosts();
	}
}
