package com.huawei.sr.module.abdlsys.bean;

import lombok.Getter;
import lombok.Setter;

/**
 * Whether anomaly association (root-cause analysis) is switched on.
 */
@Setter
@Getter
public class AnomalyAssociation {
    private boolean status;
}
