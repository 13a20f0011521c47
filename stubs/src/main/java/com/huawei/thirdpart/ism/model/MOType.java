// Replaces the storage array's SDK: managed object types (same values as ObjectTypeEnum).
package com.huawei.thirdpart.ism.model;

import com.huawei.thirdpart.ism.common.bean.PerfStatObjectType.ObjectTypeEnum;

/**
 * Object types of pm* requests.
 */
public enum MOType {
    SYSTEM(ObjectTypeEnum.SYSTEM), CONTROLLER(ObjectTypeEnum.CONTROLLER), STORAGEPOOL(ObjectTypeEnum.STORAGEPOOL);

    private final int value;

    MOType(ObjectTypeEnum type) {
        this.value = type.getValue();
    }

    public int getValue() {
        return value;
    }
}
