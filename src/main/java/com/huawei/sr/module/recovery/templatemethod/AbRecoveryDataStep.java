/*
 * Fixes the order of the recovery cache steps. step runs four read hooks in the order capacity,
 * TopN, system, dashboard, and destroyCache runs four destroy hooks in the order TopN, system,
 * dashboard, capacity. Both are final, so subclasses only supply the package-private hooks.
 */
package com.huawei.sr.module.recovery.templatemethod;

/**
 * 负责readfile销毁缓存的步骤抽象
 *
 */
public abstract class AbRecoveryDataStep {

    /**
     * 读取容量文件
     */
    abstract void readRecoveryCapacityInfo();

    /**
     * 读取TopN文件
     */
    abstract void readRecoveryTopNInfo();

    /**
     * 读取系统信息
     */
    abstract void readRecoverySystemInfo();

    /**
     * 读取仪表盘文件
     */
    abstract void readRecoveryDashBoardInfo();

    /**
     * 读取恢复信息的步骤
     */
    public final void step() {
        // Each hook is called exactly once, in this order.
        readRecoveryCapacityInfo();
        readRecoveryTopNInfo();
        readRecoverySystemInfo();
        readRecoveryDashBoardInfo();
    }

    /**
     * 销毁TopN缓存
     */
    abstract void topNDataDestroy();

    /**
     * 销毁系统性能缓存
     */
    abstract void systemDestroy();

    /**
     * 销毁仪表盘缓存
     */
    abstract void dashBoardDestroy();

    /**
     * 销毁容量缓存
     */
    abstract void capacityCacheDestroy();

    /**
     * 销毁缓存的步骤
     */
    public final void destroyCache() {
        // The teardown order differs from the read order.
        topNDataDestroy();
        systemDestroy();
        dashBoardDestroy();
        capacityCacheDestroy();
    }
}
