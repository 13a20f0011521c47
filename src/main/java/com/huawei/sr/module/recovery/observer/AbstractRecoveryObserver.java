package com.huawei.sr.module.recovery.observer;

import java.util.Map;

/**
 * recovery兼容命令观察者
 *
 */
public abstract class AbstractRecoveryObserver {
    /**
     * 更新数据
     *
     * @param allCapMap 检测到文件容量变化，需要进行兼容命令时data
     */
    public abstract void update(Map<String, String> allCapMap);
}
