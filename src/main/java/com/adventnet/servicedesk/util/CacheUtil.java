package com.adventnet.servicedesk.util;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The application's in-memory cache. An entry may be registered under table names; a write to one
 * of those tables (through ResourcesUtil) drops it. The LRU caches are named maps that keep at most
 * their maximum size of entries, dropping the least recently used.
 */
public class CacheUtil {

    private static final int DEFAULT_LRU_MAX_SIZE = 1000;

    private static final Map<String, Object> CACHE = new ConcurrentHashMap<>();
    private static final Map<String, Set<String>> KEYS_BY_TABLE = new ConcurrentHashMap<>();
    private static final Map<String, LinkedHashMap<Object, Object>> LRU_CACHES = new ConcurrentHashMap<>();

    public static Object getFromCache(String key) {
        return CACHE.get(key);
    }

    public static Object getFromCache(String key, List tableNames) {
        return getFromCache(key);
    }

    public static Object getFromCache(String key, List tableNames, boolean validate) {
        return getFromCache(key);
    }

    /** A null value caches nothing: the next get finds no entry. */
    public static void addToCache(String key, Object value, List tableNames) {
        if (value == null) {
            CACHE.remove(key);
            return;
        }
        CACHE.put(key, value);
        if (tableNames != null) {
            for (Object table : tableNames) {
                KEYS_BY_TABLE.computeIfAbsent(table.toString().toUpperCase(), t -> ConcurrentHashMap.newKeySet()).add(key);
            }
        }
    }

    /** Drops every entry registered under one of the tables. */
    public static void removeEntriesOfTables(Collection<String> tableNames) {
        for (String table : tableNames) {
            Set<String> keys = KEYS_BY_TABLE.remove(table.toUpperCase());
            if (keys != null) {
                keys.forEach(CACHE::remove);
            }
        }
    }

    /** The number of entries of the named LRU cache, or null while it does not exist. */
    public static Integer getLRUCacheSize(String cacheName) {
        Map<Object, Object> lru = LRU_CACHES.get(cacheName);
        if (lru == null) {
            return null;
        }
        synchronized (lru) {
            return lru.size();
        }
    }

    public static int getLRUCacheMaxSize(String cacheName) {
        return DEFAULT_LRU_MAX_SIZE;
    }

    /** Adds to the named LRU cache, creating it on first use. */
    public static void addToLRUCache(String cacheName, Object key, Object value, List tableNames) {
        LinkedHashMap<Object, Object> lru = LRU_CACHES.computeIfAbsent(cacheName, name -> new LinkedHashMap<Object, Object>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<Object, Object> eldest) {
                return size() > getLRUCacheMaxSize(name);
            }
        });
        synchronized (lru) {
            lru.put(key, value);
        }
    }

    public static boolean checkLRUCacheContainsKey(String cacheName, Object key) {
        Map<Object, Object> lru = LRU_CACHES.get(cacheName);
        if (lru == null) {
            return false;
        }
        synchronized (lru) {
            return lru.containsKey(key);
        }
    }

    /** A copy of the named LRU cache, least recently used first, or null while it does not exist. */
    public static LinkedHashMap getLRUCacheAsLinkedHashMap(String cacheName) {
        Map<Object, Object> lru = LRU_CACHES.get(cacheName);
        if (lru == null) {
            return null;
        }
        synchronized (lru) {
            return new LinkedHashMap<>(lru);
        }
    }
}
