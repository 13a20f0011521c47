/*
 * Registers each remote device reported by the connection as a resource whose name joins the
 * device name and serial number. Counting comes first, and with a count of zero nothing is fetched
 * or written.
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
public class RemoteDeviceHandler {
    @Autowired
    private IWriteData writeDao;

    public void getResData(BaseConnection conn) {
        List<Param> params = new ArrayList<>();
        int resourceCount = conn.pmCountByCondition(PerfStatObjectType.ObjectTypeEnum.REMOTE_DEVICE.getValue(), params);
        if (0 == resourceCount) {
            return;
        }
        // No conditions are sent, so all remote devices are listed, and the count bounds the batch
        // read.
        List<Record> records = conn.pmGetBacthNextNew(PerfStatObjectType.ObjectTypeEnum.REMOTE_DEVICE.getValue(), params, resourceCount);
        for (Record record : records) {
            String name = record.getParamStrValue(TLV.RemoteDevice.NAME.getParamIndex());
            String sn = record.getParamStrValue(TLV.RemoteDevice.SN.getParamIndex());
            // The ID is read at the parameter index defined by TLV.IpLink.ID.
            String id = record.getParamStrValue(TLV.IpLink.ID.getParamIndex());
            // A name "arrayA" and a serial "SN01" give "arrayA(SN01)".
            String remoteDeviceName = name + "(" + sn + ")";
            ResDefinition res = new ResDefinition(id, remoteDeviceName);
            writeDao.refreshRestResourceInfo(String.valueOf(PerfStatObjectType.ObjectTypeEnum.REMOTE_DEVICE.getValue()), res);
        }
    }
}
