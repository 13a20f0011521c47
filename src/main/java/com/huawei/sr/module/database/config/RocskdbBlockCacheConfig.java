/*
 * Binds rocks.cacheoption.cacheSize, in megabytes, and lazily creates one LRUCache.
 * RocksTableOptions uses it as the block cache and RocksDBOptions uses it for write-buffer
 * accounting.
 */
package com.huawei.sr.module.database.config;

import org.rocksdb.LRUCache;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.PropertySource;

/**
 * rocksdb 缓存配置
 *
 */
@Configuration
@ConfigurationProperties(prefix = "rocks.cacheoption")
@PropertySource("classpath:system/RocksdbOptions.properties")
public class RocskdbBlockCacheConfig {
    /**
     * Megabytes, read only when the cache is first built.
     */
    private int cacheSize = -1;

    private LRUCache cahce;

    /**
     * get configuration LRUCache
     *
     * @return LRUCache
     */
    public LRUCache getCahce() {
        // Built on the first call and reused afterwards, so changing cacheSize later does not
        // resize the cache.
        if (this.cahce == null) {
            // 1024L keeps the product in long: for example, 512 gives 1024 * 1024 * 512 =
            // 536870912 bytes.
            this.cahce = new LRUCache(1024L * 1024 * this.cacheSize);
        }
        return this.cahce;
    }

    public int getCacheSize() {
        return cacheSize;
    }

    public void setCacheSize(int cacheSize) {
        this.cacheSize = cacheSize;
    }
}
