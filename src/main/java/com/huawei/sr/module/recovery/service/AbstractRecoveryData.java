/*
 * Base for recovery performance collectors: subclasses implement collectDataByPerf to fetch
 * metrics and pass them to updatePerformance, which sends one PerfData per indicator to the
 * injected RecoverySubject, keyed by resource type.
 */
package com.huawei.sr.module.recovery.service;

import com.huawei.sr.module.recovery.bean.PerfData;
import com.huawei.sr.module.recovery.observer.RecoverySubject;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * 功能描述：容灾性能数据的公共处理
 */
public abstract class AbstractRecoveryData {

    @Autowired
    private RecoverySubject recoverySubject;



    /**
     * 拉取性能数据
     */
    public abstract void collectDataByPerf();

    /**
     * 更新性能数据
     *
     * @param resType 资源类型
     * @param time 时间
     * @param objId 资源ID
     * @param indicators 指标列表
     * @param datas 数据列表
     */
    public void updatePerformance(String resType, long time, String objId, String[] indicators, long[] datas) {
        // indicators and datas are matched by position, so datas needs at least as many entries as
        // indicators. Each indicator must be a numeric string, or Integer.parseInt throws.
        for (int j = 0; j < indicators.length; j++) {
            PerfData perfData = new PerfData();
            perfData.setResType(resType);
            perfData.setResId(objId);
            perfData.setIndicator(Integer.parseInt(indicators[j]));
            perfData.setTime(time);
            perfData.setValue(datas[j]);
            recoverySubject.setPerformanceStatus(resType, perfData);
        }
    }
}
