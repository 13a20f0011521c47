/*
 * Registers E-type FC links as resources. It counts FC_LINK objects whose array-type parameter
 * equals 2, fetches as many records as that count reports, and refreshes one resource definition
 * per record under the EFC_LINK type. Each definition uses the link id as its id and "eFC : "
 * followed by that id as its name.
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
public class EFcLinkHandler {
    private static final int LINK_TYPE_E = 2;

    private static final String NAME_PREFIX = "eFC : ";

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
        // The count uses the same filter as the fetch below, and a zero count returns before any
        // fetch or write.
        int resourceCount = conn.pmCountByCondition(PerfStatObjectType.ObjectTypeEnum.FC_LINK.getValue(), params);
        if (0 == resourceCount) {
            return;
        }
        List<Record> records = conn.pmGetBacthNextNew(PerfStatObjectType.ObjectTypeEnum.FC_LINK.getValue(), params,
                resourceCount);
        for (Record record : records) {
            String id = record.getParamStrValue(TLV.FcLink.ID.getParamIndex());
            String name = NAME_PREFIX + id;
            ResDefinition res = new ResDefinition(id, name);
            // Records are written under the EFC_LINK type even though they were queried as FC_LINK
            // objects.
            writeDao.refreshRestResourceInfo(String.valueOf(PerfStatObjectType.ObjectTypeEnum.EFC_LINK.getValue()), res);
        }
    }


}
