package com.huawei.sr.sdk.util.unit;

/**
 * Conversion of a value between two units of the same kind.
 */
public final class UnitConvert {
    private UnitConvert() {
    }

    /**
     * @param value value in unit from
     * @param from unit of value
     * @param to wanted unit
     * @return value in unit to, e.g. 1048576 BYTE gives 1 MB
     */
    public static double convert(double value, IUnitType from, IUnitType to) {
        return value * from.getUnit() / to.getUnit();
    }
}
