package com.huawei.sr.module.database.config.dbpath;

import com.huawei.sr.module.database.config.DBPath;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Profile;

/**
 * dev which static field PerfData pms config
 *
 * @see DBPath
 **/
@Profile({"dev", "remote"})
@Configuration
public class DevRemoteProfile implements DBPath {
    /**
     * if exist the temp test, use temp exist path, use for dev test
     */
    @Value("${tempTest}")
    private String env;

    /**
     * temp exist path, use it when test
     */
    @Value("${tempDbPath}")
    private String tempPath;

    @Override
    public String getConfiguredDbPath() {
        // Only the value "yes", in any letter case, switches to the temp path. Any other value,
        // including an empty one, keeps the fixed PerfData path.
        if (StringUtils.equalsIgnoreCase(this.env, "yes")) {
            // A blank tempDbPath falls back to the fixed path, so a temp test never yields an
            // empty path.
            return StringUtils.isNotBlank(this.tempPath) ? this.tempPath : "/OSM/data/omm/pms/data/PerfData";
        }
        return "/OSM/data/omm/pms/data/PerfData";
    }
}
