/*
 * Spring binds rocks.dboption properties from the same file, and a PostConstruct step turns them
 * into one RocksDB DBOptions object returned by getConfiguredOptions. Some settings are fixed
 * regardless of configuration: point-in-time WAL recovery, paranoid checks, fsync, hourly deletion
 * of obsolete files and mmap reads. The remaining settings are applied only when they differ from
 * -1, or, for the log directory, when it is non-blank. bufferSize ties memtable memory to the
 * shared block cache from RocskdbBlockCacheConfig.
 */
package com.huawei.sr.module.database.config;

import javax.annotation.PostConstruct;

import org.apache.commons.lang3.StringUtils;
import org.rocksdb.DBOptions;
import org.rocksdb.WALRecoveryMode;
import org.rocksdb.WriteBufferManager;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.PropertySource;

/**
 * rocksdb 配置信息参考
 */
@Configuration
@ConfigurationProperties(prefix = "rocks.dboption")
@PropertySource("classpath:system/RocksdbOptions.properties")
public class RocksDBOptions {
    /**
     * Injected before initConfiguredOptions runs. Its getCahce returns the same lazily created
     * LRUCache that RocksTableOptions uses for data blocks.
     */
    @Autowired
    private RocskdbBlockCacheConfig cacheConfig;

    private DBOptions options;

    /**
     * When true, it also switches on creating missing column families, so
     * createMissingColumnFamilies false has no effect in that case.
     */
    private boolean createIfMissing = false;

    private boolean createMissingColumnFamilies = false;

    private long dbWriteBufferSize = -1;

    private int maxOpenFiles = -1;

    private int maxBackgroundFlushes = -1;

    private int maxBackgroundCompaction = -1;

    private long maxTotalWalSize = -1;

    private long timeToRollLog = -1;

    private long keepLogFileNum = -1;

    private String dbLogDir;

    /**
     * Whole megabytes, not bytes: 256 becomes 256 * 1024 * 1024 = 268435456 bytes for the
     * WriteBufferManager.
     */
    private int bufferSize = -1;

    private long maxLogSize = -1;

    /**
     * 返回配置信息
     *
     * @return dboptions
     */
    public DBOptions getConfiguredOptions() {
        return this.options;
    }

    /**
     * 初始化配置项
     */
    @PostConstruct
    private void initConfiguredOptions() {
        this.options = new DBOptions();
        // 60L * 60 * 1000000 microseconds is one hour. The L keeps the math in long, because
        // 3600000000 would overflow int.
        this.options.setWalRecoveryMode(WALRecoveryMode.PointInTimeRecovery).setParanoidChecks(true)
                .setUseFsync(true)
                .setDeleteObsoleteFilesPeriodMicros(60L * 60 * 1000000)
                .setAllowMmapReads(true);
        // Multiplying by 1024L widens to long, so sizes of 2048 MB and above do not wrap as int
        // arithmetic would.
        if (-1 != this.bufferSize) {
            // 按配置的MB数设置写buffer大小，计入块缓存
            WriteBufferManager writeBufferManager = new WriteBufferManager(
                    this.bufferSize * 1024L * 1024, this.cacheConfig.getCahce());
            this.options.setWriteBufferManager(writeBufferManager);
        }
        // Creating a missing database also allows missing column families to be created, so a
        // fresh directory can open with every requested family.
        if (this.createIfMissing) {
            this.options.setCreateIfMissing(true);
            this.options.setCreateMissingColumnFamilies(true);
        }
        if (this.createMissingColumnFamilies) {
            this.options.setCreateMissingColumnFamilies(true);
        }
        // Each guard skips only -1, leaving RocksDB's default. The long fields compare against -1
        // widened to long.
        if (-1 != this.dbWriteBufferSize) {
            this.options.setDbWriteBufferSize(this.dbWriteBufferSize);
        }
        if (-1 != this.maxOpenFiles) {
            this.options.setMaxOpenFiles(this.maxOpenFiles);
        }
        if (-1 != this.maxBackgroundFlushes) {
            this.options.setMaxBackgroundFlushes(this.maxBackgroundFlushes);
        }
        if (-1 != this.maxBackgroundCompaction) {
            this.options.setMaxBackgroundCompactions(this.maxBackgroundCompaction);
        }
        if (-1 != this.maxTotalWalSize) {
            this.options.setMaxTotalWalSize(this.maxTotalWalSize);
        }
        if (-1 != this.timeToRollLog) {
            this.options.setLogFileTimeToRoll(this.timeToRollLog);
        }
        if (-1 != this.keepLogFileNum) {
            this.options.setKeepLogFileNum(this.keepLogFileNum);
        }
        // A null, empty or whitespace-only value leaves RocksDB's default log directory in place.
        if (StringUtils.isNotBlank(this.dbLogDir)) {
            this.options.setDbLogDir(this.dbLogDir);
        }
        if (-1 != this.maxLogSize) {
            this.options.setMaxLogFileSize(this.maxLogSize);
        }
    }

    public boolean isCreateIfMissing() {
        return createIfMissing;
    }

    public void setCreateIfMissing(boolean createIfMissing) {
        this.createIfMissing = createIfMissing;
    }

    public boolean isCreateMissingColumnFamilies() {
        return createMissingColumnFamilies;
    }

    public void setCreateMissingColumnFamilies(boolean createMissingColumnFamilies) {
        this.createMissingColumnFamilies = createMissingColumnFamilies;
    }

    public long getDbWriteBufferSize() {
        return dbWriteBufferSize;
    }

    public void setDbWriteBufferSize(long dbWriteBufferSize) {
        this.dbWriteBufferSize = dbWriteBufferSize;
    }

    public int getMaxOpenFiles() {
        return maxOpenFiles;
    }

    public void setMaxOpenFiles(int maxOpenFiles) {
        this.maxOpenFiles = maxOpenFiles;
    }

    public int getMaxBackgroundFlushes() {
        return maxBackgroundFlushes;
    }

    public void setMaxBackgroundFlushes(int maxBackgroundFlushes) {
        this.maxBackgroundFlushes = maxBackgroundFlushes;
    }

    public int getMaxBackgroundCompaction() {
        return maxBackgroundCompaction;
    }

    public void setMaxBackgroundCompaction(int maxBackgroundCompaction) {
        this.maxBackgroundCompaction = maxBackgroundCompaction;
    }

    public long getMaxTotalWalSize() {
        return maxTotalWalSize;
    }

    public void setMaxTotalWalSize(long maxTotalWalSize) {
        this.maxTotalWalSize = maxTotalWalSize;
    }

    public long getTimeToRollLog() {
        return timeToRollLog;
    }

    public void setTimeToRollLog(long timeToRollLog) {
        this.timeToRollLog = timeToRollLog;
    }

    public long getKeepLogFileNum() {
        return keepLogFileNum;
    }

    public void setKeepLogFileNum(long keepLogFileNum) {
        this.keepLogFileNum = keepLogFileNum;
    }

    public String getDbLogDir() {
        return dbLogDir;
    }

    public void setDbLogDir(String dbLogDir) {
        this.dbLogDir = dbLogDir;
    }

    public int getBufferSize() {
        return bufferSize;
    }

    public void setBufferSize(int bufferSize) {
        this.bufferSize = bufferSize;
    }

    public long getMaxLogSize() {
        return maxLogSize;
    }

    public void setMaxLogSize(long maxLogSize) {
        this.maxLogSize = maxLogSize;
    }
}
