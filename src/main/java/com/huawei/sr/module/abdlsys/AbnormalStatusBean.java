package com.huawei.sr.module.abdlsys;

import lombok.Getter;
import lombok.Setter;

/**
 * Request to set the status of the anomalies of one object type within a time range.
 */
@Setter
@Getter
public class AbnormalStatusBean {
    private String objType;

    private long startTime;

    private long endTime;

    /**
     * One of the AbnormalTypeEnum values.
     */
    private int status;
}
