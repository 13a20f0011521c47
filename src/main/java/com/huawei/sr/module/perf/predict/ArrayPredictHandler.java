/*
 * Supplies the system object type and a single fixed resource ID to the shared prediction flow in
 * PerfPredictHandler, which queries, runs the script and stores results for that ID.
 */
package com.huawei.sr.module.perf.predict;

import com.huawei.thirdpart.ism.common.bean.PerfStatObjectType;
import com.huawei.thirdpart.ism.connection.BaseConnection;

import java.util.ArrayList;
import java.util.List;

/**
 * 阵列性能预测处理类
 *
 */
public class ArrayPredictHandler extends PerfPredictHandler {
    /**
     * 构造方法
     * @param conn 连接
     */
    public ArrayPredictHandler(BaseConnection conn) {
        super(conn);
    }

    @Override
    public String getRestype() {
        return String.valueOf(PerfStatObjectType.ObjectTypeEnum.SYSTEM.getValue());
    }

    @Override
    public List<String> queryResIds() {
        // The list always holds exactly "0", so each run makes one performance query for the
        // array.
        List<String> resIds = new ArrayList<>();
        // 阵列默认resId为0
        resIds.add("0");
        return resIds;
    }
}
