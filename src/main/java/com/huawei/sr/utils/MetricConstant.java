/*
 * Central lookup tables of metric ids and object-type ids, used to decide how metric samples are
 * merged, which units and thresholds apply and which object types get special handling. Most
 * tables are Guava immutable collections or unmodifiable maps built once during class
 * initialization. The microsecond, kB/s and capacity tables are plain mutable collections filled
 * by static blocks and reached only through methods. getMergeType checks a metric id against the
 * weighted-average, average, maximum and minimum lists in that order. The string-keyed maps pair
 * each weighted-average metric with its weight metric and each total metric with its block and NAS
 * parts, so lookups must use String.valueOf of the id.
 */
package com.huawei.sr.utils;

import static com.huawei.thirdpart.ism.common.bean.PerfStatObjectType.DataTypeEnum.*;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.huawei.sr.module.database.bean.Metric;
import com.huawei.thirdpart.ism.common.bean.PerfStatObjectType.ObjectTypeEnum;
import com.huawei.thirdpart.ism.report.sdk.model.collect.converge.DataType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 指标常量类
 */
public class MetricConstant {
    /**
     * Private so the class only holds static tables and is never instantiated.
     */
    private MetricConstant() {
    }



    /**
     * 求平均的指标。
     */
    private static final List<Integer> AVG_METRICS = ImmutableList
            .of(18, 29, 30, 31, 32, 33, 34, 35,
                    36, 37, 38, 39, 40, 41, 42, 43, 44, 45, 46, 47, 48, 49, 50,
                    51, 68, 69, 78, 81, 86, 88, 93, 95, 110, 120, 197, 198,
                    265, 266, 274, 275, 276, 277, 278, 310, 303, 333, 90004, 90006,
                    530, 396, 200, 201, 202, 203, 204,
                    531, 402, 206, 207, 208, 209, 210,
                    1055, 1056, 1057, 1059, 1060,
                    784, 788, 789, 808,
                    464, 465, 466, 467, 468, 469, 470, 471,
                    199, 200, 201, 202, 203, 204, 205, 206, 207, 208, 209, 210,
                    428,
                    392, 393, 394, 395, 396, 397, 398, 399, 400, 401, 402, 403, 404, 405,
                    745, 748, 751, 754, 757, 760, 763, 766, 775, 776, 777,
                    410, 414, 412, 416, 420, 418,
                    192, 432, 430, 67,625,626,
                    562, 549, 562, 523,1095,
            // NAS性能
            1114, 1115, 1116, 1117, 1118, 1119, 1120, 1121, 1122, 1123, 1124, 1125, 1126, 1127, 1128, 382, 383, 371,
            // NAS 汇总指标
            1182, 1183, 1184, 1185, 1157, 1161, 1165, 1169, 1156, 1157, 1160, 1161, 1164, 1165, 1168, 1169, 1172, 1173,
            1176, 1177, 1180, 1181);

    /**
     * Resolves how samples of one metric id are combined, and the first list that holds the id
     * wins, so an id in both the weighted and plain average lists merges as WEIGHT_AVG. For
     * example 472 is absent from the average and maximum lists but present in the minimum list, so
     * it yields MIN unless it is also one of the enum-derived weighted ids.
     */
    public static DataType getMergeType(Integer metric) {
        // SUM is the fallback, so any id found in none of the four lists, including an unknown
        // one, is added up across samples.
        DataType mergeType = DataType.SUM;
        // Reads lists declared further down the file; this works because all static fields are
        // initialized before any outside call can reach this method.
        if (WEIGHT_AVG_METRICS.contains(metric)) {
            mergeType = DataType.WEIGHT_AVG;
        }else if (AVG_METRICS.contains(metric)) {
            mergeType = DataType.AVG;
        } else if (MAX_METRICS.contains(metric)) {
            mergeType = DataType.MAX;
        } else if (MIN_METRICS.contains(metric)) {
            mergeType = DataType.MIN;
        }
        return mergeType;
    }

