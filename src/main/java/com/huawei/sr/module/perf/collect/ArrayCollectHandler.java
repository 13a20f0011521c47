/*
 * Collects the storage array's current IOPS, average I/O response time and block bandwidth from
 * the device connection as a single row with id "0", which AbstractPerfCollect.collectData then
 * formats and stores.
 */
package com.huawei.sr.module.perf.collect;

import com.huawei.sr.module.collect.bean.AbstractCollectInfo;
import com.huawei.thirdpart.ism.common.bean.PerfStatObjectType;
import com.huawei.thirdpart.ism.connection.BaseConnection;
import com.huawei.thirdpart.ism.tlv.TLV;
import com.huawei.thirdpart.ism.tlv.bean.Record;
import com.huawei.thirdpart.ism.tlv.util.TLVParamUtil;

import java.util.ArrayList;
import java.util.List;

public class ArrayCollectHandler extends AbstractPerfCollect {
    /**
     * 构造函数
     * @param time 采集时间
     * @param connt 存储连接
     */
    public ArrayCollectHandler(long time, BaseConnection connt){
        super(time, connt);
    }

    @Override
    public List<AbstractCollectInfo> getData() {
        List<AbstractCollectInfo> datas = new ArrayList<>();
        // Queries the array performance statistics for object id "0"; the returned record is read
        // through the TLV array field constants.
        Record record = conn.pmGet(PerfStatObjectType.ObjectTypeEnum.ARRAY.getValue(), "0");

        String id = "0";
        Double totalIOPS = TLVParamUtil.getDoubleValue(record, TLV.ARRAY.TOTAL_IOPS);
        Double avgIOResponseTime = TLVParamUtil.getDoubleValue(record, TLV.ARRAY.AVG_IO_RESPONSE_TIME);
        Double blockBandwidth = TLVParamUtil.getDoubleValue(record, TLV.ARRAY.BLOCK_BANDWIDTH);

        List<Double> metricDatas = new ArrayList<>();
        // Negative readings are stored as 0, e.g. -1 becomes 0.0. The order of the adds here is
        // the order in which the values are joined into the stored string.
        metricDatas.add(totalIOPS < 0 ? 0 : totalIOPS);
        metricDatas.add(avgIOResponseTime < 0 ? 0 : avgIOResponseTime);
        metricDatas.add(blockBandwidth < 0 ? 0 : blockBandwidth);
        AbstractCollectInfo performanceInfo = new AbstractCollectInfo(id, metricDatas);
        datas.add(performanceInfo);

        return datas;
    }

    @Override
    protected String getResType() {
        // Array object-type code as a string, used by the parent class as the first part of each
        // row key.
        return PerfStatObjectType.ObjectTypeEnum.ARRAY.getValue() + "";
    }
}
