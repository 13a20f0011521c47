// Replaces the storage array's SDK: number rounding.
package com.huawei.thirdpart.common.util;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Math helpers.
 */
public final class MathUtil {
    private MathUtil() {
    }

    /**
     * Rounds half up to 3 decimals; NaN and infinities are returned as they are.
     */
    public static double formatDoubleWithPrecision3(double value) {
        if (Double.isNaN(value) || Double.isInfinite(value)) {
            return value;
        }
        return BigDecimal.valueOf(value).setScale(3, RoundingMode.HALF_UP).doubleValue();
    }
}
