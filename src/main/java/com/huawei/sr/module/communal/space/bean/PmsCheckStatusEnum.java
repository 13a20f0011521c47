/*
 * Lists four check outcomes, each tied to a fixed integer code from 0 to 3 that getValue returns.
 */
package com.huawei.sr.module.communal.space.bean;

/**
 * pms回流预测状态检测的四个结果
 *
 */
public enum PmsCheckStatusEnum {
    NORMAL(0),
    OFFPMSLUN(1),
    IOERROR(2),
    RESPONSEERROR(3);

    private int value;

    private PmsCheckStatusEnum(int value) {
        this.value = value;
    }

    public int getValue() {
        return this.value;
    }
}
