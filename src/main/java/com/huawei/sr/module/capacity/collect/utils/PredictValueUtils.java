/*
 * Converts sector counts to megabytes and formats predicted values as fixed six-decimal strings.
 */
package com.huawei.sr.module.capacity.collect.utils;

import com.huawei.sr.sdk.util.unit.CapabilityUnitType;
import com.huawei.sr.sdk.util.unit.UnitConvert;

import java.math.BigDecimal;

/**
 * 预测数据值工具类
 *
 */
public class PredictValueUtils {
    private static final int SECTOR_SIZE = 512;

    /**
     * 根据扇区大小计算MB
     *
     * @param tmpCapacity 扇区大小
     * @return 预测值  MB单位
     */
    public static double getCapacity(Double tmpCapacity) {
        // A null argument fails when it is unboxed; 2048 sectors give 1048576 bytes before
        // conversion.
        return UnitConvert.convert(tmpCapacity * SECTOR_SIZE, CapabilityUnitType.BYTE, CapabilityUnitType.MB);
    }

    public static String getPrediectValue(double capValue) {
        BigDecimal bigCapValue = new BigDecimal(capValue);
        // The result always has six places: 3.0 prints as 3.000000, and digits past the sixth
        // round half up.
        return bigCapValue.setScale(6, BigDecimal.ROUND_HALF_UP).toString();
    }
}
