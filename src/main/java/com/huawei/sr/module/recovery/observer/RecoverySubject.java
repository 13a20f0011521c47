/*
 * Hands recovery updates to the matching observer: each setter fetches its observer bean from
 * AppContext at call time and forwards the arguments unchanged. Capacity maps go to the file
 * writer, top-N markers to the REST writer and performance samples to the in-memory series
 * updater.
 */
package com.huawei.sr.module.recovery.observer;

import com.huawei.framework.utils.AppContext;
import com.huawei.sr.module.recovery.bean.PerfData;
import com.huawei.sr.module.recovery.bean.TopN;

import java.util.Map;

import org.springframework.stereotype.Component;

/**
 * recovery兼容被观察者
 *
 */
@Component
public class RecoverySubject {
    /**
     * 设置容量数据
     *
     * @param allCapMap 容量map
     */
    public void setCapStatus(Map<String, String> allCapMap) {
        // An empty map makes the observer write no files.
        RecoveryObserverCapacityData recoveryCapData = AppContext.getBean(RecoveryObserverCapacityData.class);
        recoveryCapData.update(allCapMap);
    }

    /**
     * 设置topN数据
     *
     * @param topNData topNData
     */
    public void setTopNStatus(TopN topNData) {
        RecoveryObserverTopNData recoveryTopNData = AppContext.getBean(RecoveryObserverTopNData.class);
        recoveryTopNData.update(topNData);
    }

    /**
     * 设置性能数据
     *
     * @param resType resType
     * @param perfData perfData
     */
    public void setPerformanceStatus(String resType, PerfData perfData) {
        RecoveryObserverPerformanceData recoveryPerfData = AppContext.getBean(RecoveryObserverPerformanceData.class);
        recoveryPerfData.update(resType, perfData);
    }
}
