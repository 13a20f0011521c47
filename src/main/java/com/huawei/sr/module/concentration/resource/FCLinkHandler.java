/*
 * Registers FC links whose array type and link usage both equal 1 as FC_LINK resources. It counts
 * matching FC_LINK objects and fetches that many records. For each record it checks the link-usage
 * field before writing a resource definition named from the local port location and the remote
 * port id joined by an arrow. A zero count returns before any fetch.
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
public class FCLinkHandler {
    /**
     * Serves both as the array-type filter sent with the queries and as the link-usage value each
     * record must carry.
     */
    private static final int LINK_TYPE_E = 1;

    @Autowired
    private IWriteData writeDao;

    /**
     * 获取链路数据
     *
     * @param conn ISM连接
     */
    public void getResData(BaseConnection conn) {
        List<Param> params = new ArrayList<>();
        Param parm1 = new Param(TLV.FcLink.ARRAYTYPE.getParamIndex(),
                TLV.FcLink.ARRAYTYPE.getParamType(), new UnsignedInt32(LINK_TYPE_E));
        params.add(parm1);
        int resourceCount = conn.pmCountByCondition(PerfStatObjectType.ObjectTypeEnum.FC_LINK.getValue(), params);
        if (0 == resourceCount) {
            return;
        }
        List<Record> records = conn.pmGetBacthNextNew(PerfStatObjectType.ObjectTypeEnum.FC_LINK.getValue(), params,
                resourceCount);
        for (Record record : records) {
            String id = record.getParamStrValue(TLV.FcLink.ID.getParamIndex());
            String localPort = record.getParamStrValue(TLV.FcLink.LOCALPORTLOCATION.getParamIndex());
            String remotePort = record.getParamStrValue(TLV.FcLink.REMOTEPORTID.getParamIndex());
            int lu = record.getParamIntValue(TLV.FcLink.LINKUSAGE.getParamIndex()).intValue();
            // Records with any other link usage are skipped without a write, even though they
            // passed the array-type filter.
            if (lu != LINK_TYPE_E) {
                continue;
            }
            // Example: local port "A" and remote port "B" give the name "A ➜ B".
            String name = localPort + " ➜ " + remotePort;
            ResDefinition res = new ResDefinition(id, name);
            writeDao.refreshRestResourceInfo(String.valueOf(PerfStatObjectType.ObjectTypeEnum.FC_LINK.getValue()), res);
        }
    }


}
