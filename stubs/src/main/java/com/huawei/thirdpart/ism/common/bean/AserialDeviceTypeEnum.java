// Replaces the storage array's SDK: A-series family model codes by tier.
package com.huawei.thirdpart.ism.common.bean;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

/**
 * A-series family models: SYSTEM.PRODUCTMODE codes (decimal strings) per tier.
 */
public enum AserialDeviceTypeEnum {
    LOW(10), MID(11), HIGH(12, 13);

    private final List<String> codes;

    AserialDeviceTypeEnum(Integer... codes) {
        this.codes = Arrays.stream(codes).map(String::valueOf).collect(Collectors.toList());
    }

    public static boolean isHighEndDevice(String devType) {
        return HIGH.codes.contains(devType);
    }

    public static boolean isAllDevice(String devType) {
        return Arrays.stream(values()).anyMatch(tier -> tier.codes.contains(devType));
    }
}
