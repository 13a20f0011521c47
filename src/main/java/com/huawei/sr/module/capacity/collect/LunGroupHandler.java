/*
 * Collects capacity metrics for each LUN group. It counts and batch-reads all LUN groups, then for
 * each group lists its associated LUNs, fetches each LUN again to read its capacity fields,
 * converts them to MB and adds them to the group totals. Each group yields one AbstractCollectInfo
 * with the group id and a list of total, used and usage rate. The connection and time are passed
 * to AbstractCapCollect by the constructor, and getResType reports the LUN group object type.
 */
package com.huawei.sr.module.capacity.collect;

import com.huawei.sr.module.collect.bean.AbstractCollectInfo;
import com.huawei.sr.sdk.util.unit.CapabilityUnitType;
import com.huawei.sr.sdk.util.unit.UnitConvert;
import com.huawei.thirdpart.ism.common.bean.PerfStatObjectType;
import com.huawei.thirdpart.ism.connection.BaseConnection;
import com.huawei.thirdpart.ism.tlv.TLV;
import com.huawei.thirdpart.ism.tlv.bean.Record;
import com.huawei.thirdpart.ism.tlv.util.TLVParamUtil;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LunGroupHandler extends AbstractCapCollect
{
    private static final Logger logger = LoggerFactory.getLogger(LunGroupHandler.class);

    LunGroupHandler(long time, BaseConnection conn)
    {
        super(time, conn);
    }

    @Override
    public List<AbstractCollectInfo> getData()
    {
        List<AbstractCollectInfo> datas = new ArrayList<>();
        // The count is read first because the batch read takes it as the number of records to
        // return.
        int lunGroupCount = conn.pmCount(PerfStatObjectType.ObjectTypeEnum.LUN_GROUP.getValue(), new ArrayList<>());
        List<Record> lunGroupRecords = conn.pmGetBacthNextNew(PerfStatObjectType.ObjectTypeEnum.LUN_GROUP.getValue(),
                new ArrayList<>(), lunGroupCount);

        for (Record lunGroupRecord : lunGroupRecords)
        {
            String groupId = lunGroupRecord.getParamStrValue(TLV.LUNGROUP.ID.getParamIndex());
            // The associated records are used only for their LUN id. The full record comes from
            // the pmGet below, so this costs one extra call per LUN.
            List<Record> records = conn.pmAssociate(PerfStatObjectType.ObjectTypeEnum.LUN.getValue(),
                    PerfStatObjectType.ObjectTypeEnum.LUN_GROUP.getValue(), groupId);
            double lunGroupTotalCapacity = 0;
            double lunGroupUsedCapacity = 0;
            for (Record record : records)
            {
                record = conn.pmGet(PerfStatObjectType.ObjectTypeEnum.LUN.getValue(),
                        record.getParamStrValue(TLV.LUN.ID.getParamIndex()));
                Double tmpCapacity = TLVParamUtil.getDoubleValue(record, TLV.LUN.CAPACITY);
                Double tmpUsedCapacity = TLVParamUtil.getDoubleValue(record, TLV.LUN.ALLOCCAPACITY);

                // A LUN that lacks either value is skipped entirely and adds to neither sum.
                if (null == tmpCapacity || null == tmpUsedCapacity)
                {
                    logger.error("get total capacity and used capacity failed");
                    continue;
                }

                // The capacity fields are multiplied by the sector size to get bytes before
                // conversion. When the size is absent, 512 is assumed.
                Integer sectorSize = TLVParamUtil.getIntValue(record, TLV.LUN.SECTORSIZE);
                if (null == sectorSize)
                {
                    sectorSize = 512;
                }
                double totalCapacity = UnitConvert.convert(tmpCapacity * sectorSize, CapabilityUnitType.BYTE,
                        CapabilityUnitType.MB);
                double usedCapacity = UnitConvert.convert(tmpUsedCapacity * sectorSize, CapabilityUnitType.BYTE,
                        CapabilityUnitType.MB);

                // 已用容量大于总容量时，取已用容量=总容量
                usedCapacity = usedCapacity > totalCapacity ? totalCapacity : usedCapacity;
                // Because each LUN's used value is capped at its own total first, the group's used
                // sum can never exceed its total sum.
                lunGroupTotalCapacity += totalCapacity;
                lunGroupUsedCapacity += usedCapacity;
            }

            // 算使用率
            double rate = lunGroupTotalCapacity > 0 ? lunGroupUsedCapacity * 100 / lunGroupTotalCapacity : 0;
            // Guard that caps the rate at 100.
            rate = rate > 100 ? 100 : rate;
            List<Double> metricDatas = new ArrayList<>();
            // Order is total, used, rate; AbstractCollectInfo consumers read by position.
            metricDatas.add(lunGroupTotalCapacity);
            metricDatas.add(lunGroupUsedCapacity);
            metricDatas.add(rate);

            // A group whose LUNs were all skipped, or that has no LUNs, still yields an entry of
            // 0, 0, 0.
            AbstractCollectInfo capacityInfo = new AbstractCollectInfo(groupId, metricDatas);
            datas.add(capacityInfo);
        }

        return datas;
    }

    @Override
    protected String getResType()
    {
        // The type is the numeric LUN_GROUP object type, turned into a string.
        return String.valueOf(PerfStatObjectType.ObjectTypeEnum.LUN_GROUP.getValue());
    }
}
