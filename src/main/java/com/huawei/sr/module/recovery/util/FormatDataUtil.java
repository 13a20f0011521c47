/*
 * Turns capacity forecast lists into a JSON string with snake_case keys, and copies performance
 * monitor series into display objects. Each series keeps its id, name, object type and indicator,
 * and samples whose value is "-1" are dropped. Series named "Unsolved Name" are skipped. The
 * one-argument parseMonitorPerfData tracks the last kept time and spacing in local variables and
 * uses processBrokenData to insert "-" gap markers. The time-range overload instead keeps only
 * samples inside an inclusive window and adds no markers.
 */
package com.huawei.sr.module.recovery.util;

import com.alibaba.fastjson.JSON;
import com.huawei.sr.controller.bean.response.CapPredictData;
import com.huawei.sr.module.recovery.bean.MonitorPerfData;
import com.huawei.sr.module.recovery.bean.MonitorPerfDataDM;

import java.util.ArrayList;
import java.util.List;

/**
 * 格式化数据工具类
 */
public class FormatDataUtil {
    public static String parseCapacityData(List<CapPredictData> capPredictDataList) {
        // The renames below are plain substring replacements over the whole JSON text, keys and
        // values alike, applied in this order; for example "timeStamp" becomes "timestamp".
        String content = JSON.toJSONString(capPredictDataList);
        String result = content.replace("objectType", "object_type")
            .replace("pastDatas", "existing_data")
            .replace("predictDatas", "forecast_data")
            .replace("timeStamp", "timestamp")
            .replace("totalCapacity", "total_capacity")
            .replace("usedCapacity", "used_capacity")
            .replace("freeCapacity", "free_capacity");
        return result;
    }

    public static List<MonitorPerfDataDM> parseMonitorPerfData(List<MonitorPerfData> datas) {
        List<MonitorPerfDataDM> dataListForDM = new ArrayList<>();
        // A null input gives an empty list, not null.
        if (datas == null) {
            return dataListForDM;
        }

        for (MonitorPerfData data : datas) {
            if ("Unsolved Name".equals(data.getName())) {
                continue;
            }
            // Each output series gets freshly created lists, so adding markers never touches the
            // input lists.
            MonitorPerfDataDM dataForDM = new MonitorPerfDataDM();
            dataForDM.setId(data.getId());
            dataForDM.setName(data.getName());
            dataForDM.setObjectType(data.getObjectType());
            dataForDM.setIndicator(data.getIndicator());
            List<Long> timeStampList = new ArrayList<>();
            List<String> indicatorData = new ArrayList<>();
            dataForDM.setTimestamp(timeStampList);
            dataForDM.setIndicatorValues(indicatorData);
            // A series with no timestamp list is still returned, with empty timestamp and value
            // lists.
            if (data.getTimestamp() == null) {
                dataListForDM.add(dataForDM);
                continue;
            }

            // Both values start at 0, so after the first kept sample the spacing equals that
            // sample's own timestamp; for example a first sample at 1000000 followed by one at
            // 1005000 compares a 5000 gap with 5*1000000, so no marker is added there.
            long lastTime = 0;
            long lastPeriod = 0;
            // Values are read by the same index as timestamps, so the value list must be at least
            // as long as the timestamp list.
            for (int j = 0; j < data.getTimestamp().size(); j++) {
                // 去掉采样点-1的数据
                if (!"-1".equals(data.getIndicatorValues().get(j))) {
                    Long time = data.getTimestamp().get(j);
                    // The gap check runs before the sample is added, so a "-" marker lands just
                    // before the first point after the gap and carries that point's timestamp.
                    // Only kept samples update the last time and period, so skipped "-1" samples
                    // count as part of the gap.
                    if (!dataForDM.getTimestamp().isEmpty()) {
                        processBrokenData(dataForDM, lastTime, lastPeriod, time);
                    }
                    lastPeriod = time - lastTime;
                    lastTime = time;
                    dataForDM.getIndicatorValues().add(data.getIndicatorValues().get(j));
                    dataForDM.getTimestamp().add(time);
                }
            }
            dataListForDM.add(dataForDM);
        }
        return dataListForDM;
    }

    private static void processBrokenData(MonitorPerfDataDM data, long lastTime,
        long lastPeriod, long time) {
        // The spacing is floored at 5000 ms; the parameter is a copy, so the clamp does not change
        // the caller's value.
        if (lastPeriod < 5000) {
            lastPeriod = 5000;
        }

        // 间隔过大时插入断点标记
        if (time - lastTime > (5 * lastPeriod) && (time - lastTime) > 5 * 60 * 1000) {
            // A marker is added only when the gap beats both five spacings and five minutes: with
            // a 60000 ms spacing the gap must exceed 300000 ms, and with 120000 ms it must exceed
            // 600000 ms.
            data.getTimestamp().add(time);
            data.getIndicatorValues().add("-");
        }
    }

    /**
     * Both window bounds are inclusive, and samples outside them are dropped silently.
     */
    public static List<MonitorPerfDataDM> parseMonitorPerfData(List<MonitorPerfData> datas,
        long startTime, long endTime) {
        List<MonitorPerfDataDM> dataListForDM = new ArrayList<>();
        if (datas == null) {
            return dataListForDM;
        }

        for (MonitorPerfData data : datas) {
            if ("Unsolved Name".equals(data.getName())) {
                continue;
            }
            MonitorPerfDataDM dataForDM = new MonitorPerfDataDM();
            dataForDM.setId(data.getId());
            dataForDM.setName(data.getName());
            dataForDM.setObjectType(data.getObjectType());
            dataForDM.setIndicator(data.getIndicator());
            List<Long> timeStampList = new ArrayList<>();
            List<String> indicatorData = new ArrayList<>();
            dataForDM.setTimestamp(timeStampList);
            dataForDM.setIndicatorValues(indicatorData);
            if (data.getTimestamp() == null) {
                dataListForDM.add(dataForDM);
                continue;
            }

            for (int j = 0; j < data.getTimestamp().size(); j++) {
                // 去掉采样点-1的数据
                if (!"-1".equals(data.getIndicatorValues().get(j))) {
                    Long time = data.getTimestamp().get(j);
                    if (startTime <= time && time <= endTime) {
                        dataForDM.getTimestamp().add(time);
                        dataForDM.getIndicatorValues().add(data.getIndicatorValues().get(j));
                    }
                }
            }
            dataListForDM.add(dataForDM);
        }

        return dataListForDM;
    }
}
