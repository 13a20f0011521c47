/*
 * Maps a partition type and a query time to the start time of the archive table holding that time,
 * leaving the calendar arithmetic to TimeUtils.
 */
package com.huawei.sr.module.archive.utils;

import com.huawei.sr.module.database.bean.PartitionType;
import com.huawei.sr.utils.TimeUtils;

import java.util.Objects;

/**
 * Description: Date转换工具
 *
 */
public class ArchiveDateUtils {
    /**
     * 根据用户输入的查询时间查找对应的归档表时间
     *
     * @param partitionType 分区类型
     * @param targetTime 用户输入时间
     * @return 归档表所属时间
     */
    public static long getArchiveTableStartTime(int partitionType, long targetTime) {
        PartitionType partitionEnum = PartitionType.valueOf(partitionType);
        long archiveTableStartTime = -1L;
        // requireNonNull throws NullPointerException if valueOf yields null for the given int; a
        // type with no case below falls to default and returns -1.
        switch (Objects.requireNonNull(partitionEnum)) {
            case RAW_TABLE:
            // Raw and quarter partitions share the raw lookup.
            case QUARTER_TABLE:
                archiveTableStartTime = TimeUtils.getRawByTarget(targetTime);
                break;
            case DAY_TABLE:
                archiveTableStartTime = TimeUtils.getLastWeekByTarget(targetTime);
                break;
            case WEEK_TABLE:
                archiveTableStartTime = TimeUtils.getLastMonthByTarget(targetTime);
                break;
            case MONTH_TABLE:
                archiveTableStartTime = TimeUtils.getLastQuarterByTarget(targetTime);
                break;
            default:
                break;
        }
        return archiveTableStartTime;
    }
}
