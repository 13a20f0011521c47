// Replaces the storage array's SDK: enumerated values of object fields.
package com.huawei.thirdpart.ism.tlv;

/**
 * Field value enums.
 */
public final class EnumDefine {
    private EnumDefine() {
    }

    /**
     * LUN.USAGE_TYPE values; PE LUNs are left out of capacity totals.
     */
    public enum LUN_USAGETYPE_E {
        PE(5);

        private final int value;

        LUN_USAGETYPE_E(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }
}
