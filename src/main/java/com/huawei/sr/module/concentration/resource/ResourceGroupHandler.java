/*
 * Base for handlers that refresh one resource group by ID; getConnection hands them a new REST
 * connection to a fixed local endpoint on every call and never caches it.
 */
package com.huawei.sr.module.concentration.resource;

import com.huawei.thirdpart.ism.connection.BaseConnection;
import com.huawei.thirdpart.ism.rest.connction.RestInferface;

/**
 * 资源组处理类
 */
public abstract class ResourceGroupHandler {

    /**
     * 更新资源组数据
     * @param resId 资源ID
     */
    public abstract void updateResGroup(String resId);

    /**
     * 创建连接
     * @return 连接
     */
    public static BaseConnection getConnection() {
        final String ip = "127.0.0.1";
        final String port = "5555";
        return new RestInferface(ip, port);
    }
}
