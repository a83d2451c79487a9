package de.velsarex.dima.minidb.optimizer.joins.solution;

import de.velsarex.dima.minidb.core.InternalOperationFailure;
import de.velsarex.dima.minidb.optimizer.AbstractJoinPlanOperator;
import de.velsarex.dima.minidb.optimizer.cardinality.CardinalityEstimator;
import de.velsarex.dima.minidb.optimizer.OptimizerPlanOperator;
import de.velsarex.dima.minidb.optimizer.joins.JoinOrderOptimizer;
import de.velsarex.dima.minidb.optimizer.joins.util.JoinOrderOptimizerUtils;
import de.velsarex.dima.minidb.semantics.JoinGraphEdge;
import de.velsarex.dima.minidb.semantics.Relation;
import de.velsarex.dima.minidb.semantics.predicate.JoinPredicate;
import de.velsarex.dima.minidb.semantics.predicate.JoinPredicateAtom;
import de.velsarex.dima.minidb.semantics.predicate.JoinPredicateConjunct;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This implementation algorithm performs a cost based optimization using dynamic programming
 * to individually choose the join order. This is independent of the 
 * table access paths. 
 * <p>
 * The cost metric used is the sum of the output cardinalities of all joined sub plans.
 */
public class JoinOrderOptimizerImpl implements JoinOrderOptimizer {
	
	/**
	 * A relation in the join graph. idBit is 1 << its index in the node list, and adjacentNodes
	 * ORs the idBits of its join partners. Every edge in edges has this node as rightNode and the
	 * partner as leftNode.
	 */
	private static final class JoinNode {
		
		List<JoinEdge> edges;
		
		Relation table;
		
		long idBit;
		
		long adjacentNodes;
		
		JoinNode(List<JoinEdge> edges, Relation table, long idBit) {
			this.edges = edges;
			this.table = table;
			this.idBit = idBit;
		}
	}
	
	private static final class JoinEdge {
		
		JoinNode leftNode;

		JoinNode rightNode;

		JoinPredicate predicate;

		JoinEdge(JoinNode left, JoinNode right, JoinPredicate predicate) {
			this.leftNode = left;
			this.rightNode = right;
			this.predicate = predicate;
		}
	}
	
	/**
	 * tablesBitmap is the set of joined relations. neighbourhoodBitmap ORs the adjacency of all
	 * members and may include the members themselves. cardinalityCost sums the output
	 * cardinalities of the sub plans below this plan, not its own output.
	 */
	private static final class BestPlan
	{
		private OptimizerPlanOperator plan;
		private long tablesBitmap;
		private long neighbourhoodBitmap;
		private long cardinalityCost;
		
		private BestPlan(OptimizerPlanOperator plan, long tablesBitmap, long neighborhoodBitmap, long cost) {
			this.plan = plan;
			this.tablesBitmap = tablesBitmap;
			this.neighbourhoodBitmap = neighborhoodBitmap;
			this.cardinalityCost = cost;
		}
	}
	
	/**
	 * Atoms sort before conjuncts, and conjuncts sort by number of factors, fewest first. Every
	 * predicate that is not an atom must be a JoinPredicateConjunct, or the cast throws.
	 */
	private static final class EdgeByPredicateCountSorter implements Comparator<JoinGraphEdge>
	{
		@Override
		public int compare(JoinGraphEdge o1, JoinGraphEdge o2) {
			JoinPredicate p1 = o1.getJoinPredicate();
			JoinPredicate p2 = o2.getJoinPredicate();
			
			if (p1 instanceof JoinPredicateAtom) {
				return (p2 instanceof JoinPredicateAtom) ? 0 : -1;
			}
			else if (p2 instanceof JoinPredicateAtom) {
				return 1;
			}
			
			final int c1 = ((JoinPredicateConjunct) p1).getConjunctiveFactors().size();
			final int c2 = ((JoinPredicateConjunct) p2).getConjunctiveFactors().size();
			
			return c1 < c2 ? -1 : c1 > c2 ? 1 : 0; 
		}
	}
	
	private static final Comparator<JoinGraphEdge> EDGE_SORTER = new EdgeByPredicateCountSorter();
	
	/**
	 * This cap limits the number of relations allowed for the dynamic programming algorithm.
	 */
	private static final int DYNAMIC_PROGRAMMING_TABLE_LIMIT = 8;
	
	private CardinalityEstimator cardEstimator;

	public JoinOrderOptimizerImpl(CardinalityEstimator estimator) {
		cardEstimator = estimator;
	}
	

