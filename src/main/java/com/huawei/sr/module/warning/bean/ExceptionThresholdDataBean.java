package com.huawei.sr.module.warning.bean;

import com.huawei.sr.module.database.bean.ConditionType;
import com.huawei.sr.module.database.bean.LevelType;
import lombok.Getter;
import lombok.Setter;

import java.util.ArrayList;
import java.util.List;

/**
 * One exception-threshold group as shown to the front end: its resources and one threshold per indicator.
 */
@Setter
@Getter
public class ExceptionThresholdDataBean {
    private String groupId;

    private String groupName;

    private String resType;

    private List<String> resIds = new ArrayList<>();

    private List<Threshold> thresholds = new ArrayList<>();

    /**
     * Threshold of one indicator; filled from a ThresholdIndicator by property name.
     */
    @Setter
    @Getter
    public static class Threshold {
        private Integer indicator;

        private ConditionType limitType;

        private Double limitValue;

        private ConditionType recoverType;

        private Double recoverValue;

        private boolean enable;

        private int matchTime;

        private LevelType level;

        private Integer valueUnit;
    }
}
