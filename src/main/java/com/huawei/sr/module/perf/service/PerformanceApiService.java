/*
 * Serves performance history averages and performance predictions for storage resources, reading
 * samples and stored forecasts through beans fetched from the application context. Both public
 * entry points pick a 14-day window for week mode and a 60-day window otherwise. They resolve
 * resources by type and query each resource separately through queryPerformanceData, which turns
 * raw points into MonitorPerfData. The prediction path passes each series to packPerfData, which
 * first deletes old and far-future forecast keys and then range-scans the RocksDB prediction
 * column family for the next period. Static tables fixed at class load set default metrics, output
 * key names and which indicators are rounded up to whole numbers.
 */
package com.huawei.sr.module.perf.service;

import com.alibaba.fastjson.JSON;
import com.huawei.framework.utils.AppContext;
import com.huawei.sr.controller.bean.response.monitor.MonitorPerfData;
import com.huawei.sr.module.database.Database;
import com.huawei.sr.module.database.bean.Metric;
import com.huawei.sr.module.database.bean.Point;
import com.huawei.sr.module.database.bean.ResDefinition;
import com.huawei.sr.module.database.bean.TableInfo;
import com.huawei.sr.module.database.bean.TimeRange;
import com.huawei.sr.module.database.io.imp.data.BaseQuery;
import com.huawei.sr.module.database.io.inf.data.IBaseQuery;
import com.huawei.sr.module.database.io.inf.data.IQueryData;
import com.huawei.sr.module.perf.bean.PredictTimeType;
import com.huawei.thirdpart.ism.common.bean.PerfStatObjectType;
import com.huawei.thirdpart.ism.model.MOType;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.rocksdb.ColumnFamilyHandle;
import org.rocksdb.RocksDBException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * 性能预测查询接口
 *
 */
@Component
public class PerformanceApiService {
    private static final Logger logger = LoggerFactory.getLogger(PerformanceApiService.class);

    /**
     * Maps indicator code strings to the key names used in history result maps; a code with no
     * entry yields a null key.
     */
    private static Map<String, String> mappingMap = new HashMap<>();

    /**
     * Default metric lists per resource type code, used only when no indicators are given; any
     * other type falls back to an empty list.
     */
    private static Map<String, List<Metric>> performancePredictMetrics = new HashMap<>();

    /**
     * Indicator codes whose averages and forecasts are rounded up to whole numbers instead of kept
     * to three decimals.
     */
    private static List<String> roundList = new ArrayList<>();

    static {

        mappingMap.put("21", "avg_bandwidth");
        mappingMap.put("22", "avg_total_iops");
        mappingMap.put("1229", "avg_total_iops");
        mappingMap.put("370", "avg_io_response_time");

        // Both lists share the same response-time and bandwidth Metric instances and differ only
        // in their first entry.
        List<Metric> systemMetrics = new ArrayList<>();
        List<Metric> controllerMetrics = new ArrayList<>();
        Metric throughputMetric = new Metric(String.valueOf(PerfStatObjectType.DataTypeEnum.THROUGHPUT.getValue()));
        Metric totalIOPSMetric = new Metric(String.valueOf(PerfStatObjectType.DataTypeEnum.TOTAL_IOPS.getValue()));
        Metric avgIOResTimeMetric =
            new Metric(String.valueOf(PerfStatObjectType.DataTypeEnum.AVERAGEIORESPONSETIMEUS.getValue()));
        Metric bandwidthMetric = new Metric(String.valueOf(PerfStatObjectType.DataTypeEnum.BANDWIDTH.getValue()));
        systemMetrics.add(throughputMetric);
        systemMetrics.add(avgIOResTimeMetric);
        systemMetrics.add(bandwidthMetric);
        controllerMetrics.add(totalIOPSMetric);
        controllerMetrics.add(avgIOResTimeMetric);
        controllerMetrics.add(bandwidthMetric);

        performancePredictMetrics.put(String.valueOf(MOType.SYSTEM.getValue()), systemMetrics);
        performancePredictMetrics.put(String.valueOf(MOType.CONTROLLER.getValue()), controllerMetrics);

        roundList.add(String.valueOf(PerfStatObjectType.DataTypeEnum.TOTAL_IOPS.getValue()));
        roundList.add(String.valueOf(PerfStatObjectType.DataTypeEnum.THROUGHPUT.getValue()));
    }

