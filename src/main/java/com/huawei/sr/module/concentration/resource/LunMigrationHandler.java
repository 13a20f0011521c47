/*
 * Registers every LUN migration on the connection as a resource named "source LUN ➜ target LUN".
 * It counts the objects first and returns without fetching when the count is zero; otherwise that
 * count sizes the batch read.
 */
package com.huawei.sr.module.concentration.resource;

import com.huawei.framework.annotation.Module;
import com.huawei.sr.module.database.bean.ResDefinition;
import com.huawei.sr.module.database.io.inf.data.IWriteData;
import com.huawei.thirdpart.ism.common.bean.PerfStatObjectType;
import com.huawei.thirdpart.ism.connection.BaseConnection;
import com.huawei.thirdpart.ism.tlv.TLV;
import com.huawei.thirdpart.ism.tlv.bean.Param;
import com.huawei.thirdpart.ism.tlv.bean.Record;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

@Module("DB")
public class LunMigrationHandler {
    @Autowired
    private IWriteData writeDao;

    public void getResData(BaseConnection conn) {
        List<Param> params = new ArrayList<>();
        int resourceCount = conn.pmCountByCondition(PerfStatObjectType.ObjectTypeEnum.LUN_MIGRATION.getValue(), params);
        if (0 == resourceCount) {
            return;
        }
        // The batch read reuses the same empty condition list and the count from
        // pmCountByCondition.
        List<Record> records = conn.pmGetBacthNextNew(PerfStatObjectType.ObjectTypeEnum.LUN_MIGRATION.getValue(), params, resourceCount);
        for (Record record : records) {
            String localName = record.getParamStrValue(TLV.LunMigration.PARENTNAME.getParamIndex());
            String remoteName = record.getParamStrValue(TLV.LunMigration.TARGETLUNNAME.getParamIndex());
            // The ID is read at the parameter index defined by TLV.IpLink.ID.
            String id = record.getParamStrValue(TLV.IpLink.ID.getParamIndex());
            // A parent name "L1" and a target "L2" yield "L1 ➜ L2".
            String name = localName + " ➜ " + remoteName;
            ResDefinition res = new ResDefinition(id, name);
            writeDao.refreshRestResourceInfo(String.valueOf(PerfStatObjectType.ObjectTypeEnum.LUN_MIGRATION.getValue()), res);
        }
    }
}
