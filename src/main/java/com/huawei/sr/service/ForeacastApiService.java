/*
 * Serves past and forecast performance figures for resources of one type.
 * queryHistoryPerformanceData fetches a time window of samples per resource through
 * queryPerformanceData and reduces each indicator to one formatted average.
 * queryPerformancePredictedOverview returns the raw samples together with predicted points read
 * from a RocksDB column family chosen by mode; before reading, it purges predictions that are too
 * old or too far ahead. Static tables, filled once when the class loads, hold the
 * indicator-to-field mapping, default indicator lists per resource type and the indicators that
 * are rounded up. Prediction keys have the form resType_resId_kpi_timestamp, and sorting, range
 * reads and deletion all parse the fourth segment.
 */
package com.huawei.sr.service;

import com.alibaba.fastjson.JSON;
import com.huawei.framework.utils.AppContext;
import com.huawei.sr.controller.bean.response.monitor.MonitorPerfData;
import com.huawei.sr.exception.ParamErrorException;
import com.huawei.sr.module.database.Database;
import com.huawei.sr.module.database.bean.Metric;
import com.huawei.sr.module.database.bean.ResDefinition;
import com.huawei.sr.module.database.bean.TimeRange;
import com.huawei.sr.module.database.io.imp.data.BaseQuery;
import com.huawei.sr.module.database.io.inf.data.IBaseQuery;
import com.huawei.sr.module.database.io.inf.data.IQueryData;
import com.huawei.sr.module.perf.bean.PredictTimeType;
import com.huawei.sr.module.perf.utils.PerfPerformanceUtils;
import com.huawei.sr.utils.ParamUtils;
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

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.rocksdb.ColumnFamilyHandle;
import org.rocksdb.RocksDBException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class ForeacastApiService {
    private static final Logger logger = LoggerFactory.getLogger(ForeacastApiService.class);
    /**
     * Translates indicator codes, as strings, into the field names used in the history result; a
     * code not listed maps to null, so its average lands under a null key in the HashMap.
     */
    private static Map<String, String> mappingMap = new HashMap<>();
    /**
     * Default indicator lists keyed by MO type value, used only when the caller gives no
     * indicators; only the system and controller types have entries.
     */
    private static Map<String, List<Metric>> performancePredictMetrics = new HashMap<>();
    /**
     * Indicators whose values are shown as whole numbers rounded up instead of with three
     * decimals.
     */
    private static List<String> roundList = new ArrayList<>();

    static {
        mappingMap.put("21", "avg_bandwidth");
        mappingMap.put("22", "avg_total_iops");
        mappingMap.put("1229", "avg_total_iops");
        mappingMap.put("370", "avg_io_response_time");

        List<Metric> systemMetrics = new ArrayList<Metric>();
        List<Metric> controllerMetrics = new ArrayList<Metric>();
        Metric throughputMetric = new Metric(String.valueOf(PerfStatObjectType.DataTypeEnum.THROUGHPUT.getValue()));
        Metric totalIOPSMetric = new Metric(String.valueOf(PerfStatObjectType.DataTypeEnum.TOTAL_IOPS.getValue()));
        Metric avgIOResTimeMetric = new Metric(String.valueOf(PerfStatObjectType.DataTypeEnum.AVERAGEIORESPONSETIMEUS.getValue()));
        Metric bandwidthMetric = new Metric( String.valueOf(PerfStatObjectType.DataTypeEnum.BANDWIDTH.getValue()));
        systemMetrics.add(totalIOPSMetric);
        systemMetrics.add(avgIOResTimeMetric);
        systemMetrics.add(bandwidthMetric);
        controllerMetrics.add(throughputMetric);
        controllerMetrics.add(avgIOResTimeMetric);
        controllerMetrics.add(bandwidthMetric);
        performancePredictMetrics.put(String.valueOf(MOType.SYSTEM.getValue()),systemMetrics);
        performancePredictMetrics.put(String.valueOf(MOType.CONTROLLER.getValue()),controllerMetrics);

        roundList.add(String.valueOf(PerfStatObjectType.DataTypeEnum.TOTAL_IOPS.getValue()));
        roundList.add(String.valueOf(PerfStatObjectType.DataTypeEnum.THROUGHPUT.getValue()));
    }


    /**
     * Builds one map per resource of resType with id, name, type and one averaged value per
     * indicator. The loop is driven by the defined resources, so an id in resIds that is not
     * defined for resType is dropped without notice.
     */
    public List<Map<String, Object>> queryHistoryPerformanceData(String resType, String resIds, String indicators,
                                                                 String mode) throws ParamErrorException {
        TimeRange tr = getTimeRange(mode);

        Integer[] metricArray = initIndicators(resType,indicators);
        List<Map<String, Object>> list = new ArrayList<>();
        BaseQuery baseQuery = AppContext.getBean(BaseQuery.class);
        List<ResDefinition> resList =
                baseQuery.queryResourceDefByResType(resType);

        // Calls go through the bean taken from the application context rather than through this,
        // so any container proxy around queryPerformanceData applies.
        ForeacastApiService service = AppContext.getBean(
                ForeacastApiService.class);
        // Accepts "[a,b]" or "a,b"; parts are not trimmed, so "a, b" yields " b", which matches no
        // resource id. A blank value selects every resource.
        List<String> idList = StringUtils.isBlank(resIds) ? null
                : Arrays.asList(resIds.replace("[","").replace("]","").split(","));
        for (ResDefinition res : resList) {
            if (idList != null && !idList.contains(res.getResId())) {
                continue;
            }
            List<String> temp = new ArrayList<>();
            temp.add(res.getResId());
            List<MonitorPerfData> perfData = service.queryPerformanceData(resType,
                    temp.toArray(new String[temp.size()]), metricArray, tr);
            Map<String, Object> map = new HashMap<>();
            map.put("id", res.getResId());
            map.put("name", res.getResName());
            map.put("type", resType);

            for (MonitorPerfData data : perfData) {
                double sum = 0;
                String indicator = change(String.valueOf(data.getIndicator()));
                double[] indicatorValues = data.getIndicatorValues();
                for (int i = 0; i < indicatorValues.length; i++) {
                    sum += indicatorValues[i];
                }
                // An empty sample array gives 0 rather than NaN from dividing by zero.
                double avg = indicatorValues.length==0 ? 0 : sum / indicatorValues.length ;
                if (String.valueOf(data.getIndicator()).equals(String.valueOf(PerfStatObjectType.DataTypeEnum.AVERAGEIORESPONSETIMEUS.getValue()))) {
                    // Response time is divided by 1000 before formatting, e.g. an average of 2500
                    // becomes 2.5 and is written as "2.500".
                    avg = avg / 1000;
                }

                // An average of 12.2 is raised to 13 and written as "13"; other indicators keep
                // three decimals, e.g. 0.1234 gives "0.123". Locale.ROOT keeps the dot as the
                // decimal separator.
                if (roundList.contains(String.valueOf(data.getIndicator()))) {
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
     * A blank value takes the default list for resType, e.g. codes a, b, c become "[a,b,c]"; an
     * unbracketed "x,y" is wrapped as "[x,y]". The JSON array is then turned into Integers and
     * checked.
     */
    private Integer[] initIndicators(String resType, String indicators) throws ParamErrorException {
        if(StringUtils.isBlank(indicators)){
            // Only resTypes that have a default metric list may leave indicators blank; other
            // types get an empty list, which checkIndicators refuses.
            List<Metric> metricList = performancePredictMetrics.getOrDefault(resType, Collections.emptyList());
            String tempStr = "";
            for (Metric metric :
                    metricList) {
                tempStr += metric.getCode() + ",";
            }
            indicators = "[" + StringUtils.removeEnd(tempStr, ",") + "]";
            indicators = indicators.trim();
        } else {
            indicators = indicators.trim().contains("[") ? indicators.trim() : "[" + indicators.trim() + "]";
        }
        Integer[] metricArray = JSON.parseArray(indicators).toJavaList(Integer.class).toArray(new Integer[0]);
        ParamUtils.checkIndicators(metricArray);
        return metricArray;
    }

    /**
     * WEEK mode, in any letter case, covers the last 1209600000 ms (14 days); any other mode, null
     * included, covers the last 5184000000 ms (60 days).
     */
    private TimeRange getTimeRange(String mode) {
        return PredictTimeType.WEEK.getType().equalsIgnoreCase(mode) ?
                new TimeRange(System.currentTimeMillis()-1209600000L,System.currentTimeMillis() ) :
                new TimeRange(System.currentTimeMillis()-5184000000L,System.currentTimeMillis() );


    }

    /**
     * Returns null for codes missing from mappingMap.
     */
    private String change(String indicator) {
        return mappingMap.get(indicator);
    }

    /**
     * Unlike the history method, indicators and resIds must be non-null, since contains and
     * replace are called on them directly. Every requested id is queried even if it is not
     * defined; its name then stays empty. The result holds one map per resource and indicator that
     * has data.
     */
    public List<Object> queryPerformancePredictedOverview(String resType, String resIds, String indicators, String mode) throws ParamErrorException {

        TimeRange tr = getTimeRange(mode);
        BaseQuery baseQuery = AppContext.getBean(BaseQuery.class);
        List<ResDefinition> resList =
                baseQuery.queryResourceDefByResType(resType);
        indicators = indicators.contains("[") ? indicators.trim() : "[" + indicators.trim() + "]";
        Integer[] metricArray = JSON.parseArray(indicators).toJavaList(Integer.class).toArray(new Integer[0]);
        ParamUtils.checkIndicators(metricArray);
        String[] resources = resIds.replace("[","").replace("]","").split(",");
        List<Object> list = new ArrayList<>();

        ForeacastApiService service = AppContext.getBean(
                ForeacastApiService.class);
        for(String res:resources){
            List<String> temp = new ArrayList<>();
            temp.add(res);

            String name = "";
            for(ResDefinition definition: resList){
               // The id match here ignores case, while the history method matches ids exactly.
               if(res.equalsIgnoreCase(definition.getResId())){
                   name = definition.getResName();
                   break;
               }
            }
            List<MonitorPerfData> perfData = service.queryPerformanceData(resType,
                    temp.toArray(new String[temp.size()]), metricArray, tr);
            formatIndicatorsValue(perfData);
            List<String> vList = new ArrayList<>();
            for (MonitorPerfData data:perfData){
                // vList is reused for each indicator; packPerfData reads it by position: 0 id, 1
                // name, 2 mode, 3 resType.
                vList.clear();
                vList.add(res);
                vList.add(name);
                vList.add(mode);
                vList.add(resType);
                packPerfData(data, list, vList);
            }
        }
        return list;
    }

    private void formatIndicatorsValue(List<MonitorPerfData> data) {
        for (MonitorPerfData monitorPerfData : data) {
            // && binds tighter than ||, so this reads (non-zero and TOTAL_IOPS) or THROUGHPUT.
            // "%.0f" rounds half up, e.g. 12.5 becomes 13 and 12.4 becomes 12, unlike the
            // Math.ceil used elsewhere.
            if(monitorPerfData.getIndicator() != 0 && monitorPerfData.getIndicator()
                    == PerfStatObjectType.DataTypeEnum.TOTAL_IOPS.getValue() || monitorPerfData.getIndicator()
                    == PerfStatObjectType.DataTypeEnum.THROUGHPUT.getValue()){
                double[] indicatorValues = monitorPerfData.getIndicatorValues();
                indicatorValues = Arrays.stream(indicatorValues)
                        .map(num -> Double.parseDouble(String.format(Locale.ROOT, "%.0f", num))).toArray();
                monitorPerfData.setIndicatorValues(indicatorValues);
            }
        }
    }

    /**
     * Adds one entry holding the existing samples and the predicted points for the same resource
     * and indicator. When either the timestamps or the values are empty, it logs and adds nothing.
     * Stale predictions are purged before the forecast window is read, so the read does not see
     * rows the purge removes.
     */
    private void packPerfData(MonitorPerfData data, List<Object> list, List<String> vList) {
        Map<String,Object> map = new HashMap<>();
        String res = vList.get(0);
        String name = vList.get(1);
        String resType = vList.get(3);
        String indicator = String.valueOf(data.getIndicator());
        Long[] timeStamp = data.getTimestamp();
        double[] indicatorValues = data.getIndicatorValues();
        if (ArrayUtils.isEmpty(timeStamp) || ArrayUtils.isEmpty(indicatorValues)){
            logger.warn("Perf Predict query data to predict empty, restype : {}, resId : {}", resType, res);
            return;
        }
        map.put("id", res);
        map.put("name", name);
        map.put("indicator", indicator);
        map.put("exist_data", indicatorValues);
        map.put("exist_timestamp", timeStamp);

        String mode = vList.get(2);
        // The forecast window starts 1 ms after the last sample. WEEK mode spans 7 days plus
        // 900000 ms, other modes 30 days plus 3600000 ms; e.g. with last sample T in week mode,
        // the window ends at T + 604800000 + 900000.
        long timeLatest = timeStamp[timeStamp.length-1];
        int timeSpan = PredictTimeType.WEEK.getType().equalsIgnoreCase(mode) ? 7 : 30;
        long timeVal = PredictTimeType.WEEK.getType().equalsIgnoreCase(mode) ? 900000 : 3600000;
        TimeRange predictedTr = new TimeRange(timeLatest+1, timeLatest + timeSpan*86400000L + timeVal);
        // delete
        delete(resType, res, indicator,mode, timeSpan);

        Map<String,String> predictMap = query(resType, res,indicator,predictedTr,mode);
        List<String> forecastingList = new ArrayList<>();
        if (predictMap != null && predictMap.size() != 0){
            for (String key : predictMap.keySet()){
                forecastingList.add(key);
            }
            Collections.sort(forecastingList, new Comparator<String>() {
                @Override
                public int compare(String o1, String o2){
                    long o1Time = Long.parseLong(o1.split("_")[3]);
                    long o2Time = Long.parseLong(o2.split("_")[3]);
                    return o1Time>o2Time ? 1 : -1;
                }
            });
        }
        // The arrays are sized to the number of predicted rows and filled in the map's iteration
        // order, which query sets by sorting the key strings.
        double[] predictValues = new double[predictMap.size()];
        long[] predictTimes = new long[predictMap.size()];
        packaPredictPerfData(data, predictMap, predictValues, predictTimes);
        map.put("forecasting_data",predictValues);
        map.put("forecasting_timestamp",predictTimes);
        list.add(map);
    }

    /**
     * For each key, the indicator comes from the third segment and the timestamp from the fourth,
     * with "" and 0 when a segment is missing. Values for roundList indicators are raised to a
     * whole number (7.1 becomes 8.0); others are cut to three decimals through "%.3f" (1.23456
     * becomes 1.235).
     */
    private void packaPredictPerfData(MonitorPerfData data, Map<String, String> predictMap, double[] predictValues,
                                      long[] predictTimes) {
        int index = 0;
        for (String key : predictMap.keySet()) {
            // Resets the slot, so an earlier value is never carried over if parsing below throws.
            predictValues[index] = 0;
            String[] keys = key.split("_");
            String indi = keys.length > 2 ? keys[2] : "";
            double value = Double.parseDouble(predictMap.get(key));
            if (roundList.contains(indi)) {
                predictValues[index] = Math.ceil(value);
            } else {
                predictValues[index] = Double.parseDouble(String.format(Locale.ROOT, "%.3f", value));
            }
            predictTimes[index] = keys.length > 3 ?  Long.parseLong(key.split("_")[3]) : 0;
            index++;
        }
    }

    /**
     * Reads the prediction rows for one kpi from the column family that mode selects, bounded by
     * keys built from the window's start and end times.
     */
    public Map<String,String> query(String resType, String resId, String kpi, TimeRange predictedTr, String mode){

        IBaseQuery iBaseQuery = AppContext.getBean(IBaseQuery.class);
        ColumnFamilyHandle cf = iBaseQuery.getPerfPredictTable(mode);

        IQueryData iQueryData = AppContext.getBean(IQueryData.class);
        // keys are laid out as resType_resId_kpi_timestamp
        String prefix = resType + "_" + resId;
        String startKey = resType + "_" + resId + "_" + kpi + "_" +predictedTr.getStartTime();
        String endKey = resType + "_" + resId + "_" + kpi + "_" +predictedTr.getEndTime();

        Map<String,String> result = iQueryData.queryAllLinesByKeyRange(cf,prefix,startKey,endKey,String.class);
        // The LinkedHashMap keeps the key-sorted order for callers that iterate keySet.
        Map<String,String> sortedMap=new LinkedHashMap<String,String>();
        result.entrySet().stream()
                .sorted(Map.Entry.<String, String>comparingByKey())
                .forEachOrdered(e->{
                    String key = e.getKey();
                    sortedMap.put(key,e.getValue());
                });
        return sortedMap;
    }

    public List<MonitorPerfData> queryPerformanceData(String resType, String[] resIds, Integer[] indicators,
                                                      TimeRange timeRange) {
        // Delegates with null for the last argument of the shared utility.
        return PerfPerformanceUtils.queryPerformanceData(resType, resIds, indicators,
                timeRange, null);
    }

    /**
     * Removes predictions older than now minus 2×span days, and those after now plus 2×span days,
     * read up to now plus 4×span days. With span 7, that means older than 14 days, or between 14
     * and 28 days ahead. Returns what deleteDBDataByKey returns, which is false when nothing
     * matched.
     */
    public boolean delete(String resType, String res, String indicator, String mode, int span) {

        // span*2 is an int, which is then multiplied by a long constant, so the product is
        // computed as a long.
        long deleteTime = System.currentTimeMillis() - span*2*86400000L;
        long delFutureStartTime = System.currentTimeMillis() + span*2*86400000L;
        long delFutureEndTime = delFutureStartTime + span*2*86400000L;

        // Starts at 1 so that the lower key bound covers every real timestamp.
        TimeRange deletePredictedTr = new TimeRange(1, deleteTime);
        TimeRange deleteFutureTr = new TimeRange(delFutureStartTime, delFutureEndTime);

        Map<String,String> deletePredictMap = query(resType, res,indicator,deletePredictedTr,mode);
        Map<String,String> deleteFutureMap = query(resType, res,indicator,deleteFutureTr,mode);

        List<String> deleteKeys = new ArrayList<>();

        if (deletePredictMap != null){
            for (String key : deletePredictMap.keySet()){
                String keyTime = key.split("_")[3];
                // The comparisons are strict: a key exactly at deleteTime or at delFutureStartTime
                // is kept.
                if(Long.parseLong(keyTime) < deleteTime) {
                    deleteKeys.add(key);
                }

            }
        }

        if (deleteFutureMap != null){
            for (String key : deleteFutureMap.keySet()){
                String keyTime = key.split("_")[3];
                if(Long.parseLong(keyTime) > delFutureStartTime) {
                    deleteKeys.add(key);
                }
            }
        }



        return deleteDBDataByKey(deleteKeys,mode);

    }

    /**
     * Deletes the keys one by one from the column family for mode. Returns true only if at least
     * one key was deleted and no RocksDBException occurred. An empty list, a null list or a
     * missing column family gives false. Deletes made before an exception are not undone.
     */
    public boolean deleteDBDataByKey(List<String> keys, String mode){

        Database db = AppContext.getBean(Database.class);

        IBaseQuery iBaseQuery = AppContext.getBean(IBaseQuery.class);
        boolean isSuccess = false;
        ColumnFamilyHandle cf = iBaseQuery.getPerfPredictTable(mode);
        if (null == cf || keys == null) {
            return isSuccess;
        }
        try {
            for (String key : keys) {
                db.getRocksdb().delete(cf, key.getBytes(StandardCharsets.UTF_8));
                isSuccess = true;
            }
        } catch (RocksDBException e) {
            logger.warn(e.getMessage());
            isSuccess = false;
        }
        return isSuccess;
    }
}