    /**
     * 求加权平均方法指标
     */
    public static final List<Integer> WEIGHT_AVG_METRICS = ImmutableList
            .of(AVERAGEIORESPONSETIMEUS.getValue(), AVERAGEREADIORESPONSETIMEUS.getValue(), AVERAGEWRITEIORESPONSETIMEUS.getValue()
            , AVG_LATENCY_OPS_US.getValue(), AVG_READ_OPS_RESPONSE_US.getValue(), AVG_WRITE_OPS_RESPONSE_US.getValue()
            , AVERAGEIOSIZE.getValue(), AVERAGEREADIO.getValue(), AVERAGEWRITEIO.getValue(), TOTAL_IO_DELAY.getValue());

    /**
     * 是否为容量指标
     *
     * @param metricID 指标ID
     * @return 是否为容量指标
     */
    public static boolean isCapacityMetric(int metricID) {
        // Takes a primitive int, so an Integer argument is unboxed by the caller first. Only these
        // four ids count, so CAPACITY_UTILIZATION, which the capacity Metric list does include,
        // returns false here.
        return CAPACITY_TOTAL.getValue() == metricID
                || CAPACITY_LEFT.getValue() == metricID
                || CAPACITY_USED.getValue() == metricID
                || CAPACITY_DISTRIBUTE.getValue() == metricID;
    }

    /**
     * getAvgMetrics
     *
     * @return list avg metrics
     */
    public static List<Integer> getAvgMetrics() {
        // Returns the immutable list itself, so a caller's add or remove throws
        // UnsupportedOperationException instead of changing the shared table.
        return AVG_METRICS;
    }

    /**
     * 求最大值的指标。
     */
    private static final List<Integer> MAX_METRICS = ImmutableList.of(5, 307, 195, 196, 79,
            429, 433, 431, 1075, 802, 803, 804,
            217, 218,
            411, 415, 413, 417, 421, 419, 509);

    /**
     * getMaxMetrics
     *
     * @return list max metrics
     */
    public static List<Integer> getMaxMetrics() {
        // Same instance on every call; getMergeType consults it only after both average lists have
        // missed.
        return MAX_METRICS;
    }

    /**
     * 求最小值的指标。
     */
    private static final List<Integer> MIN_METRICS = ImmutableList.of(472, 510);

    /**
     * getMinMetrics
     *
     * @return list min metrics
     */
    public static List<Integer> getMinMetrics() {
        // getMergeType reaches these two ids last, after the other three lists miss and before
        // falling back to SUM.
        return MIN_METRICS;
    }

    /**
     * 时延（us）指标
     */
    private static Set<Integer> usMetricSet = new HashSet<>();

    static {
        // The set is private and filled only here during class loading, so although it is a
        // mutable HashSet its contents do not change afterwards.
        usMetricSet.add(AVERAGEIORESPONSETIMEUS.getValue());
        usMetricSet.add(MAXIORESPONSETIMEUS.getValue());
        usMetricSet.add(MAXREADIORESPONSETIMEUS.getValue());
        usMetricSet.add(MAXWRITEIORESPONSETIMEUS.getValue());
        usMetricSet.add(AVERAGEREADIORESPONSETIMEUS.getValue());
        usMetricSet.add(AVERAGEWRITEIORESPONSETIMEUS.getValue());
        usMetricSet.add(SERVICETIMEUS.getValue());
        usMetricSet.add(BEREADRESPONSETIMEUS.getValue());
        usMetricSet.add(BEWRITERESPONSETIMEUS.getValue());
        usMetricSet.add(BEAVGRESPONSETIMEUS.getValue());
    }

    /**
     * 功能描述:是否为时延（us）指标.
     *
     * @param metric metric
     * @return boolean
     */
    public static boolean isUsMetric(Integer metric) {
        // HashSet.contains accepts null and returns false, so a null metric is reported as not
        // microsecond-based.
        return usMetricSet.contains(metric);
    }

