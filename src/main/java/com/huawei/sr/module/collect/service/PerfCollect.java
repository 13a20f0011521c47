package com.huawei.sr.module.collect.service;

/**
 * 性能数据采集服务
 */
public interface PerfCollect {
    /**
     * 初始化服务
     *
     * @return 服务自身
     */
    PerfCollect initService();

    /**
     * 解析已下载的实时性能文件并入库
     */
    void collectData();

    /**
     * 补采已记录的历史时间区间
     */
    void collectHisData();

    /**
     * 最近一次解析的时间(System.nanoTime)
     *
     * @return 时间
     */
    long getLastRunningTime();
}
