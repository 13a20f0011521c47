/*
 * Collects the device's available-capacity figures as a single record with id "0" holding total,
 * used and usage rate. getData reads the two raw values through the connection inside a retry
 * template and derives the rate from them. If retries are exhausted, the recovery path yields
 * zeros. A total of zero or less adds no record, so collectData then stores nothing.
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
 * AvailableCapacityHandler 采集可用容量
 *
 */
public class AvailableCapacityHandler extends AbstractCapCollect {
    private static final Logger LOGGER = LoggerFactory.getLogger(AvailableCapacityHandler.class);

    AvailableCapacityHandler(long time, BaseConnection conn) {
        super(time, conn);
    }

    /**
     * 根据连接获取可用容量
     *
     * @return 可用容量数据
     */
    @Override
    public List<AbstractCollectInfo> getData() {
        List<AbstractCollectInfo> capacityList = new ArrayList<>();
        getRetryTotalCapacity(capacityList);
        return capacityList;
    }

    private List<AbstractCollectInfo> getRetryTotalCapacity(List<AbstractCollectInfo> listCapacityInfo) {
        // RetryHandler supplies the retry policy. The first callback runs on each attempt, and the
        // second runs only after retrying is given up.
        RetryTemplate retryTemplate = RetryHandler.getRetryTemplate();
        double[] capacityList = retryTemplate.execute(retryContext -> {
            // Each attempt queries the device twice: once to put the total into the retry context
            // and once for the pair that is returned.
            retryContext.setAttribute("totalCapacity", getCapacityList()[0]);
            return getCapacityList();
        }, retryContext -> {
            LOGGER.error("retry error or beyond maxAttempts limits");
            retryContext.setAttribute("totalCapacity", 0);
            // Recovery returns {0, 0}, which fails the total > 0 check below.
            return new double[2];
        });
        double totalCapacity = capacityList[0];
        double usedCapacity = capacityList[1];
        if (totalCapacity > 0) {
            // Example: total 200 and used 50 give a rate of 25.0. The clamp keeps the rate at no
            // more than 100.
            double rate = (usedCapacity * 100.0) / totalCapacity;
            rate = rate > 100.0 ? 100.0
                    : (usedCapacity * 100.0) / totalCapacity;
            List<Double> metricDates = new ArrayList<>();
            // 固定采集id的值,这里是固定容量,0 total, 1 used, 2 rate
            metricDates.add(totalCapacity);
            metricDates.add(usedCapacity < 0 ? 0 : usedCapacity);
            metricDates.add(rate);
            AbstractCollectInfo capacityInfo = new AbstractCollectInfo("0", metricDates);
            listCapacityInfo.add(capacityInfo);
        }
        return listCapacityInfo;
    }

    private double[] getCapacityList() {
        double[] cList = new double[2];
        // Queries object type AVAILABLE_CAPACITY_INFO with object id "0" and reads the total and
        // used fields from the returned TLV record.
        Record record = conn.pmGet(PerfStatObjectType.ObjectTypeEnum.AVAILABLE_CAPACITY_INFO.getValue(), "0");
        Double tmpCapacity = TLVParamUtil.getDoubleValue(record,
                TLV.AvailableCapacityInfo.TOTAL_AVAILABLE_CAPACITY);
        Double tmpUsedCapacity = TLVParamUtil.getDoubleValue(record,
                TLV.AvailableCapacityInfo.USED_AVAILABLE_CAPACITY);
        cList[0] = PredictValueUtils.getCapacity(tmpCapacity);
        // Used is capped at total after conversion, so total 100 and used 120 give used 100.
        cList[1] = Math.min(PredictValueUtils.getCapacity(tmpUsedCapacity), cList[0]);

        return cList;
    }

    /**
     * 获取资源类型
     *
     * @return 生成key的资源类型描述
     */
    @Override
    protected String getResType() {
        // The object-type number as text. AvailableCapacityPredictHandler returns the same value
        // as its resource type.
        return PerfStatObjectType.ObjectTypeEnum.AVAILABLE_CAPACITY_INFO.getValue() + "";
    }

}
