package com.huawei.sr.module.database.config;

/**
 * 数据库路径
 *
 *
 */
public interface DBPath {
    /**
     * default db path.
     */
    String DEFAULT_PATH = "/OSM/data/omm/pms/data/PerfData";

    /**
     * get db path by os config
     *
     * @return db os config path, if not set, return default path
     */
    String getConfiguredDbPath();
}