    /**
     * 查询历史性能数据
     * @param resType        对象类型
     * @param resIds         对象ID列表
     * @param indicators     指标ID列表
     * @param mode           预测周期类型 week month
     * @return List<Map<String, Object>>  结果
     */
    public List<Map<String, Object>> queryHistoryPerformanceData(String resType, String resIds, String indicators,
        String mode) {
        // Week mode looks back 14 days (1,209,600,000 ms); any other mode, including null, looks
        // back 60 days (5,184,000,000 ms).
        TimeRange tr = null;
        if (PredictTimeType.WEEK.getType().equalsIgnoreCase(mode)) {
            tr = new TimeRange(System.currentTimeMillis() - 14L * 24L * 3600L * 1000L,
                System.currentTimeMillis());
        } else {
            tr = new TimeRange(System.currentTimeMillis() - 60L * 24L * 3600L * 1000L,
                System.currentTimeMillis());
        }

        // All resources of the type are loaded first and then narrowed by the optional id list.
        BaseQuery baseQuery = AppContext.getBean(BaseQuery.class);
        List<ResDefinition> resList = baseQuery.queryResourceDefByResType(resType);
        if (StringUtils.isNotBlank(resIds)) {
            // Accepts "[7, 9]" or "7,9": brackets are stripped and each part trimmed, giving
            // ["7","9"]; ids not found among the resources are silently dropped.
            List<String> ids = Arrays.stream(resIds.replace("[", "").replace("]", "").split(","))
                .map(String::trim).collect(Collectors.toList());
            resList = resList.stream().filter(r -> ids.contains(r.getResId())).collect(Collectors.toList());
        }

        if (StringUtils.isBlank(indicators)) {
            List<Metric> metricList = performancePredictMetrics.getOrDefault(resType, Collections.emptyList());
            String tempStr = "";
            for (Metric metric : metricList) {
                tempStr += metric.getCode() + ",";
            }
            // Builds a JSON array from the defaults; the trailing comma is dropped, e.g.
            // "21,370," becomes "[21,370]".
            indicators = "[" + StringUtils.removeEnd(tempStr, ",") + "]";
            indicators = indicators.trim();
        } else {
            // A bare list such as "21,370" is wrapped into "[21,370]" so the JSON parser always
            // receives an array.
            indicators = (indicators.trim().contains("[")) ? indicators.trim() : "[" + indicators.trim() + "]";
        }
        // The array text must hold integers only, or parsing fails before any query runs.
        Integer[] metricArray = JSON.parseArray(indicators).toJavaList(Integer.class).toArray(new Integer[0]);

        List<Map<String, Object>> list = new ArrayList<>();
        // Data queries go through the context bean rather than this, one resource id per call, so
        // each resource gets its own result map.
        PerformanceApiService service = AppContext.getBean(PerformanceApiService.class);
        for (ResDefinition res : resList) {
            List<String> temp = new ArrayList<String>();
            temp.add(res.getResId());
            List<MonitorPerfData> perfData =
                service.queryPerformanceData(resType, temp.toArray(new String[temp.size()]), metricArray, tr);
            Map<String, Object> map = new HashMap<>();
            map.put("id", res.getResId());
            map.put("name", res.getResName());
            map.put("type", resType);
            for (MonitorPerfData d : perfData) {
                double sum = 0;
                String indicator = change(String.valueOf(d.getIndicator()));
                double[] indicatorValues = d.getIndicatorValues();
                for (int i = 0; i < indicatorValues.length; i++) {
                    sum += indicatorValues[i];
                }
                // An empty series averages to 0 rather than dividing by zero.
                double avg = indicatorValues.length == 0 ? 0 : (sum / indicatorValues.length);
                if (String.valueOf(d.getIndicator())
                    .equals(String.valueOf(PerfStatObjectType.DataTypeEnum.AVERAGEIORESPONSETIMEUS.getValue()))) {
                    // Response-time averages are divided by 1000, so 2500 becomes "2.500".
                    avg = avg / 1000.0;
                }
                if (roundList.contains(String.valueOf(d.getIndicator()))) {
                    // Rounded-up indicators are written without decimals, so an average of 12.2
                    // becomes "13"; others keep three decimals.
                    avg = Math.ceil(avg);
                    map.put(indicator, String.format(Locale.ROOT, "%.0f", avg));
                } else {
                    map.put(indicator, String.format(Locale.ROOT, "%.3f", avg));
                }
            }
            list.add(map);
        }

        return list;
    }

