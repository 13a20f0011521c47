package com.huawei.sr.module.monitor;

/**
 * PmsServer Manager Define, provide start, get status and stop methods
 */
public interface PmsManager {
    /**
     * Pms start
     *
     * @return if start success
     */
    boolean startPms();

    /**
     * Pms stop
     *
     * @return if stop success
     */
    boolean stopPms();

    /**
     * Pms get status
     * @return pmsStatus status
     */
    PmsStatus getStatus();
}
