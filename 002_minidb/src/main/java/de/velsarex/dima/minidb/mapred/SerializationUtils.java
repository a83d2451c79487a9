/*
 * Turns job settings into comma-separated strings for a Hadoop configuration and parses them back.
 * The settings are int arrays, aggregation and data type arrays, and one local predicate. Enums
 * are written by name and read with valueOf. An empty string reads as an empty array, so an empty
 * array round-trips.
 */
package de.velsarex.dima.minidb.mapred;

import java.util.Arrays;

import de.velsarex.dima.minidb.core.BigIntField;
import de.velsarex.dima.minidb.core.DataField;
import de.velsarex.dima.minidb.core.DataType;
import de.velsarex.dima.minidb.core.IntField;
import de.velsarex.dima.minidb.parser.OutputColumn.AggregationType;
import de.velsarex.dima.minidb.parser.Predicate.Operator;
import de.velsarex.dima.minidb.qexec.predicate.LocalPredicate;

/**
 * Writes the settings of jobs into strings of the job configuration and reads them back.
 * Arrays are comma separated.
 */
public final class SerializationUtils {

	private SerializationUtils() {
	}

	private static String[] split(String s) {
		// String.split on an empty string yields one empty element, which parseInt and valueOf
		// reject, so empty input gives no elements instead.
		return s.isEmpty() ? new String[0] : s.split(",");
	}

	public static String writeIntArrayToString(int[] array) {
		// Joins the values with commas: {1, 2, 3} gives "1,2,3", and an empty array gives "".
		return Arrays.stream(array).mapToObj(String::valueOf).reduce((a, b) -> a + "," + b).orElse("");
	}

	public static int[] readIntArrayFromString(String s) {
		return Arrays.stream(split(s)).mapToInt(Integer::parseInt).toArray();
	}

	public static String writeAggregationTypeArrayToString(AggregationType[] array) {
		return String.join(",", Arrays.stream(array).map(Enum::name).toArray(String[]::new));
	}

	public static AggregationType[] readAggregationTypeArrayFromString(String s) {
		return Arrays.stream(split(s)).map(AggregationType::valueOf).toArray(AggregationType[]::new);
	}

	public static String writeDataTypeArrayToString(DataType[] array) {
		return String.join(",", Arrays.stream(array).map(Enum::name).toArray(String[]::new));
	}

	public static DataType[] readDataTypeArrayFromString(String s) {
		return Arrays.stream(split(s)).map(DataType::valueOf).toArray(DataType[]::new);
	}

	/** Writes column, operator, literal type and literal value. */
	public static String writeLocalPredicateToString(LocalPredicate predicate) {
		DataField literal = predicate.getLiteral();
		// For example, column 2, GREATER and an INT literal 5 give "2,GREATER,INT,5". The value
		// part is the literal's toString.
		return predicate.getColumn() + "," + predicate.getOperator().name() + "," + literal.getBasicType().name()
				+ "," + literal;
	}

	public static LocalPredicate readLocalPredicateFromString(String s) {
		String[] parts = split(s);
		DataType type = DataType.valueOf(parts[2]);
		// The text NULL maps to the type's null value. Otherwise INT is parsed as an int, and
		// every other type is parsed as a long into a BigIntField.
		DataField literal = parts[3].equals("NULL") ? type.getNullValue()
				: type == DataType.INT ? new IntField(Integer.parseInt(parts[3])) : new BigIntField(Long.parseLong(parts[3]));
		return new LocalPredicate(Integer.parseInt(parts[0]), Operator.valueOf(parts[1]), literal);
	}
}
