package com.nornenix.ebook.app.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Values kept in memory while the app runs (the billing key, the battery level, ...), and the
 * flag that says the server's cached answers are out of date: while it is set, shelf requests ask
 * for an uncached answer (isCacheDisabled); a finished sync clears it. It starts set, so the first
 * sync after the start is fresh.
 */
public class DataCache {
    private static DataCache instance;
    private final Map<String, Object> values = new ConcurrentHashMap<>();
    private volatile boolean cacheDirty = true;

    public static DataCache getInstance() {
        if (instance == null) {
            synchronized (DataCache.class) {
                if (instance == null) {
                    instance = new DataCache();
                }
            }
        }
        return instance;
    }

    private DataCache() {
    }

    public void put(String key, Object value) {
        if (value == null) {
            values.remove(key);
        } else {
            values.put(key, value);
        }
    }

    public Object get(String key) {
        return values.get(key);
    }

    public boolean contains(String key) {
        return values.containsKey(key);
    }

    public void remove(String key) {
        values.remove(key);
    }

    public void setCacheDirty(boolean dirty) {
        cacheDirty = dirty;
    }

    public boolean isCacheDisabled() {
        return cacheDirty;
    }
}