	/* (non-Javadoc)
	 * @see de.velsarex.dima.minidb.optimizer.joins.JoinOrderOptimizer#findBestJoinOrder(de.velsarex.dima.minidb.semantics.Relation[], de.velsarex.dima.minidb.semantics.JoinGraphEdge[])
	 */
	@Override
	public OptimizerPlanOperator findBestJoinOrder(Relation[] relations, JoinGraphEdge[] joins) {
		if (relations == null || relations.length == 0) {
			throw new InternalOperationFailure("Optimizer Bug: Join order optimizer invoked for a query without tables",
												false, null);
		}
		// a single table cannot have any join
		else if (relations.length == 1) {
			if (joins != null && joins.length != 0) {
				throw new InternalOperationFailure("Optimizer Bug: Join order optimizer has a join specified but only one base table.",
						false, null);
			}
			return relations[0];
		}
		else if (relations.length == 2) {
			// shortcut for two tables. it is really just a reduced version of the DP returning its immediate results
			if (joins.length != 1) {
				throw new InternalOperationFailure("Optimizer Bug: Join order optimizer two tables given but multiple joins specified.",
						false, null);
			}
			JoinGraphEdge e = joins[0];
			AbstractJoinPlanOperator join = new AbstractJoinPlanOperator(e.getLeftNode(), e.getRightNode(), e.getJoinPredicate());
			this.cardEstimator.estimateJoinCardinality(join);
			return join;
		}
	
		// general case. limit the number of relations to what fits the bitmaps.
		if (relations.length > 32) {
			throw new IllegalArgumentException("Join Order Optimizer cannot choose join order for more than 32 tables");
		}
		
		// first, sort the edges such that edges with fewer predicates come first.
		Arrays.sort(joins, EDGE_SORTER);

		// construct the nodes and the edges
		// nodes are identified by a single bit in a long value.
		List<JoinNode> nodes = new ArrayList<JoinNode>();
		List<JoinEdge> edges = new ArrayList<JoinEdge>();
		Map<Relation, JoinNode> tabs = new HashMap<Relation, JoinNode>();

		for (int i = 0; i < relations.length; i++) {
			JoinNode node = new JoinNode(new ArrayList<JoinEdge>(), relations[i], 1 << i);
			nodes.add(node);
			tabs.put(relations[i], node);
		}

		for (int i = 0; i < joins.length; i++) {
			JoinGraphEdge e = joins[i];

			// Both endpoints of every edge must be among the given relations, otherwise the lookup
			// returns null.
			JoinNode left = tabs.get(e.getLeftNode());
			JoinNode right = tabs.get(e.getRightNode());
			
			left.adjacentNodes = left.adjacentNodes | right.idBit;
			right.adjacentNodes = right.adjacentNodes | left.idBit;

			JoinEdge newEdge = new JoinEdge(left, right, e.getJoinPredicate());
			edges.add(newEdge);

			// this side-switched copy is used in the optimizer to easily collect all predicates for a point in the tree
			left.edges.add(createSideSwitchedCopy(newEdge));
			// After this loop, each node sees all its edges from its own side. This lets the
			// predicate collection below test only leftNode.
			right.edges.add(newEdge);
		}

		// enumerate the plans
		if (relations.length <= DYNAMIC_PROGRAMMING_TABLE_LIMIT) {
			return findJoinOrderDP(nodes, edges);
		} else {
			throw new IllegalArgumentException("Too many tables, cannot run Dynamic Programming algorithm.");
		}
	}
	
	
	
