/*
 * Starts and stops the PMS on this controller by hot-loading or removing a fixed module list
 * through HotSwapUtils. It records the outcome in a volatile status that PMSMonitor reads. Both
 * mutators are synchronized on the instance, so a start and a stop never overlap.
 */
package com.huawei.sr.module.monitor;

import com.huawei.framework.utils.HotSwapUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class LocalPmsManager implements PmsManager{

    private static Logger logger = LoggerFactory.getLogger(LocalPmsManager.class);

    /**
     * Initially Stopped; volatile so getStatus sees the latest write without taking the lock.
     */
    private volatile PmsStatus pmsStatus = PmsStatus.Stopped;

    /**
     * The same array and order are passed to both loading and removal.
     */
    private String[] modules = {"DB", "monitor", "collect", "concentration", "archive"};

    /**
     * Status becomes Running only when loading does not throw.
     */
    public synchronized boolean startPms() {
        boolean result = true;
        try {
            HotSwapUtils.loadModule(modules);
        } catch (Exception e) {
            logger.error("load modules failed", e);
            // A failed load leaves the status as it was, for example still Stopped.
            result = false;
        }
        if (result) {
            synchronized (pmsStatus) {
                pmsStatus = PmsStatus.Running;
            }
        }
        return result;
    }

    /**
     * 关闭pms服务
     *
     * @return true/false
     */
    public synchronized boolean stopPms() {
        // Callers get true once removeModule returns; a failure there propagates as an exception.
        boolean result = true;

        HotSwapUtils.removeModule(modules);

        synchronized (pmsStatus) {
            pmsStatus = PmsStatus.Stopped;
        }
        return result;
    }

    @Override
    public PmsStatus getStatus() {
        return pmsStatus;
    }
}
