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
 *
 * This class implements the cost estimation model in a way
 * that it imitates the executed operators in the database engine.
 *
 */
public class CostEstimatorImpl implements CostEstimator {
	
	/**
	 * The cost model specifies the read cost. 
	 */
	private long readCost;
	
	/**
	 * The cost model specifies the write cost. 
	 */
	private long writeCost;

	/**
	 * The cost model specifies the random read overhead. 
	 */
	private long randomReadOverHead;

	/**
	 * The cost model specifies the random write overhead. 
	 */
	private long randomWriteOverhead;
	
	/**
	 * Constructs the cost estimation component.
	 * 
	 * @param readCost The cost model specifies the read cost.
	 * @param writeCost The cost model specifies the write cost.
	 * @param randomReadOverhead The cost model specifies the random read overhead.
	 * @param randomWriteOverhead The cost model specifies the random write overhead.
	 */
	public CostEstimatorImpl(long readCost, long writeCost, long randomReadOverhead, long randomWriteOverhead) {
		this.readCost = readCost;
		this.writeCost = writeCost;
		this.randomReadOverHead = randomReadOverhead;
		this.randomWriteOverhead = randomWriteOverhead;
	}

	/**
	 * Estimates the costs for a linear scan over a table.
	 * 
	 * @param table The table to be linearly scanned.
	 * @return The estimated number of cost units for the linear table scan.
	 */
	@Override
	public long computeTableScanCosts(TableDescriptor table) {
		// Integer ratio of this table's page size to the default page size. A page twice the
		// default size gives 2, and each such page is charged as two default reads.
		int factor = table.getSchema().getPageSize().getNumberOfBytes() / PageSize.getDefaultPageSize().getNumberOfBytes();
		// A single random read overhead positions the scan once, and every page after that is
		// charged a sequential read.
		return randomReadOverHead + readCost * factor * table.getStatistics().getNumberOfPages();
	}

	/**
	 * Estimates the costs for an index lookup extracting <i>cardinality</i>
	 * entries: the traversal of the inner tree levels plus the scan over the
	 * fraction of leaves that hold the requested entries.
	 * 
	 * @param index The index to be used in the lookup.
	 * @param baseTable The table on which the index is defined.
	 * @param cardinality The number of results returned by the index.
	 * @return The estimated number of cost units for the index lookup.
	 */
	@Override
	public long computeIndexLookupCosts(IndexDescriptor index, TableDescriptor baseTable, long cardinality) {
		// the constants
		long readCost = this.readCost * (index.getSchema().getPageSize().getNumberOfBytes() / PageSize.getDefaultPageSize().getNumberOfBytes());
		long fullCardinality = baseTable.getStatistics().getCardinality();
		
		// tree traversal
		float levels = index.getStatistics().getTreeDepth() - 2;
		// Only tree levels beyond two are charged as separate random reads, so trees of depth two
		// or less pay no traversal levels.
		if (levels < 0.0f)
			levels = 0.0f;

		// Each inner level costs a read plus a seek, and one more seek reaches the first leaf.
		long costs = (long) (levels * (readCost + randomReadOverHead)) + randomReadOverHead;
		float ratio = ((float) cardinality) / fullCardinality;
		// The leaf share follows the fraction of table tuples requested, plus one, so at least one
		// leaf is always read. For example, 1000 of 10000 tuples over 50 leaves gives 5 + 1 = 6
		// leaves.
		int numLeafs = (int) (ratio * index.getStatistics().getNumberOfLeafs()) + 1;
		costs += numLeafs * readCost;
		
		return costs;
	}

	/**
	 * Estimates the cost for sorting a set of "numTuples" tuples with layout
	 * "columnsInTuple". We assume the sorting is done by the ExternalSort procedure
	 * which first generates the small runs and then merges them.
	 * 
	 * @param columnsInTuple The layout of the tuples to be sorted.
	 * @param numTuples The cardinality of the relation to be sorted.
	 * @return The estimated number of cost units for the external sort operation.
	 */

	@Override
	public long computeSortCosts(Column[] columnsInTuple, long numTuples) {
		DataType[] schema = new DataType[columnsInTuple.length];
		for(int i=0;i<schema.length;i++) {
			schema[i] = columnsInTuple[i].getDataType();
		}
		//the code below is from external sort's run generator
		int bytesPerTuple = QueryHeap.getTupleBytes(schema);
		// 32 bytes per page are not available for tuples, as in the run generator. For example,
		// 4096 - 32 = 4064 bytes with 40-byte tuples gives 101 tuples per block.
		int bytes = QueryHeap.getPageSize().getNumberOfBytes() - 32;
		int numTuplesPerBlock = bytes / bytesPerTuple;
		
		//number of blocks runs will be generated into
		long numBlocks =  numTuples/numTuplesPerBlock;
		// Even fewer tuples than fit one block are charged as one full block.
		if(numBlocks == 0) numBlocks=1;
		//estimated cost for writing out the runs
		int fac = QueryHeap.getPageSize().getNumberOfBytes()/ PageSize.getDefaultPageSize().getNumberOfBytes();
		// Runs are written once, sequentially, after a single write seek.
		long cost = numBlocks * this.writeCost*fac + randomWriteOverhead;
		
		//estimated cost for reading and merging the runs,
		//with the random read overhead spread over 16 prefetched pages
		cost += numBlocks * (readCost * fac + randomReadOverHead/16);
		
		// Only one write pass and one read pass are modelled. Further merge passes add no cost.
		return cost;
	}

