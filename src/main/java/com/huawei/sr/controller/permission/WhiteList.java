package com.huawei.sr.controller.permission;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * White list for authentication
 */
public class WhiteList {
    /**
     * Callers compare these entries by exact equality with the servlet path, so there is no prefix
     * matching. For example, "/pms/401/" would not match "/pms/401".
     */
    public static final List<String> URL_PERMISSION_WHITE_LIST = Collections.unmodifiableList(new ArrayList<String>() {
        {
            add("/");
            add("/pms/401");

            // for swagger documents accessing
            add("/swagger-resources");
            add("/swagger-resources/configuration/ui");
            add("/swagger-resources/configuration/security");

            // for cluster linked internal
            add("/pms/checkService");
        }
    });

    /**
     * MonitorApiFilter passes these paths before any database status check, so they stay reachable
     * while the database is repairing, undetected or still launching.
     */
    public static final List<String> URL_FILTER_WHITE_LIST = Collections.unmodifiableList(new ArrayList<String>() {
        {
            add("/pms/401");

            // Get selected LUN ID and name.
            add("/pms/pms_lun");
            add("/pms/pms_namespace");

            // Get package status.
            add("/pms/package_status");

            // Get task status.
            add("/pms/pms_status");
            add("/pms/performance_retain_strategy");

            // Get pms service info
            add("/pms/checkService");

            // Repair pms database
            add("/pms/repairPMSDatabase");
            add("/pms/pms_service_status");
        }
    });

    public static final List<String> AUTH_URL_WHITE_LIST = Collections.unmodifiableList(new ArrayList<String>() {
        {
            // Get PMS table retain strategy.
            add("/pms/performance_retain_strategy");
        }
    });

    /**
     * PerfApiFilter tests this with contains(), not equality, so any servlet path holding this
     * text matches.
     */
    public static final String PERF_PERMISSION_URL = "/performance_data";
}
