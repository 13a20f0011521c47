package com.huawei.sr.module.recovery.service;

/**
 * recovery容灾文件读取
 */
public interface IReadRecoveryData extends IRecoveryFile {
    /**
     * 读取文件接口,启动任务调度
     */
    void readFile();

    /**
     * 读取文件接口,删除任务
     */
    void destroy();

}
