/*
 * Registers IP links as IP_LINK resources. It counts IP_LINK objects whose link-usage condition is
 * true, fetches that many records with the same condition, and writes one resource definition per
 * record. Each name joins the local and remote names with an arrow, and a zero count returns
 * before any fetch or write.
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
public class IPLinkHandler {
    @Autowired
    private IWriteData writeDao;

    /**
     * 获取链路数据
     *
     * @param conn ISM连接
     */
    public void getResData(BaseConnection conn) {
        List<Param> params = new ArrayList<>();
        // The link-usage parameter is the boolean true, while the FC handlers pass an unsigned
        // 32-bit value.
        params.add(new Param(TLV.IpLink.LINKUSAGE.getParamIndex(), TLV.IpLink.LINKUSAGE.getParamType(), true));
        int resourceCount = conn.pmCountByCondition(PerfStatObjectType.ObjectTypeEnum.IP_LINK.getValue(), params);
        if (0 == resourceCount) {
            return;
        }
        List<Record> records = conn.pmGetBacthNextNew(PerfStatObjectType.ObjectTypeEnum.IP_LINK.getValue(), params,
                resourceCount);
        for (Record record : records) {
            String id = record.getParamStrValue(TLV.IpLink.ID.getParamIndex());
            String localPort = record.getParamStrValue(TLV.IpLink.LOACLENAME.getParamIndex());
            String remotePort = record.getParamStrValue(TLV.IpLink.REMOTENAME.getParamIndex());
            // Example: local "P1" and remote "P2" give "P1 ➜ P2"; unlike FCLinkHandler, no
            // per-record usage check runs here.
            String name = localPort + " ➜ " + remotePort;
            ResDefinition res = new ResDefinition(id, name);
            writeDao.refreshRestResourceInfo(String.valueOf(PerfStatObjectType.ObjectTypeEnum.IP_LINK.getValue()), res);
        }
    }

}
