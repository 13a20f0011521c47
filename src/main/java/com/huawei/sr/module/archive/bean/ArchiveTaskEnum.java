package com.huawei.sr.module.archive.bean;

/**
 * 归档任务类型枚举
 *
 */
public enum ArchiveTaskEnum {
    /**
     * 原始表 - 日表
     */
    RAW_2_DAY,

    /**
     * 日表 - 周表
     */
    DAY_2_WEEK,

    /**
     * 周表 - 月表
     */
    WEEK_2_MONTH,

    /**
     * 月表 - 季表
     */
    MONTH_2_QUARTER,

    /**
     * 季表 - 年表
     */
    QUARTER_2_YEAR;
}
