package palio.connectors;

import java.util.List;

/**
 * One page of a query result together with the column names and types and the number of rows of
 * the whole result.
 */
public class SQLQueryResult {

    /** The rows of the page, one Object[] per row. */
    public List<Object[]> data;

    /** Column names as the driver reports them. */
    public String[] columnNames;

    /** Java class names of the columns as the driver reports them. */
    public String[] columnTypes;

    /** Number of rows of the whole result. */
    public int allCount;
}
