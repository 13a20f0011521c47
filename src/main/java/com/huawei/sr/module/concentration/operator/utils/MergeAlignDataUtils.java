/*
 * Merges the per-metric long arrays of child objects (MergeRawdata) into values for a parent
 * object. It can also rewrite bandwidth entries of LUN-group and host-group data in place. Each
 * converge entry point walks the metrics list and hands every metric to computeMergeData, which
 * picks max, min, sum, weighted average or plain average by the metric's merge type and reads each
 * child's value at that metric's index. The value -1 marks missing data: max, min and both
 * averages skip it, sum returns -1 as soon as one child has it, and every aggregator returns -1
 * when no child contributes. An empty child collection yields 0 instead.
 */
package com.huawei.sr.module.concentration.operator.utils;

import com.huawei.sr.module.collect.service.bean.MergeRawdata;
import com.huawei.sr.utils.MetricConstant;
import com.huawei.thirdpart.ism.common.bean.PerfStatObjectType;
import com.huawei.thirdpart.ism.report.sdk.model.collect.converge.DataType;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;

public class MergeAlignDataUtils {


    /**
     * The private constructor blocks instantiation, so the class is used only through its static
     * methods.
     */
    private MergeAlignDataUtils() {
    }

    /**
     * 对聚合后的数据（LUN组，主机组）的带宽指标重新计算
     *
     * @param resType 资源类型
     * @param data    数据集合
     * @param metrics 数据所含指标
     */
    public static void recomputeBandWithMetric(int resType, Map<String, MergeRawdata> data, List<String> metrics) {
        // Only LUN groups and host groups are rewritten; for any other resource type the data is
        // left untouched.
        if (!needRecomputeBandwith(resType)) {
            return;
        }

        // Every pair in BANDWITH_METRIC_MAP (a bandwidth metric and its list of input metrics) is
        // applied to each object's array, and the arrays are changed in place rather than copied.
        data.forEach((resId, rawData) -> {
            MetricConstant.BANDWITH_METRIC_MAP.forEach((bandwithMetric, subMetric) -> recomputeData(metrics, rawData,
                    bandwithMetric, subMetric));
        });
    }

    /**
     * Rewrites one bandwidth slot of rawData's array from two other slots. subMetric's first entry
     * is read as the IOPS metric and its second as the IO size, so subMetric must hold at least
     * two entries.
     */
    private static void recomputeData(List<String> metrics, MergeRawdata rawData, String bandwithMetric,
            List<String> subMetric) {
        int bandwithMetricIndex = metrics.indexOf(bandwithMetric);
        int iopsIndex = metrics.indexOf(subMetric.get(0));
        int ioSizeIndex = metrics.indexOf(subMetric.get(1));
        // If the bandwidth metric or either input metric is absent from this metrics list, the
        // array is left as is, so data sets carrying only some of the three metrics pass through
        // unchanged.
        if (bandwithMetricIndex == -1 || iopsIndex == -1 || ioSizeIndex == -1) {
            return;
        }

        // All three indexes come from the same metrics list, so that list must describe the layout
        // of rawData's array.
        long iopsData = rawData.getData()[iopsIndex];
        long ioSize = rawData.getData()[ioSizeIndex];

        // Example: iopsData 200 and ioSize 16 give 200 * 16 / 1024 = 3200 / 1024 = 3 after integer
        // division.
        if (-1 != iopsData && -1 != ioSize) {
            // 由IOPS与IO大小的乘积换算带宽
            rawData.getData()[bandwithMetricIndex] = iopsData * ioSize / 1024;
        } else {
            // When either input is -1, the stored bandwidth is multiplied by 1024 instead. A
            // stored -1 stays -1 here.
            long bandwith = rawData.getData()[bandwithMetricIndex];
            // Example: a stored bandwidth of 5 becomes 5120.
            rawData.getData()[bandwithMetricIndex] = -1 == bandwith ? -1L : bandwith * 1024;
        }
    }