    /**
     * Returns null for codes missing from mappingMap, in which case the value is stored under a
     * null key.
     */
    private String change(String indicator) {
        String indicatorName = mappingMap.get(indicator);
        return indicatorName;
    }

    /**
     * 单个对象预测
     * @param resType  对象类型
     * @param resIds   对象ID
     * @param indicators 指标ID列表
     * @param mode 预测周期
     * @return List<Object>
     */
    public List<Object> queryPerformancePredictedOverview(String resType, String resIds, String indicators,
        String mode) {
        // Uses the same 14-day or 60-day look-back as the history query.
        TimeRange tr = null;
        if (PredictTimeType.WEEK.getType().equalsIgnoreCase(mode)) {
            tr = new TimeRange(System.currentTimeMillis() - 14L * 24L * 3600L * 1000L,
                System.currentTimeMillis());
        } else {
            tr = new TimeRange(System.currentTimeMillis() - 60L * 24L * 3600L * 1000L,
                System.currentTimeMillis());
        }
        BaseQuery baseQuery = AppContext.getBean(BaseQuery.class);
        List<ResDefinition> resList = baseQuery.queryResourceDefByResType(resType);

        // Keeps the raw indicator text so the rounding test below compares it before any bracket
        // wrapping.
        String totalIops = indicators;
        indicators = (indicators.contains("[")) ? indicators.trim() : "[" + indicators.trim() + "]";
        Integer[] metricArray = JSON.parseArray(indicators).toJavaList(Integer.class).toArray(new Integer[0]);

        // Each listed id is queried even if it is not a known resource; its name then stays empty,
        // since names are matched case-insensitively against the loaded definitions.
        String[] resources = resIds.replace("[", "").replace("]", "").split(",");

        List<Object> list = new ArrayList<>();
        PerformanceApiService service = AppContext.getBean(PerformanceApiService.class);
        for (String res : resources) {
            List<String> temp = new ArrayList<String>();
            temp.add(res);
            String name = "";
            for (ResDefinition definition : resList) {
                if (res.equalsIgnoreCase(definition.getResId())) {
                    name = definition.getResName();
                    break;
                }
            }
            List<MonitorPerfData> perfData =
                service.queryPerformanceData(resType, temp.toArray(new String[temp.size()]), metricArray, tr);

            // Values are rounded only when the raw text equals exactly one of the two codes, so
            // "[22]" or a multi-code list skips this step.
            if (totalIops.equals(String.valueOf(PerfStatObjectType.DataTypeEnum.TOTAL_IOPS.getValue()))
                || totalIops.equals(String.valueOf(PerfStatObjectType.DataTypeEnum.THROUGHPUT.getValue()))) {
                formatIndicatorsValue(perfData);
            }
            // vList is cleared and refilled for each series and read at once by packPerfData, by
            // position: 0 id, 1 name, 2 mode, 3 type.
            List<String> vList = new ArrayList<>();
            for (MonitorPerfData d : perfData) {
                vList.clear();
                vList.add(res);
                vList.add(name);
                vList.add(mode);
                vList.add(resType);
                packPerfData(d, list, vList);
            }
        }
        return list;
    }

