/*
 * Appends one performance sample to in-memory series held by RecoveryPerformanceFile or
 * RecoveryTopNDataFile, then trims them to a window sized by the collection period. update picks
 * the series list by resource type and indicator and appends the sample to every matching series.
 * For two specific type and indicator pairs it repeats the append into the high-frequency list
 * with a 30-point window. Both helper beans are fetched from AppContext on each call, so the lists
 * are shared with those beans.
 */
package com.huawei.sr.module.recovery.observer;

import com.huawei.framework.utils.AppContext;
import com.huawei.sr.module.recovery.bean.MonitorPerfData;
import com.huawei.sr.module.recovery.bean.PerfData;
import com.huawei.sr.module.recovery.service.impl.RecoveryPerformanceFile;
import com.huawei.sr.module.recovery.service.impl.RecoveryTopNDataFile;

import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.stereotype.Component;

/**
 * recovery兼容命令性能修改观察者
 *
 */
@Component
public class RecoveryObserverPerformanceData extends AbstractObserverPerformance {
    private final Object lock = new Object();

    @Override
    public void update(String resType, PerfData perfData) {
        int length;
        RecoveryTopNDataFile recoveryTopNDataFile = AppContext.getBean(RecoveryTopNDataFile.class);
        int period = recoveryTopNDataFile.getPeriod();
        // 根据采集周期确定缓存的数据点个数
        switch (period) {
            case 10:
                length = 180;
                break;
            case 30:
                length = 60;
                break;
            case 60:
                length = 30;
                break;
            default:
                length = 360;
                break;
        }
        RecoveryPerformanceFile recoveryPerformanceFile = AppContext.getBean(RecoveryPerformanceFile.class);
        List<MonitorPerfData> list = getMonitorPerfData(resType, perfData, recoveryTopNDataFile, recoveryPerformanceFile);
        // No list for this type or indicator means there is nothing to update.
        if (CollectionUtils.isEmpty(list)) {
            return;
        }
        generalPerfData(length, perfData, list);

        if (isHighFrequency(resType, perfData)) {
            list = recoveryPerformanceFile.getHighList();
            if (CollectionUtils.isEmpty(list)) {
                return;
            }
            generalPerfData(30, perfData, list);
        }
    }

    private List<MonitorPerfData> getMonitorPerfData(String resType, PerfData perfData, RecoveryTopNDataFile recoveryTopNDataFile, RecoveryPerformanceFile recoveryPerformanceFile) {
        List<MonitorPerfData> list;
        // For type 201 the indicator picks the list: the system set is checked first, then the SAN
        // set, and any indicator in neither falls to the NAS list.
        if ("201".equals(resType)) {
            if (recoveryPerformanceFile.getSystemIndicators().contains(perfData.getIndicator())) {
                list = recoveryPerformanceFile.getSystemList();
            } else if (recoveryPerformanceFile.getSystemSANIndicators().contains(perfData.getIndicator())) {
                list = recoveryPerformanceFile.getSystemSANList();
            } else {
                list = recoveryPerformanceFile.getSystemNASList();
            }
        } else {
            list = recoveryTopNDataFile.getObjMap(resType);
        }
        return list;
    }

    /**
     * 是否为高频数据
     *
     * @param resType resType
     * @param perfData perfData
     * @return boolean
     */
    private boolean isHighFrequency(String resType, PerfData perfData) {
        return ("201".equals(resType) &&
            perfData.getIndicator() == 1229) ||
            ("207".equals(resType) &&
                perfData.getIndicator() == 68);
    }

    private void generalPerfData(int length, PerfData perfData, List<MonitorPerfData> list) {
        for (MonitorPerfData monitorPerfData : list) {
            // A sample lands in every series whose object type, resource id and indicator all
            // match it.
            if (monitorPerfData.getObjectType().equals(perfData.getResType()) &&
                monitorPerfData.getId().equals(perfData.getResId()) &&
                monitorPerfData.getIndicator() == perfData.getIndicator()) {
                // 校验时间缓存是否出现重复数据
                if (monitorPerfData.getTimestamp().contains(perfData.getTime())) {
                    // Exits the whole method on a repeated timestamp, so the trim below is also
                    // skipped for this call.
                    return;
                }

                monitorPerfData.getTimestamp().add(perfData.getTime());
                monitorPerfData.getIndicatorValues().add(String.valueOf(perfData.getValue()));
            }
        }

        synchronized (lock) {
            if (CollectionUtils.isEmpty(list)) {
                return;
            }
            for (MonitorPerfData monitorPerfData : list) {
                // Removes at most one oldest point per list per call: with length 30, a series
                // that reached 31 points after an append drops back to 30.
                if (monitorPerfData.getTimestamp().size() > length) {
                    monitorPerfData.getTimestamp().remove(0);
                }

                if (monitorPerfData.getIndicatorValues().size() > length) {
                    monitorPerfData.getIndicatorValues().remove(0);
                }
            }
        }
    }
}
