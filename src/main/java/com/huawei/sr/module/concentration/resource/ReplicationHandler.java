/*
 * Registers each primary remote replication pair as a resource named "local resource ➜ remote
 * resource". The ISPRIMARY=1 condition goes into both the count and the batch read. A zero count
 * returns early, and each fetched record is checked again before it is written. The stored ID
 * comes from ResourceUtil.getReplictionIdForPerf rather than being the raw ID.
 */
package com.huawei.sr.module.concentration.resource;

import com.huawei.framework.annotation.Module;
import com.huawei.sr.module.database.bean.ResDefinition;
import com.huawei.sr.module.database.io.inf.data.IWriteData;
import com.huawei.sr.utils.ResourceUtil;
import com.huawei.thirdpart.ism.common.bean.PerfStatObjectType;
import com.huawei.thirdpart.ism.connection.BaseConnection;
import com.huawei.thirdpart.ism.tlv.TLV;
import com.huawei.thirdpart.ism.tlv.bean.Param;
import com.huawei.thirdpart.ism.tlv.bean.Record;
import com.huawei.thirdpart.ism.tlv.lang.UnsignedInt8;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

@Module("DB")
public class ReplicationHandler {
    @Autowired
    private IWriteData writeDao;

    public void getResData(BaseConnection conn) {
        List<Param> params = new ArrayList<>();
        // The value is wrapped as an unsigned 8-bit 1, and the type tag comes from the ISPRIMARY
        // definition.
        params.add(new Param(TLV.REMOTEREPLICATION.ISPRIMARY.getParamIndex(), TLV.REMOTEREPLICATION.ISPRIMARY.getParamType(), new UnsignedInt8(( short ) 1)));
        int count = conn.pmCountByCondition(PerfStatObjectType.ObjectTypeEnum.REMOTEREPLICATION.getValue(), params);
        if (0 == count) {
            return;
        }
        List<Record> records = conn.pmGetBacthNextNew(PerfStatObjectType.ObjectTypeEnum.REMOTEREPLICATION.getValue(), params, count);
        for (Record record : records) {
            int isPrimary = record.getParamIntValue(TLV.REMOTEREPLICATION.ISPRIMARY.getParamIndex());
            // Records with any other ISPRIMARY value are skipped even if the query returned them.
            if (1 == isPrimary) {
                String id = record.getParamStrValue(TLV.REMOTEREPLICATION.ID.getParamIndex());
                String localResName = record.getParamStrValue(TLV.REMOTEREPLICATION.LOCALRESNAME.getParamIndex());
                String remoteResName = record.getParamStrValue(TLV.REMOTEREPLICATION.REMOTERESNAME.getParamIndex());
                // A local "LUN_A" and a remote "LUN_B" give "LUN_A ➜ LUN_B".
                String name = localResName + " ➜ " + remoteResName;
                ResDefinition res = new ResDefinition(ResourceUtil.getReplictionIdForPerf(id), name);
                writeDao.refreshRestResourceInfo(String.valueOf(PerfStatObjectType.ObjectTypeEnum.REMOTEREPLICATION.getValue()), res);
            }
        }
    }
}