    /**
     * 无折线的指标
     */
    public static final List<Integer> NO_BROKEN_LINE_METRIC = ImmutableList.of(SYNCHRONIZATION_DURATION.getValue(),
            ASYNCTIME.getValue());

    /**
     * 需要转换ID的资源类型
     */
    public static final List<Integer> RESTYPE_NEED_TRANSFET_ID = ImmutableList.of(
            ObjectTypeEnum.REPLICATION_PAIR.getValue(),
            ObjectTypeEnum.CONSISTENTGROUP.getValue());

    /**
     * kB/s单位的指标
     */
    private static Set<Integer> kBPerSecondMetricSet = new HashSet<>();

    static {
        // Filled once at class load like the microsecond set; READBANDWIDTHKB and WRITEBANDWIDTHKB
        // also appear in SYSTEM_NAS_METRIC, so those NAS ids are treated as kB/s too.
        kBPerSecondMetricSet.add(MAXBANDWIDTHKB.getValue());
        kBPerSecondMetricSet.add(BANDWIDTHKB.getValue());
        kBPerSecondMetricSet.add(LOGICAL_BANDWITHKB.getValue());
        kBPerSecondMetricSet.add(RECEIVING_BANDWIDTH_FOR_REPLICATION_NEW.getValue());
        kBPerSecondMetricSet.add(SENDING_BANDWIDTH_FOR_REPLICATION_NEW.getValue());
        kBPerSecondMetricSet.add(TOTAL_BANDWIDTH_NEW.getValue());
        kBPerSecondMetricSet.add(WRITEBANDWIDTHKB.getValue());
        kBPerSecondMetricSet.add(READBANDWIDTHKB.getValue());
    }

    /**
     * 功能描述:是否为kB/s单位的指标.
     *
     * @param metric metric
     * @return boolean boolean
     */
    public static boolean iskBPerSecondMetric(Integer metric) {
        // Membership test only: no value is converted here, and null yields false.
        return kBPerSecondMetricSet.contains(metric);
    }

    /**
     * 存储系统使用 不包含已分配容量的容量类指标
     */
    private static List<Metric> capacityMetrics = new ArrayList<Metric>();

    static {
        // Each Metric is built from the decimal text of the id (via + ""), not the int. Unlike
        // isCapacityMetric, this list includes utilization but leaves out the left and distributed
        // capacity ids.
        capacityMetrics.add(new Metric(CAPACITY_TOTAL.getValue() + ""));
        capacityMetrics.add(new Metric(CAPACITY_USED.getValue() + ""));
        capacityMetrics.add(new Metric(CAPACITY_UTILIZATION.getValue() + ""));
    }

    /**
     * report 容量
     */
    private static List<Metric> reportCapacityMetrics = new ArrayList<Metric>();

    static {
        // The report variant holds only total and used capacity, in that order.
        reportCapacityMetrics.add(new Metric(CAPACITY_TOTAL.getValue() + ""));
        reportCapacityMetrics.add(new Metric(CAPACITY_USED.getValue() + ""));
    }

    /**
     * 性能数据需要特殊处理的指标
     */
    public static final List<Integer> PERFORMANCE_DATA_SPECIAL_METRIC_LIST =
            ImmutableList.of(464, 465, 511, 739, 763,
                    1099, 1100, 1101, 1102, 1103, 1104, 1105, 1106, 1107, 1108, 1109,
                    1114, 1115, 1116, 1117, 1118, 1119, 1120, 1121, 1122, 1123, 1128);

    /**
     * NAS 特殊能值
     */
    public static final List<String> SYSTEM_NAS_METRIC = ImmutableList.of(String.valueOf(FILE_BANDWIDTH_KBS.getValue()),
            String.valueOf(READBANDWIDTHKB.getValue()), String.valueOf(WRITEBANDWIDTHKB.getValue()),
            String.valueOf(OPS.getValue()), String.valueOf(READOPS.getValue()), String.valueOf(WRITEOPS.getValue()),
            String.valueOf(AVG_LATENCY_OPS_US.getValue()), String.valueOf(AVG_READ_OPS_RESPONSE_US.getValue()),
            String.valueOf(AVG_WRITE_OPS_RESPONSE_US.getValue()));


