package com.huawei.sr.module.recovery.service;

/**
 * recovery文件接口
 */
public interface IRecoveryFile {
    /**
     * 容灾文件路径
     */
    String RECOVERY_FILE_PATH = "/OSM/data/omm/pms/recoveryCap/";

    /**
     * 资源ID关键字
     */
    String OBJ_ID = "objId";

    /**
     * 性能数据的时间字段
     */
    String CMO_STATISTIC_TIMESTAMP = "CMO_STATISTIC_TIMESTAMP";

    /**
     * 性能数据的数据列表字段
     */
    String CMO_STATISTIC_DATA_LIST = "CMO_STATISTIC_DATA_LIST";

    /**
     * 性能数据的指标ID字段
     */
    String CMO_STATISTIC_DATA_ID_LIST = "CMO_STATISTIC_DATA_ID_LIST";



}
