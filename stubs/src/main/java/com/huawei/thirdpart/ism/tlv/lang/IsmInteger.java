// Replaces the storage array's SDK: integer value type of TLV params.
package com.huawei.thirdpart.ism.tlv.lang;

/**
 * Integer carried in a TLV param; toString gives the decimal value.
 */
public class IsmInteger extends Number {
    private static final long serialVersionUID = 1L;

    protected final long value;

    public IsmInteger(long value) {
        this.value = value;
    }

    @Override
    public int intValue() {
        return (int) value;
    }

    @Override
    public long longValue() {
        return value;
    }

    @Override
    public float floatValue() {
        return value;
    }

    @Override
    public double doubleValue() {
        return value;
    }

    @Override
    public boolean equals(Object o) {
        return o != null && o.getClass() == getClass() && ((IsmInteger) o).value == value;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(value);
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }
}