    /**
     * NAS和Block 的总值
     */
    public static final List<String> NAS_BLOCK_TOTAL_METRIC = ImmutableList
            .of(String.valueOf(SYSTEM_TOTAL_BANDWIDTH_KBS.getValue()), String.valueOf(TOTAL_IOPS.getValue()),
                    String.valueOf(TOTAL_IO_DELAY.getValue()));

    /**
     * 系统NAS/块业务的带宽、IOPS、平均时延指标(按此顺序)
     */
    public static final List<String> NAS_METRIC = ImmutableList.of(String.valueOf(FILE_BANDWIDTH_KBS.getValue()),
            String.valueOf(OPS.getValue()), String.valueOf(AVG_LATENCY_OPS_US.getValue()));

    /**
     * Parallel to NAS_METRIC and NAS_BLOCK_TOTAL_METRIC, with index 0 bandwidth, 1 IOPS and 2
     * average latency. Element i of each list therefore refers to the same measure, matching the
     * pairs in BLOCK_TO_TOTAL_METRIC_MAP and NAS_TO_TOTAL_METRIC_MAP.
     */
    public static final List<String> BLOCK_METRIC = ImmutableList.of(String.valueOf(BANDWIDTH.getValue()),
            String.valueOf(THROUGHPUT.getValue()), String.valueOf(AVERAGEIORESPONSETIMEUS.getValue()));

    /**
     * 存有异常检测结果的对象类型(检测结果按主机保存)；支持NAS时同样只有主机
     */
    public static final List<Integer> ABNORMAL_TYPE_LIST = ImmutableList.of(ObjectTypeEnum.HOST.getValue());

    /**
     * Holds the same single HOST entry as ABNORMAL_TYPE_LIST, but as a separate constant for the
     * NAS case.
     */
    public static final List<Integer> ABNORMAL_TYPE_NAS_LIST = ImmutableList.of(ObjectTypeEnum.HOST.getValue());

    /**
     * 各对象类型异常检测的默认指标(平均时延)
     */
    public static final Map<String, Integer> ABNORMAL_DETECTION_INDICATOR = Collections.singletonMap(
            String.valueOf(ObjectTypeEnum.HOST.getValue()), AVERAGEIORESPONSETIMEUS.getValue());

    /**
     * 不做根因分析的异常检测指标(读/写时延)，其阈值上限为5s
     */
    public static final Set<Integer> NO_ROOT = ImmutableSet.of(AVERAGEREADIORESPONSETIMEUS.getValue(),
            AVERAGEWRITEIORESPONSETIMEUS.getValue());

    /**
     * 加权平均指标对应的权重指标
     */
    public static final Map<String, String> WEIGHT_AVG_METRIC_MAP = Collections.unmodifiableMap(new HashMap<String, String>() {
        {
            // The keys are exactly the ten ids of WEIGHT_AVG_METRICS, so every metric that
            // getMergeType marks WEIGHT_AVG finds its weight metric here. Keys and values are
            // decimal strings, so a get with an Integer id returns null.
            put(String.valueOf(AVERAGEIORESPONSETIMEUS.getValue()), String.valueOf(THROUGHPUT.getValue()));
            put(String.valueOf(AVERAGEREADIORESPONSETIMEUS.getValue()), String.valueOf(READTHROUGHPUT.getValue()));
            put(String.valueOf(AVERAGEWRITEIORESPONSETIMEUS.getValue()), String.valueOf(WIRTETHROUGHPUT.getValue()));
            put(String.valueOf(AVG_LATENCY_OPS_US.getValue()), String.valueOf(OPS.getValue()));
            put(String.valueOf(AVG_READ_OPS_RESPONSE_US.getValue()), String.valueOf(READOPS.getValue()));
            put(String.valueOf(AVG_WRITE_OPS_RESPONSE_US.getValue()), String.valueOf(WRITEOPS.getValue()));

            // AVERAGEIOSIZE shares THROUGHPUT as its weight with AVERAGEIORESPONSETIMEUS, so
            // several keys map to one value and the map cannot be inverted.
            put(String.valueOf(AVERAGEIOSIZE.getValue()), String.valueOf(THROUGHPUT.getValue()));
            put(String.valueOf(AVERAGEREADIO.getValue()), String.valueOf(READTHROUGHPUT.getValue()));
            put(String.valueOf(AVERAGEWRITEIO.getValue()), String.valueOf(WIRTETHROUGHPUT.getValue()));
            // The total delay is weighted by total IOPS, the second entry of
            // NAS_BLOCK_TOTAL_METRIC.
            put(String.valueOf(TOTAL_IO_DELAY.getValue()), String.valueOf(TOTAL_IOPS.getValue()));

        }
    });