    /**
     * Rounds every sample to a whole number in place; "%.0f" rounds half up, so 2.5 becomes 3.0
     * and 12.2 becomes 12.0.
     */
    private void formatIndicatorsValue(List<MonitorPerfData> data) {
        for (MonitorPerfData monitorPerfData : data) {
            double[] indicatorValues = monitorPerfData.getIndicatorValues();
            indicatorValues = Arrays.stream(indicatorValues)
                .map(num -> Double.parseDouble(String.format(Locale.ROOT, "%.0f", num))).toArray();
            monitorPerfData.setIndicatorValues(indicatorValues);
        }

    }

    /**
     * Builds one output map per series with history and forecast arrays and appends it to list;
     * series lacking timestamps or values are logged and add nothing.
     */
    private void packPerfData(MonitorPerfData d, List<Object> list, List<String> vList) {
        Map<String, Object> map = new HashMap<>();
        String res = vList.get(0);
        String name = vList.get(1);
        String resType = vList.get(3);

        String indicator = String.valueOf(d.getIndicator());
        Long[] timeStamp = d.getTimestamp();
        double[] indicatorValues = d.getIndicatorValues();

        if (ArrayUtils.isEmpty(timeStamp) || ArrayUtils.isEmpty(indicatorValues)) {
            logger.warn("Perf Predict query data to predict empty, restype : {}, resId : {}", resType, res);
            return;
        }

        map.put("id", res);
        map.put("name", name);
        map.put("indicator", indicator);
        map.put("exist_data", indicatorValues);
        map.put("exist_timestamp", timeStamp);
        // 获取历史当前和未来数据
        String mode = vList.get(2);
        // The last timestamp is taken as the newest sample and anchors the forecast window.
        long timeLatest = timeStamp[timeStamp.length - 1];
        int timeSpan = PredictTimeType.WEEK.getType().equalsIgnoreCase(mode) ? 7 : 30;
        long timeVal = PredictTimeType.WEEK.getType().equalsIgnoreCase(mode) ? 900L * 1000L : 3600L * 1000L;
        // Week mode spans latest+1 to latest+7 days+15 minutes (605,700,000 ms after latest);
        // other modes span 30 days plus one hour.
        TimeRange predictedTr = new TimeRange(timeLatest + 1, timeLatest + (timeSpan * 24L * 3600L * 1000L) + timeVal);
        // Stale and far-future forecast keys are deleted before reading, so they never reach the
        // result.
        delete(resType, res, indicator, mode, timeSpan);
        Map<String, String> predictMap = query(resType, res, indicator, predictedTr, mode);

        List<String> forecastingList = new ArrayList<>();
        if (predictMap != null && predictMap.size() != 0) {
            for (String key : predictMap.keySet()) {
                forecastingList.add(key);
            }
            // Orders keys numerically by their fourth underscore field, the timestamp.
            Collections.sort(forecastingList, new Comparator<String>() {
                @Override
                public int compare(String o1, String o2) {
                    long o1Time = Long.parseLong(o1.split("_")[3]);
                    long o2Time = Long.parseLong(o2.split("_")[3]);
                    return o1Time > o2Time ? 1 : -1;
                }
            });
        }
        // Arrays are sized to the map and filled in the map's iteration order, which query already
        // sorted by key.
        double[] predictValues = new double[predictMap.size()];
        long[] predictTimes = new long[predictMap.size()];
        packaPredictPerfData(d, predictMap, predictValues, predictTimes);
        map.put("forecasting_data", predictValues);
        map.put("forecasting_timestamp", predictTimes);
        list.add(map);

    }

