// Replaces the storage array's SDK: report constants.
package com.huawei.thirdpart.common;

/**
 * Report paths.
 */
public final class IsmReportConstants {
    /**
     * Directory of combined-report export files.
     */
    public static final String COMBINED_TASK_EXPORT_BASEDIR = "/OSM/data/omm/pms/report/combined";

    private IsmReportConstants() {
    }
}
