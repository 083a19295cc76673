package palio.modules.util;

import java.math.BigDecimal;
import java.util.Comparator;
import java.util.List;

/**
 * Orders rows (Object[] or List) by the value in one column, for Util.sort. Numbers compare by
 * value whatever their class, strings case-sensitively or not, other Comparable values by
 * compareTo and anything else by its text. Null values go last or first regardless of the
 * direction; by default (nullsLast null) they go last, and strings compare case-sensitively
 * when caseSensitive is null.
 */
public class RowsComparator implements Comparator {

    private final int column;
    private final boolean ascending;
    private final boolean nullsLast;
    private final boolean caseSensitive;

    public RowsComparator(Long column, Boolean ascending, Boolean nullsLast, Boolean caseSensitive) {
        this.column = column.intValue();
        this.ascending = ascending == null || ascending.booleanValue();
        this.nullsLast = nullsLast == null || nullsLast.booleanValue();
        this.caseSensitive = caseSensitive == null || caseSensitive.booleanValue();
    }

    public int compare(Object row1, Object row2) {
        Object value1 = getValue(row1);
        Object value2 = getValue(row2);
        if (value1 == null || value2 == null) {
            if (value1 == value2) {
                return 0;
            }
            // Nulls keep their place whatever the direction.
            return (value1 == null) == nullsLast ? 1 : -1;
        }
        int result = compareValues(value1, value2);
        return ascending ? result : -result;
    }

    private Object getValue(Object row) {
        if (row == null) {
            return null;
        }
        if (row instanceof Object[]) {
            return ((Object[]) row)[column];
        }
        if (row instanceof List) {
            return ((List) row).get(column);
        }
        throw new ClassCastException("A row must be an Object[] or a List: " + row.getClass().getName());
    }

    private int compareValues(Object value1, Object value2) {
        if (value1 instanceof Number && value2 instanceof Number) {
            return compareNumbers((Number) value1, (Number) value2);
        }
        if (value1 instanceof String && value2 instanceof String) {
            return caseSensitive
                    ? ((String) value1).compareTo((String) value2)
                    : ((String) value1).compareToIgnoreCase((String) value2);
        }
        if (value1 instanceof Comparable && value1.getClass().isInstance(value2)) {
            return ((Comparable) value1).compareTo(value2);
        }
        String text1 = value1.toString();
        String text2 = value2.toString();
        return caseSensitive ? text1.compareTo(text2) : text1.compareToIgnoreCase(text2);
    }

    private static int compareNumbers(Number number1, Number number2) {
        try {
            return toBigDecimal(number1).compareTo(toBigDecimal(number2));
        } catch (NumberFormatException e) {
            // NaN and infinities have no BigDecimal form.
            return Double.compare(number1.doubleValue(), number2.doubleValue());
        }
    }

    private static BigDecimal toBigDecimal(Number number) {
        if (number instanceof BigDecimal) {
            return (BigDecimal) number;
        }
        return new BigDecimal(number.toString());
    }
}
