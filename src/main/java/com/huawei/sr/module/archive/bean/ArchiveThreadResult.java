/*
 * Holds what one archive worker hands back as a plain mutable bean: the RocksDB column family it
 * read from, the one it wrote to, and a map of string keys to string values. Nothing here is
 * synchronised, so a result filled on one thread needs its own handoff before another thread reads
 * it.
 */
package com.huawei.sr.module.archive.bean;

import java.util.Map;

import org.rocksdb.ColumnFamilyHandle;

/**
 * 归档线程返回值对象
 *
 */
public class ArchiveThreadResult {

    /**
     * 读取句柄
     */
    private ColumnFamilyHandle sourceHandle;

    /**
     * 写入句柄
     */
    private ColumnFamilyHandle targetHandle;

    /**
     * 数据表
     */
    private Map<String, String> dataMap;

    /**
     * @return 读取句柄
     */
    public ColumnFamilyHandle getSourceHandle() {
        return sourceHandle;
    }

    /**
     * @param sourceHandle 读取句柄
     */
    public void setSourceHandle(ColumnFamilyHandle sourceHandle) {
        this.sourceHandle = sourceHandle;
    }

    /**
     * @return 写入句柄
     */
    public ColumnFamilyHandle getTargetHandle() {
        return targetHandle;
    }

    /**
     * @param targetHandle 写入句柄
     */
    public void setTargetHandle(ColumnFamilyHandle targetHandle) {
        this.targetHandle = targetHandle;
    }

    /**
     * @return 数据表
     */
    public Map<String, String> getDataMap() {
        return dataMap;
    }

    /**
     * @param dataMap 数据表
     */
    public void setDataMap(Map<String, String> dataMap) {
        // Keeps the caller's map reference, so later changes to that map show through getDataMap.
        this.dataMap = dataMap;
    }
}
