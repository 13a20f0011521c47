/*
 * Spring binds rocks.tableoption properties into fields with built-in defaults.
 * getConfiguredTableOptions, visible only within this package, assembles a BlockBasedTableConfig
 * from them for RocksColumnFamilyOptions. Each call creates a new config and a new Bloom filter
 * but reuses the shared LRU block cache. The hash-search index type is fixed rather than
 * configurable.
 */
package com.huawei.sr.module.database.config;

import org.rocksdb.BlockBasedTableConfig;
import org.rocksdb.BloomFilter;
import org.rocksdb.Filter;
import org.rocksdb.IndexType;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.PropertySource;

/**
 * Rocksdb 列族 table类型配置
 *
 *
 */
@Configuration
@ConfigurationProperties(prefix = "rocks.tableoption")
@PropertySource("classpath:system/RocksdbOptions.properties")
public class RocksTableOptions {
    @Autowired
    private RocskdbBlockCacheConfig cacheConfig;

    /**
     * Bits per key passed to BloomFilter. The default 10 applies when the property is absent.
     */
    private int bloomFilter = 10;

    private int blockSizeDeviation = 10;

    private int blockRestartInterval = 10;

    /**
     * True keeps index and filter blocks in the block cache, where they share its capacity with
     * data blocks.
     */
    private boolean cacheIndexAndFilterBlocks = true;

    /**
     * 64 * 1024 = 65536 bytes per data block by default.
     */
    private long blockSize = 64 * 1024;

    /**
     * 获取配置信息的blockConfig
     *
     * @return BlockBasedTableConfig
     */
    BlockBasedTableConfig getConfiguredTableOptions() {
        BlockBasedTableConfig options = new BlockBasedTableConfig();
        Filter filter = new BloomFilter(this.bloomFilter);
        // kHashSearch relies on the column family's prefix extractor, which
        // RocksColumnFamilyOptions installs only when fixedLengthPrefixExtractor is not -1.
        options.setBlockCache(this.cacheConfig.getCahce())
                .setFilterPolicy(filter)
                .setIndexType(IndexType.kHashSearch)
                .setBlockSizeDeviation(this.blockSizeDeviation)
                .setBlockRestartInterval(this.blockRestartInterval)
                .setCacheIndexAndFilterBlocks(this.cacheIndexAndFilterBlocks)
                .setBlockSize(this.blockSize);
        return options;
    }

    public int getBloomFilter() {
        return bloomFilter;
    }

    public void setBloomFilter(int bloomFilter) {
        this.bloomFilter = bloomFilter;
    }

    public int getBlockSizeDeviation() {
        return blockSizeDeviation;
    }

    public void setBlockSizeDeviation(int blockSizeDeviation) {
        this.blockSizeDeviation = blockSizeDeviation;
    }

    public int getBlockRestartInterval() {
        return blockRestartInterval;
    }

    public void setBlockRestartInterval(int blockRestartInterval) {
        this.blockRestartInterval = blockRestartInterval;
    }

    public boolean isCacheIndexAndFilterBlocks() {
        return cacheIndexAndFilterBlocks;
    }

    public void setCacheIndexAndFilterBlocks(boolean cacheIndexAndFilterBlocks) {
        this.cacheIndexAndFilterBlocks = cacheIndexAndFilterBlocks;
    }

    public long getBlockSize() {
        return blockSize;
    }

    public void setBlockSize(long blockSize) {
        this.blockSize = blockSize;
    }
}
