/*
 * Reads time-series performance or capacity data from the store and shapes it into
 * MonitorPerfData, and writes prediction output back as time-keyed records. queryPerformanceData
 * picks the tables for the time range and queries each resource id. getDataByRes then turns each
 * metric's points into parallel timestamp and value arrays and attaches the resource name.
 * saveDataToDataBase parses the bracketed value list out of the prediction string and writes one
 * record per value in a single batch.
 */
package com.huawei.sr.module.perf.utils;

import com.huawei.framework.utils.AppContext;
import com.huawei.sr.controller.bean.response.monitor.MonitorPerfData;
import com.huawei.sr.module.capacity.collect.bean.PredictOutput;
import com.huawei.sr.module.database.bean.Point;
import com.huawei.sr.module.database.bean.ResDefinition;
import com.huawei.sr.module.database.bean.TableInfo;
import com.huawei.sr.module.database.bean.TimeRange;
import com.huawei.sr.module.database.io.inf.data.IBaseQuery;
import com.huawei.sr.module.database.io.inf.data.IQueryData;
import com.huawei.sr.module.database.io.inf.data.IWriteData;
import com.huawei.sr.module.perf.bean.PredictTimeType;
import com.huawei.thirdpart.ism.common.bean.PerfStatObjectType;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.rocksdb.ColumnFamilyHandle;
import org.rocksdb.RocksDBException;
import org.rocksdb.WriteBatch;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 性能数据工具类
 *
 */
public class PerfPerformanceUtils {

    private static final Logger logger = LoggerFactory.getLogger(PerfPerformanceUtils.class);

    /**
     * 根据时间范围，获取性能数据
     *
     * @param resType 资源类型
     * @param resIds 资源id
     * @param indicators 指标项
     * @param timeRange 时间范围
     * @param type 容量数据类型，为空时查询性能表
     * @return List<MonitorPerfData>
     */
    public static List<MonitorPerfData> queryPerformanceData(String resType, String[] resIds, Integer[] indicators,
            TimeRange timeRange, String type) {
        List<MonitorPerfData> result = new ArrayList<>();
        IQueryData queryDao = AppContext.getBean(IQueryData.class);
        List<TableInfo> tableInfos;
        // A null type selects the performance tables for resType. Any other value selects capacity
        // tables by that type, and resType is then used only in the per-resource query.
        if (type == null) {
            tableInfos = queryDao.findPerfTableInfoByTimeRange(resType, timeRange);
        } else {
            tableInfos = queryDao.findCapTableInfoByTimeRange(type, timeRange);
        }
        // Indicator ids become strings because the query result map is keyed by metric id text;
        // for example, 5 is looked up as "5".
        List<String> metricList = Arrays.stream(indicators).map(String::valueOf).collect(Collectors.toList());
        // Each resource id is queried separately. Results for all ids go into one list, with one
        // entry per id and metric that has points.
        for (String resId : resIds) {
            Map<String, List<Point>> resultMap = queryDao.queryMultiDataByTimeRange(tableInfos, resType, resId, metricList,
                    timeRange);
            getDataByRes(resultMap, resType, indicators, result, resId);
        }
        return result;
    }

    private static void getDataByRes(Map<String, List<Point>> resultMap, String resType, Integer[] indicators,
            List<MonitorPerfData> result, String resId) {
        for (Integer metric : indicators) {
            List<Point> points = resultMap.get(String.valueOf(metric));
            // A metric with no points produces no entry at all, not an empty one.
            if (CollectionUtils.isEmpty(points)) {
                continue;
            }
            Long[] timeStamp = new Long[points.size()];
            double[] values = new double[points.size()];
            int index = 0;
            for (Point point : points) {
                try {
                    values[index] = Double.parseDouble(point.getValue());
                } catch (NumberFormatException e) {
                    logger.error(e.getMessage());
                    values[index] = 0;
                }
                timeStamp[index++] = point.getTime();
            }
            MonitorPerfData data = new MonitorPerfData();
            data.setObjectType(resType);
            data.setIndicator(metric);
            data.setId(resId);
            IQueryData queryDao = AppContext.getBean(IQueryData.class);
            // 资源定义按映射后的类型查询
            String defResType = resType;
            if (String.valueOf(PerfStatObjectType.ObjectTypeEnum.AVAILABLE_CAPACITY_INFO.getValue())
                    .equals(defResType)) {
                defResType = String.valueOf(PerfStatObjectType.ObjectTypeEnum.SYSTEM.getValue());
            }
            if (String.valueOf(PerfStatObjectType.ObjectTypeEnum.LUNMAPPED.getValue())
                    .equals(defResType)) {
                defResType = String.valueOf(PerfStatObjectType.ObjectTypeEnum.STORAGEPOOL.getValue());
            }
            ResDefinition resDefinition = queryDao.queryResourceDefByResId(defResType, resId);
            if (null != resDefinition) {
                data.setName(resDefinition.getResName());
            }
            data.setTimestamp(timeStamp);
            data.setIndicatorValues(values);
            result.add(data);
        }
    }

    /**
     * 预测结果存库
     *
     * @param predictOutput 预测输出的资源信息
     * @param inputStr 预测结果字符串
     * @param mode 预测模式
     * @param startTime 起始时间
     */
    public static void saveDataToDataBase(PredictOutput predictOutput, String inputStr, String mode, Long startTime) {
        // A blank string, or one containing the failure marker, writes nothing.
        if (StringUtils.isBlank(inputStr) || inputStr.contains("'success': '-1'")) {
            logger.warn("predict failed, return...");
            return;
        }
        long lastestTime = startTime;
        // The values are the text between the first '[' and the first ']', split on commas; for
        // example, "[1.5,2.0]" gives "1.5" and "2.0". They are stored as text without trimming.
        String datas = inputStr.substring(inputStr.indexOf("[") + 1, inputStr.indexOf("]"));
        String[] dataArray = datas.split(",");
        try (WriteBatch writeBatch = new WriteBatch()) {
            String restype = predictOutput.getResType();
            String resourceId = predictOutput.getResId();
            String kpi = predictOutput.getKpi();
            IWriteData writeDao = AppContext.getBean(IWriteData.class);
            IBaseQuery iBaseQuery = AppContext.getBean(IBaseQuery.class);
            ColumnFamilyHandle cf = iBaseQuery.getPerfPredictTable(mode);
            for (String value : dataArray) {
                // 周预测按15分钟间隔，其他按1小时间隔
                lastestTime += PredictTimeType.WEEK.getType().equalsIgnoreCase(mode) ?
                        900000L : 3600000L;
                // The time advances before each value, so the first point is one period after
                // startTime, and each time is then floored to the period. For example, in hourly
                // mode a startTime of 3601000 gives 7201000, floored to 7200000, and the next
                // value gets 10800000.
                long period = PredictTimeType.WEEK.getType().equalsIgnoreCase(mode) ?
                        900000L : 3600000L;
                long time = (lastestTime / period) * period;
                // Keys have the form resType_resId_kpi_time, so writing a prediction again for the
                // same resource and mode overwrites the points at the same times.
                String key = restype + "_" + resourceId + "_" + kpi + "_" + time;
                try {
                    writeBatch.put(cf, key.getBytes(StandardCharsets.UTF_8),
                            value.getBytes(StandardCharsets.UTF_8));
                } catch (RocksDBException e) {
                    logger.error("Performance Prediction data save to db failed.." + e.getMessage());
                }
            }
            writeDao.batchWriteData(writeBatch);
        }
    }
}
