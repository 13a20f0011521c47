package com.huawei.sr.utils;

import com.huawei.framework.utils.AppContext;
import com.huawei.sr.module.collect.service.imp.DoradoPerfCollectService;
import com.huawei.sr.module.communal.query.task.DynamicDataPeriod;
import com.huawei.thirdpart.ism.exception.IsmException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * PmsDetectStatusUtil.
 *
 */
public class PmsDetectStatusUtil
{
    /**
     * Logs under DoradoPerfCollectService's logger name, so messages appear in that category.
     */
    private static final Logger logger = LoggerFactory.getLogger(DoradoPerfCollectService.class);

    /**
     * compute threshold by period.
     *
     * @param period perfPeriod set by user
     * @return int type threshold
     */
    private static int computeThresholdByperiod(int period)
    {
        // Period seconds map to threshold seconds: up to 60 gives 300, up to 300 gives 900,
        // anything larger gives 1800. Zero or negative falls in the first band.
        if (period <= 60)
        {
            return 5 * 60;
        }
        if (period <= 300)
        {
            return 15 * 60;
        }
        if (period <= 600)
        {
            return 30 * 60;
        }
        return 30 * 60;
    }

    /**
     * check merge timestamp is correct.
     *
     * @param curTime time now
     * @param lastMergeTime last time in queue can get
     * @param curPerfPeriod frequency of collect get data
     * @return boolean type, true means data is wrong, false means get data correctly.
     */
    public static boolean checkMergetimeExceedThreshold(long curTime, long lastMergeTime, int curPerfPeriod)
    {
        long between;
        // Zero means no merge has happened yet and never counts as exceeded.
        if (lastMergeTime == 0)
        {
            return false;
        }
        between = curTime - lastMergeTime;
        int periodThreshold = computeThresholdByperiod(curPerfPeriod);
        // Times are in ms, the threshold in s. Example: period 60 with lastMergeTime 301,000 ms
        // ago exceeds 300,000. A lastMergeTime after curTime gives a negative gap and false.
        if (between > periodThreshold * 1000)
        {
            return true; // when timestamp error
        }
        return false;
    }

    /**
     * compute frequecy get hisdata father dir by resource Number.
     *
     * @return int type perfPeriot
     */
    public static int computeHisDataPeriod()
    {
        // Returned unchanged if an IsmException is thrown.
        int period = 1 * 60;
        try
        {
            DynamicDataPeriod bean = AppContext.getBean(DynamicDataPeriod.class);
            int amount = bean.getResourceAmount();
            // A zero count from the bean falls back to computing the resource number.
            if (amount == 0)
            {
                amount = ResourceUtil.computeResourceNum();
            }
            if (amount < 20000)
            {
                period = 1 * 60;
            }
            else if (amount < 40000)
            {
                period = 5 * 60;
            }
            else
            {
                period = 10 * 60;
            }
        }
        catch (IsmException e)
        {
            logger.error("compute his period error");
        }
        return period;
    }

    /**
     * compute frequecy get hisdata father dir by resource Number.
     *
     * @param perfCollectPeriod frequency from database
     * @return int type realPerfPeriot
     */
    public static int computeRealDataPeriod(long perfCollectPeriod)
    {
        int perfPeriod = (int) perfCollectPeriod;
        int period = 1 * 60;
        try
        {
            DynamicDataPeriod bean = AppContext.getBean(DynamicDataPeriod.class);
            int amount = bean.getResourceAmount();
            if (amount == 0)
            {
                amount = ResourceUtil.computeResourceNum();
            }
            if (amount < 20000)
            {
                // Below 20,000 resources the configured period is used, capped at 60. Above that,
                // fixed 300 or 600 apply regardless of the configured value.
                period = Math.min(perfPeriod, 1 * 60);
            }
            else if (amount < 40000)
            {
                period = 5 * 60;
            }
            else
            {
                period = 10 * 60;
            }
        }
        catch (IsmException e)
        {
            logger.error("compute real period error");
        }
        return period;
    }
}