    /**
     * Looks up the merge type registered for the numeric metric id and dispatches to the matching
     * aggregator. The metric must parse as an int, or Integer.parseInt throws
     * NumberFormatException.
     */
    private static long computeMergeData(Collection<String> subObjects, Map<String,
            MergeRawdata> subObjectDataMap, List<String> metrics, int resType, String metric) {
        int metricId = Integer.parseInt(metric);
        DataType dataType = MetricConstant.getMergeType(metricId);
        long result;
        switch (dataType) {
            case MAX:
                result = caculateMaxMetric(metric, subObjects, subObjectDataMap, metrics);
                break;
            case MIN:
                result = caculateMinMetric(metric, subObjects, subObjectDataMap, metrics);
                break;
            case SUM:
                // For LUN groups and host groups, summed bandwidth metrics (the keys of
                // BANDWITH_METRIC_MAP) are divided by 1024 with rounding; every other sum keeps
                // its raw total.
                if (needRecomputeBandwith(resType) && MetricConstant.BANDWITH_METRIC_MAP.get(metric) != null) {
                    result = caculateTotalMetric(metric, subObjects, subObjectDataMap, metrics, 1024);
                } else {
                    result = caculateTotalMetric(metric, subObjects, subObjectDataMap, metrics, 1);
                }
                break;
            case WEIGHT_AVG:
                result = caculateWeightAvgMetric(metric, subObjects, subObjectDataMap, metrics);
                break;

            // AVG and any merge type without its own case fall through to the plain average.
            default:
                result = caculateAvgMetric(metric, subObjects, subObjectDataMap, metrics);
                break;
        }
        return result;
    }

    /**
     * 根据指标的聚合算法,计算母对象每一个指标的值
     *
     * @param subObjects       子对象列表
     * @param subObjectDataMap 子对象指标数据
     * @param metrics          需要聚合的指标列表
     * @param resType          资源类型
     * @return 母对象聚合结果数据
     */
    public static long[] convergeParentObjDataNew(Collection<String> subObjects, Map<String,
            MergeRawdata> subObjectDataMap, List<String> metrics, int resType) {
        // Slot i of the result holds the merged value of metrics.get(i), so the array keeps the
        // same layout as each child's data array.
        long[] mergeArr = new long[metrics.size()];
        int count = 0;
        for (String metric : metrics) {
            mergeArr[count] = computeMergeData(subObjects, subObjectDataMap, metrics, resType, metric);
            count++;
        }
        return mergeArr;
    }

    /**
     * 根据指标的聚合算法,计算母对象每一个指标的值
     *
     * @param subObjects       子对象列表
     * @param subObjectDataMap 子对象指标数据
     * @param metrics          需要聚合的指标列表
     * @param resType          资源类型
     * @return 母对象聚合数据
     */
    public static Map<Integer, Long> convergeParentObjData(Collection<String> subObjects, Map<String,
            MergeRawdata> subObjectDataMap, List<String> metrics, int resType) {
        Map<Integer, Long> convergeObjectMap = new HashMap<>();
        for (String metric : metrics) {
            long result = computeMergeData(subObjects, subObjectDataMap, metrics, resType, metric);
            int metricId = Integer.parseInt(metric);
            // Keys are the parsed metric ids. If metrics repeats an id, the later result
            // overwrites the earlier one, and the HashMap does not keep the metrics order.
            convergeObjectMap.put(metricId, result);
        }
        return convergeObjectMap;
    }

    /**
     * True only for LUN groups and host groups. It gates both the in-place rewrite and the 1024
     * scaling of summed bandwidth.
     */
    private static boolean needRecomputeBandwith(int resType) {
        return resType == PerfStatObjectType.ObjectTypeEnum.LUN_GROUP.getValue()
                || resType == PerfStatObjectType.ObjectTypeEnum.HOSTGROUP.getValue();
    }

