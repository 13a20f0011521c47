/*
 * Lists controller IDs through the device connection and reports the controller object type, so
 * PerfPredictHandler queries, predicts and stores each controller separately.
 */
package com.huawei.sr.module.perf.predict;

import com.huawei.thirdpart.ism.common.bean.PerfStatObjectType;
import com.huawei.thirdpart.ism.connection.BaseConnection;
import com.huawei.thirdpart.ism.tlv.TLV;
import com.huawei.thirdpart.ism.tlv.bean.Record;

import java.util.ArrayList;
import java.util.List;

/**
 * 控制器性能预测处理类
 *
 */
public class ControllerPredictHandler extends PerfPredictHandler {
    /**
     * 构造方法
     * @param conn 连接
     */
    public ControllerPredictHandler(BaseConnection conn) {
        super(conn);
    }

    @Override
    public String getRestype() {
        return String.valueOf(PerfStatObjectType.ObjectTypeEnum.CONTROLLER.getValue());
    }

    @Override
    public List<String> queryResIds() {
        List<String> resIds = new ArrayList<>();
        // Uses the connection inherited from the base class; each returned record adds one ID, so
        // an empty result gives an empty list and getDataToPredict returns nothing.
        List<Record> records = conn.pmGetBacthNextNew(
            PerfStatObjectType.ObjectTypeEnum.CONTROLLER.getValue(), new ArrayList<>(), 32);
        for (Record record : records) {
            // 获取控制器ID
            String id = record.getParamStrValue(TLV.Controller.ID.getParamIndex());
            resIds.add(id);
        }
        return resIds;
    }
}
