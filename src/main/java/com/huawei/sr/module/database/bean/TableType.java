/*
 * Two table kinds, each with a fixed int code (1 and 2) read through getValue. Unlike
 * PartitionType, no reverse lookup from int is defined.
 */
package com.huawei.sr.module.database.bean;

/**
 * RocksDB存放的TableType
 *
 *
 */
public enum TableType {
    /**
     * 容量库（瞬时值，角度等）
     */
    CAPACITY(1),

    /**
     * 性能库
     */
    PERFORMANCE(2);

    private int tableType;

    TableType(int tableType) {
        this.tableType = tableType;
    }

    public int getValue() {
        return this.tableType;
    }
}