    /**
     * 计算活跃资源的累加指标
     *
     * @param metric           指标
     * @param subObjects       子对象
     * @param subObjectDataMap 子对象数据
     * @param metrics          指标集合
     * @param scale            累加后的归一化单位
     * @return 累加指标结果
     */
    private static long caculateTotalMetric(String metric, Collection<String> subObjects,
            Map<String, MergeRawdata> subObjectDataMap, List<String> metrics, int scale) {
        // A null or empty child collection returns 0, not the -1 returned when children exist but
        // none has data.
        if (CollectionUtils.isEmpty(subObjects)) {
            return 0L;
        }
        long result = 0;
        int index = getMetricIndex(metric, metrics);
        int resCnt = 0;

        // Children missing from the map or without a data array are skipped and not counted.
        for (String subObjectId : subObjects) {
            MergeRawdata subObjectData = subObjectDataMap.get(subObjectId);
            if (null == subObjectData || null == subObjectData.getData()) {
                continue;
            }
            // A single -1 child makes the whole sum -1, while the other aggregators skip such
            // entries.
            if (-1 == subObjectData.getData()[index]) {
                return -1L;
            }

            result += subObjectData.getData()[index];
            resCnt++;
        }
        // Example with scale 1024: children 1000 and 2000 give 3000, and (3000 + 512) / 1024 = 3,
        // which is 2.93 rounded half up. With scale 1 the total is returned as is, and with no
        // counted child the result is -1.
        return 0 == resCnt ? -1L : (scale == 1 ? result : (result + scale / 2) / scale);
    }

    /**
     * 计算活跃资源的均衡指标
     *
     * @param metric           指标
     * @param subObjects       子对象
     * @param subObjectDataMap 子对象数据
     * @param metrics          指标集合
     * @return 均衡指标结果
     */
    private static long caculateAvgMetric(String metric, Collection<String> subObjects,
            Map<String, MergeRawdata> subObjectDataMap, List<String> metrics) {
        if (CollectionUtils.isEmpty(subObjects)) {
            return 0L;
        }
        long result = 0;
        int index = getMetricIndex(metric, metrics);
        int resCnt = 0;

        for (String subObjectId : subObjects) {
            MergeRawdata subObjectData = subObjectDataMap.get(subObjectId);
            if (null == subObjectData || null == subObjectData.getData()) {
                continue;
            }
            // -1 entries are skipped, so they neither add to the sum nor count toward the divisor.
            if (-1L == subObjectData.getData()[index]) {
                continue;
            }
            result += subObjectData.getData()[index];
            resCnt++;
        }

        // Example: values 10, -1 and 21 give (10 + 21) / 2 = 15 by integer division.
        return 0 == resCnt ? -1L : (result / resCnt);
    }

    /**
     * 计算活跃资源的最大值指标
     *
     * @param metric           指标
     * @param subObjects       子对象
     * @param subObjectDataMap 子对象数据
     * @param metrics          指标集合
     * @return 最大值指标结果
     */
    private static long caculateMaxMetric(String metric, Collection<String> subObjects,
            Map<String, MergeRawdata> subObjectDataMap, List<String> metrics) {
        if (CollectionUtils.isEmpty(subObjects)) {
            return 0L;
        }
        // Starting at Long.MIN_VALUE lets the first valid value above it replace the start.
        long result = Long.MIN_VALUE;
        int index = getMetricIndex(metric, metrics);
        int resCnt = 0;

        for (String subObjectId : subObjects) {
            MergeRawdata subObjectData = subObjectDataMap.get(subObjectId);
            if (null == subObjectData || null == subObjectData.getData()) {
                continue;
            }
            // resCnt counts only improvements of the running maximum, which is enough to tell
            // whether any valid value was seen.
            if (-1L != subObjectData.getData()[index] && result < subObjectData.getData()[index]) {
                resCnt++;
                result = subObjectData.getData()[index];
            }
        }
        return 0 == resCnt ? -1L : result;
    }

