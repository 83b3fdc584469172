/*
 * Passes reads and writes of the application's tables to the persistence layer's DataAccess. After
 * a write it drops, through CacheUtil, the cache entries registered under the written tables. It
 * takes those table names from the DataObject's rows, or from the query or criteria. The drop runs
 * in a finally block, so it happens whether the write succeeds or throws.
 */
package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.servicedesk.util.CacheUtil;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Reads and writes of the application's tables. Each write drops the cache entries registered
 * under the tables that it wrote, so that the next read sees the change.
 */
public class ResourcesUtil {

    private static final ResourcesUtil INSTANCE = new ResourcesUtil();

    public static ResourcesUtil getInstance() {
        return INSTANCE;
    }

    /**
     * Returns a new, empty writable object for callers to fill with rows before they pass it to
     * add or update.
     */
    public DataObject constructDataObject() {
        return new WritableDataObject();
    }

    public DataObject get(SelectQuery query) throws Exception {
        return DataAccess.get(query);
    }

    public DataObject get(String tableName, Criteria criteria) throws Exception {
        return DataAccess.get(tableName, criteria);
    }

    public DataObject add(DataObject dataObject) throws Exception {
        return write(dataObject, true);
    }

    public DataObject update(DataObject dataObject) throws Exception {
        return write(dataObject, false);
    }

    private static DataObject write(DataObject dataObject, boolean add) throws Exception {
        // Collected before the write is attempted, so the finally block has the names even when
        // the write throws. The set holds each table once; for example, three SystemLog rows give
        // one name.
        Set<String> tables = tablesOf(dataObject);
        try {
            return add ? DataAccess.add(dataObject) : DataAccess.update(dataObject);
        } finally {
            CacheUtil.removeEntriesOfTables(tables);
        }
    }

    /**
     * Returns the number of rows the query changed. The query's own table is the only one whose
     * cache entries are dropped.
     */
    public int update(UpdateQuery query) throws Exception {
        try {
            return DataAccess.update(query);
        } finally {
            CacheUtil.removeEntriesOfTables(Collections.singleton(query.getTableName()));
        }
    }

    public int delete(Criteria criteria) throws Exception {
        try {
            return DataAccess.delete(criteria);
        } finally {
            CacheUtil.removeEntriesOfTables(Collections.singleton(criteria.getTableName()));
        }
    }

    private static Set<String> tablesOf(DataObject dataObject) {
        Set<String> tables = new LinkedHashSet<>();
        for (Row row : dataObject.getAllRows()) {
            tables.add(row.getTableName());
        }
        return tables;
    }

    /** The user's language from AaaUser.LANGUAGE (a language tag), English where none is set. */
    public Locale getLocale(Long userId) throws Exception {
        Object language = DBUtilities.getInstance().getResultObject("AaaUser", new Criteria(Column.getColumn("AaaUser", "USER_ID"), userId, QueryConstants.EQUAL), "LANGUAGE");
        // A null LANGUAGE, or no matching AaaUser row, gives Locale.ENGLISH. For example, "fr-FR"
        // gives French as used in France.
        return language == null ? Locale.ENGLISH : Locale.forLanguageTag(language.toString());
    }
}
