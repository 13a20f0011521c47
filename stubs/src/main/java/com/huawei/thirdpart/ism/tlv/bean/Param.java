// Replaces the storage array's SDK: one indexed TLV param.
package com.huawei.thirdpart.ism.tlv.bean;

import com.huawei.thirdpart.ism.tlv.docoder.ParamType;

import java.util.Objects;

/**
 * Indexed param; the declared type is not kept, the wire type follows the Java type of the value.
 */
public class Param {
    private final int index;

    private Object value;

    public Param(int index, ParamType type, Object value) {
        this.index = index;
        this.value = value;
    }

    public int getIndex() {
        return index;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Param && ((Param) o).index == index && Objects.equals(((Param) o).value, value);
    }

    @Override
    public int hashCode() {
        return Objects.hash(index, value);
    }

    @Override
    public String toString() {
        return index + "=" + value;
    }
}
