// Replaces the storage array's SDK: Default family model codes by tier.
package com.huawei.thirdpart.ism.common.bean;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Default family models: SYSTEM.PRODUCTMODE codes (decimal strings) per tier.
 */
public enum DeviceTypeEnum {
    LOW(1, 2, 3), MID(4, 5), HIGH(6, 7);

    private final List<String> codes;

    DeviceTypeEnum(Integer... codes) {
        this.codes = Arrays.stream(codes).map(String::valueOf).collect(Collectors.toList());
    }

    public static boolean isLowEndDevice(String devType) {
        return LOW.codes.contains(devType);
    }

    public static boolean isHighEndDevice(String devType) {
        return HIGH.codes.contains(devType);
    }
}
