/*
 * Pulls iSCSI link records from the connection given at construction and registers each one whose
 * usage value is 1 as a resource named "local port ➜ remote port". getResData is the only entry
 * point, and it needs writeDao injected before it runs.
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
import com.huawei.thirdpart.ism.tlv.lang.UnsignedInt32;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

@Module("DB")
public class IscsiLinkHandler {
    private BaseConnection conn;
    /**
     * The value 1 is used twice: as the ARRAYTYPE condition sent with the query and as the only
     * LINKUSAGE value kept.
     */
    private static final int LINK_TYPE_E = 1;
    @Autowired
    private IWriteData writeDao;

    public IscsiLinkHandler(BaseConnection conn) {
        this.conn = conn;
    }

    public void getResData() {
        List<Param> params = new ArrayList<>();
        Param parm1 = new Param(TLV.IscsiLink.ARRAYTYPE.getParamIndex(), TLV.IscsiLink.ARRAYTYPE.getParamType(),
                new UnsignedInt32(LINK_TYPE_E));
        params.add(parm1);
        // The query carries only the ARRAYTYPE condition, and link usage is not part of it, so
        // usage is checked per record below.
        List<Record> records = conn.pmGetBacthNext(PerfStatObjectType.ObjectTypeEnum.ISCSI_LINK.getValue(), params);
        for (Record record : records) {
            String id = record.getParamStrValue(TLV.IscsiLink.ID.getParamIndex());
            String localPort = record.getParamStrValue(TLV.IscsiLink.LOCALPORTID.getParamIndex());
            String remotePort = record.getParamStrValue(TLV.IscsiLink.REMOTEPORTID.getParamIndex());
            int lu = record.getParamIntValue(TLV.IscsiLink.LINKUSAGE.getParamIndex());
            if (lu != LINK_TYPE_E) {
                continue;
            }
            // For local port "P1" and remote port "P2" the name becomes "P1 ➜ P2"; a null port
            // appears as "null" in the text.
            String name = localPort + " ➜ " + remotePort;
            ResDefinition res = new ResDefinition(id, name);
            writeDao.refreshRestResourceInfo(String.valueOf(PerfStatObjectType.ObjectTypeEnum.ISCSI_LINK.getValue()),
                res);
        }
    }
}
