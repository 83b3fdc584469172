/*
 * Stand-in for the query framework's Criteria: a comparison of a column with a value, or two
 * criteria joined by AND or OR. A null value compares as IS NULL, an array or collection goes with
 * IN, and the 4-argument form with false compares strings case-insensitively. The persistence
 * stand-in renders it as SQL with every value as a parameter, and also applies it to rows in memory.
 */
package com.adventnet.ds.query;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;

public class Criteria implements Serializable {
    private Column column;
    private Object value;
    private int comparator;
    private boolean caseSensitive = true;
    private Criteria left;
    private Criteria right;
    private String operator;

    public Criteria(Column column, Object value, int comparator) {
        this(column, value, comparator, true);
    }

    public Criteria(Column column, Object value, int comparator, boolean caseSensitive) {
        this.column = column;
        this.value = value;
        this.comparator = comparator;
        this.caseSensitive = caseSensitive;
    }

    private Criteria(Criteria left, String operator, Criteria right) {
        this.left = left;
        this.operator = operator;
        this.right = right;
    }

    public Criteria and(Criteria criteria) {
        return criteria == null ? this : new Criteria(this, "AND", criteria);
    }

    public Criteria and(Column column, Object value, int comparator) {
        return and(new Criteria(column, value, comparator));
    }

    public Criteria or(Criteria criteria) {
        return criteria == null ? this : new Criteria(this, "OR", criteria);
    }

    /** The table of the first column that this criteria compares. */
    public String getTableName() {
        return operator != null ? left.getTableName() : column.getTableAlias();
    }

    /** SQL with a ? for each value, which is added to params in order. */
    public String toSql(List<Object> params) {
        if (operator != null) {
            return "(" + left.toSql(params) + " " + operator + " " + right.toSql(params) + ")";
        }
        String col = quote(column.getTableAlias()) + "." + quote(column.getColumnName());
        if (comparator == QueryConstants.IN) {
            List<Object> values = valuesOf(value);
            if (values.isEmpty()) {
                return "1=0";
            }
            StringBuilder sql = new StringBuilder(caseSensitive ? col : "UPPER(" + col + ")").append(" IN (");
            for (int i = 0; i < values.size(); i++) {
                sql.append(i == 0 ? "" : ", ").append(caseSensitive ? "?" : "UPPER(?)");
                params.add(values.get(i));
            }
            return sql.append(")").toString();
        }
        if (value == null) {
            return col + (comparator == QueryConstants.NOT_EQUAL ? " IS NOT NULL" : " IS NULL");
        }
        params.add(value);
        String op = comparator == QueryConstants.NOT_EQUAL ? " <> " : " = ";
        return caseSensitive || !(value instanceof String) ? col + op + "?" : "UPPER(" + col + ")" + op + "UPPER(?)";
    }

    /** Applies the criteria to one row, each column found by its name through valueOf. */
    public boolean matches(Function<String, Object> valueOf) {
        if (operator != null) {
            return "AND".equals(operator) ? left.matches(valueOf) && right.matches(valueOf) : left.matches(valueOf) || right.matches(valueOf);
        }
        Object actual = valueOf.apply(column.getColumnName());
        if (comparator == QueryConstants.IN) {
            return actual != null && valuesOf(value).stream().anyMatch(v -> sameValue(actual, v));
        }
        if (value == null) {
            return comparator == QueryConstants.NOT_EQUAL ? actual != null : actual == null;
        }
        if (actual == null) {
            return false;
        }
        return comparator == QueryConstants.NOT_EQUAL ? !sameValue(actual, value) : sameValue(actual, value);
    }

    private boolean sameValue(Object actual, Object expected) {
        if (actual instanceof Number && expected instanceof Number) {
            return new BigDecimal(actual.toString()).compareTo(new BigDecimal(expected.toString())) == 0;
        }
        if (!caseSensitive) {
            return String.valueOf(actual).equalsIgnoreCase(String.valueOf(expected));
        }
        return actual.equals(expected) || String.valueOf(actual).equals(String.valueOf(expected));
    }

    private static List<Object> valuesOf(Object value) {
        if (value instanceof Object[]) {
            return Arrays.asList((Object[]) value);
        }
        if (value instanceof Collection) {
            return List.copyOf((Collection<?>) value);
        }
        return value == null ? List.of() : List.of(value);
    }

    /** A table or column name as a quoted SQL identifier. */
    public static String quote(String name) {
        return "\"" + name.toUpperCase(Locale.ROOT).replace("\"", "") + "\"";
    }
}
