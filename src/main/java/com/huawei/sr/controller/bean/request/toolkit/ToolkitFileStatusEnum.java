/*
 * Maps toolkit file states to integer codes; PACKAGING uses -1, so the codes differ from the
 * ordinals.
 */
package com.huawei.sr.controller.bean.request.toolkit;

public enum ToolkitFileStatusEnum {
    IDLE(0), PACKAGING(-1), DOWNLOADING(1), PACKAGE_FAILED(2), NO_FILE(3);

    private int value;

    ToolkitFileStatusEnum(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
