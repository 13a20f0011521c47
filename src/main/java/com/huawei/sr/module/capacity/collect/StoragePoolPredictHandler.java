/*
 * Supplies the storage-pool resource type and the pool IDs to predict, reading IDs from the same
 * batch storage-pool query the collector uses. Unlike the collector, it keeps every pool whatever
 * its capacity and does not retry the query.
 */
package com.huawei.sr.module.capacity.collect;

import com.huawei.thirdpart.ism.common.bean.PerfStatObjectType;
import com.huawei.thirdpart.ism.connection.BaseConnection;
import com.huawei.thirdpart.ism.tlv.TLV;
import com.huawei.thirdpart.ism.tlv.bean.Record;

import java.util.ArrayList;
import java.util.List;

/**
 * 存储池容量预测查询
 * 
 */
public class StoragePoolPredictHandler extends CapPredictHandler
{
    /**
     * 构造函数
     * 
     * @param conn 连接
     */
    public StoragePoolPredictHandler(BaseConnection conn)
    {
        super(conn);
    }

    @Override
    public String getRestype()
    {
        return PerfStatObjectType.ObjectTypeEnum.STORAGEPOOL.getValue() + "";
    }

    @Override
    public List<String> queryResIds()
    {
        List<String> resIds = new ArrayList<>();
        // Each record contributes its ID in the order returned; nothing is filtered or
        // de-duplicated.
        List<Record> records = conn.pmGetBacthNextNew(PerfStatObjectType.ObjectTypeEnum.STORAGEPOOL.getValue(), new ArrayList<>(), 32);
        for (Record record : records)
        {
            String id = record.getParamStrValue(TLV.StoragePool.ID.getParamIndex());
            resIds.add(id);
        }
        return resIds;
    }
}
