// Replaces the storage array's SDK: health states (StoragePool.HEALTHSTATUS codes).
package com.huawei.thirdpart.ism.common.bean;

/**
 * Health state; the value is the code in HEALTHSTATUS fields.
 */
public enum HealthState {
    NORMAL(1), FAULTED(2);

    private final int value;

    HealthState(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
