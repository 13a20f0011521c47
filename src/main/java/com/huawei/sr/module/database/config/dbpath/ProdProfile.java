package com.huawei.sr.module.database.config.dbpath;

import com.huawei.sr.module.database.config.DBPath;

import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Profile;

/**
 * prod profile, returns the fixed PerfData db path
 *
 * @see DBPath
 **/
@Profile("prod")
@Configuration
public class ProdProfile implements DBPath {

    @Override
    public String getConfiguredDbPath() {
        // Fixed path with no override. It is used only when the prod profile is active.
        return "/OSM/data/omm/pms/data/PerfData";
    }
}
