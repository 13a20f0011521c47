/*
 * Prepares LUN-mapped capacity history for prediction. queryResIds lists storage-pool ids, fetched
 * in batches of 32 from the connection. validateCapData takes one resource's series and pairs the
 * total series (index 0) and the LUN-mapped series (index 2) with the total series' timestamps in
 * a CapDataToPredict. It returns null when the two timestamp counts differ or there are fewer than
 * 7 points, and keeps only the newest 365 points when there are more.
 */
package com.huawei.sr.module.capacity.collect;

import com.huawei.sr.controller.bean.response.monitor.MonitorPerfData;
import com.huawei.sr.module.capacity.collect.bean.CapDataToPredict;
import com.huawei.thirdpart.ism.common.bean.PerfStatObjectType;
import com.huawei.thirdpart.ism.connection.BaseConnection;
import com.huawei.thirdpart.ism.tlv.TLV;
import com.huawei.thirdpart.ism.tlv.bean.Record;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 容量汇聚-lunMapped预测
 */
public class LunMappedPredictHandler extends CapPredictHandler {
    private static final Logger logger = LoggerFactory.getLogger(LunMappedPredictHandler.class);

    public LunMappedPredictHandler(BaseConnection conn) {
        super(conn);
    }

    /**
     * 获取资源类型
     *
     * @return 资源类型
     */
    @Override
    public String getRestype() {
        return PerfStatObjectType.ObjectTypeEnum.LUNMAPPED.getValue() + "";
    }

    /**
     * 校验数据，将容量数据整合进预测所需的bean中
     *
     * @param data 容量数据
     * @return 进行资源预测所需的容量信息
     */
    @Override
    public CapDataToPredict validateCapData(List<MonitorPerfData> data) {
        // The list needs at least three entries in collection order (total, used, LUN-mapped);
        // index 1 is never read, and a shorter list makes get throw.
        MonitorPerfData totalCapData = data.get(0);
        MonitorPerfData lunMappedData = data.get(2);
        double[] totalCap = totalCapData.getIndicatorValues();
        double[] lunCap = lunMappedData.getIndicatorValues();
        // Timestamps come from the total series only; the length check below is the sole link
        // between them and the LUN-mapped series.
        Long[] timeStamp = totalCapData.getTimestamp();
        // 校验数据
        if (totalCapData.getTimestamp().length != lunMappedData.getTimestamp().length) {
            logger.warn("lunMapped Predict: totalData and lunCapData not match");
            return null;
        }

        // Null is the rejection result here as in the mismatch case above; per the log text each
        // point counts as one day, so 6 points are refused and 7 pass.
        if (totalCap.length < 7) {
            logger.warn("lunMapped predict data size is {} , less than 7 days.", totalCap.length);
            return null;
        }
        if (totalCap.length > 365) {
            logger.warn("lunMapped predict data size is {}, more than 365 days.", totalCap.length);
            // Keeps the newest 365 entries: with 400 points, copyOfRange(totalCap, 35, 400)
            // returns indices 35 through 399.
            double[] newTotalCap = Arrays.copyOfRange(totalCap, totalCap.length - 365, totalCap.length);
            double[] newLunCap = Arrays.copyOfRange(lunCap, lunCap.length - 365, totalCap.length);
            Long[] newTimeStamp = Arrays.copyOfRange(timeStamp, timeStamp.length - 365, timeStamp.length);
            CapDataToPredict capDataToPredict = new CapDataToPredict(newTotalCap, newLunCap, newTimeStamp);
            return capDataToPredict;
        }
        // From 7 to 365 points inclusive the original arrays are passed on without copying.
        CapDataToPredict capDataToPredict = new CapDataToPredict(totalCap, lunCap, timeStamp);
        return capDataToPredict;
    }

    /**
     * LUN-mapped capacity is stored per storage pool, so the ids are the pool ids.
     */
    @Override
    public List<String> queryResIds() {
        List<String> resIds = new ArrayList<>();
        // Same storage-pool batch query as LunMappedHandler.getData, so these ids match the ids
        // attached to collected data; here there is no retry and pools with non-positive total are
        // not filtered out.
        List<Record> records = conn.pmGetBacthNextNew(PerfStatObjectType.ObjectTypeEnum.STORAGEPOOL.getValue(), new ArrayList<>(), 32);
        for (Record record : records) {
            resIds.add(record.getParamStrValue(TLV.StoragePool.ID.getParamIndex()));
        }
        return resIds;
    }
}
