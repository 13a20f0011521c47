// Replaces the storage array's SDK: separator constants.
package com.huawei.thirdpart.ism.constant;

/**
 * Separators used in keys.
 */
public final class SignConstant {
    public static final String UNDER_LINE = "_";

    private SignConstant() {
    }
}
