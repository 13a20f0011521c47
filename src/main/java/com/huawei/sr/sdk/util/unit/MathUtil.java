package com.huawei.sr.sdk.util.unit;

import java.math.BigDecimal;

/**
 * 计算工具类
 */
public final class MathUtil {
    private static final int PRECISION_TWO = 2;

    private static final int PRECISION_ONE = 1;

    private MathUtil() {

    }

    /**
     * downScaleToDouble
     *
     * @param number number
     * @param scale  精度
     * @return 结果
     */
    public static double downScaleToDouble(double number, int ... scale) {
        return toDoubleWithRoundMode(number, BigDecimal.ROUND_HALF_UP, scale);
    }

    /**
     * 数值保留小数点后多少位
     *
     * @param number    数量
     * @param roundMode 舍入模式
     * @param scale     精度
     * @return 处理后的结果
     */
    public static double toDoubleWithRoundMode(double number, int roundMode, int ... scale) {
        // Only the first scale element is used. With none, two decimals are kept.
        int precision = PRECISION_TWO;
        if (scale.length >= PRECISION_ONE) {
            precision = scale[0];
        }
        // Going through String avoids the exact binary expansion of the double. NaN or Infinity
        // throw NumberFormatException.
        BigDecimal bigDec = new BigDecimal(String.valueOf(number));
        BigDecimal one = new BigDecimal(1);
        // Dividing by one only rescales with the given mode, e.g. 2.345 at scale 2 HALF_UP gives
        // 2.35.
        BigDecimal newBig = bigDec.divide(one, precision, roundMode);
        return newBig.doubleValue();
    }
}