	private OptimizerPlanOperator findJoinOrderDP(List<JoinNode> nodes, List<JoinEdge> edges)
	{
		// the dynamic programming table, which begin with plans for single nodes

		List<Map<Long, BestPlan>> bestSubPlans = new ArrayList<Map<Long,BestPlan>>(nodes.size());

		// level 1: plans for single tables.
		Map<Long, BestPlan> bestSingleTable = new HashMap<Long, BestPlan>();
		bestSubPlans.add(bestSingleTable);
		for (JoinNode node : nodes) {
			BestPlan bp = new BestPlan(node.table, node.idBit, node.adjacentNodes, 0);
			bestSingleTable.put(node.idBit, bp);
		}
		
		// level 2: single joins.
		Map<Long, BestPlan> bestSingleJoins = new HashMap<Long, BestPlan>(edges.size());
		bestSubPlans.add(bestSingleJoins);
		for (JoinEdge edge : edges) {
			AbstractJoinPlanOperator op = new AbstractJoinPlanOperator(
					edge.leftNode.table, edge.rightNode.table, edge.predicate);
			this.cardEstimator.estimateJoinCardinality(op);
			
			long bitmap = edge.leftNode.idBit | edge.rightNode.idBit;
			BestPlan bp = new BestPlan(op, bitmap, edge.leftNode.adjacentNodes | edge.rightNode.adjacentNodes, 
										edge.leftNode.table.getOutputCardinality() + edge.rightNode.table.getOutputCardinality());
			bestSingleJoins.put(bitmap, bp);
		}
		
		// level 3 to n: composed plans.
		// level is the number of tables a plan joins
		for (int tables = 3; tables <= nodes.size(); tables++) {
			Map<Long, BestPlan> subPlans = new HashMap<Long, BestPlan>();
			bestSubPlans.add(subPlans);
			
			// setSize is the number of tables in the left sub plan.
			int setSize = (tables+1)/2;
			for (; setSize < tables; setSize++) {
				for (BestPlan plan : bestSubPlans.get(setSize - 1).values()) {
					
					final long bits = plan.tablesBitmap;
					final long neighbours = plan.neighbourhoodBitmap;
					
					for (BestPlan otherPlan : bestSubPlans.get(tables - setSize -1).values()) {
						final long otherBits = otherPlan.tablesBitmap;

						// do not combine plans which share tables
						if ((bits & otherBits) != 0) {
							continue;
						}
						
						// check that one is the neighbour of the other
						long intersect = neighbours & otherBits;
						if (intersect == 0) {
							continue;
						}
						
						// The cost is the sum of all intermediate result sizes of both inputs,
						// excluding the new join's own output.
						long cost = plan.plan.getOutputCardinality() + plan.cardinalityCost + 
									otherPlan.plan.getOutputCardinality() + otherPlan.cardinalityCost;
						
						long tableSetBitmap = bits | otherBits;
						Long planMap = tableSetBitmap;
						BestPlan oldBest = subPlans.get(planMap);
						// The check is strict, so a later candidate with equal cost replaces the
						// stored plan.
						if (oldBest != null && oldBest.cardinalityCost < cost) {
							continue;
						}
						
						// collect the predicates which apply
						JoinPredicate joinPredicate = null;
						int tab = 0;
						// Bit position tab matches the node index because idBit is 1 << index.
						// Only partners inside the other plan are visited.
						while (intersect != 0)
						{
							if ((intersect & 0x1l) != 0) {
								JoinNode node = nodes.get(tab);
								
								for (JoinEdge edge : node.edges) {
									// leftNode is the partner, so this picks edges whose other end
									// lies in the left plan.
									if((edge.leftNode.idBit & bits) != 0) {
										// found an edge that applies
										if (joinPredicate == null) {
											joinPredicate = edge.predicate;
										} else {
											if (joinPredicate instanceof JoinPredicateConjunct) {
												// an edge in the cycle might apply twice.
												// filter the duplicates.
												// A fresh conjunct, as the found one may belong to an edge.
												if (!((JoinPredicateConjunct) joinPredicate).contains(edge.predicate)) {
													JoinPredicateConjunct jpc = new JoinPredicateConjunct();
													jpc.addJoinPredicate(joinPredicate);
													jpc.addJoinPredicate(edge.predicate);
													joinPredicate = jpc;
												}
											} else if (joinPredicate instanceof JoinPredicateAtom) {
												// A second, distinct predicate turns the single atom
												// into a conjunct of both.
												if (!joinPredicate.equals(edge.predicate)) {
													JoinPredicateConjunct jpc = new JoinPredicateConjunct();
													jpc.addJoinPredicate(joinPredicate);
													jpc.addJoinPredicate(edge.predicate);
													joinPredicate = jpc;
												}
											} else {
												throw new InternalOperationFailure("Optimizer encountered illegal join predicate type.", 
														false, null);
											}
										}
									}	
								}
							}
							intersect >>= 1;
							tab++;
						}
						
						if (joinPredicate == null) {
							throw new InternalOperationFailure("Join-Order-Optimizer encountered a bug collecting join predicates.", 
									false, null);
						} else {
							AbstractJoinPlanOperator pop = new AbstractJoinPlanOperator(plan.plan, otherPlan.plan, 
									JoinOrderOptimizerUtils.filterTwinPredicates(joinPredicate));
							this.cardEstimator.estimateJoinCardinality(pop);
							// The stored plan replaces any earlier plan for the same table set.
							subPlans.put(planMap, new BestPlan(pop, tableSetBitmap, neighbours | otherPlan.neighbourhoodBitmap, cost));
						}
					}
				}
			}
		}
		
		// Only a connected join graph fills the last level, with exactly one entry for all tables.
		// Otherwise the map is empty and next() throws NoSuchElementException.
		Map<Long, BestPlan> lastLevel = bestSubPlans.get(nodes.size() - 1);
		return lastLevel.values().iterator().next().plan;
	}
	
	
	private static JoinEdge createSideSwitchedCopy(JoinEdge e) {
		return new JoinEdge(e.rightNode, e.leftNode, e.predicate.createSideSwitchedCopy());
	}


}