    /**
     * Fills the two arrays in parallel from keys shaped type_id_indicator_time; a key missing the
     * indicator or time field yields "" or 0.
     */
    private void packaPredictPerfData(MonitorPerfData d, Map<String, String> predictMap, double[] predictValues,
        long[] predictTimes) {
        int i = 0;
        for (String key : predictMap.keySet()) {
            predictValues[i] = 0;
            String[] keys = key.split("_");
            String indi = keys.length > 2 ? keys[2] : "";
            double value = Double.parseDouble(predictMap.get(key));
            if (roundList.contains(indi)) {
                // Forecasts of rounded-up indicators are ceiled, e.g. 41.01 becomes 42.0; others
                // are cut to three decimals, 1.23456 becoming 1.235.
                predictValues[i] = Math.ceil(value);
            } else {
                predictValues[i] = Double.parseDouble(String.format(Locale.ROOT, "%.3f", value));
            }
            predictTimes[i] = keys.length > 3 ? Long.parseLong(key.split("_")[3]) : 0L;
            i++;
        }
    }

    /**
     * Range-scans the mode's prediction column family for keys between type_id_kpi_start and
     * type_id_kpi_end under the type_id prefix.
     */
    public Map<String, String> query(String resType, String resId, String kpi, TimeRange predictedTr, String mode) {

        IBaseQuery iBaseQuery = AppContext.getBean(IBaseQuery.class);
        ColumnFamilyHandle cf = iBaseQuery.getPerfPredictTable(mode);

        IQueryData iQueryData = AppContext.getBean(IQueryData.class);
        String prefix = resType + "_" + resId;

        String startKey = resType + "_" + resId + "_" + kpi + "_" + predictedTr.getStartTime();
        String endKey = resType + "_" + resId + "_" + kpi + "_" + predictedTr.getEndTime();
        Map<String, String> result = iQueryData.queryAllLinesByKeyRange(cf, prefix, startKey, endKey,
            String.class);

        // Results are re-sorted by key text into a LinkedHashMap; this matches time order only
        // while the timestamps have the same number of digits.
        Map<String, String> sortedMap = new LinkedHashMap<>();
        result.entrySet().stream().sorted(Map.Entry.comparingByKey()).forEachOrdered(e -> {
            String key = e.getKey();
            sortedMap.put(key, e.getValue());
        });
        return sortedMap;
    }

    /**
     * 数据查询
     * @param resType 对象类型
     * @param resIds 对象ID列表
     * @param indicators 指标ID列表
     * @param timeRange 时间段
     * @return List<MonitorPerfData>
     */
    public List<MonitorPerfData> queryPerformanceData(String resType, String[] resIds, Integer[] indicators,
        TimeRange timeRange) {
        // Table infos are looked up once for the range and reused for every resource id.
        List<MonitorPerfData> result = new ArrayList<>();
        IQueryData queryDao = AppContext.getBean(IQueryData.class);
        List<TableInfo> tableInfos = queryDao.findPerfTableInfoByTimeRange(resType, timeRange);

        // Indicators become strings because the query results are keyed by metric code text.
        List<String> metricList = Arrays.stream(indicators).map(String::valueOf).collect(Collectors.toList());
        for (String resId : resIds) {
            Map<String, List<Point>> resultMap =
                queryDao.queryMultiDataByTimeRange(tableInfos, resType, resId, metricList, timeRange);
            getDataByRes(resultMap, resType, indicators, result, resId);
        }
        return result;
    }

