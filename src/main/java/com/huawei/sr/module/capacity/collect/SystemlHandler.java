/*
 * Collects whole-system capacity as at most one metric entry with ID "0". getData passes a fresh
 * list to getRetryTotalCapacity, which reads the system capacity record through a retry template.
 * It appends total, used and usage percentage to that list only when total is positive. When
 * retries are exhausted, the recovery callback logs an error and returns a zero pair, so getData
 * then returns an empty list. getCapacityList normalizes values with PredictValueUtils.getCapacity
 * and caps used at total.
 */
package com.huawei.sr.module.capacity.collect;

import com.huawei.sr.module.capacity.collect.utils.PredictValueUtils;
import com.huawei.sr.module.capacity.collect.utils.RetryHandler;
import com.huawei.sr.module.collect.bean.AbstractCollectInfo;
import com.huawei.thirdpart.ism.common.bean.PerfStatObjectType;
import com.huawei.thirdpart.ism.connection.BaseConnection;
import com.huawei.thirdpart.ism.tlv.TLV;
import com.huawei.thirdpart.ism.tlv.bean.Record;
import com.huawei.thirdpart.ism.tlv.util.TLVParamUtil;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.retry.support.RetryTemplate;

/**
 * 查询系统容量信息实现类
 * 
 */
public class SystemlHandler extends AbstractCapCollect
{
    private static final Logger logger = LoggerFactory.getLogger(SystemlHandler.class);

    /**
     * 构造函数
     * 
     * @param time 时间
     * @param conn 连接
     */
    SystemlHandler(long time, BaseConnection conn)
    {
        super(time, conn);
    }

    @Override
    public List<AbstractCollectInfo> getData()
    {
        List<AbstractCollectInfo> capacityList = new ArrayList<>();
        // The list is filled in place; the method's return value is this same list, so it is
        // ignored here.
        getRetryTotalCapacity(capacityList);
        return capacityList;
    }

    /**
     * 系统指标采集，通过retryTemplate重试执行，重试失败时返回全0容量
     * 
     * @param listCapacityInfo 已采集的指标数据集合
     * @return 添加上本次采集数据的指标集合
     */
    private List<AbstractCollectInfo> getRetryTotalCapacity(List<AbstractCollectInfo> listCapacityInfo)
    {
        RetryTemplate retryTemplate = RetryHandler.getRetryTemplate();
        // Each attempt calls getCapacityList twice, so it issues two pmGet queries. The first
        // stores its total in the retry-context attribute "totalCapacity", and the second supplies
        // the returned pair.
        double[] capacityList = retryTemplate.execute(retryContext ->
        {
            retryContext.setAttribute("totalCapacity", getCapacityList()[0]);
            return getCapacityList();
        }, retryContext ->
        {
            logger.error("retry error or beyond maxAttempts limits");
            // Recovery returns new double[2], i.e. {0.0, 0.0}, which fails the positive-total
            // check below, so nothing is appended.
            retryContext.setAttribute("totalCapacity", 0);
            return new double[2];
        });
        double totalCapacity = capacityList[0];
        double usedCapacity = capacityList[1];
        // Example: total 200 and used 50 give rate 50 * 100 / 200 = 25.0; used is already capped
        // at total by getCapacityList.
        if (totalCapacity > 0d)
        {
            double rate = usedCapacity * 100 / totalCapacity;
            rate = rate > 100 ? 100 : usedCapacity * 100 / totalCapacity;
            List<Double> metricDates = new ArrayList<>();
            metricDates.add(totalCapacity);
            metricDates.add(usedCapacity < 0 ? 0 : usedCapacity);
            metricDates.add(rate);
            AbstractCollectInfo capacityInfo = new AbstractCollectInfo("0", metricDates);
            listCapacityInfo.add(capacityInfo);
        }
        return listCapacityInfo;
    }

    /**
     * Reads the system capacity record with ID "0" and returns {normalized total, normalized used
     * capped at total}.
     */
    private double[] getCapacityList()
    {
        double[] cList = new double[2];
        Record record = conn.pmGet(PerfStatObjectType.ObjectTypeEnum.SYSTEM_CAPACITY_INFO.getValue(), "0");
        Double tmpCapacity = TLVParamUtil.getDoubleValue(record, TLV.SystemCapacityInfo.USER_TOTAL_CAPACITY);
        Double tmpUsedCapacity = TLVParamUtil.getDoubleValue(record, TLV.SystemCapacityInfo.USER_COMSUME_CAPACITY);
        cList[0] = PredictValueUtils.getCapacity(tmpCapacity);
        /* 在极端情况下，使用容量会超过总容量，导致计算出来的使用率大于100%，则取两者较小值 */
        cList[1] = Math.min(PredictValueUtils.getCapacity(tmpUsedCapacity), cList[0]);
        return cList;
    }

    @Override
    protected String getResType()
    {
        // Reports the SYSTEM type, not the SYSTEM_CAPACITY_INFO type that getCapacityList queries.
        return PerfStatObjectType.ObjectTypeEnum.SYSTEM.getValue() + "";
    }
}
