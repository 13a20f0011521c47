/*
 * Reads capacity or performance time series for several resources and metrics and turns each
 * series into a MonitorPerfData. The two public methods differ only in the table category they
 * pass. Each finds the tables covering the time range once, then queries every resource in turn.
 * getDataByRes appends one entry per metric that has points, so results follow resIds order and
 * then indicators order.
 */
package com.huawei.sr.service;

import com.huawei.framework.utils.AppContext;
import com.huawei.sr.controller.bean.response.monitor.MonitorPerfData;
import com.huawei.sr.module.database.bean.Point;
import com.huawei.sr.module.database.bean.ResDefinition;
import com.huawei.sr.module.database.bean.TableInfo;
import com.huawei.sr.module.database.bean.TimeRange;
import com.huawei.sr.module.database.io.inf.data.IQueryData;
import com.huawei.thirdpart.ism.common.bean.PerfStatObjectType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class CapacityApiService {
    private static final Logger logger = LoggerFactory.getLogger(CapacityApiService.class);

    public List<MonitorPerfData> queryCapacityData(String resType, String[] resIds,
            Integer[] indicators, TimeRange timeRange) {
        List<MonitorPerfData> result = new ArrayList<>();
        IQueryData queryDao = AppContext.getBean(IQueryData.class);
        // The table list is fetched once and reused for every resource in the loop.
        List<TableInfo> tableInfos = queryDao.findCapTableInfoByTimeRange(
                "Capacity",
                timeRange);
        // The query result map is keyed by the metric code as text, so the codes are turned into
        // strings here and looked up the same way in getDataByRes.
        List<String> metricList = Arrays.stream(indicators)
                .map(String::valueOf)
                .collect(Collectors.toList());
        for (String resId : resIds) {
            Map<String, List<Point>> resultMap = queryDao.queryMultiDataByTimeRange(
                    tableInfos,
                    resType,
                    resId,
                    metricList,
                    timeRange);
            getDataByRes(resultMap, resType, indicators, result, resId);
        }
        return result;
    }

    /**
     * Same flow as queryCapacityData, but it reads the "Performance" tables.
     */
    public List<MonitorPerfData> queryPerformanceData(String resType, String[] resIds,
            Integer[] indicators, TimeRange timeRange) {
        List<MonitorPerfData> result = new ArrayList<>();
        IQueryData queryDao = AppContext.getBean(IQueryData.class);
        List<TableInfo> tableInfos = queryDao.findCapTableInfoByTimeRange(
                "Performance",
                timeRange);
        List<String> metricList = Arrays.stream(indicators)
                .map(String::valueOf)
                .collect(Collectors.toList());
        for (String resId : resIds) {
            Map<String, List<Point>> resultMap = queryDao.queryMultiDataByTimeRange(
                    tableInfos,
                    resType,
                    resId,
                    metricList,
                    timeRange);
            getDataByRes(resultMap, resType, indicators, result, resId);
        }
        return result;
    }

    private void getDataByRes(Map<String, List<Point>> resultMap, String resType,
            Integer[] indicators, List<MonitorPerfData> result, String resId) {
        for (Integer metric : indicators) {
            List<Point> points = resultMap.get(String.valueOf(metric));
            // A metric with no points is skipped. The result can therefore hold fewer than resIds
            // × indicators entries, and none at all when nothing is found.
            if (CollectionUtils.isEmpty(points)) {
                continue;
            }
            Long[] timeStamp = new Long[points.size()];
            double[] values = new double[points.size()];
            int i = 0;
            for (Point point : points) {
                try {
                    // A value that is not a number becomes 0 and is logged, so the values array
                    // stays aligned with the timestamps.
                    values[i] = Double.valueOf(point.getValue());
                } catch (NumberFormatException e) {
                    logger.error(e.getMessage());
                    values[i] = 0d;
                }
                // The timestamp is stored and the index advanced whether or not parsing succeeded.
                timeStamp[i++] = point.getTime();
            }
            MonitorPerfData data = new MonitorPerfData();
            data.setObjectType(resType);
            data.setIndicator(metric);
            data.setId(resId);
            IQueryData queryDao = AppContext.getBean(IQueryData.class);
            // 可用容量信息的资源名称按系统资源查询
            String defResType = resType;
            // Names for the available-capacity-info type are looked up under the system type's
            // resource definitions.
            if (String.valueOf(PerfStatObjectType.ObjectTypeEnum.AVAILABLE_CAPACITY_INFO.getValue())
                    .equals(resType)) {
                defResType = String.valueOf(
                        PerfStatObjectType.ObjectTypeEnum.SYSTEM.getValue());
            }
            ResDefinition resDefinition = queryDao.queryResourceDefByResId(
                    defResType,
                    resId);
            // With no definition found, the entry is still added, but its name is left unset.
            if (null != resDefinition) {
                data.setName(resDefinition.getResName());
            }
            data.setTimestamp(timeStamp);
            data.setIndicatorValues(values);
            result.add(data);
        }
    }
}
