/*
 * Static wrapper over the distributed sessionless cache region imc_rim, looked up on every call,
 * so page threads and background threads share the same keys.
 */
package kd.imc.rim.common.utils;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;

/**
 * 收票管理的共享缓存(分布式缓存，页面线程和后台任务线程共用)
 */
public class CacheHelper {

    private static final String REGION = "imc_rim";

    /**
     * 缓存值，timeout 秒后失效
     */
    public static void put(String key, String value, int timeout) {
        // timeout is in seconds; a later put with the same key replaces the value.
        cache().put(key, value, timeout);
    }

    /**
     * 缓存值，不存在或已失效时返回null
     */
    public static String get(String key) {
        return cache().get(key);
    }

    public static void remove(String key) {
        cache().remove(key);
    }

    private static DistributeSessionlessCache cache() {
        return CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(REGION);
    }
}
