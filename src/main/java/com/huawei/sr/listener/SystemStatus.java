/*
 * Keeps the process-wide database and PMS LUN state in static volatile fields, written by one
 * Spring listener and read through static getters. A DBStatusChangeEvent's data string sets the
 * launched and load-failed flags. A detected event stores the LUN info and marks it detected, and
 * a mounted event records its Boolean source. A deleted event either records a failed delete or
 * clears the LUN and its detected flag. The fault and repair flags are never set by events, only
 * through their public setters. Each field is written separately, with no lock grouping them.
 */
package com.huawei.sr.listener;

import com.huawei.framework.event.SystemStatusEvent;
import com.huawei.sr.event.DBStatusChangeEvent;
import com.huawei.sr.event.EventData;
import com.huawei.sr.event.PmsLunDeletedEvent;
import com.huawei.sr.event.PmsLunDetectedEvent;
import com.huawei.sr.event.PmsLunMountedEvent;
import com.huawei.sr.module.communal.space.bean.PmsLunInfo;
import com.huawei.sr.sdk.util.LogUtils;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationListener;
import org.springframework.stereotype.Component;

@Component
public class SystemStatus implements ApplicationListener<SystemStatusEvent>
{

    /**
     * Changed only through setFaultDetected, never by an event.
     */
    private static volatile boolean faultDetected = false;

    // 数据库服务初始化失败
    private static volatile boolean databaseLoadedFailed = false;

    // 数据库LUN删除失败
    private static volatile boolean databaseDeleteFailed = false;

    // Lun卷信息
    private static volatile PmsLunInfo pmsLun = null;

    // 数据库探测标志
    private static volatile boolean databaseDetected = false;

    // 数据库路径挂载标志
    private static volatile boolean databaseMounted = false;

    // 数据库启动标志
    private static volatile boolean databaseLaunched = false;

    // 数据库修复标志
    private static volatile boolean databaseRepairing = false;

    private static final Logger logger = LoggerFactory.getLogger(SystemStatus.class);

    /**
     * Subtypes not matched below, and data strings not listed, leave all state unchanged.
     */
    @Override
    public void onApplicationEvent(SystemStatusEvent event)
    {
        if (event instanceof DBStatusChangeEvent)
        {
            // The source must be an EventData, otherwise the cast throws ClassCastException.
            EventData data = (EventData) event.getSource();

            // Matching is case-sensitive: "loaded" matches no branch and changes nothing.
            if (data.getData().equals("Loaded"))
            {
                // A successful load also clears any earlier load failure.
                setDatabaseLoadedFailed(false);
                setDatabaseLaunched(true);
                logger.info("[System Status] Database component has been initialized");
            }
            else if (data.getData().equals("Unloaded"))
            {
                // Unloading is not a failure, so the failure flag is cleared while launched goes
                // false.
                setDatabaseLoadedFailed(false);
                setDatabaseLaunched(false);
                logger.info("[System Status] Database component has been removed");
            }
            else if (data.getData().equals("FAILED"))
            {
                // Failure sets both flags, so the database reads as failed and not launched.
                setDatabaseLoadedFailed(true);
                setDatabaseLaunched(false);
                logger.info("[System Status] Database component loaded error");
            }

        }
        else if (event instanceof PmsLunDetectedEvent)
        {
            EventData data = (EventData) event.getSource();

            setDatabaseDetected(true);
            // The data must be a PmsLunInfo; it replaces any LUN stored earlier.
            setPmsLun((PmsLunInfo) data.getData());

            LogUtils.getRepeatLogger().info("[System Status] PMS Lun Detected");
        }
        else if (event instanceof PmsLunMountedEvent)
        {
            // The source itself is the flag and is unboxed here, so it must be a non-null Boolean.
            boolean mounted = (Boolean) event.getSource();
            setDatabaseMounted(mounted);
        }
        else if (event instanceof PmsLunDeletedEvent)
        {
            EventData data = (EventData) event.getSource();
            String result = (String) data.getData();
            // Case-insensitive, so "FAILED" and "failed" both count; any other string, or null,
            // takes the success branch.
            if (StringUtils.equalsIgnoreCase("failed", result))
            {
                // A failed delete leaves the stored LUN and the detected flag as they were.
                setDatabaseDeleteFailed(true);
            }
            else
            {
                // Success clears the delete failure and forgets the LUN, so getPmsLun returns null
                // afterwards.
                setDatabaseDeleteFailed(false);
                setDatabaseDetected(false);
                setPmsLun(null);
                logger.info("[System Status] PMS Lun has been deleted");
            }
        }
    }

    /**
     * Null before any detection and after a successful delete; ScheduleTaskRebuildListener reads
     * it directly.
     */
    public static PmsLunInfo getPmsLun()
    {
        return pmsLun;
    }

    public static boolean getDatabaseDetectedStatus()
    {
        return databaseDetected;
    }

    /**
     * True only between a Loaded event and the next Unloaded or FAILED event.
     */
    public static boolean getDatabaseLaunchedStatus()
    {
        return databaseLaunched;
    }

    private static void setPmsLun(PmsLunInfo pmsLun)
    {
        SystemStatus.pmsLun = pmsLun;
    }

    private static void setDatabaseDetected(boolean databaseDetected)
    {
        SystemStatus.databaseDetected = databaseDetected;
    }

    private static void setDatabaseLaunched(boolean databaseLaunched)
    {
        SystemStatus.databaseLaunched = databaseLaunched;
    }

    /**
     * Holds the Boolean of the latest mounted event; false until one arrives.
     */
    public static boolean isDatabaseMounted()
    {
        return databaseMounted;
    }

    private static void setDatabaseDeleteFailed(boolean databaseDeleteFailed)
    {
        SystemStatus.databaseDeleteFailed = databaseDeleteFailed;
    }

    /**
     * True after a failed delete, until a later delete event takes the success branch.
     */
    public static boolean isDatabaseDeleteFailed()
    {
        return databaseDeleteFailed;
    }

    /**
     * True after a FAILED event, until the next Loaded or Unloaded event.
     */
    public static boolean isDatabaseLoadedFailed()
    {
        return databaseLoadedFailed;
    }

    private static void setDatabaseLoadedFailed(boolean databaseLoadedFailed)
    {
        SystemStatus.databaseLoadedFailed = databaseLoadedFailed;
    }

    private static void setDatabaseMounted(boolean databaseMounted)
    {
        SystemStatus.databaseMounted = databaseMounted;
    }

    public static boolean isFaultDetected()
    {
        return faultDetected;
    }

    public static void setFaultDetected(boolean faultDetected)
    {
        SystemStatus.faultDetected = faultDetected;
    }

    /**
     * Like the fault flag, changed only through its public setter.
     */
    public static boolean isDatabaseRepairing()
    {
        return databaseRepairing;
    }

    public static void setDatabaseRepairing(boolean databaseRepairing)
    {
        SystemStatus.databaseRepairing = databaseRepairing;
    }

}
