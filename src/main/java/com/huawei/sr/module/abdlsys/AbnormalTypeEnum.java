/*
 * Codes 0, 1 and 2 happen to match the constants' ordinals; getValue returns the code stored in
 * each constant.
 */
package com.huawei.sr.module.abdlsys;

/**
 * 异常定义枚举
 *
 */
public enum AbnormalTypeEnum {
    /**
     * 正常类型
     */
    NORMAL_TYPE(0),
    /**
     * 异常类型
     */
    ABNORMAL_TYPE(1),
    /**
     * 待确认的正常类
     */
    CONFIRM_TYPE(2);

    private int value;

    AbnormalTypeEnum(int value) {
        this.value = value;
    }

    public int getValue() {
        return this.value;
    }
}
