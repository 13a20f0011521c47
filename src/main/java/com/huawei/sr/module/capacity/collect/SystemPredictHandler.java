/*
 * Supplies the system resource type and a single fixed resource ID for capacity prediction,
 * without querying the connection.
 */
package com.huawei.sr.module.capacity.collect;

import com.huawei.thirdpart.ism.common.bean.PerfStatObjectType;
import com.huawei.thirdpart.ism.connection.BaseConnection;

import java.util.ArrayList;
import java.util.List;

/**
 * 整系统容量预测查询
 * 
 */
public class SystemPredictHandler extends CapPredictHandler
{
    /**
     * 构造函数
     * 
     * @param conn 连接
     */
    public SystemPredictHandler(BaseConnection conn)
    {
        super(conn);
    }

    @Override
    public String getRestype()
    {
        return String.valueOf(PerfStatObjectType.ObjectTypeEnum.SYSTEM.getValue());
    }

    /**
     * 查询所有待预测的resId
     * 
     * @return List<String> 系统资源ID列表
     */
    @Override
    public List<String> queryResIds()
    {
        List<String> resIds = new ArrayList<>();
        // "0" is the same ID that SystemlHandler queries with pmGet and attaches to its collected
        // entry.
        resIds.add("0");
        return resIds;
    }
}
