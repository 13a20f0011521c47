/*
 * Lists storage partitions from raw time series up to yearly, each with a fixed int code from 1 to
 * 6. valueOf(int) maps a stored code back to its constant, and getNextPartitionType steps one
 * level coarser along the chain.
 */
package com.huawei.sr.module.database.bean;

/**
 * RocksDB存放的TableType
 *
 *
 */
public enum PartitionType {
    /**
     * 时序库
     */
    RAW_TABLE(1),

    /**
     * 天分区库
     */
    DAY_TABLE(2),

    /**
     * 周分区库
     */
    WEEK_TABLE(3),
    /**
     * 月分区库
     */
    MONTH_TABLE(4),
    /**
     * 季度分区库
     */
    QUARTER_TABLE(5),

    /**
     * 年分区库
     */
    YEAR_TABLE(6);

    private int partitionType;

    PartitionType(int partitionType) {
        this.partitionType = partitionType;
    }

    public int getValue() {
        return this.partitionType;
    }

    /**
     * 获取表枚举类型
     *
     * @param intValue 表的int值
     * @return 表枚举类型
     */
    public static PartitionType valueOf(int intValue) {
        // Linear scan over the six constants. A code with no match, such as 0 or 7, yields null
        // instead of an exception, so callers must check the result.
        for (PartitionType enumType : values()) {
            if (enumType.partitionType == intValue) {
                return enumType;
            }
        }
        return null;
    }

    /**
     * 根据分区获取下一个分区，例如时序库--》天库，天库-->周库。超过则为空
     *
     * @param partitionType 表枚举
     * @return 下一个分区表
     */
    public static PartitionType getNextPartitionType(PartitionType partitionType) {
        // For example, RAW_TABLE gives DAY_TABLE and QUARTER_TABLE gives YEAR_TABLE. YEAR_TABLE
        // reaches default and returns null, which ends the chain. Passing null makes the switch
        // throw NullPointerException.
        switch (partitionType) {
            case RAW_TABLE:
                return DAY_TABLE;
            case DAY_TABLE:
                return WEEK_TABLE;
            case WEEK_TABLE:
                return MONTH_TABLE;
            case MONTH_TABLE:
                return QUARTER_TABLE;
            case QUARTER_TABLE:
                return YEAR_TABLE;
            default:
                return null;
        }
    }
}
