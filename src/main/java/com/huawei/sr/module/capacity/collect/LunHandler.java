/*
 * Collects capacity metrics for each LUN. It counts all LUNs, batch-reads their records and, for
 * each record, skips PE-type LUNs and LUNs missing capacity data. For the rest it converts total
 * and allocated capacity from sectors to MB, caps used at total and computes a usage rate. Unlike
 * the group handler, it reads the capacity fields straight from the batch record with no pmGet per
 * LUN. Each LUN yields one AbstractCollectInfo keyed by its id with total, used and rate in that
 * order, and getResType reports the LUN object type.
 */
package com.huawei.sr.module.capacity.collect;

import com.huawei.sr.module.collect.bean.AbstractCollectInfo;
import com.huawei.sr.module.collect.CollectServiceEntry;
import com.huawei.sr.sdk.util.unit.CapabilityUnitType;
import com.huawei.sr.sdk.util.unit.UnitConvert;
import com.huawei.thirdpart.ism.common.bean.PerfStatObjectType;
import com.huawei.thirdpart.ism.connection.BaseConnection;
import com.huawei.thirdpart.ism.tlv.EnumDefine;
import com.huawei.thirdpart.ism.tlv.TLV;
import com.huawei.thirdpart.ism.tlv.bean.Record;
import com.huawei.thirdpart.ism.tlv.lang.IsmInteger;
import com.huawei.thirdpart.ism.tlv.util.TLVParamUtil;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LunHandler extends AbstractCapCollect
{

    LunHandler(long time, BaseConnection conn)
    {
        super(time, conn);
    }
    /**
     * The logger is named after CollectServiceEntry, not this class, so its messages appear under
     * that logger's name and level.
     */
    private Logger logger = LoggerFactory.getLogger(CollectServiceEntry.class);

    @Override
    public List<AbstractCollectInfo> getData()
    {
        List<AbstractCollectInfo> datas = new ArrayList<>();
        // The count bounds the batch read that follows.
        int resourceCount = conn.pmCount(PerfStatObjectType.ObjectTypeEnum.LUN.getValue(), new ArrayList<>());

        List<Record> records = conn.pmGetBacthNextNew(PerfStatObjectType.ObjectTypeEnum.LUN.getValue(),
                new ArrayList<>(), resourceCount);

        for (Record record : records)
        {
            IsmInteger usageType = record.getParamIntValue(TLV.LUN.USAGE_TYPE.getParamIndex());
            // A null usage type is not treated as PE, so such a LUN is kept.
            if (usageType != null && usageType.intValue() == EnumDefine.LUN_USAGETYPE_E.PE.getValue())
            {
                //对于pe类型的lun，capacity统计不包含pe的混合lun的容量
                logger.info("the lun usageType is PE Lun, abort it");
                continue;
            }
            String id = record.getParamStrValue(TLV.LUN.ID.getParamIndex());
            Double tmpCapacity = TLVParamUtil.getDoubleValue(record, TLV.LUN.CAPACITY);
            Double tmpUsedCapacity = TLVParamUtil.getDoubleValue(record, TLV.LUN.ALLOCCAPACITY);
            // The sector size is read before the capacity check but is only used once both
            // capacity values are present.
            Integer sectorSize = TLVParamUtil.getIntValue(record, TLV.LUN.SECTORSIZE);
            if (tmpCapacity == null || tmpUsedCapacity == null)
            {
                logger.info("the lun capacity is missing, skip it");
                continue;
            }
            if (sectorSize == null)
            {
                // 512 bytes per sector is assumed when the record has no sector size.
                sectorSize = 512;
            }
            double totalCapacity = UnitConvert.convert(tmpCapacity * sectorSize, CapabilityUnitType.BYTE,
                    CapabilityUnitType.MB);
            double usedCapacity = UnitConvert.convert(tmpUsedCapacity * sectorSize, CapabilityUnitType.BYTE,
                    CapabilityUnitType.MB);

            // 已用容量大于总容量时，取已用容量=总容量
            usedCapacity = usedCapacity > totalCapacity ? totalCapacity : usedCapacity;

            // 算使用率
            double rate = totalCapacity > 0 ? usedCapacity * 100 / totalCapacity : 0;
            // Guard that caps the rate at 100; the cap on used above already keeps it within
            // range.
            rate = rate > 100 ? 100 : rate;
            List<Double> metricDatas = new ArrayList<>();
            // The values are added in the order total, used, rate, matching the order used by the
            // group handler.
            metricDatas.add(totalCapacity);
            metricDatas.add(usedCapacity);
            metricDatas.add(rate);

            AbstractCollectInfo capacityInfo = new AbstractCollectInfo(id, metricDatas);
            datas.add(capacityInfo);
        }

        return datas;
    }

    @Override
    protected String getResType()
    {
        // The type is the numeric LUN object type, turned into a string.
        return String.valueOf(PerfStatObjectType.ObjectTypeEnum.LUN.getValue());
    }
}
