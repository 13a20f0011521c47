/*
 * Collects storage-pool capacity metrics. getData hands off to a retried batch query over the
 * connection inherited from AbstractCapCollect, and each returned record becomes one
 * AbstractCollectInfo keyed by the pool ID. Each entry carries total capacity, used capacity and a
 * usage percentage. getCapacityList normalizes the raw record values through
 * PredictValueUtils.getCapacity and caps used at total before the percentage is computed. Pools
 * whose normalized total is not positive produce no entry, and getResType reports the storage-pool
 * object type as a string.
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

import org.springframework.retry.support.RetryTemplate;

/**
 * 查询存储池容量信息实现类
 * 
 */
public class StoragePoolHandler extends AbstractCapCollect
{
    /**
     * 构造函数
     * 
     * @param time 时间
     * @param conn 连接
     */
    StoragePoolHandler(long time, BaseConnection conn)
    {
        super(time, conn);
    }

    @Override
    public List<AbstractCollectInfo> getData()
    {
        // The query and the conversion run together inside one retry callback, and each run builds
        // a fresh list, so a failed attempt leaves no partial results behind.
        List<AbstractCollectInfo> capCityInfoList = getRetryTotalCapacity();
        return capCityInfoList;
    }

    /**
     * 存储池指标采集，通过带延迟的retryTemplate重试执行
     * 
     * @return 本次采集的存储池指标集合
     */
    private List<AbstractCollectInfo> getRetryTotalCapacity()
    {
        RetryTemplate retryTemplate = RetryHandler.getDelayRetryTemplate();
        return retryTemplate.execute(retryContext ->
        {
            // Batch query for storage-pool objects with an empty extra-parameter list; every
            // record in the result is examined in order.
            List<Record> records = conn.pmGetBacthNextNew(PerfStatObjectType.ObjectTypeEnum.STORAGEPOOL.getValue(), new ArrayList<>(), 32);
            List<AbstractCollectInfo> cInfoList = new ArrayList<>();
            for (Record record : records)
            {
                double[] capacityList = getCapacityList(record);
                double totalCapacity = capacityList[0];
                double usedCapacity = capacityList[1];
                // A zero or negative total would make the division below meaningless, so such
                // pools are skipped rather than reported with a rate.
                if (totalCapacity > 0d)
                {
                    String id = record.getParamStrValue(TLV.StoragePool.ID.getParamIndex());
                    // Percentage of total in use, e.g. used 30 and total 120 give 30 * 100 / 120 =
                    // 25.0.
                    double rate = (usedCapacity * 100 / totalCapacity);
                    // 使用率不超过100
                    rate = rate > 100 ? 100 : rate;
                    List<Double> metricDatas = new ArrayList<>();
                    // Metrics are positional, so consumers read them by index: total first, then
                    // used, then rate.
                    metricDatas.add(totalCapacity);
                    metricDatas.add(usedCapacity < 0 ? 0 : usedCapacity);
                    metricDatas.add(rate);
                    AbstractCollectInfo capacityInfo = new AbstractCollectInfo(id, metricDatas);
                    cInfoList.add(capacityInfo);
                }
            }
            return cInfoList;
        });
    }

    /**
     * Returns a two-element array: index 0 is normalized total, index 1 is normalized used capped
     * at total, e.g. total 100 and used 110 give {100, 100}.
     */
    private double[] getCapacityList(Record record)
    {
        double[] cList = new double[2];
        Double tmpCapacity = TLVParamUtil.getDoubleValue(record, TLV.StoragePool.USERTOTALCAPACITY);
        Double tmpUsedCapacity = TLVParamUtil.getDoubleValue(record, TLV.StoragePool.USERCONSUMEDCAPACITY);
        cList[0] = PredictValueUtils.getCapacity(tmpCapacity);
        /* 在极端情况下，使用容量会超过总容量，导致计算出来的使用率大于100%，则取两者较小值 */
        cList[1] = Math.min(PredictValueUtils.getCapacity(tmpUsedCapacity), cList[0]);
        return cList;
    }

    @Override
    protected String getResType()
    {
        // Concatenation with an empty string turns the enum's value into its string form.
        return PerfStatObjectType.ObjectTypeEnum.STORAGEPOOL.getValue() + "";
    }
}
