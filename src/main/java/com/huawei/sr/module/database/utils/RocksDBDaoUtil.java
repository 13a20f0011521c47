/*
 * Holds the key and table naming rules and the value lookups for a RocksDB store of performance
 * data, plus its reaction to storage errors. A time-partitioned table is named
 * restype_dataType_partitionType_startTime, where the span of each table comes from
 * getTableLength. genTableInfos lists every aligned table that covers a time range. Stored rows
 * keep their values in metric order, so getValue finds a metric's index in the metric list and
 * reads the field at that position. On a corruption or IO error, processRocksdbError either exits
 * at once on a permission failure, or writes the repair flag through DatabaseRepairComponent and
 * exits if that works.
 */
package com.huawei.sr.module.database.utils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.ImmutableList;
import com.huawei.framework.utils.AppContext;
import com.huawei.framework.utils.RuntimeUtils;
import com.huawei.sr.module.database.bean.ArchiveResult;
import com.huawei.sr.module.database.bean.Metric;
import com.huawei.sr.module.database.bean.PartitionType;
import com.huawei.sr.module.database.bean.TableInfo;
import com.huawei.sr.module.database.bean.ThresholdIndicator;
import com.huawei.sr.module.database.bean.TimeRange;
import com.huawei.thirdpart.ism.report.sdk.model.collect.converge.DataType;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.rocksdb.RocksDBException;
import org.rocksdb.Status;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RocksDBDaoUtil {
    private static final Logger logger = LoggerFactory.getLogger(RocksDBDaoUtil.class); // 日志记录器

    // 表存储周期 ms
    private static final long RAW_TABLE_LENGTH = 1000L * 24 * 60 * 60;
    /**
     * Together with RAW_TABLE_LENGTH above, these give each partition type's table span in ms: one
     * day for raw and day tables, then 7, 30, 90 and 360 days, with every month counted as 30
     * days.
     */
    private static final long DAY_TABLE_LENGTH = 1000L * 24 * 60 * 60;
    private static final long WEEK_TABLE_LENGTH = 1000L * 7 * 24 * 60 * 60;
    private static final long MONTH_TABLE_LENGTH = 1000L * 30 * 24 * 60 * 60;
    private static final long QUARTER_TABLE_LENGTH = 1000L * 3 * 30 * 24 * 60 * 60;
    /**
     * The 1000L literal makes each product a long; the year span is 31,104,000,000 ms, which is
     * beyond the int range.
     */
    private static final long YEAR_TABLE_LENGTH = 1000L * 12 * 30 * 24 * 60 * 60;

    /**
     * formatThresholdKey fills this with resType, indicator, then resId or "All"; the result
     * always starts with THRESHOLD_PREFIX.
     */
    private static final String KEY_TEMPLATE = "Warning_%s_%s_%s";

    public static final String UNDER_LINE = "_";

    // 默认表名
    public static final String RESOURCES_TABLE = "default";

    public static final String RESOURCES_PRIFX_KEY = "resource_";

    // 存放图表配置信息的表名
    public static final String CHARTS_TABLE = "charts";

    public static final String CONFIG_TABLE = "systemConfig";

    public static final String CAP_PREDICT_TABLE = "capacityPredict";

    public static final String PERF_PREDICT_WEEK_TABLE = "performanceWeekPredict";

    public static final String PERF_PREDICT_MONTH_TABLE = "performanceMonthPredict";

    // 系统表
    public static final List<String> SYSTEM_TABLES = ImmutableList.of(RESOURCES_TABLE, CHARTS_TABLE, CONFIG_TABLE,
            CAP_PREDICT_TABLE, PERF_PREDICT_WEEK_TABLE, PERF_PREDICT_MONTH_TABLE);

    // 存放指标信息的表键值
    public static final String METRIC_KEY = "metric";

    // 存放表信息的表键值
    public static final String TABLE_INFO_KEY = "tableinfo";
    public static final String ARCHIVE_KEY = "archiveInfo";
    public static final String HIS_ARCHIVE_KEY = "hisArchiveInfo";
    public static final String CONCENTRATION_KEY = "concentrationInfo";

    // 性能指标存储表中表头对应的键前缀
    public static final String PERF_METRIC_INFO_PRFIX_KEY = "metric_perf_";

    // 存放阈值走动的表键前缀
    public static final String THRESHOLD_PREFIX = "Warning_";

    // 异常检测配置的表键前缀
    public static final String DETECTION_PREFIX = "detect_";

    // 业务表配置定时任务信息表前缀
    public static final String MERGE_DATA_INFO_PREFIX = "merge_data_info_";

    // 历史表配置定时任务信息表前缀
    public static final String MERGE_HIS_DATA_INFO_PREFIX = "his_merge_data_info_";

    // 资源id和tableid之间的映射表前缀
    public static final String RESOURCE_MAP_INFO_PREFIX = "res_map_info";

    // 调整性能表存储周期键值
    public static final String ADJUST_PERF_PERIOD_KEY = "adjust_perf_period_key";

    // 当key的值为“ON”时，表示正在执行业务表结构变动
    public static final String ADJUST_PERF_PERIOD_STATUS_ON = "ON";

    /**
     * Prefix of the keys built by getAbnormalDetectKey.
     */
    public static final String ABNORMAL_DETECT_PREFIX = "abnormal_detect_";

    public static final String LAST_ABNORMAL_DETECT_TIME_KEY = "last_abnormal_detect_time";

    // 当key的值为"OFF"时，表示未在进行业务表结构变动
    public static final String ADJUST_PERF_PERIOD_STATUS_OFF = "OFF";
    /**
     * 获取表的时长
     * @param partitionType 分区操作
     * @return 时长
     */
    public static long getTableLength(int partitionType) {
        // Stays 0 for a type with no case, and genTableInfos reads 0 as "no tables".
        long tableLength = 0;
        // If valueOf returns null, requireNonNull throws NullPointerException instead of falling
        // to the default branch.
        PartitionType type = PartitionType.valueOf(partitionType);
        switch (Objects.requireNonNull(type)) {
            case RAW_TABLE:
                tableLength = RAW_TABLE_LENGTH;
                break;
            case DAY_TABLE:
                tableLength = DAY_TABLE_LENGTH;
                break;
            case WEEK_TABLE:
                tableLength = WEEK_TABLE_LENGTH;
                break;
            case MONTH_TABLE:
                tableLength = MONTH_TABLE_LENGTH;
                break;
            case QUARTER_TABLE:
                tableLength = QUARTER_TABLE_LENGTH;
                break;
            case YEAR_TABLE:
                tableLength = YEAR_TABLE_LENGTH;
                break;
            default:
                break;
        }

        return tableLength;
    }

    /**
     * 初始化表
     * @param restype 表前缀
     * @param tableType 数据类型
     * @param partitionType 分区类型
     * @param startTime 开始时间
     * @return 表信息对象
     */
    public static TableInfo initTableInfo(String restype, int tableType, int partitionType, long startTime) {
        TableInfo tableInfo = new TableInfo();
        long tableLength = getTableLength(partitionType);
        // startTime is used as given, unlike genTableInfos, which rounds it down to a partition
        // boundary; a length of 0 makes endTime equal to startTime.
        long endTime = startTime + tableLength;

        // For example, restype "disk", tableType 1, partitionType 2 and startTime 86400000 give
        // "disk_1_2_86400000".
        String columnFamilyName = restype + UNDER_LINE + tableType + UNDER_LINE + partitionType + UNDER_LINE + startTime;
        tableInfo.setName(columnFamilyName);
        tableInfo.setStartTime(startTime);
        tableInfo.setEndtime(endTime);
        tableInfo.setPartitionType(partitionType);
        tableInfo.setTableType(tableType);
        tableInfo.setRestype(restype);
        return tableInfo;
    }

    /**
     * 生成表信息
     * @param restype 表前缀
     * @param dataType 表数据类型
     * @param partitionType 表分区类型
     * @param tr 表时间展示
     * @return 表信息集合
     */
    public static List<TableInfo> genTableInfos(String restype, int dataType, int partitionType, TimeRange tr) {
        List<TableInfo> tables = new ArrayList<>();
        long tableLength = getTableLength(partitionType);
        // Returning early also keeps the loop below from dividing by a zero length.
        if (tableLength == 0) {
            return tables;
        }

        // The start rounds down to a multiple of tableLength. For example, day tables of
        // 86,400,000 ms over the range 100,000,000 to 200,000,000 give tables starting at
        // 86,400,000 and 172,800,000, and the last may run past the range end. A range whose start
        // equals its end still yields one table unless the start lies on a boundary.
        for (long startTime = tr.getStartTime() / tableLength * tableLength;
            startTime < tr.getEndTime(); startTime += tableLength) {
            TableInfo tableInfo = new TableInfo();
            long endTime = startTime + tableLength;

            String columnFamilyName = restype + UNDER_LINE + dataType + UNDER_LINE + partitionType + UNDER_LINE
                    + startTime;
            tableInfo.setName(columnFamilyName);
            tableInfo.setStartTime(startTime);
            tableInfo.setEndtime(endTime);
            tableInfo.setPartitionType(partitionType);
            tableInfo.setTableType(dataType);
            tableInfo.setRestype(restype);
            tables.add(tableInfo);
        }
        return tables;
    }

    /**
     * Builds the key as resType_resID_time, so ("lun", "12", 1000) gives "lun_12_1000".
     */
    public static String formatDBKey(String resType, String resID, long time) {
        return resType + UNDER_LINE + resID + UNDER_LINE + time;
    }

    /**
     * 格式化表信息json串
     * @param jsonString json串
     * @return 表信息
     */
    public static TableInfo formatJson2TableInfo(String jsonString) {
        // tableType and partitionType are cast to Integer, so a value of another JSON type fails
        // the cast. name, the device key, endtime and startTime are optional.
        JSONObject obj = JSON.parseObject(jsonString);
        TableInfo table = new TableInfo();
        if (obj.containsKey("name")) {
            table.setName((String) obj.get("name"));
        }
        table.setRestype((String) obj.get("restype"));
        table.setTableType((Integer) obj.get("tableType"));
        table.setPartitionType((Integer) obj.get("partitionType"));
        // When the device key is absent, the device ID is set to 0.
        if (!obj.containsKey("devcieID")) {
            table.setDeviceID(0);
        } else {
            table.setDeviceID((Integer) obj.get("devcieID"));
        }
        if (null != obj.get("endtime")) {
            // Going through toString and parseLong accepts an Integer, a Long or a numeric string,
            // whichever the parser produced.
            table.setEndtime(Long.parseLong(obj.get("endtime").toString()));
        }
        if (null != obj.get("startTime")) {
            table.setStartTime(Long.parseLong(obj.get("startTime").toString()));
        }
        return table;
    }

    /**
     * 生成阈值的key
     * @param bean 阈值参数
     * @return 阈值表中对应的key
     */
    public static String formatThresholdKey(ThresholdIndicator bean) {
        // A null or blank resId stands for every resource and becomes "All", so resType "lun" and
        // indicator "iops" give "Warning_lun_iops_All".
        if (StringUtils.isBlank(bean.getResId())) {
            return String.format(Locale.ROOT, KEY_TEMPLATE, bean.getResType(),
                    bean.getIndicator(), "All");
        } else {
            return String.format(Locale.ROOT, KEY_TEMPLATE, bean.getResType(),
                    bean.getIndicator(), bean.getResId());
        }
    }

    /**
     * Key of one anomaly-detection config item: "detect_<resType>_<indicator>".
     */
    public static String formatDetectionKey(String resType, String indicator) {
        return DETECTION_PREFIX + resType + UNDER_LINE + indicator;
    }

    /**
     * This key and the two below put the number straight after the prefix with no separator, so
     * type 11 gives "merge_data_info_11" but "res_map_info11".
     */
    public static String formatMergeDataKey(int resType) {
        return MERGE_DATA_INFO_PREFIX + resType;
    }

    public static String formatHisMergeDataKey(int resType) {
        return MERGE_HIS_DATA_INFO_PREFIX + resType;
    }

    public static String formatResMapKey(int resType) {
        return RESOURCE_MAP_INFO_PREFIX + resType;
    }

    /**
     * Returns -1 when the array has fewer than three fields or its third field is not a long; a
     * parse failure is only logged.
     */
    public static long getTime(String[] idAndTime) {
        long time = -1;

        if (idAndTime.length >= 3) {
            try {
                time = Long.parseLong(idAndTime[2]);
            } catch (NumberFormatException e) {
                logger.error(e.getMessage());
            }
        }
        return time;
    }

    /**
     * 从性能表中返回具体的性能指标值
     * @param metrics 性能指标
     * @param metricId 需要返回的指标id
     * @param values 性能指标数值
     * @return 需要的性能指标数值
     */
    public static String getValue(List<Metric> metrics, String metricId, byte[] values) {
        // Returns "-1" when the metric is not in the list or the row has no field at its index.
        // For example, metrics [a, b, c] with the row "5,7" give "7" for b and "-1" for c.
        int index = findMetricIndex(metrics, metricId);
        String value = "-1";
        if (-1 == index) {
            return value;
        }
        String[] rs = CommonUtils.byteArray2String(values);
        // Because split drops trailing empty fields, the row "5,," has length 1, so every later
        // metric reads as "-1".
        if (index < rs.length) {
            value = rs[index];
        }
        return value;
    }

    /**
     * Does the same positional lookup over archived results, giving -1 when the metric or entry is
     * missing, and otherwise the chosen statistic rounded by getValueFromJson.
     */
    public static BigDecimal getValue(List<Metric> metrics, String metricId, List<ArchiveResult> datas, DataType dataType) {
        int index = findMetricIndex(metrics, metricId);
        BigDecimal value = new BigDecimal("-1");
        if (-1 == index) {
            return value;
        }

        if (index < datas.size()) {
            ArchiveResult dataInfo = datas.get(index);
            value = getValueFromJson(dataInfo, dataType);
        }
        return value;
    }

    /**
     * 从Json对象中取出具体值
     *
     * @param dataInfo Json对象
     * @param dataType 值类型枚举
     * @return 需要的性能指标数值
     */
    public static BigDecimal getValueFromJson(ArchiveResult dataInfo, DataType dataType) {
        BigDecimal value;
        // Any DataType other than MIN and MAX uses the average value.
        switch (dataType) {
            case MIN:
                value = new BigDecimal(dataInfo.getMinValue());
                break;
            case MAX:
                value = new BigDecimal(dataInfo.getMaxValue());
                break;
            default:
                value = new BigDecimal(dataInfo.getAverageValue());
                break;
        }
        // Rounds to two places, half up, so 2.345 becomes 2.35 and -1 becomes -1.00.
        return value.setScale(2, BigDecimal.ROUND_HALF_UP);
    }

    private static int findMetricIndex(List<Metric> metrics, String metricId) {
        int i = 0;
        for (Metric metric : metrics) {
            // Codes match case-insensitively and the first match wins, so duplicate codes resolve
            // to the earliest index.
            if (metric.getCode().equalsIgnoreCase(metricId)) {
                return i;
            }
            i += 1;
        }
        return -1;
    }

    public static boolean checkNoRepairInfo(RocksDBException ex) {
        // Only an IOError whose message contains "Permission denied" returns true;
        // processRocksdbError then exits without writing the repair flag.
        if (ex.getStatus().getCode() == Status.Code.IOError) {
            if (ex.getMessage().contains("Permission denied")) {
                logger.error("rocksdb error:{}", ex.getMessage());
                return true;
            }
        }

        return false;
    }

    public static void processRocksdbError(RocksDBException ex) {
        Status.Code code = ex.getStatus().getCode();
        // Errors with any other status code cause no action here.
        if (code == Status.Code.Corruption || code == Status.Code.IOError) {
            // A permission failure exits at once, while any other corruption or IO error writes
            // the repair flag first.
            if (checkNoRepairInfo(ex)) {
                RuntimeUtils.exitCommand();
            } else {
                triggerRepairComponent();
            }
        }
    }

    public static void triggerRepairComponent() {
        // Exits only when the flag already existed or was written; if writing fails, the process
        // keeps running.
        boolean success = AppContext.getBean(DatabaseRepairComponent.class).createRepairFlag();
        if (success) {
            logger.warn("Manually start database repair, program restart");
            RuntimeUtils.exitCommand();
        }
    }

    /**
     * Builds the key with underscores, so restype 3 with times 100 and 200 gives
     * "abnormal_detect_3_100_200".
     */
    public static String getAbnormalDetectKey(int restype, long beginTime, long endTime) {
        return new StringBuilder(ABNORMAL_DETECT_PREFIX)
                .append(restype)
                .append(UNDER_LINE)
                .append(beginTime)
                .append(UNDER_LINE)
                .append(endTime)
                .toString();
    }
}
