package com.huawei.sr.module.communal.space;

/**
 * retentionSwitch of the PMS LUN configuration: whether performance data is kept
 */
public enum RetentionSwitch {
    OFF(0),
    ON(1);

    private final int value;

    RetentionSwitch(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