    /**
     * 删除
     */
    public boolean delete(String resType, String res, String indicator, String mode, int span) {
        // Span is 7 or 30 days, doubled: in week mode keys older than now-14 days and keys after
        // now+14 days, up to now+28 days, are removed.
        long deleteTime = System.currentTimeMillis() - ((long) span * 2 * 24 * 3600 * 1000L);
        long delFutureStartTime = System.currentTimeMillis() + ((long) span * 2 * 24 * 3600 * 1000L);
        long delFutureEndTime = delFutureStartTime + ((long) span * 2 * 24 * 3600 * 1000L);
        // The past range starts at 1, so every earlier forecast for this resource and indicator is
        // scanned.
        TimeRange deletePredictedTr = new TimeRange(1, deleteTime);
        TimeRange deleteFutureTr = new TimeRange(delFutureStartTime, delFutureEndTime);
        Map<String, String> deletePredictMap = query(resType, res, indicator, deletePredictedTr, mode);
        Map<String, String> deleteFutureMap = query(resType, res, indicator, deleteFutureTr, mode);
        List<String> deleteKeys = new ArrayList<>();
        if (deletePredictMap != null) {
            for (String key : deletePredictMap.keySet()) {
                // The timestamp is the fourth underscore field, which holds only while type and id
                // contain no underscore.
                String keyTime = key.split("_")[3];
                if (Long.parseLong(keyTime) < deleteTime) {
                    deleteKeys.add(key);
                }
            }
        }

        if (deleteFutureMap != null) {
            for (String key : deleteFutureMap.keySet()) {
                String keyTime = key.split("_")[3];
                if (Long.parseLong(keyTime) > delFutureStartTime) {
                    deleteKeys.add(key);
                }
            }
        }
        return deleteDBDataByKey(deleteKeys, mode);
    }

    /**
     * Returns true only if at least one key was deleted with no RocksDB error; an empty list or a
     * missing column family gives false.
     */
    public boolean deleteDBDataByKey(List<String> keys, String mode) {
        Database db = AppContext.getBean(Database.class);
        IBaseQuery iBaseQuery = AppContext.getBean(IBaseQuery.class);
        boolean isSuccess = false;
        ColumnFamilyHandle cf = iBaseQuery.getPerfPredictTable(mode);
        if (null != cf && keys != null) {
            try {
                for (String key : keys) {
                    db.getRocksdb().delete(cf, key.getBytes(StandardCharsets.UTF_8));
                    isSuccess = true;
                }
            } catch (RocksDBException e) {
                logger.warn(e.getMessage());
                isSuccess = false;
            }
        }
        return isSuccess;
    }

    /**
     * Adds one MonitorPerfData per indicator that has points, so a metric with no data simply has
     * no entry in the result.
     */
    private void getDataByRes(Map<String, List<Point>> resultMap, String resType, Integer[] indicators,
        List<MonitorPerfData> result, String resId) {
        for (Integer metric : indicators) {
            List<Point> points = resultMap.get(String.valueOf(metric));
            if (!CollectionUtils.isEmpty(points)) {
                Long[] timeStamp = new Long[points.size()];
                double[] values = new double[points.size()];
                int i = 0;
                for (Point point : points) {
                    try {
                        // An unparseable sample value is logged and recorded as 0.0, keeping
                        // values and timestamps aligned by index.
                        values[i] = Double.parseDouble(point.getValue());
                    } catch (NumberFormatException e) {
                        logger.error(e.getMessage());
                        values[i] = 0.0;
                    }
                    timeStamp[i++] = point.getTime();
                }
                MonitorPerfData data = new MonitorPerfData();
                data.setObjectType(resType);
                data.setIndicator(metric);
                data.setId(resId);
                // The resource name is looked up once per indicator with data; an unknown resource
                // leaves the name unset.
                IQueryData queryDao = AppContext.getBean(IQueryData.class);
                ResDefinition resDefinition = queryDao.queryResourceDefByResId(resType, resId);
                if (null != resDefinition) {
                    data.setName(resDefinition.getResName());
                }
                data.setTimestamp(timeStamp);
                data.setIndicatorValues(values);
                result.add(data);
            }
        }
    }

}
