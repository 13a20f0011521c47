package com.huawei.sr.module.abdlsys.bean;

import lombok.Getter;
import lombok.Setter;

/**
 * A root-cause candidate of an anomaly and how closely it follows it.
 */
@Setter
@Getter
public class RootScore {
    private String objId;

    private Integer indicator;

    private double score;
}
