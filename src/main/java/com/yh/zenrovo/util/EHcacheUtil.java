/*
 * Gives the process one shared in-memory key-value store backed by a Caffeine cache, reached
 * through getInstance. The nested holder class creates the instance on first use, which JVM class
 * initialization makes thread-safe.
 */
package com.yh.zenrovo.util;

import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;

import java.util.concurrent.TimeUnit;

public class EHcacheUtil {
    
    /**
     * 30 * 60 * 60 * 1000 ms is 108,000,000 ms, so an entry expires after 30 hours without a read
     * or write; past ten million entries Caffeine evicts some.
     */
    Cache<String, Object> MyCache = Caffeine.newBuilder().expireAfterAccess(30 * 60 * 60 * 1000, TimeUnit.MILLISECONDS)
        .maximumSize(10_000_000).build();
    private static class InstanceHolder {
        private final static EHcacheUtil INSTANCE =  new EHcacheUtil();
    }

    private EHcacheUtil() {
    }

    public static EHcacheUtil getInstance() {
        return InstanceHolder.INSTANCE;
    }

    
    public  void put(String key, Object value) {
        try {
             // Caffeine rejects a null key or value with NullPointerException, which is printed
             // and swallowed here, so nothing is stored.
             MyCache.put(key, value);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public  Object get(String key) {
        try {
            // Returns null when the key is absent or expired, and also when the lookup throws.
            return MyCache.getIfPresent(key);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public  void delete(String key) {
        try {
            MyCache.invalidate(key);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
