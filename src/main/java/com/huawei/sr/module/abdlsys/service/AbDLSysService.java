package com.huawei.sr.module.abdlsys.service;

/**
 * 异常检测处理业务接口
 *
 */
public interface AbDLSysService {
    /**
     * 异常检测以及非告警关联开总开关处理(内部函数)
     */
    void processSwitch();

    /**
     * 获取保存的异常配置项，并保存
     */
    void initConfigData();
}
