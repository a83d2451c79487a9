package de.velsarex.dima.minidb.mapred;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.InputFormat;

import de.velsarex.dima.minidb.DBInstance;
import de.velsarex.dima.minidb.core.DataTuple;

/**
 * Reads the tuples of database tables as a job's input. The jobs run in this JVM, so the
 * database instance is registered once for all of them.
 */
public abstract class TableInputFormat extends InputFormat<Text, DataTuple> {

	/**
	 * The field is volatile so that the job threads see the instance set by the thread that runs
	 * the job. There is one instance for all jobs, and registering another replaces it for every
	 * job.
	 */
	private static volatile DBInstance dbInstance;

	public static void registerDBInstance(DBInstance instance) {
		dbInstance = instance;
	}

	protected static DBInstance getDBInstance() {
		return dbInstance;
	}

	/** Adds a table to the job's input tables. */
	public static void addInputTable(Configuration conf, String tableName) {
		String tables = conf.get("dbms.input_table_name");
		// Tables are appended comma separated, so names must not contain commas. For example,
		// adding "a" and then "b" gives "a,b".
		conf.set("dbms.input_table_name", tables == null ? tableName : tables + "," + tableName);
	}
}
