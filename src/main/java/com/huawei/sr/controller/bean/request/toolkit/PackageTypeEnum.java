/*
 * Enumerates two package formats, each carrying a fixed integer code read through getValue.
 */
package com.huawei.sr.controller.bean.request.toolkit;

public enum PackageTypeEnum {
    TAR_TYPE(0),
    ZIP_TYPE(1);

    private int value;

    PackageTypeEnum(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
