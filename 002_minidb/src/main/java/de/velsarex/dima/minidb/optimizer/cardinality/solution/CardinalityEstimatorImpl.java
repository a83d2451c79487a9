package de.velsarex.dima.minidb.optimizer.cardinality.solution;

import de.velsarex.dima.minidb.catalogue.ColumnStatistics;
import de.velsarex.dima.minidb.catalogue.TableStatistics;
import de.velsarex.dima.minidb.core.DataField;
import de.velsarex.dima.minidb.core.DataType;
import de.velsarex.dima.minidb.optimizer.AbstractJoinPlanOperator;
import de.velsarex.dima.minidb.optimizer.cardinality.CardinalityEstimator;
import de.velsarex.dima.minidb.parser.Predicate.Operator;
import de.velsarex.dima.minidb.semantics.AnalyzedSelectQuery;
import de.velsarex.dima.minidb.semantics.BaseTableAccess;
import de.velsarex.dima.minidb.semantics.Column;
import de.velsarex.dima.minidb.semantics.Relation;
import de.velsarex.dima.minidb.semantics.predicate.JoinPredicate;
import de.velsarex.dima.minidb.semantics.predicate.JoinPredicateAtom;
import de.velsarex.dima.minidb.semantics.predicate.JoinPredicateConjunct;
import de.velsarex.dima.minidb.semantics.predicate.LocalPredicate;
import de.velsarex.dima.minidb.semantics.predicate.LocalPredicateAtom;
import de.velsarex.dima.minidb.semantics.predicate.LocalPredicateBetween;
import de.velsarex.dima.minidb.semantics.predicate.LocalPredicateConjunct;
import de.velsarex.dima.minidb.semantics.predicate.PredicateTruth;

import java.util.List;

/**
 * This is the cardinality estimator for the optimizer. It returns rough guesses about the
 * number of tuples a plan operator will return. Note that this object it stateless and all
 * information comes either from statistics or from the operator object.
 */
public class CardinalityEstimatorImpl implements CardinalityEstimator {

	/**
	 * {@inheritDoc}
	 * 
	 * @see de.velsarex.dima.minidb.optimizer.cardinality.CardinalityEstimator#estimateTableAccessCardinality(de.velsarex.dima.minidb.semantics.BaseTableAccess)
	 */
	@Override
	public void estimateTableAccessCardinality(BaseTableAccess tableAccess) {
		final TableStatistics tabStat = tableAccess.getTable().getStatistics();
		final long tableCardinality = tabStat.getCardinality();
		final LocalPredicate lp = tableAccess.getPredicate();

		// get the selectivity of the predicate
		applyLocalSelectivity(lp, tabStat);
		// A missing predicate keeps every row of the table.
		final float sel = lp == null ? 1.0f : lp.getSelectivity();

		// determine the cardinality the operator will return
		double cardinality = tableCardinality * sel;
		// A fraction of a row is raised to one, so a selective but possible predicate never yields
		// an empty estimate; a selectivity of exactly 0 still gives 0. Example: 200 rows * 0.001 =
		// 0.2, stored as 1.
		if (cardinality < 1 && cardinality > 0)
			cardinality = 1;
		tableAccess.setOutputCardinality((long) cardinality);
	}

