/*
 * Stand-in for the persistence framework's data access: it hands every read and write on to an H2
 * database. The application's persistence.properties names the database URL and the scripts
 * (schema, seed rows) that fill a database that has no tables yet. Every value goes into the SQL
 * as a parameter. A thread may hold one connection in a transaction between begin and commit or
 * rollback; other calls take a connection of their own from the pool.
 */
package com.adventnet.persistence;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;

import java.io.InputStream;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import org.h2.api.ErrorCode;
import org.h2.jdbc.JdbcException;
import org.h2.jdbcx.JdbcConnectionPool;
import org.h2.message.DbException;

import static com.adventnet.ds.query.Criteria.quote;

public final class DataAccess {
    private static JdbcConnectionPool pool;
    private static final ThreadLocal<Connection> TRANSACTION = new ThreadLocal<>();
    private static final Map<String, TableInfo> TABLES = new ConcurrentHashMap<>();

    private static final class TableInfo {
        final List<String> columns = new ArrayList<>();
        final List<String> primaryKey = new ArrayList<>();
        final List<String> generated = new ArrayList<>();
        /** Foreign keys of this table: the referenced table, then column pairs (this, referenced). */
        final List<String[]> foreignKeys = new ArrayList<>();
    }

    private interface Work<T> {
        T run(Connection connection) throws SQLException;
    }

    private DataAccess() {
    }

    private static synchronized JdbcConnectionPool pool() throws SQLException {
        if (pool == null) {
            Properties settings = new Properties();
            try (InputStream in = DataAccess.class.getResourceAsStream("/persistence.properties")) {
                if (in != null) {
                    settings.load(in);
                }
            } catch (java.io.IOException e) {
                throw new SQLException(e);
            }
            String url = System.getProperty("persistence.url", settings.getProperty("url", "jdbc:h2:mem:servicedesk;DB_CLOSE_DELAY=-1"));
            JdbcConnectionPool newPool = JdbcConnectionPool.create(url, settings.getProperty("user", "sa"), settings.getProperty("password", ""));
            try (Connection connection = newPool.getConnection(); Statement statement = connection.createStatement()) {
                ResultSet tables = connection.getMetaData().getTables(null, "PUBLIC", null, new String[] {"TABLE"});
                if (!tables.next()) {
                    for (String script : settings.getProperty("scripts", "").split(",")) {
                        if (!script.isBlank()) {
                            statement.execute("RUNSCRIPT FROM 'classpath:/" + script.trim() + "'");
                        }
                    }
                }
            }
            pool = newPool;
        }
        return pool;
    }

    private static <T> T withConnection(Work<T> work) throws DataAccessException {
        try {
            Connection transaction = TRANSACTION.get();
            if (transaction != null) {
                return work.run(transaction);
            }
            try (Connection connection = pool().getConnection()) {
                return work.run(connection);
            }
        } catch (SQLException e) {
            throw new DataAccessException(e.getMessage(), e.getErrorCode(), e);
        }
    }

    /** Starts a transaction on this thread's own connection. */
    public static void begin() throws DataAccessException {
        if (TRANSACTION.get() != null) {
            throw new DataAccessException("A transaction is already running on this thread", 0, null);
        }
        try {
            Connection connection = pool().getConnection();
            connection.setAutoCommit(false);
            TRANSACTION.set(connection);
        } catch (SQLException e) {
            throw new DataAccessException(e.getMessage(), e.getErrorCode(), e);
        }
    }

    public static void commit() throws DataAccessException {
        end(true);
    }

    public static void rollback() throws DataAccessException {
        end(false);
    }

    private static void end(boolean commit) throws DataAccessException {
        Connection connection = TRANSACTION.get();
        TRANSACTION.remove();
        if (connection == null) {
            return;
        }
        try (connection) {
            if (commit) {
                connection.commit();
            } else {
                connection.rollback();
            }
            connection.setAutoCommit(true);
        } catch (SQLException e) {
            throw new DataAccessException(e.getMessage(), e.getErrorCode(), e);
        }
    }

