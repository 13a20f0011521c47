/*
 * Spring binds rocks.cfoption properties from RocksdbOptions.properties into these fields. After
 * injection, a PostConstruct step builds one RocksDB ColumnFamilyOptions, which
 * getConfiguredOptions returns. The table format from RocksTableOptions, both write-buffer counts,
 * the file-size multiplier and maxCompactionBytes are always applied. Every other numeric setting
 * is applied only when it is not -1; otherwise RocksDB keeps its own default. Setters called after
 * that step do not rebuild the options.
 */
package com.huawei.sr.module.database.config;

import javax.annotation.PostConstruct;

import org.rocksdb.ColumnFamilyOptions;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.PropertySource;

/**
 * Rocksdb 列族option配置
 *
 *
 */
@Configuration
@ConfigurationProperties(prefix = "rocks.cfoption")
@PropertySource("classpath:system/RocksdbOptions.properties")
public class RocksColumnFamilyOptions {
    /**
     * Field injection completes before initConfiguredOptions runs, and that method dereferences
     * this field.
     */
    @Autowired
    private RocksTableOptions tableOptions;

    /**
     * Stays null until initConfiguredOptions has run. It is then built once and shared by every
     * caller.
     */
    private ColumnFamilyOptions options;

    /**
     * -1 means no prefix extractor is installed. A value such as 8 installs a fixed 8-byte prefix
     * extractor.
     */
    private int fixedLengthPrefixExtractor = -1;

    private long writeBufferSize = -1;

    /**
     * This and minWriteBufferNumberToMerge are passed unconditionally, so the defaults 2 and 1
     * reach RocksDB even when the properties file omits them.
     */
    private int maxWriteBufferNumber = 2;

    private int minWriteBufferNumberToMerge = 1;

    private int level0FileNumCompactionTrigger = -1;

    private long maxBytesForLevelBase = -1;

    private int maxBytesForLevelMultiplier = -1;

    private int targetFileSizeMultiplier = 1;

    private long targetFileSizeBase = -1;

    private int numLevel = -1;

    /**
     * Has no -1 sentinel and is always applied. If left unbound, 0 is passed to
     * setMaxCompactionBytes.
     */
    private long maxCompactionBytes;

    /**
     * 获取配置项
     *
     * @return configuration options
     */
    public ColumnFamilyOptions getConfiguredOptions() {
        return this.options;
    }

    /**
     * 初始化配置项
     */
    @PostConstruct
    private void initConfiguredOptions() {
        this.options = new ColumnFamilyOptions();
        // getConfiguredTableOptions creates a fresh BlockBasedTableConfig on this call, so table
        // settings are captured now and not re-read later.
        this.options.setTableFormatConfig(this.tableOptions.getConfiguredTableOptions())
                .setMaxWriteBufferNumber(this.maxWriteBufferNumber)
                .setMinWriteBufferNumberToMerge(this.minWriteBufferNumberToMerge)
                .setTargetFileSizeMultiplier(this.targetFileSizeMultiplier)
                .setMaxCompactionBytes(this.maxCompactionBytes);
        // Only the exact value -1 is skipped. Any other value, including other negatives, is
        // passed to RocksDB unchanged.
        if (-1 != this.fixedLengthPrefixExtractor) {
            this.options.useFixedLengthPrefixExtractor(this.fixedLengthPrefixExtractor);
        }
        // For example, writeBufferSize 67108864 is set as a 64 MB memtable, while -1 leaves
        // RocksDB's default.
        if (-1 != this.writeBufferSize) {
            this.options.setWriteBufferSize(this.writeBufferSize);
        }
        if (-1 != this.level0FileNumCompactionTrigger) {
            this.options.setLevel0FileNumCompactionTrigger(this.level0FileNumCompactionTrigger);
        }
        if (-1 != this.maxBytesForLevelBase) {
            this.options.setMaxBytesForLevelBase(this.maxBytesForLevelBase);
        }
        if (-1 != this.maxBytesForLevelMultiplier) {
            this.options.setMaxBytesForLevelMultiplier(this.maxBytesForLevelMultiplier);
        }
        if (-1 != this.targetFileSizeBase) {
            this.options.setTargetFileSizeBase(this.targetFileSizeBase);
        }
        if (-1 != this.numLevel) {
            this.options.setNumLevels(this.numLevel);
        }
    }

    public RocksTableOptions getTableOptions() {
        return tableOptions;
    }

    /**
     * Replacing the table options only takes effect if done before initConfiguredOptions has built
     * the column family options.
     */
    public void setTableOptions(RocksTableOptions tableOptions) {
        this.tableOptions = tableOptions;
    }

    public int getFixedLengthPrefixExtractor() {
        return fixedLengthPrefixExtractor;
    }

    public void setFixedLengthPrefixExtractor(int fixedLengthPrefixExtractor) {
        this.fixedLengthPrefixExtractor = fixedLengthPrefixExtractor;
    }

    public long getWriteBufferSize() {
        return writeBufferSize;
    }

    public void setWriteBufferSize(long writeBufferSize) {
        this.writeBufferSize = writeBufferSize;
    }

    public int getMaxWriteBufferNumber() {
        return maxWriteBufferNumber;
    }

    public void setMaxWriteBufferNumber(int maxWriteBufferNumber) {
        this.maxWriteBufferNumber = maxWriteBufferNumber;
    }

    public int getMinWriteBufferNumberToMerge() {
        return minWriteBufferNumberToMerge;
    }

    public void setMinWriteBufferNumberToMerge(int minWriteBufferNumberToMerge) {
        this.minWriteBufferNumberToMerge = minWriteBufferNumberToMerge;
    }

    public int getLevel0FileNumCompactionTrigger() {
        return level0FileNumCompactionTrigger;
    }

    public void setLevel0FileNumCompactionTrigger(int level0FileNumCompactionTrigger) {
        this.level0FileNumCompactionTrigger = level0FileNumCompactionTrigger;
    }

    public long getMaxBytesForLevelBase() {
        return maxBytesForLevelBase;
    }

    public void setMaxBytesForLevelBase(long maxBytesForLevelBase) {
        this.maxBytesForLevelBase = maxBytesForLevelBase;
    }

    public int getMaxBytesForLevelMultiplier() {
        return maxBytesForLevelMultiplier;
    }

    public void setMaxBytesForLevelMultiplier(int maxBytesForLevelMultiplier) {
        this.maxBytesForLevelMultiplier = maxBytesForLevelMultiplier;
    }

    public int getTargetFileSizeMultiplier() {
        return targetFileSizeMultiplier;
    }

    public void setTargetFileSizeMultiplier(int targetFileSizeMultiplier) {
        this.targetFileSizeMultiplier = targetFileSizeMultiplier;
    }

    public long getTargetFileSizeBase() {
        return targetFileSizeBase;
    }

    public void setTargetFileSizeBase(long targetFileSizeBase) {
        this.targetFileSizeBase = targetFileSizeBase;
    }

    public int getNumLevel() {
        return numLevel;
    }

    public void setNumLevel(int numLevel) {
        this.numLevel = numLevel;
    }

    public long getMaxCompactionBytes() {
        return this.maxCompactionBytes;
    }

    public void setMaxCompactionBytes(long maxCompactionBytes) {
        this.maxCompactionBytes = maxCompactionBytes;
    }
}
