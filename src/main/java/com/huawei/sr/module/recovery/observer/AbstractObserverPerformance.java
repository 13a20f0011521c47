package com.huawei.sr.module.recovery.observer;

import com.huawei.sr.module.recovery.bean.PerfData;

/**
 * recovery兼容命令性能修改观察者
 *
 */
public abstract class AbstractObserverPerformance {
    /**
     * 更新性能
     *
     * @param resType resType
     * @param perfData perfData
     */
    public abstract void update(String resType, PerfData perfData);
}
