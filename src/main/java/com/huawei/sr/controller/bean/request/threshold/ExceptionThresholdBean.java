package com.huawei.sr.controller.bean.request.threshold;

import com.huawei.sr.module.database.bean.ConditionType;
import com.huawei.sr.module.database.bean.LevelType;
import lombok.Getter;
import lombok.Setter;

import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotNull;

/**
 * One threshold of an exception-threshold group for one resource, as sent by the front end.
 * Property names match ThresholdIndicator, which it is copied into.
 */
@Setter
@Getter
public class ExceptionThresholdBean {
    @NotBlank
    private String resType;

    private String resId;

    private String resName;

    private String groupName;

    @NotNull
    private Integer indicator;

    @NotNull
    private ConditionType limitType;

    @NotNull
    private Double limitValue;

    @NotNull
    private Double recoverValue;

    private boolean enable;

    private int matchTime;

    private LevelType level;
}
