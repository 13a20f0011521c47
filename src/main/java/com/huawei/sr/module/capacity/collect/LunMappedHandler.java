/*
 * Collects per-storage-pool capacity samples for the LUN-mapped resource type. Inside a delayed
 * retry template, getData reads storage-pool records from the shared connection in batches of 32.
 * It turns each record into a three-value metric list (total, used capped at total, LUN-mapped)
 * wrapped with the pool id, and drops pools whose raw total capacity is not positive. getResType
 * labels the result with the LUNMAPPED object type even though the data comes from STORAGEPOOL
 * records, so the ids are pool ids, matching those LunMappedPredictHandler.queryResIds returns.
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
import java.util.Arrays;
import java.util.List;

import org.springframework.retry.support.RetryTemplate;

public class LunMappedHandler extends AbstractCapCollect {
    public LunMappedHandler(long time, BaseConnection conn) {
        super(time, conn);
    }

    @Override
    public List<AbstractCollectInfo> getData() {
        RetryTemplate retryTemplate = RetryHandler.getDelayRetryTemplate();
        // The whole query-and-convert block is the retry callback, and the result list is created
        // inside it, so an attempt the template repeats starts again from an empty list instead of
        // appending to a partial one.
        return retryTemplate.execute(retryContext -> {
            List<Record> records = conn.pmGetBacthNextNew(
                    PerfStatObjectType.ObjectTypeEnum.STORAGEPOOL.getValue(), new ArrayList<>(), 32);
            List<AbstractCollectInfo> lunMapInfoList = new ArrayList<>();
            for (Record record : records) {
                // Slot order is fixed as total, used, LUN-mapped.
                // LunMappedPredictHandler.validateCapData likewise reads index 0 as total and
                // index 2 as LUN-mapped.
                Double[] cList = new Double[3];
                // 总容量、已消耗容量、LUN映射容量
                Double totalCapacity = TLVParamUtil.getDoubleValue(record, TLV.StoragePool.USERTOTALCAPACITY);
                Double usedCapacity = TLVParamUtil.getDoubleValue(record, TLV.StoragePool.USERCONSUMEDCAPACITY);
                Double lunMappedCapacity = TLVParamUtil.getDoubleValue(record, TLV.StoragePool.USERLUNMAPPEDCAPACITY);
                // Total is converted first because the used value below is capped against this
                // converted figure, not against the raw one.
                cList[0] = PredictValueUtils.getCapacity(totalCapacity);

                // 已使用容量不超过总容量
                cList[1] = Math.min(PredictValueUtils.getCapacity(usedCapacity), cList[0]);

                // LUN映射容量
                cList[2] = PredictValueUtils.getCapacity(lunMappedCapacity);
                // The filter tests the raw total, not cList[0]; for example, a pool reporting 0
                // total is skipped even though all three slots were already computed.
                if (totalCapacity > 0) {
                    String id = record.getParamStrValue(TLV.StoragePool.ID.getParamIndex());
                    // Arrays.asList only gives a fixed-size view over cList, so it is copied into
                    // an ArrayList before being handed to the collect info.
                    List<Double> metricData = new ArrayList<>(Arrays.asList(cList));
                    AbstractCollectInfo capacityInfo = new AbstractCollectInfo(id, metricData);
                    lunMapInfoList.add(capacityInfo);
                }
            }
            return lunMapInfoList;
        });
    }

    @Override
    protected String getResType() {
        // Concatenating with an empty string turns the enum's type value into the String form the
        // method must return.
        return PerfStatObjectType.ObjectTypeEnum.LUNMAPPED.getValue() + "";
    }

    /**
     * Returns an empty array; the capacity values for this type are produced in getData.
     */
    double[] getCapacityList() {
        return new double[0];
    }
}
