/*
 * Predicts available capacity for the one fixed resource id "0", the id AvailableCapacityHandler
 * writes, with the resource type taken from the AVAILABLE_CAPACITY_INFO object type.
 */
package com.huawei.sr.module.capacity.collect;

import com.huawei.thirdpart.ism.common.bean.PerfStatObjectType;
import com.huawei.thirdpart.ism.connection.BaseConnection;

import java.util.ArrayList;
import java.util.List;

public class AvailableCapacityPredictHandler extends CapPredictHandler {
    public AvailableCapacityPredictHandler(BaseConnection conn) {
        super(conn);
    }

    @Override
    public String getRestype() {
        return String.valueOf(PerfStatObjectType.ObjectTypeEnum.AVAILABLE_CAPACITY_INFO.getValue());
    }

    @Override
    public List<String> queryResIds() {
        List<String> resIds = new ArrayList<>();
        resIds.add("0");
        return resIds;
    }
}