    /**
     * 计算活跃资源的最小值指标
     *
     * @param metric           指标
     * @param subObjects       子对象
     * @param subObjectDataMap 子对象数据
     * @param metrics          指标集合
     * @return 最小值指标结果
     */
    private static long caculateMinMetric(String metric, Collection<String> subObjects,
            Map<String, MergeRawdata> subObjectDataMap, List<String> metrics) {
        if (CollectionUtils.isEmpty(subObjects)) {
            return 0L;
        }
        // Mirrors the maximum: it starts at Long.MAX_VALUE, skips -1 entries and returns -1 when
        // no value replaced the start.
        long result = Long.MAX_VALUE;
        int index = getMetricIndex(metric, metrics);
        int resCnt = 0;

        for (String subObjectId : subObjects) {
            MergeRawdata subObjectData = subObjectDataMap.get(subObjectId);
            if (null == subObjectData || null == subObjectData.getData()) {
                continue;
            }
            if (-1 != subObjectData.getData()[index] && result > subObjectData.getData()[index]) {
                resCnt++;
                result = subObjectData.getData()[index];
            }
        }
        return 0 == resCnt ? -1L : result;
    }

    /**
     * 计算活跃资源的加权平均指标
     *
     * @param metric           指标
     * @param subObjects       子对象
     * @param subObjectDataMap 子对象数据
     * @param metrics          指标集合
     * @return 加权平均指标结果
     */
    private static long caculateWeightAvgMetric(String metric, Collection<String> subObjects,
            Map<String, MergeRawdata> subObjectDataMap, List<String> metrics) {
        if (CollectionUtils.isEmpty(subObjects)) {
            return 0L;
        }
        int index = getMetricIndex(metric, metrics);
        // The weight is the metric paired with this one in WEIGHT_AVG_METRIC_MAP. That weight
        // metric must also be in metrics, because a -1 index would make the array reads below
        // throw.
        int weigthMetricIndex = getMetricIndex(MetricConstant.WEIGHT_AVG_METRIC_MAP.get(metric), metrics);
        int resCnt = 0;
        long div = 0;
        long total = 0;

        for (String subObjectId : subObjects) {
            MergeRawdata subObjectData = subObjectDataMap.get(subObjectId);
            if (null == subObjectData || null == subObjectData.getData()) {
                continue;
            }
            // A child counts only when both its value and its weight are present, that is, not -1.
            if (-1L != subObjectData.getData()[index] && -1L != subObjectData.getData()[weigthMetricIndex]) {
                resCnt++;
                // Example: values 10 and 20 with weights 1 and 3 give total 10 + 60 = 70 and div
                // 4, so the result is 70 / 4 = 17.
                total += subObjectData.getData()[index] * subObjectData.getData()[weigthMetricIndex];
                div += subObjectData.getData()[weigthMetricIndex];
            }
        }
        if (0 == resCnt) {
            return -1L;
        }
        // Valid children whose weights sum to 0 give 0 rather than a division by zero.
        return 0L == div ? 0L : (total / div);
    }

    /**
     * 获取指标在集合中的索引
     *
     * @param metric  指标
     * @param metrics 指标集合
     * @return 指标索引
     */
    private static int getMetricIndex(String metric, List<String> metrics) {
        // Returns -1 when metric is absent, and callers use the result directly as an array index.
        return metrics.indexOf(metric);
    }

    /**
     * 根据指标的聚合算法,计算系统级别每一个指标的值
     *
     * @param subObjectDataMap 系统级对象子对象指标数据
     * @param metrics          需要聚合的指标列表
     * @return 系统级对象聚合数据
     */
    public static Map<Integer, Long> convergeSystemObjData(Map<String, MergeRawdata> subObjectDataMap,
            List<String> metrics) {
        // A null map yields an empty result instead of an exception.
        if (null == subObjectDataMap) {
            return new HashMap<Integer, Long>();
        }
        // Every key of the map is treated as a child, and the SYSTEM type never triggers the 1024
        // bandwidth scaling.
        return convergeParentObjData(subObjectDataMap.keySet(), subObjectDataMap, metrics,
                PerfStatObjectType.ObjectTypeEnum.SYSTEM.getValue());
    }

}