	/**
	 * Estimates the costs for fetching the tuples of a table. The cardinality
	 * gives the number of result tuples. If sequential is true we have the call
	 * when the fetch is paired with an index, otherwise it is not preceded by
	 * an index and will therefore just use bufferd random I/O.
	 * 
	 * @param fetchedTable The table from which tuples are fetched.
	 * @param cardinality The cardinality; the number of tuples fetched.
	 * @param sequential A boolean flag indicating whether the fetch is preceded by a sequential scan.
	 * @return The computed cost.
	 */
	@Override
	public long computeFetchCosts(TableDescriptor fetchedTable, long cardinality, boolean sequential) {
		//constants
		long readCost = this.readCost * (fetchedTable.getSchema().getPageSize().getNumberOfBytes() / PageSize.getDefaultPageSize().getNumberOfBytes());
		int numTablePages = fetchedTable.getStatistics().getNumberOfPages();
		if(sequential) {
			//sequential fetches

			//sequential fetch costs based on the assumption that the input tuples 
			//were sorted on page id, the higher the input cardinality,
			//the more tuples from the same page are probably fetched in sequence and
			//the less the random read overhead affects the average costs per page fetch
			
			//number of pages to be fetched in expectation, derived from Yao's formula
			double k = ((double) (numTablePages - 1)) / numTablePages;
			//TODO: instead of constant use experimentally determined numbers
			double c = 1.0 / k - 1.0 / (k - k * k);
			// With N pages and n tuples, c = -N and d = N, so the expected page count is N * (1 -
			// ((N-1)/N)^n). It gives 0 for n = 0 and 1 for n = 1. For example, N = 100 and n = 100
			// gives about 63.
			double d = 1.0 / (1.0 - k);
			double pow = Math.pow(k, cardinality);
			int pageAccesses = (int) (c * pow + d);
			// For a one-page table, k is 0, c becomes NaN and the cast yields 0. This lower bound
			// then makes it 1.
			if (pageAccesses < 1) {
				pageAccesses = 1;
			}
			if (pageAccesses > numTablePages) {
				pageAccesses = numTablePages;
			}
			
			//size of randomReadOverhead depends on the fraction of pages accessed
			//TODO: instead of constant use experimentally determined numbers
			float randomReadRatio = 1.0f - (((float) pageAccesses) / numTablePages) * 0.875f;
			//having number of pages to be fetched, we just add the costs to retrieve
			return pageAccesses * (readCost + (long)(randomReadOverHead * randomReadRatio));
		} else {
			//random unbuffered fetches
			
			//TODO: instead of constant use experimentally determined numbers
			double logbase = Math.pow(10*numTablePages, 1.5151515151515151d);
			// This is the logarithm of the cardinality to base logbase. A cardinality of 1 gives a
			// hit ratio of 0, so every fetch pays full cost.
			double hitRatio = Math.log(cardinality)/Math.log(logbase);
			// At least 20% of the fetched tuples always pay a full random read.
			if(hitRatio > 0.8) hitRatio = 0.8;
			// A cardinality of 0 makes this NaN, and the cast to long returns 0.
			return (long) ((1.0d-hitRatio) * cardinality  * (readCost + randomReadOverHead));
		}
	}

	/**
	 * Estimates the costs for applying a filter to a tuple stream.
	 * 
	 * @param pred The predicate to be applied.
	 * @param cardinality The cardinality; the number of tuples the filter was applied to.
	 * @return The computed cost.
	 */
	@Override
	public long computeFilterCost(LocalPredicate pred, long cardinality) {
		// TODO: This is currently a no-op. Filters can be included if the model should be extended. 
		return 0;
	}

	/**
	 * Estimates the costs of executing a merge join.
	 * 
	 * @return The computed cost.
	 */
	@Override
	public long computeMergeJoinCost() {
		// TODO: This is currently a no-op. Merge join can be included if the model should be extended. 
		return 0;
	}

	/**
	 * Estimates the costs of executing a TNL Join.
	 * 
	 * @param outerCardinality The cardinality of the outer input.
	 * @param innerOp The inner input.
	 * @return The computed cost.
	 */
	@Override
	public long computeNestedLoopJoinCost(long outerCardinality, OptimizerPlanOperator innerOp) {
		// The inner plan is charged once for every outer tuple.
		return outerCardinality * innerOp.getCumulativeCosts();
	}
}