    /**
     * 汇总指标对应的Block指标
     */
    public static final Map<String, String> BLOCK_TO_TOTAL_METRIC_MAP = Collections.unmodifiableMap(new HashMap<String, String>() {
        {
            // Double-brace initialization builds an anonymous HashMap subclass, and
            // unmodifiableMap wraps it so later put calls throw UnsupportedOperationException.
            // Each total id maps to the block id at the same index in BLOCK_METRIC.
            put(String.valueOf(SYSTEM_TOTAL_BANDWIDTH_KBS.getValue()), String.valueOf(BANDWIDTH.getValue()));
            put(String.valueOf(TOTAL_IOPS.getValue()), String.valueOf(THROUGHPUT.getValue()));
            put(String.valueOf(TOTAL_IO_DELAY.getValue()), String.valueOf(AVERAGEIORESPONSETIMEUS.getValue()));
        }
    });


    /**
     * 功能描述:汇总指标对应的分项指标.
     */
    public static final Map<String, List<String>> BANDWITH_METRIC_MAP = Collections.unmodifiableMap(new HashMap<String, List<String>>() {
        {
            // 带宽对应的吞吐和平均IO大小
            put(String.valueOf(BANDWIDTH.getValue()), Arrays.asList(String.valueOf(THROUGHPUT.getValue()),
                    String.valueOf(AVERAGEIOSIZE.getValue())));
            // 读带宽对应的读吞吐和平均读IO大小
            put(String.valueOf(READBANDWIDTH.getValue()), Arrays.asList(String.valueOf(READTHROUGHPUT.getValue()),
                    String.valueOf(AVERAGEREADIO.getValue())));
            // 写带宽对应的写吞吐和平均写IO大小
            put(String.valueOf(WRITEBANDWIDTH.getValue()), Arrays.asList(String.valueOf(WIRTETHROUGHPUT.getValue()),
                    String.valueOf(AVERAGEWRITEIO.getValue())));
        }
    });