	/**
	 * Estimates the selectivity of a local predicate and sets the estimate directly in the
	 * predicate. The statistics of the table are needed to obtain the data statistics. If the
	 * predicate is <code>null</code>, nothing happens.
	 * <p>
	 * This calls recursively the estimation of the predicate cardinality.
	 * <p>
	 * <b>WARNING: This is a hacky estimation that does not rely on provable statistical
	 * foundations.</b>
	 * 
	 * @param predicate
	 *        The predicate to estimate the cardinality for.
	 * @param statistics
	 *        The statistics of the table to which the column referred in this predicate belongs.
	 */
	private void applyLocalSelectivity(LocalPredicate predicate, TableStatistics statistics) {
		// if there is no local predicate, there is nothing to estimate
		if (predicate == null)
			return;

		// handle the trivial cases
		if (predicate.getTruth() == PredicateTruth.ALWAYS_TRUE) {
			// Constant predicates return before the type dispatch, so no column statistics are
			// read for them and the final setSelectivity does not overwrite them.
			predicate.setSelectivity(1.0f);
			return;
		} else if (predicate.getTruth() == PredicateTruth.ALWAYS_FALSE) {
			predicate.setSelectivity(0.0f);
			return;
		}

		// The selectivity we will return
		float sel = 1.0f;

		// we do a distinction by predicate type
		if (predicate instanceof LocalPredicateAtom) {
			final LocalPredicateAtom pred = (LocalPredicateAtom) predicate;
			final DataField literal = pred.getLiteral();
			final Operator operator = pred.getParsedPredicate().getOp();

			final ColumnStatistics columnStats = statistics.getColumnStatistics(pred.getColumn().getColumnIndex());

			// Equality assumes uniformly spread distinct values. Example: 50 distinct values give
			// 0.02, and not-equal gives 0.98.
			if (operator == Operator.EQUAL)
				sel = 1.0f / columnStats.getCardinality();
			else if (operator == Operator.NOT_EQUAL)
				sel = 1.0f - 1.0f / columnStats.getCardinality();
			else {
				// a greater-than or less-then
				DataField highKey = columnStats.getHighKey();
				DataField lowKey = columnStats.getLowKey();

				// Any literal outside [low key, high key] gets 0.01, whatever the comparison
				// direction.
				if (literal.compareTo(highKey) > 0 || literal.compareTo(lowKey) < 0) {
					// value outside bounds; only a small number of tuples will satisfy this
					// predicate
					sel = 0.01f;
				} else {
					// check if we have an arithmetic type
					if (literal.getBasicType().isArithmeticType() && !highKey.isNULL() && highKey.compareTo(lowKey) > 0) {
						// Interpolation is only used for an arithmetic literal, a non-NULL high
						// key and high > low. Otherwise the range atom falls back to 1/3.
						double upper = DataType.asArithmeticType(highKey).asDouble();
						double lower = DataType.asArithmeticType(lowKey).asDouble();
						double value = DataType.asArithmeticType(literal).asDouble();
						double num = value - lower;
						double dem = upper - lower;
						// Example: keys 0..100 and literal 25 give 25/100 = 0.25 for '<' and
						// 75/100 = 0.75 for '>'.
						if (operator == Operator.GREATER || operator == Operator.GREATER_OR_EQUAL) {
							// a greater-than
							num = upper - value;
						} else if (operator != Operator.SMALLER && operator != Operator.SMALLER_OR_EQUAL) {
							// Only reached in the arithmetic branch. A non-arithmetic literal gets
							// 1/3 for any operator.
							throw new IllegalArgumentException("Unknown predicate operator type found");
						}

						sel = (float) (num / dem);
						// A negative ratio becomes 0.01 rather than 0.
						if (sel > 1)
							sel = 1;
						else if (sel < 0)
							sel = 0.01f;
					} else {
						// cannot determine, use a default magic number (1/3)
						sel = 0.33333f;
					}
				}
			}
		} else if (predicate instanceof LocalPredicateBetween) {
			final LocalPredicateBetween pred = (LocalPredicateBetween) predicate;

			final ColumnStatistics columnStats = statistics.getColumnStatistics(pred.getColumn().getColumnIndex());
			final DataField highKey = columnStats.getHighKey();
			final DataField lowKey = columnStats.getLowKey();

			// Only the lower bound literal's type is checked. A non-arithmetic BETWEEN keeps the
			// initial 1.0.
			if (pred.getLowerBoundLiteral().getBasicType().isArithmeticType() && !highKey.isNULL()
				&& highKey.compareTo(lowKey) > 0)
			{
				double upper = DataType.asArithmeticType(highKey).asDouble();
				double lower = DataType.asArithmeticType(lowKey).asDouble();
				// The width of the bound range over the width of the key range. The bounds are not
				// clipped to the keys. Example: keys 0..100, BETWEEN 10 AND 30 gives 0.2.
				double num = DataType.asArithmeticType(pred.getUpperBoundLiteral()).asDouble()
					- DataType.asArithmeticType(pred.getLowerBoundLiteral()).asDouble();
				double dem = upper - lower;
				sel = (float) (num / dem);

				if (sel > 1)
					sel = 1;
				else if (sel < 0)
					sel = 0.01f;
			}
		} else if (predicate instanceof LocalPredicateConjunct) {
			final LocalPredicateConjunct conj = (LocalPredicateConjunct) predicate;
			final LocalPredicate[] preds = conj.getPredicates();
			sel = 1.0f;
			// The atoms are treated as independent, so their selectivities multiply (0.5 * 0.2 =
			// 0.1). Each child is estimated before it is read, and the sort runs only after all
			// children have a selectivity.
			for (int i = 0; i < preds.length; i++) {
				applyLocalSelectivity(preds[i], statistics);
				sel *= preds[i].getSelectivity();
			}
			// sort it now in order to refine the cost estimate result
			conj.sortBySelectivity();
		} else {
			// Only atom, between and conjunct predicates are supported.
			throw new IllegalArgumentException("Unknown predicate type: " + predicate.toString());
		}

		predicate.setSelectivity(sel);
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see de.velsarex.dima.minidb.optimizer.cardinality.CardinalityEstimator#estimateJoinCardinality(de.velsarex.dima.minidb.optimizer.AbstractJoinPlanOperator)
	 */
	@Override
	public void estimateJoinCardinality(AbstractJoinPlanOperator join) {
		// get the cardinalities of the sub trees
		final long leftChildCard = join.getLeftChild().getOutputCardinality();
		final long rightChildCard = join.getRightChild().getOutputCardinality();

		float sel = 1.0f;

		// get the join predicate elements and determine the selectivity.
		// Selectivity of a join predicate is the same for all join operators, with exemption of
		// cross. Since they do not need to use the predicate, the selectivity will be 1.
		// Still, we use the same mechanism here
		final JoinPredicate joinPreds = join.getJoinPredicate();
		// Without a predicate the join is a cartesian product.
		if (joinPreds == null) {
			// no join predicate, use cartesian product
			sel = 1.0f;
		} else if (joinPreds instanceof JoinPredicateAtom) {
			final JoinPredicateAtom atom = (JoinPredicateAtom) joinPreds;
			sel = computeJoinAtomSelectivity(atom);
		} else if (joinPreds instanceof JoinPredicateConjunct) {
			sel = 1.0f;
			final List<JoinPredicateAtom> conjuncts = ((JoinPredicateConjunct) joinPreds).getConjunctiveFactors();

			for (int i = 0; i < conjuncts.size(); i++) {
				// Conjunct atoms are not multiplied; only the most selective one counts. Example:
				// 0.01 and 0.1 give 0.01.
				sel = Math.min(sel, computeJoinAtomSelectivity(conjuncts.get(i)));
			}
		}

		// handle the overflow case: This is marginal special handling and would rather result from a
		// heavily distorted selectivity estimate
		long card = leftChildCard * rightChildCard;
		// The long product can wrap around to a negative number on overflow, so a negative
		// product is replaced by the largest long.
		if (card < 0)
			card = Long.MAX_VALUE;

		// compute the joint cardinality
		long result = (long) (card * sel);
		// A join never reports fewer than one row, even for selectivity 0.
		if (result < 1)
			result = 1;

		join.setOutputCardinality(result);
	}

	/**
	 * Computes the selectivity of a join atom.
	 * 
	 * @param atom
	 *        The join atom to compute the selectivity for.
	 * @return The selectivity of the join atom.
	 */
	private float computeJoinAtomSelectivity(JoinPredicateAtom atom) {
		// Only equality uses statistics. Every other operator gets 1/3.
		final Operator atomOp = atom.getParsedPredicate().getOp();
		if (atomOp == Operator.EQUAL) {
			// we can use the number of distinct values to guess the selectivity
			final long leftCard = getColumnCardinality(atom.getLeftHandColumn());
			// if we could not find the statistics, return a magic number
			if (leftCard < 1)
				return 0.1f;
			// The right column is only looked up once the left side has statistics. Either side
			// missing gives 0.1.
			final long rightCard = getColumnCardinality(atom.getRightHandColumn());
			// if we could not find the statistics, return a magic number
			if (rightCard < 1)
				return 0.1f;

			// One over the larger distinct count. Example: 100 and 40 distinct values give 0.01.
			return 1.0f / Math.max(leftCard, rightCard);
		} else
			return 0.33333f; // default magic number (1/3)
	}

	/**
	 * Gets the cardinality of a column. This works, if the column is a base table, or comes from a
	 * sub query. For sub-queries without grouping, the output cardinality of the sub-query is
	 * returned; for grouping sub-queries, the corresponding output column is followed.
	 * 
	 * @param column
	 *        The column to get the cardinality for.
	 * @return The cardinality of the column in the base table, -1 if no statistics are known, or
	 *         the number of tuples in the result of the sub-query.
	 */
	private long getColumnCardinality(Column column) {
		// follow through the query to get the column
		while (true) {
			// check if we have a sub query
			final Relation relation = column.getRelation();
			if (relation instanceof BaseTableAccess) {
				// we have the base table access result
				final TableStatistics statistics = ((BaseTableAccess) relation).getTable().getStatistics();
				// Missing table or column statistics give -1, which the caller maps to its
				// default.
				if (statistics != null) {
					final ColumnStatistics columnStatistics = statistics.getColumnStatistics(column.getColumnIndex());

					if (columnStatistics != null) {
						return columnStatistics.getCardinality();
					}
				}
				// stats unknown
				return -1;
			} else {
				// Any relation that is not a base table access must be an analyzed sub-query,
				// otherwise the cast fails.
				final AnalyzedSelectQuery q = (AnalyzedSelectQuery) relation;
				if (!q.isGrouping()) {
					// Without grouping, the sub-query's row count serves as the distinct count.
					return q.getOutputCardinality();
				} else
					column = q.getOutputColumns()[column.getColumnIndex()];
			}
		}

	}
}
