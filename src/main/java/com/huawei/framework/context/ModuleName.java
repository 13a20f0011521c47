package com.huawei.framework.context;

/**
 * Define Modules, Grouped by Functions For Uninstalling or Loading
 *
 */
public enum ModuleName {

    /**
     * Initialize Database Packages
     */
    DB("DB"),

    /**
     * Initialize Download Packages
     */
    DOWNLOAD("download"),

    /**
     * Initialize Collection Packages
     */
    PERFORMANCEDATA_COLLECT("collect"),

    /**
     * Initialize Concentration Packages
     */
    CONCENTRATION("concentration"),

    /**
     * Initialize Archive Packages
     */
    ARCHIVE("archive"),

    /**
     * Initialize Network Element Capacity Collection Packages
     */
    CAPACITYDATA_COLLECT("collectCapcity"),

    /**
     * Initialize Report Packages
     */
    EXPORT("report"),

    /**
     * Initialize Performance Warnings Packages
     */
    THRESHOLD_WARNING("warning"),

    /**
     * Initialize Performance Anomaly Packages
     */
    ABNORMAL_DETECTION("abnormal_detection"),

    /**
     * Initialize Performance Prediction Packages
     */
    PERFORMANCE_PREDICT("predict");

    private String value;

    ModuleName(String name) {
        this.value = name;
    }

    public String getValue() {
        return value;
    }
}
