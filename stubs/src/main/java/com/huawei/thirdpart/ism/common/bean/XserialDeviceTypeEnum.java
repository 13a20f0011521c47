// Replaces the storage array's SDK: X-series family model codes by tier.
package com.huawei.thirdpart.ism.common.bean;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

/**
 * X-series family models: SYSTEM.PRODUCTMODE codes (decimal strings) per tier.
 */
public enum XserialDeviceTypeEnum {
    LOW(50), MID(51), HIGH(52);

    private final List<String> codes;

    XserialDeviceTypeEnum(Integer... codes) {
        this.codes = Arrays.stream(codes).map(String::valueOf).collect(Collectors.toList());
    }

    public static boolean isLowEndDevice(String devType) {
        return LOW.codes.contains(devType);
    }

    public static boolean isHighEndDevice(String devType) {
        return HIGH.codes.contains(devType);
    }

    public static boolean isAllDevice(String devType) {
        return Arrays.stream(values()).anyMatch(tier -> tier.codes.contains(devType));
    }
}