    /**
     * 汇总指标对应的NAS指标
     */
    public static final Map<String, String> NAS_TO_TOTAL_METRIC_MAP = Collections.unmodifiableMap(new HashMap<String, String>() {
        {
            // Mirrors the block map for file-system metrics, so looking up one total key in both
            // maps gives its block and NAS parts. For example, TOTAL_IOPS gives THROUGHPUT in the
            // block map and OPS here.
            put(String.valueOf(SYSTEM_TOTAL_BANDWIDTH_KBS.getValue()), String.valueOf(FILE_BANDWIDTH_KBS.getValue()));
            put(String.valueOf(TOTAL_IOPS.getValue()), String.valueOf(OPS.getValue()));
            put(String.valueOf(TOTAL_IO_DELAY.getValue()), String.valueOf(AVG_LATENCY_OPS_US.getValue()));
        }
    });
    /**
     * 逻辑对象
     */
    public static final Set<Integer> LOGIC_OBJECTS = ImmutableSet.of(
            ObjectTypeEnum.LUN.getValue(),
            ObjectTypeEnum.LUN_GROUP.getValue(),
            ObjectTypeEnum.FILE_SYSTEM.getValue(),
            ObjectTypeEnum.BOND_PORT.getValue(),
            ObjectTypeEnum.LOGICPORT.getValue(),
            ObjectTypeEnum.HOST.getValue(),
            ObjectTypeEnum.HOSTGROUP.getValue(),
            ObjectTypeEnum.EISCSI_LINK.getValue(),
            ObjectTypeEnum.EFC_LINK.getValue(),
            ObjectTypeEnum.CONSISTENTGROUP.getValue(),
            ObjectTypeEnum.FC_LINK.getValue(),
            ObjectTypeEnum.LUNGROUP.getValue(),
            ObjectTypeEnum.SNAPSHOT.getValue(),
            ObjectTypeEnum.ISCSI_LINK.getValue(),
            ObjectTypeEnum.STORAGEPOOL.getValue(),
            ObjectTypeEnum.IP_LINK.getValue(),
            ObjectTypeEnum.REMOTE_DEVICE.getValue(),
            ObjectTypeEnum.REPLICATION_PAIR.getValue(),
            ObjectTypeEnum.LUN_MIGRATION.getValue());
    /**
     * 物理端口和ETH_EXP_PORT
     */
    public static final List<Integer> ETH_PORT_OBJECTS = ImmutableList.of(
            ObjectTypeEnum.FC_PORT.getValue(),
            ObjectTypeEnum.SAS_PORT.getValue(),
            ObjectTypeEnum.ETH_PORT.getValue(),
            ObjectTypeEnum.ETH_EXP_PORT.getValue()
    );
    /**
     * 需要替换箭头的对象
     */
    public static final Set<Integer> REPLACE_ARROW_OBJECTS = ImmutableSet.of(
            ObjectTypeEnum.FC_LINK.getValue(),
            ObjectTypeEnum.ISCSI_LINK.getValue(),
            ObjectTypeEnum.IP_LINK.getValue(),
            ObjectTypeEnum.REPLICATION_PAIR.getValue(),
            ObjectTypeEnum.LUN_MIGRATION.getValue()
    );

    /**
     * 需要从REST刷新的资源类型
     */
    public static final List<Integer> REFRESH_FROM_REST_RESTYPE = ImmutableList.of(
            ObjectTypeEnum.REMOTEREPLICATION.getValue(),
            ObjectTypeEnum.FC_LINK.getValue(),
            ObjectTypeEnum.IP_LINK.getValue(),
            ObjectTypeEnum.EFC_LINK.getValue(),
            ObjectTypeEnum.EISCSI_LINK.getValue(),
            ObjectTypeEnum.REMOTE_DEVICE.getValue(),
            ObjectTypeEnum.LUN_MIGRATION.getValue(),
            ObjectTypeEnum.LUN_GROUP.getValue(),
            ObjectTypeEnum.HOSTGROUP.getValue());


    public static List<String> getSystemNasMetric() {
        // Returns the shared immutable list of nine NAS ids as strings: total, read and write
        // bandwidth, then the three OPS ids, then the three latency ids.
        return SYSTEM_NAS_METRIC;
    }

    public static List<Integer> getWeightAvgMetrics() {
        // This list holds Integer ids, unlike the string-keyed WEIGHT_AVG_METRIC_MAP, so
        // membership tests need Integer arguments while map lookups need strings.
        return WEIGHT_AVG_METRICS;
    }

    public static List<Metric> getSupportCapacityMetrics() {
        // Returns the private ArrayList itself, not a copy, so a change one caller makes is seen
        // by every later caller.
        return capacityMetrics;
    }


    public static List<Metric> getReportCapacityMetrics() {
        // Follows the same rule as getSupportCapacityMetrics: the list object is returned directly
        // and changes to it are shared.
        return reportCapacityMetrics;
    }
}