    private static TableInfo info(String tableName) throws DataAccessException {
        String key = tableName.toUpperCase(Locale.ROOT);
        TableInfo known = TABLES.get(key);
        if (known != null) {
            return known;
        }
        TableInfo info = withConnection(connection -> {
            TableInfo read = new TableInfo();
            DatabaseMetaData meta = connection.getMetaData();
            try (ResultSet rs = meta.getColumns(null, "PUBLIC", key, null)) {
                while (rs.next()) {
                    read.columns.add(rs.getString("COLUMN_NAME"));
                    if ("YES".equals(rs.getString("IS_AUTOINCREMENT"))) {
                        read.generated.add(rs.getString("COLUMN_NAME"));
                    }
                }
            }
            try (ResultSet rs = meta.getPrimaryKeys(null, "PUBLIC", key)) {
                while (rs.next()) {
                    read.primaryKey.add(rs.getString("COLUMN_NAME"));
                }
            }
            try (ResultSet rs = meta.getImportedKeys(null, "PUBLIC", key)) {
                while (rs.next()) {
                    read.foreignKeys.add(new String[] {rs.getString("PKTABLE_NAME"), rs.getString("FKCOLUMN_NAME"), rs.getString("PKCOLUMN_NAME")});
                }
            }
            return read;
        });
        if (info.columns.isEmpty()) {
            throw new DataAccessException("No such table: " + tableName, 0, null);
        }
        TABLES.put(key, info);
        return info;
    }

