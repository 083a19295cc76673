/*
 * Declares the full set of SQL operations a PALIO connector offers. These are reads that return a
 * LinkedList, reads that hand results to PALIO code, a Groovy Closure or a QueryReader, single-row
 * reads, writes, stored-code calls, transaction control, LOB writes, sequences and metadata.
 * Within each group the overloads differ only in which of params, types, offset, limit and orderBy
 * are given. The deprecated ones take the limit as Integer, and each has a counterpart taking a
 * Long limit. getType reports which database family an implementation serves, using the constants
 * declared here.
 */
package palio.connectors;

import groovy.lang.Closure;

import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.HashMap;
import java.util.LinkedList;

import palio.Instance;
import palio.PalioException;
import palio.compiler.PalioCode;

public interface SQLConnectable {
    /**
     * Database family codes returned by getType. For example, SybaseConnector answers SYBASE and
     * UcanaccessConnector answers ACCESS.
     */
    int PALIO = -1;
    int GENERIC = 0;
    int ORACLE = 1;
    int POSTGRESQL = 3;
    int MSSQL = 4;
    int HSQL = 5;
    int HIBERNATE = 6;
    int DB2 = 7;
    int SYBASE = 8;
    int MYSQL = 9;
    int JTDS = 10;
    int ACCESS = 11;

    /**
     * Setup hooks; setInstance binds the connector to a PALIO Instance, and either may fail with
     * PalioException.
     */
    void init() throws PalioException;
    void setInstance(Instance instance) throws PalioException;

    // Standard read methods
    LinkedList read(String query) throws PalioException;
    LinkedList read(String query, Object[] params) throws PalioException;
    LinkedList read(String query, Object[] params, Object[] types) throws PalioException;
    @Deprecated
    LinkedList read(String query, Long offset, Integer limit, String orderBy) throws PalioException;
    @Deprecated
    LinkedList read(String query, Object[] params, Long offset, Integer limit, String orderBy) throws PalioException;
    /**
     * The boxed Long offset and Long limit let a caller pass null. The last overload of this group
     * takes primitive long and int, so it cannot receive null.
     */
    LinkedList read(String query, Object[] params, Object[] types, Long offset, Long limit, String orderBy) throws PalioException;
    @Deprecated
    LinkedList read(String query, Object[] params, Object[] types, Long offset, Integer limit, String orderBy) throws PalioException;
    LinkedList read(String query, Object[] params, Object[] types, long offset, int limit, String orderBy) throws PalioException;

    // Standard read as Map methods
    LinkedList readAsMaps(String query) throws PalioException;
    /**
     * Repeats the read overload pattern one for one, including the deprecated Integer-limit forms,
     * and also returns a LinkedList.
     */
    LinkedList readAsMaps(String query, Object[] params) throws PalioException;
    LinkedList readAsMaps(String query, Object[] params, Object[] types) throws PalioException;
    @Deprecated
    LinkedList readAsMaps(String query, Long offset, Integer limit, String orderBy) throws PalioException;
    @Deprecated
    LinkedList readAsMaps(String query, Object[] params, Long offset, Integer limit, String orderBy) throws PalioException;
    LinkedList readAsMaps(String query, Object[] params, Object[] types, Long offset, Long limit, String orderBy) throws PalioException;
    @Deprecated
    LinkedList readAsMaps(String query, Object[] params, Object[] types, Long offset, Integer limit, String orderBy) throws PalioException;

    /**
     * These callback forms return nothing. The PalioCode, registered under the given name, or the
     * Closure is the argument through which results are delivered.
     */
    void read(String name, String query, PalioCode code) throws PalioException;
    void read(String name, String query, Object[] params, PalioCode code) throws PalioException;
    void read(String name, String query, Object[] params, Object[] types, PalioCode code) throws PalioException;
    @Deprecated
    void read(String name, String query, Long offset, Integer limit, PalioCode code) throws PalioException;
    @Deprecated
    void read(String name, String query, Object[] params, Long offset, Integer limit, PalioCode code) throws PalioException;
    void read(String name, String query, Object[] params, Object[] types, Long offset, Long limit, PalioCode code) throws PalioException;

    void read(String query, Closure closure) throws PalioException;
    void read(String query, Object[] params, Closure closure) throws PalioException;
    void read(String query, Object[] params, Object[] types, Closure closure) throws PalioException;
    @Deprecated
    void read(String query, Long offset, Integer limit, Closure closure) throws PalioException;
    @Deprecated
    void read(String query, Object[] params, Long offset, Integer limit, Closure closure) throws PalioException;
    void read(String query, Object[] params, Object[] types, Long offset, Long limit, Closure closure) throws PalioException;

    /**
     * Both take the query parameters as varargs and return an int. The QueryReader's read receives
     * an Object[] of values and may itself throw PalioException.
     */
    int fastRead(QueryReader reader, String query, Object... params) throws PalioException;
    int read(QueryReader reader, String query, Object... params) throws PalioException;

    /**
     * Being a nested abstract class, a QueryReader is supplied as a subclass, typically anonymous,
     * that overrides read.
     */
    abstract class QueryReader {
        public abstract void read(Object[] values) throws PalioException;
    }

    /**
     * Single-row reads: readLine returns an Object[] and readLineAsMap a HashMap, each with the
     * same query, params and types overload steps.
     */
    Object[] readLine(String query) throws PalioException;
    Object[] readLine(String query, Object[] params) throws PalioException;
    Object[] readLine(String query, Object[] params, Object[] types) throws PalioException;

    HashMap readLineAsMap(String query) throws PalioException;
    HashMap readLineAsMap(String query, Object[] params) throws PalioException;
    HashMap readLineAsMap(String query, Object[] params, Object[] types) throws PalioException;

    // Standard write methods
    Integer write(String query) throws PalioException ;
    Integer write(String query, Object[] params) throws PalioException ;
    Integer[] write(Object[] values) throws PalioException;

    // Standard execute methods
    Object[] executePL_SQL(String plsql, Object[] params, Object[] types) throws PalioException;
    /**
     * executePL_SQL and executeProcedure take types alongside params and return an Object[].
     * executeFunction instead names its result type with a String and returns a single Object.
     */
    Object executeFunction(String name, Object[] params, String returnType) throws PalioException;
    Object[] executeProcedure(String name, Object[] params, Object[] types) throws PalioException;

    // Transaction methods
    void transactionStart() throws PalioException;
    void transactionStop() throws PalioException;
    void commit() throws PalioException;
    void rollback() throws PalioException;

    boolean isTransaction();
    boolean isNoTransaction();

    void writeLob(String query, Object lob) throws PalioException ;
    void writeLob(String query, Object[] params, Object lob) throws PalioException ;

    Long getSequence(String name) throws PalioException ;

    DatabaseMetaData getMetaData() throws PalioException;
    ResultSet getResultSet() throws PalioException;
    ResultSetMetaData getResultSetMetaData() throws PalioException;
    int getType();
    String getName();
    String getUrl();

    boolean needWriteLob() throws PalioException;
}