    /** The columns of a table whose values the database generates. */
    public static List<String> getGeneratedColumns(String tableName) {
        try {
            return info(tableName).generated;
        } catch (DataAccessException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    public static DataObject get(SelectQuery query) throws DataAccessException {
        List<String> tables = new ArrayList<>();
        tables.add(query.getBaseTable().getTableName());
        StringBuilder from = new StringBuilder(quote(tables.get(0)));
        for (Join join : query.getJoins()) {
            tables.add(join.getReferencedTableName());
            from.append(join.isLeftJoin() ? " LEFT JOIN " : " INNER JOIN ").append(quote(join.getReferencedTableName())).append(" ON ");
            for (int i = 0; i < join.getBaseTableColumns().length; i++) {
                from.append(i == 0 ? "" : " AND ")
                        .append(quote(join.getBaseTableName())).append(".").append(quote(join.getBaseTableColumns()[i])).append(" = ")
                        .append(quote(join.getReferencedTableName())).append(".").append(quote(join.getReferencedTableColumns()[i]));
            }
        }
        // Each selected column, by the name of its table as the caller wrote it.
        List<String[]> selected = new ArrayList<>();
        List<Column> columns = query.getSelectColumns().isEmpty() ? List.of(Column.getColumn(null, "*")) : query.getSelectColumns();
        for (Column column : columns) {
            for (String table : tables) {
                if (column.getTableAlias() == null || column.getTableAlias().equalsIgnoreCase(table)) {
                    if ("*".equals(column.getColumnName())) {
                        for (String name : info(table).columns) {
                            selected.add(new String[] {table, name});
                        }
                    } else {
                        selected.add(new String[] {table, column.getColumnName()});
                    }
                }
            }
        }
        StringBuilder sql = new StringBuilder("SELECT ");
        for (int i = 0; i < selected.size(); i++) {
            sql.append(i == 0 ? "" : ", ").append(quote(selected.get(i)[0])).append(".").append(quote(selected.get(i)[1]));
        }
        sql.append(" FROM ").append(from);
        List<Object> params = new ArrayList<>();
        if (query.getCriteria() != null) {
            sql.append(" WHERE ").append(query.getCriteria().toSql(params));
        }
        for (int i = 0; i < query.getSortColumns().size(); i++) {
            SortColumn sort = query.getSortColumns().get(i);
            sql.append(i == 0 ? " ORDER BY " : ", ").append(quote(sort.getColumn().getTableAlias())).append(".")
                    .append(quote(sort.getColumn().getColumnName())).append(sort.isAscending() ? " ASC" : " DESC");
        }
        if (query.getRange() != null) {
            sql.append(" LIMIT ? OFFSET ?");
            params.add(query.getRange().getNumOfObjects());
            params.add(Math.max(0, query.getRange().getStartIndex()));
        }
        return withConnection(connection -> {
            Map<String, Row> rows = new LinkedHashMap<>();
            try (PreparedStatement statement = prepare(connection, sql.toString(), params); ResultSet rs = statement.executeQuery()) {
                while (rs.next()) {
                    for (String table : tables) {
                        Map<String, Object> values = new LinkedHashMap<>();
                        for (int i = 0; i < selected.size(); i++) {
                            if (selected.get(i)[0].equals(table)) {
                                values.put(selected.get(i)[1].toUpperCase(Locale.ROOT), rs.getObject(i + 1));
                            }
                        }
                        if (values.isEmpty() || values.values().stream().allMatch(v -> v == null)) {
                            continue;
                        }
                        rows.putIfAbsent(table + identity(table, values), new Row(table, values));
                    }
                }
            }
            WritableDataObject result = new WritableDataObject();
            result.getAllRows().addAll(rows.values());
            return result;
        });
    }

    /** The primary key of a read row where it was selected, else all its values. */
    private static String identity(String table, Map<String, Object> values) throws SQLException {
        try {
            List<String> key = info(table).primaryKey;
            if (!key.isEmpty() && values.keySet().containsAll(key)) {
                List<Object> pk = new ArrayList<>();
                key.forEach(column -> pk.add(values.get(column)));
                return pk.toString();
            }
            return values.toString();
        } catch (DataAccessException e) {
            throw new SQLException(e.getMessage(), e);
        }
    }

    public static DataObject get(String tableName, Criteria criteria) throws DataAccessException {
        SelectQuery query = new SelectQueryImpl(Table.getTable(tableName));
        query.setCriteria(criteria);
        return get(query);
    }

    /** The tables joined (left) by their foreign keys, each to a table before it in the list. */
    public static DataObject get(List tableNames, Criteria criteria) throws DataAccessException {
        SelectQuery query = new SelectQueryImpl(Table.getTable((String) tableNames.get(0)));
        for (int i = 1; i < tableNames.size(); i++) {
            String table = (String) tableNames.get(i);
            Join join = null;
            for (int j = 0; j < i && join == null; j++) {
                String earlier = (String) tableNames.get(j);
                join = joinByForeignKey(earlier, table, table, earlier);
                if (join == null) {
                    join = joinByForeignKey(earlier, table, earlier, table);
                }
            }
            if (join == null) {
                throw new DataAccessException("No foreign key joins " + table + " to the tables before it", 0, null);
            }
            query.addJoin(join);
        }
        query.setCriteria(criteria);
        return get(query);
    }

    /** A left join of base to joined over the foreign keys from child to parent, or null. */
    private static Join joinByForeignKey(String base, String joined, String child, String parent) throws DataAccessException {
        List<String> childColumns = new ArrayList<>();
        List<String> parentColumns = new ArrayList<>();
        for (String[] fk : info(child).foreignKeys) {
            if (fk[0].equalsIgnoreCase(parent)) {
                childColumns.add(fk[1]);
                parentColumns.add(fk[2]);
            }
        }
        if (childColumns.isEmpty()) {
            return null;
        }
        boolean baseIsChild = base.equals(child);
        return new Join(base, joined, (baseIsChild ? childColumns : parentColumns).toArray(new String[0]),
                (baseIsChild ? parentColumns : childColumns).toArray(new String[0]), 1);
    }

    /** Inserts the rows added to the DataObject, in the order added, and fills their generated ids. */
    public static DataObject add(DataObject dataObject) throws DataAccessException {
        return update(dataObject);
    }

    /** Inserts the added rows, then writes the changed columns of the rows marked as updated. */
    public static DataObject update(DataObject dataObject) throws DataAccessException {
        withConnection(connection -> {
            for (Row row : dataObject.getAddedRows()) {
                insert(connection, row);
            }
            for (Row row : dataObject.getUpdatedRows()) {
                if (!dataObject.getAddedRows().contains(row)) {
                    updateRow(connection, row);
                }
            }
            return null;
        });
        dataObject.getAllRows().forEach(Row::stored);
        dataObject.getAddedRows().clear();
        dataObject.getUpdatedRows().clear();
        return dataObject;
    }

    private static void insert(Connection connection, Row row) throws SQLException {
        List<String> columns = new ArrayList<>();
        List<Object> params = new ArrayList<>();
        UniqueValueHolder generated = null;
        for (Map.Entry<String, Object> entry : row.getValues().entrySet()) {
            Object value = entry.getValue();
            if (value instanceof UniqueValueHolder && ((UniqueValueHolder) value).value == null) {
                if (generated != null || !containsIgnoreCase(generatedColumns(row.getTableName()), entry.getKey())) {
                    throw new SQLException("No value yet for " + row.getTableName() + "." + entry.getKey() + ": add the row it comes from first");
                }
                generated = (UniqueValueHolder) value;
                continue;
            }
            columns.add(quote(entry.getKey()));
            params.add(value instanceof UniqueValueHolder ? ((UniqueValueHolder) value).value : value);
        }
        String sql = "INSERT INTO " + quote(row.getTableName()) + (columns.isEmpty() ? " DEFAULT VALUES"
                : " (" + String.join(", ", columns) + ") VALUES (" + "?, ".repeat(columns.size() - 1) + "?)");
        try (PreparedStatement statement = prepare(connection, sql, params, Statement.RETURN_GENERATED_KEYS)) {
            statement.executeUpdate();
            if (generated != null) {
                try (ResultSet keys = statement.getGeneratedKeys()) {
                    keys.next();
                    generated.value = keys.getObject(1);
                }
            }
        }
    }

    private static List<String> generatedColumns(String table) throws SQLException {
        try {
            return info(table).generated;
        } catch (DataAccessException e) {
            throw new SQLException(e.getMessage(), e);
        }
    }

    private static boolean containsIgnoreCase(List<String> names, String name) {
        return names.stream().anyMatch(name::equalsIgnoreCase);
    }

    private static void updateRow(Connection connection, Row row) throws SQLException {
        if (row.getChangedColumns().isEmpty()) {
            return;
        }
        List<String> key;
        try {
            key = info(row.getTableName()).primaryKey;
        } catch (DataAccessException e) {
            throw new SQLException(e.getMessage(), e);
        }
        if (key.isEmpty()) {
            throw new SQLException("Table " + row.getTableName() + " has no primary key to update a row by");
        }
        List<Object> params = new ArrayList<>();
        StringBuilder sql = new StringBuilder("UPDATE ").append(quote(row.getTableName())).append(" SET ");
        int i = 0;
        for (String column : row.getChangedColumns()) {
            sql.append(i++ == 0 ? "" : ", ").append(quote(column)).append(" = ?");
            params.add(row.get(column));
        }
        for (int k = 0; k < key.size(); k++) {
            sql.append(k == 0 ? " WHERE " : " AND ").append(quote(key.get(k))).append(" = ?");
            params.add(row.get(key.get(k)));
        }
        try (PreparedStatement statement = prepare(connection, sql.toString(), params)) {
            statement.executeUpdate();
        }
    }

    public static int update(UpdateQuery query) throws DataAccessException {
        List<Object> params = new ArrayList<>();
        StringBuilder sql = new StringBuilder("UPDATE ").append(quote(query.getTableName())).append(" SET ");
        int i = 0;
        for (Map.Entry<String, Object> entry : query.getUpdateColumns().entrySet()) {
            sql.append(i++ == 0 ? "" : ", ").append(quote(entry.getKey())).append(" = ?");
            params.add(entry.getValue());
        }
        if (query.getCriteria() != null) {
            sql.append(" WHERE ").append(query.getCriteria().toSql(params));
        }
        return withConnection(connection -> {
            try (PreparedStatement statement = prepare(connection, sql.toString(), params)) {
                return statement.executeUpdate();
            }
        });
    }

    /** Deletes the rows of the criteria's table that match it; foreign keys cascade as the schema says. */
    public static int delete(Criteria criteria) throws DataAccessException {
        List<Object> params = new ArrayList<>();
        String sql = "DELETE FROM " + quote(criteria.getTableName()) + " WHERE " + criteria.toSql(params);
        return withConnection(connection -> {
            try (PreparedStatement statement = prepare(connection, sql, params)) {
                return statement.executeUpdate();
            }
        });
    }

    /** The name of a database error code (DataAccessException.getErrorCode), or the number where it has none. */
    public static String getErrorName(int errorCode) throws IllegalAccessException {
        for (java.lang.reflect.Field field : ErrorCode.class.getFields()) {
            if (field.getType() == int.class && field.getInt(null) == errorCode) {
                return field.getName();
            }
        }
        return String.valueOf(errorCode);
    }

    /** The message of a database error code, without its details. */
    public static String getErrorMessage(int errorCode) {
        return ((JdbcException) DbException.getJdbcSQLException(errorCode)).getOriginalMessage().split(":? ?\\{0\\}")[0];
    }

    private static PreparedStatement prepare(Connection connection, String sql, List<Object> params) throws SQLException {
        return prepare(connection, sql, params, Statement.NO_GENERATED_KEYS);
    }

    private static PreparedStatement prepare(Connection connection, String sql, List<Object> params, int keys) throws SQLException {
        PreparedStatement statement = connection.prepareStatement(sql, keys);
        for (int i = 0; i < params.size(); i++) {
            statement.setObject(i + 1, params.get(i));
        }
        return statement;
    }
}
